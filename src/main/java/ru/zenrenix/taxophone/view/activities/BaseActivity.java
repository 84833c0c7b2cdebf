package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;

/**
 * The base of the app's working screens, with the order helpers of BaseOrderActivity and all the
 * screen helpers below it. It can cover the screen with a progress while something loads, and with
 * a no-connection notice when the network goes while the screen has nothing to show.
 */
public abstract class BaseActivity extends BaseOrderActivity {
    private View progressView;
    private View inactiveView;

    /**
     * Shows a screen whose own views are not in the build yet: its title only.
     */
    protected void showPlainScreen(int titleId) {
        setContentView(R.layout.activity_plain);
        ((TextView) findViewById(R.id.plain_title)).setText(titleId);
    }

    protected boolean isProgressVisible() {
        return progressView != null;
    }

    protected void showProgress() {
        if (progressView == null) {
            progressView = addOverlay(new ProgressBar(this));
        }
    }

    protected void hideProgress() {
        removeOverlay(progressView);
        progressView = null;
    }

    /**
     * The screen shows what it loaded; a screen that loads its content tells when it has none.
     */
    protected boolean hasContent() {
        return true;
    }

    protected boolean isInactiveViewShown() {
        return inactiveView != null;
    }

    protected void showInactiveView() {
        if (inactiveView == null) {
            TextView notice = new TextView(this);
            notice.setText(R.string.no_internet_connection);
            notice.setGravity(Gravity.CENTER);
            notice.setBackgroundColor(getResources().getColor(android.R.color.white));
            notice.setClickable(true);
            inactiveView = addOverlay(notice);
        }
    }

    protected void hideInactiveView() {
        removeOverlay(inactiveView);
        inactiveView = null;
    }

    @Override
    protected void onNetworkLost() {
        if (!hasContent()) {
            showInactiveView();
        }
    }

    @Override
    protected void onNetworkRestored() {
        hideInactiveView();
    }

    private View addOverlay(View view) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ((ViewGroup) findViewById(android.R.id.content)).addView(view, params);
        return view;
    }

    private void removeOverlay(View view) {
        if (view != null) {
            ((ViewGroup) findViewById(android.R.id.content)).removeView(view);
        }
    }

    /**
     * Scrolls the screen so that the view (a field the keyboard opened for) is in sight.
     */
    protected void scrollToView(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
    }

    /**
     * The keyboard the view opened goes away, and the view gives up its focus.
     */
    protected void restoreScroll(View view) {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    /**
     * Shows the screen again in the language just chosen; the screens under it follow when they resume.
     */
    protected void reloadScreen() {
        recreate();
    }
}
