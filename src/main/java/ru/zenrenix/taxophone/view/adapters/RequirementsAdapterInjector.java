/*
 * Static helper that assigns a context to a RequirementsAdapter's field; it is never instantiated.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

/**
 * Writes RequirementsAdapter's injected member.
 */
public final class RequirementsAdapterInjector {
    private RequirementsAdapterInjector() {
    }

    public static void setContext(RequirementsAdapter adapter, Context context) {
        adapter.context = context;
    }
}
