package app.views.inject;

import preferences.AppPreferences;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.ui.bundles_history.views.MenuSpecTransportAttrsListView2;

/**
 * Each method assigns one MenuSpecTransportAttrsListView2 field directly; calling it again replaces
 * the earlier value.
 */
public final class MenuSpecTransportInjector {

    public static void injectRequirements(MenuSpecTransportAttrsListView2 instance, RequirementsManager requirements) {
        instance.requirementsProvider = requirements;
    }

    public static void injectPreferences(MenuSpecTransportAttrsListView2 instance, AppPreferences preferences) {
        instance.specialTransportProvider = preferences;
    }
}
