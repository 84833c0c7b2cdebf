/*
 * Sends the user to InitialActivity and closes this screen when VtmGroupProvider reports that
 * reinitialization is needed; otherwise the call does nothing.
 */
package ru.zenrenix.taxophone.view.activities.base;

import vtm.VtmGroupProvider;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

public class InitialRedirectActivity extends DialogActivity {

    protected void redirectToInitial() {
        VtmGroupProvider vtmGroupProvider = VtmGroupProvider.getInstance();

        if (vtmGroupProvider.needsReinitialization()) {
            InitialActivity.start(this);
            finish();
        }
    }
}
