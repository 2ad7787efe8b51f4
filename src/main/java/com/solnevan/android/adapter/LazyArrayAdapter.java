/*
 * An ArrayAdapter that binds a list of maps into rows. For each view id in `to`, it takes the map
 * value under the key at the same index in `from`. TextViews show String values and collapse to
 * zero height when empty. ImageViews accept a resource id, a Drawable, a Bitmap or a URL string,
 * which is loaded with an optional placeholder. Counting, lookup, adding and removing all go to
 * the list given to the constructor rather than to ArrayAdapter's own storage.
 */
package com.solnevan.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.UrlImageViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LazyArrayAdapter extends ArrayAdapter<Map<String,Object>> {
	private LayoutInflater inflater = null;	
	private int resource;
	/**
	 * Stored as passed, so this adapter and the caller share one list.
	 */
	private List<Map<String,Object>> data = null;
	/**
	 * Parallel to `to`; the bind loop indexes it with each i below to.length.
	 */
	private String[] from = null;
	private int[] to = null;
	private int loadingImageId = 0;
	private Activity activity;
	
	/**
	 * 
	 * @param context 				輸入Activity
	 * @param data 					來源資料(Map<String,Object>)
	 * @param resource 				element id
	 * @param from 					資料來源key(String[])
	 * @param to 					每個子項目的id(int[])
	 */
	public LazyArrayAdapter(Activity context, ArrayList<Map<String,Object>> data, int resource, String[] from, int[] to)
	{
		// No objects are handed to the superclass, so its internal list stays empty and the
		// overrides below must cover every data access.
		super(context.getBaseContext(), resource);
		this.activity = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resource = resource;
		this.data = data;
		this.from = from;
		this.to = to;
	}
	
	/** 設定載入圖片時的loading圖片 */
	public void setLoadingImage(int loadingImageId)
	{
		this.loadingImageId = loadingImageId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		// No view holder is kept, so every bind looks up each target view with findViewById.
		if (convertView == null) {
			
			convertView = inflater.inflate(resource, null);
		}

		for(int i = 0; i < to.length; i++)
		{
			View targetView = convertView.findViewById(to[i]);
			//取得每個子項目
			Object value = data.get(position).get(from[i]);
			//設定子項目資料
			if(targetView instanceof TextView)
			{
				//完全沒資料時，就不要顯示這行了
				TextView tv = (TextView)targetView;
				// Values bound to a TextView must be Strings or null; any other type throws here.
				// A null or empty value collapses the row to zero height; a recycled row gets its height back.
				String data = (String)value;
				tv.setText(data);
				if(value == null || "".equals(data))
					tv.setHeight(0);
				else
					tv.setMaxHeight(Integer.MAX_VALUE);
			}
			else if(targetView instanceof ImageView)
			{
				// A non-empty String is treated as a URL. A null or empty value, or any unlisted
				// type, leaves the image from a recycled row.
				if(value instanceof Integer)
					((ImageView)targetView).setImageResource((Integer) value);  
				else if(value instanceof Drawable)
					((ImageView) targetView).setImageDrawable((Drawable) value);  
				else if(value instanceof Bitmap)
					((ImageView) targetView).setImageBitmap((Bitmap) value);  
				else if(value instanceof String && value != null && !"".equals(value))
				{
					//載入loading圖
					if(loadingImageId > 0)
					{
						((ImageView)targetView).setImageResource(loadingImageId);  
					}
					//設定為網路圖片
					UrlImageViewUtil.setUrlDrawable((ImageView) targetView, (String) value);  
				}
			}
		}
		return convertView;
	}

	@Override
	public int getCount() {		
		return data.size();
	}

	@Override
	public Map<String, Object> getItem(int i) {
		if(data == null)
			return null;
		// Only the upper bound is checked; an index at or past the size returns null.
		if(i < data.size())
			return data.get(i);
		else
			return null;
	}

	@Override
	public void add(Map<String, Object> i) {	
		try {
			// No notifyDataSetChanged follows, unlike ArrayAdapter.add; a failure is sent to
			// analytics and swallowed.
			data.add(i);
		} catch (Exception e) {		
			GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
		}		
	}

	@Override
	public void remove(Map<String, Object> i) {
		// Removes the first map equal by content; observers are not notified here.
		data.remove(i);
	}	

	/**
	 * 設定上反註冊
	*/
	@Override  
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is skipped instead of passed to the superclass.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	@Override
	public long getItemId(int i) {
		// The id is the row position, so ids shift when earlier items are removed.
		return i;
	}

}
