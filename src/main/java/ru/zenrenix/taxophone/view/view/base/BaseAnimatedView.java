/*
 * Base for views that put a child view into a container found by id and fade it in. When the view
 * is attached to a window while already laid out, it calls the subclass's onContentReady.
 * clearContainer and showInContainer do nothing when the context is null or the id finds no view
 * group.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.a0_2;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

public abstract class BaseAnimatedView extends BaseInputView
{
	private boolean needToUseAnimation;

	public BaseAnimatedView(Context context)
	{
		super(context);
	}

	public BaseAnimatedView(Context context,
		AttributeSet attrs)
	{
		super(context,
			attrs);
	}

	abstract protected void onContentReady();

	/**
	 * The controller is first detached from any current parent, because a view that still has a
	 * parent cannot be added to another. The container is then emptied so the controller becomes
	 * its only child, and it starts fully transparent so the alpha animation from 0 to 1 is
	 * visible.
	 */
	private void replaceWithAnimation(ViewGroup container,
		View controller)
	{
		ViewParent parent = controller.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup)parent).removeView(controller);
		}
		container.removeAllViews();
		controller.setAlpha(0f);
		container.addView(controller);

		AnimationUtils.createAnimatorTask(controller,
			AnimationUtils.AnimatedProperty.ALPHA,
			0,
			1,
			250).start();
	}

	protected boolean containsChildView(int containerId,
		View itemView)
	{
		if (getContext() == null) {
			return false;
		}

		ViewGroup container = findViewById(containerId);

		return container.indexOfChild(itemView) != -1;
	}

	protected boolean isLaidOutCompat()
	{
		return a0_2.V(this);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// When this check fails, attaching does not call onContentReady here.
		if (isLaidOutCompat()) {
			onContentReady();
		}
	}

	protected boolean isNeedToUseAnimation()
	{
		return needToUseAnimation;
	}

	protected void setNeedToUseAnimation(boolean needToUseAnimation)
	{
		this.needToUseAnimation = needToUseAnimation;
	}

	protected void clearContainer(int containerViewId)
	{
		if (getContext() == null) {
			return;
		}

		ViewGroup container = findViewById(containerViewId);
		if (container == null) {
			return;
		}
		container.removeAllViews();
	}

	protected void showInContainer(int containerViewId,
		View controller)
	{
		if (getContext() == null) {
			return;
		}

		ViewGroup container = findViewById(containerViewId);
		if (container == null) {
			return;
		}
		replaceWithAnimation(container,
			controller);
	}
}
