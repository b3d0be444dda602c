/*
 * Runs its click listener only for clicks that come from a real touch. post refuses the platform's
 * PerformClick runnable, so View.onTouchEvent calls performClick at once, while inTouchEvent is
 * still set and the touch frames are on the stack. performClick then picks touchListener for touch
 * clicks and programmaticListener for all others.
 */
package com.brarofen.ads.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

public class SafeButton extends Button {

	public SafeButton(Context context) {
		super(context);
	}

	public SafeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SafeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean post(Runnable action) {
		if (action == null || action.getClass().getName().equals("android.view.View$PerformClick"))
			return false;
		return super.post(action);
	}

	private boolean inTouchEvent;

	public boolean onTouchEvent(MotionEvent event) {
		inTouchEvent = true;
		try {
			return super.onTouchEvent(event);
		} finally {
			inTouchEvent = false;
		}
	}

	private boolean isCalledFromTouch()
	{
		if (!inTouchEvent)
			return false;

		// Frame 0 is this method and frame 1 is performClick, so callers start at 2.
		StackTraceElement[] stacks = new Throwable().getStackTrace();
		if (stacks.length < 3)
			return false;

		// Below performClick come the frames of View and TextView; newer platforms call it through
		// View.performClickInternal, so the touch is looked for among all of them.
		for (int i = 2; i < stacks.length; i++) {
			StackTraceElement stack = stacks[i];
			// Any frame outside View or TextView before onTouchEvent means the click came from
			// elsewhere.
			if (!stack.getClassName().equals("android.widget.TextView") && !stack.getClassName().equals("android.view.View"))
				return false;
			if (stack.getMethodName().equals("onTouchEvent"))
				return true;
		}
		return false;
	}

	public boolean performClick() {
		boolean isClickFromTouch = isCalledFromTouch();

		OnClickListener listener = isClickFromTouch ? touchListener : programmaticListener;
		// With no listener for this kind of click, nothing runs and false is returned.
		if (listener == null)
			return false;

		if (isClickFromTouch)
		{
			playSoundEffect(SoundEffectConstants.CLICK);
    		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
		}

		listener.onClick(this);
		return true;
	}

	private OnClickListener touchListener;

	public void setOnClickListener(OnClickListener listener) {
		if (!isClickable())
			setClickable(true);

		// The listener is kept only here and is not passed to the superclass.
		touchListener = listener;
	}

	private OnClickListener programmaticListener;

}
