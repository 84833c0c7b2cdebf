package renvilor;

import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;

/**
 * Static setters that assign views to fields of RenviLorActivity from outside its class;
 * each call overwrites the earlier value.
 */
public final class RenviLorActivityBinder {

    public static void setHistoryView(RenviLorActivity i, RenviLorView view) {
        i.U = view;
    }

    public static void setDetailView(RenviLorActivity i, RenviLorDetailViewContract view) {
        i.V = view;
    }
}
