/*
 * Static setters write the presenter and sharing view fields directly into a SharingActivity
 * instance.
 */
package sharing;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

public final class SharingActivityBinder {
	public static void setPresenter(SharingActivity instance, SharingPresenter value) {
		instance.presenter = value;
	}
	
	public static void setView(SharingActivity instance, SharingView2 value) {
		instance.sharingView = value;
	}
}
