/*
 * Writes the given Context into a FinishOrderChoiceAdapter's context field, replacing its previous
 * value.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public final class ContextBinder {
    public static void setContext(FinishOrderChoiceAdapter adapter, Context context) {
        adapter.context = context;
    }
}
