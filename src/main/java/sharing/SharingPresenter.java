/*
 * Presenter contract for a SharingView2: refresh, close, share and activity listeners, and an
 * Analytics getter.
 */
package sharing;

import analytics.Analytics;

import mvp.MvpView;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

public interface SharingPresenter extends MvpView<SharingView2> {
	void setShareListener(ShareListener listener);
	void refresh();
	void close();
	void setActivityListener(SharingActivity.ActivityListener arg0);
	Analytics getRouter();

	interface ShareListener {
		void onShareSent(String promoCode);
	}
}
