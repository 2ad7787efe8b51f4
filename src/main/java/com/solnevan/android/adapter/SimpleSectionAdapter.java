package com.solnevan.android.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Binds each row map's "from" values to the "to" views of the row layout. Section rows
 * (isSection=true, e.g. a date heading) are plain rows of the list, bound the same way; the
 * subclasses give them their own view type.
 */
public class SimpleSectionAdapter extends SimpleAdapter {
	protected Context context;

	public SimpleSectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
	}
}
