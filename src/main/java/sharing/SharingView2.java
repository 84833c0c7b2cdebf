/*
 * View contract for the sharing screen: four text lines, an icon with a back callback, a phone
 * link action, and share enabling and click handlers.
 */
package sharing;

import android.widget.ImageView;

import callbacks.Callback0;

import kotlin.Unit;

import mvp.BackCallback;

public interface SharingView2 {
	void setLinkAction(String phone, Callback0<Unit> onAction);
	void setShareEnabled(boolean enabled, Callback0<Unit> action);
	void setFirstLineValue(String value);
	void setSecondLineValue(String value);
	void setThirdLineValue(String value);
	void setFourLineValue(String value);
	void setIcon(ImageView imageView, BackCallback backCallback);
	void setShareClickHandler(Callback0<Unit> callback);
}
