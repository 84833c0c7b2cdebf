/*
 * FrameLayout base that gives subclasses helpers for toggling, hiding and showing the soft
 * keyboard through InputMethodManager.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class BaseInputView extends FrameLayout
{
	public BaseInputView(Context context)
	{
		super(context);
	}

	public BaseInputView(Context context,
		AttributeSet attrs)
	{
		super(context,
			attrs);
	}

	protected void toggleSoftKeyboard()
	{
		if (getContext() == null) {
			return;
		}

		InputMethodManager imManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imManager != null) {
			// toggleSoftInput hides the keyboard if it is showing and shows it otherwise;
			// SHOW_FORCED and HIDE_NOT_ALWAYS are the flags for those two cases.
			imManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	protected void hideSoftKeyboard(View view)
	{
		InputMethodManager imManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imManager != null) {
			// The window token comes from the given view, so that view must be attached to a
			// window for the hide to reach it.
			imManager.hideSoftInputFromWindow(view.getWindowToken(),
				0);
		}
	}

	protected void showSoftKeyboard(View view)
	{
		if (getContext() == null) {
			return;
		}

		InputMethodManager imManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imManager != null) {
			imManager.showSoftInput(view,
				0);
		}
	}
}
