/*
 * A LinearLayout counterpart of ScrimInsetsFrameLayout that paints one drawable over the top,
 * bottom, left and right inset strips after its children draw. fitSystemWindows stores a copy of
 * the insets, enables drawing when a drawable exists and posts a redraw. The drawable's callback
 * is set on attach and cleared on detach.
 */
package com.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} that draws a scrim drawable over the system window insets
 * passed to {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

	private Drawable scrimDrawable;
	/**
	 * Shared scratch rect for the four strips, avoiding an allocation on each draw.
	 */
	private Rect tempRect = new Rect();
	/**
	 * Stays null until fitSystemWindows runs, and draw skips the scrim until then.
	 */
	private Rect insets;

	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttrs) {
		// Reads the ScrimInsetsFrameLayout attribute set, taking its first entry as the scrim
		// drawable.
		TypedArray array = context.obtainStyledAttributes(
				attrs, AppResources.StyleableAttrs.ScrimInsetsFrameLayout, defStyleAttrs, 0);
		if (array == null) {
			return;
		}
		scrimDrawable = array.getDrawable(0);
		array.recycle();

		// Drawing stays disabled until insets are delivered.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Translating by the scroll offset pins the strips to the visible bounds.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			tempRect.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Bottom
			tempRect.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Left
			tempRect.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Right
			tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		// Drawing is enabled only when a drawable exists, since there is nothing else to paint
		// here.
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		// Super is not called, so the insets are reported consumed and no padding is applied to
		// this layout.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Lets the drawable invalidate this view while attached; the callback is removed on
		// detach.
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	/**
	 * Callback that can be set with {@link #setOnInsetsCallback(InsetsCallback)}.
	 */
	public interface InsetsCallback {
	}
}
