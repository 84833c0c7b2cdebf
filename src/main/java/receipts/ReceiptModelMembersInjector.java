package receipts;

import android.content.Context;

public final class ReceiptModelMembersInjector {

    /**
     * Writes the package-private field directly, with no null check.
     */
    public static void injectDependency(ReceiptModel target, Context context) {
        target.context = context;
    }
}
