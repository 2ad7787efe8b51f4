/*
 * An ArrayAdapter that fills each row's child views from a list of maps and gives every row a
 * delete button that removes its item. Each view id in `to` is filled from the map value under the
 * key at the same index in `from`: TextViews get text and ImageViews get a resource, drawable,
 * bitmap or URL image. Counting, lookup, adding and removing all go to the list passed to the
 * constructor. After a delete, the click handler removes the item, notifies observers and sets the
 * parent's height to the summed measured heights of the remaining rows. Each getView call re-tags
 * the delete button with the row's current position, and the handler reads that tag.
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

import com.solnevan.android.R;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.UrlImageViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArrayWithDeleteAdapter extends ArrayAdapter<Map<String,Object>> {
	private LayoutInflater inflater = null;	
	private int resource;
	/**
	 * Stored as passed, so add and remove here change the caller's list, and the caller's own
	 * changes show up at the next getCount or getView.
	 */
	private List<Map<String,Object>> data = null;
	/**
	 * Parallel to `to`: the bind loop runs to.length times, so this array must be at least as long
	 * as `to`.
	 */
	private String[] from = null;
	private int[] to = null;
	/**
	 * Zero means no placeholder; only a positive id is shown while a URL image loads.
	 */
	private int loadingImageId = 0;
	private Activity activity;

	class ViewHolder
	{
		 public ImageView delete;	    	 
	}
	
	/**
	 * 
	 * @param context 				輸入Activity
	 * @param data 					來源資料(Map<String,Object>)
	 * @param resource 				element id
	 * @param from 					資料來源key(String[])
	 * @param to 					每個子項目的id(int[])
	 */
	public ArrayWithDeleteAdapter(Activity context, ArrayList<Map<String,Object>> data, int resource, String[] from, int[] to)
	{
		// No objects are given to the superclass, so ArrayAdapter's own list stays empty; the
		// overrides below route every count, lookup, add and remove to `data`.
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
	public View getView(final int position, View convertView, final ViewGroup parent)
	{		
		ViewHolder holder;		
		// The holder and click listener are made only when a view is first inflated; recycled
		// views keep the listener they got then.
		if (convertView == null) {			
			convertView = inflater.inflate(resource, null);
			
			holder = new ViewHolder();			
			holder.delete = (ImageView) convertView.findViewById(R.id.jobApplication_delete_job_but);
			convertView.setTag(holder);
			//只有一個的時候不可以刪除
			if(getCount() <= 1)
			{
				holder.delete.setVisibility(View.INVISIBLE);
			}
			
			holder.delete.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					// The tag is the position set by the latest bind, so a view first made for
					// position 0 and later shown at position 3 deletes item 3.
					Map<String, Object> deleteJob = getItem((Integer) arg0.getTag());
					remove(deleteJob);
					notifyDataSetChanged();
					//重新調整listView的高度
					int totalHeight = 0;
					for (int i = 0; i < getCount(); i++) {
						View listItem = getView(i, null, parent);
						listItem.measure(0, 0);
						totalHeight += listItem.getMeasuredHeight();
					}
					ViewGroup.LayoutParams par = parent.getLayoutParams();

					par.height = totalHeight;

					parent.setLayoutParams(par);
					parent.requestLayout();
				}
			});
		}
		convertView.findViewById(R.id.jobApplication_delete_job_but).setTag(position);
		if(getCount() <= 1)
		{
			convertView.findViewById(R.id.jobApplication_delete_job_but).setVisibility(View.INVISIBLE);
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
				// A non-String value throws here; a null value sets empty text and hides the view.
				String data = (String)value;
				tv.setText(data);
				// VISIBLE is set again explicitly because a recycled row may have been hidden by
				// an earlier empty value.
				if(value == null || "".equals(data))
					tv.setVisibility(View.GONE);
				else
					tv.setVisibility(View.VISIBLE);
			}
			else if(targetView instanceof ImageView)
			{
				// Integer is a resource id, Drawable and Bitmap are set directly, and a non-empty
				// String is a URL; any other value, including null or "", leaves the previous
				// image in place.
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
		// Only the upper bound is checked; an index at or past the size gives null.
		if(i < data.size())
			return data.get(i);
		else
			return null;
	}

	@Override
	public void add(Map<String, Object> i) {	
		try {
			// Unlike ArrayAdapter.add, this does not notify observers; a failure is reported to
			// analytics and swallowed.
			data.add(i);
		} catch (Exception e) {		
			GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
		}		
	}

	@Override
	public void remove(Map<String, Object> i) {
		// List.remove(Object) drops the first map that is equal by content, so of two identical
		// rows the earlier one goes.
		data.remove(i);
	}	

	/**
	 * 設定上反註冊
	*/
	@Override  
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored instead of passed to the superclass.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}

}
