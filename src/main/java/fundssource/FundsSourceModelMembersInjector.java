package fundssource;

import android.content.Context;

import funds.FundsSourceItem;

public final class FundsSourceModelMembersInjector {

    /**
     * Writes the field directly, with no null check.
     */
    public static void injectDependency(FundsSourceItem target, Context context) {
        target.context = context;
    }
}
