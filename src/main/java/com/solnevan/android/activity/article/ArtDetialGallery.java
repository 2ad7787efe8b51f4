package com.solnevan.android.activity.article;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * The article's images: a Gallery that tells its ArtDetailGalleryAdapter each image it moves to,
 * so the adapter can mark that image's dot.
 */
public class ArtDetialGallery extends Gallery {

	public ArtDetialGallery(Context context) {
		this(context, null);
	}

	public ArtDetialGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((ArtDetailGalleryAdapter) getAdapter()).set(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
