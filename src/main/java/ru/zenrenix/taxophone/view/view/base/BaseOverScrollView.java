package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseOverScrollView extends BaseAnimatedView
{
	public BaseOverScrollView(Context context)
	{
		super(context);
	}

	public BaseOverScrollView(Context context,
		AttributeSet attrs)
	{
		super(context,
			attrs);
	}

	/**
	 * Overscroll is shown only on API levels above R (30) and disabled on R and below. Null views
	 * are ignored.
	 */
	protected void applyOverScrollMode(View view)
	{
		if (view != null) {
			view.setOverScrollMode(Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
		}
	}

	/**
	 * Puts the view's overscroll back to the platform default, as the view leaves the screen. Null
	 * views are ignored.
	 */
	protected void releaseOverScroll(View view)
	{
		if (view != null) {
			view.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
		}
	}
}
