package com.solnevan.android.activity.article;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * The magazine covers side by side: a Gallery whose covers shrink away from the centre. Scrolling
 * can be switched off (while the issues load).
 */
public class CoverFlow extends Gallery {
	private boolean scrollingEnabled = true;
	private final Camera camera = new Camera();

	public CoverFlow(Context context) {
		this(context, null);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public void setScrollingEnabled(boolean scrollingEnabled) {
		this.scrollingEnabled = scrollingEnabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scrollingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return scrollingEnabled && super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return scrollingEnabled && super.onScroll(e1, e2, distanceX, distanceY);
	}

	/** A cover one cover-width or more from the centre is pushed back to about three quarters of its size. */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		int width = child.getWidth();
		if (width == 0) {
			return false;
		}
		float offset = Math.abs((child.getLeft() + width / 2f) - getWidth() / 2f) / width;
		float zoom = Math.min(offset, 1f) * 200f;
		camera.save();
		camera.translate(0, 0, zoom);
		Matrix matrix = t.getMatrix();
		camera.getMatrix(matrix);
		matrix.preTranslate(-width / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(width / 2f, child.getHeight() / 2f);
		camera.restore();
		return true;
	}
}
