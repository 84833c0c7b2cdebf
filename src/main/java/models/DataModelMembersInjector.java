package models;

import android.content.Context;

public final class DataModelMembersInjector {

    /**
     * Writes the package-private field directly, with no null check.
     */
    public static void injectDependency(DataModel target, Context context) {
        target.context = context;
    }
}
