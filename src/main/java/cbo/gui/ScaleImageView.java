package cbo.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * An ImageView sized to show the whole image as large as the space allows, keeping its aspect
 * ratio: as wide as it may be, unless the height allowed is the tighter limit.
 */
public class ScaleImageView extends ResizableImageView {

	public ScaleImageView(Context context) {
		super(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable d = getDrawable();
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
				&& MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && getMeasuredHeight() > maxHeight) {
			setMeasuredDimension(maxHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight(), maxHeight);
		}
	}
}
