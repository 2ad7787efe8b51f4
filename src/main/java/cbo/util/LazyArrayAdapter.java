/*
 * Binds a list of string-keyed maps to row views. For each row, the value under from[i] goes into
 * the view with id to[i], as text for a TextView or as an image for an ImageView. Row count and
 * items come from the list given to the constructor, not from ArrayAdapter's own storage, and add
 * and remove change that same list. String image values start a LoadImageTask after an optional
 * placeholder is shown.
 */
package cbo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LazyArrayAdapter extends ArrayAdapter<Map<String, Object>>	{
	private final static String TAG = "LazyArrayAdapter";
	private Activity activity = null;
	private LayoutInflater inflater = null;
	private int resource;
	private List<Map<String, Object>> data = null;
	private String[] from = null;
	private int[] to = null;
	private boolean useCache = true;
	private String cacheDir = null;
	private String baseUrl = null;
	private int loadingImageId = 0;
	
	@SuppressWarnings("unused")
	private LazyArrayAdapter(Context context, int textViewResourceId)	{
		super(context, textViewResourceId);
	}
	
	public LazyArrayAdapter(Activity a, ArrayList<Map<String, Object>> d, 
			int resource, 
			String[] from,
			int[] to, String cacheDir, String baseUrl) {
		super(a.getBaseContext(), resource);
		activity = a;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resource = resource;
		this.data = d;
		this.from = from;
		this.to = to;
		this.cacheDir = cacheDir;
		this.baseUrl = baseUrl;
	}
	
	public LazyArrayAdapter(Activity a, ArrayList<Map<String, Object>> d, 
			int resource, 
			String[] from,
			int[] to, boolean useCache, String cacheDir, String baseUrl) {
		super(a.getBaseContext(), resource);
		activity = a;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resource = resource;
		this.data = d;
		this.from = from;
		this.to = to;
		this.useCache = useCache;
		this.cacheDir = cacheDir;
		this.baseUrl = baseUrl;
	}

	/**
	 * A resource id of 0 or less means no placeholder is shown while a string image value is
	 * handled.
	 */
	public void setLoadingImage(int resourceId) {
		loadingImageId = resourceId;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		// Positions at or past the end yield null instead of throwing; negative positions are not
		// checked.
		if (data == null || position >= data.size()) {
			return null;
		}
		return data.get(position);
	}

	@Override
	public void add(Map<String, Object> item)	{
		// Changes go straight into the shared list, and no observer is notified here.
		data.add(item);
	}
	
	@Override
	public void remove(Map<String, Object> item)	{
		data.remove(item);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Recycled rows keep their earlier content, so each bound view must be overwritten below.
		if(convertView == null)	{
			XLogger.v(TAG, "(convertView == null)");
			vi = inflater.inflate(resource, null);
		}

		// from and to are parallel arrays, and from must be at least as long as to. Ids that are
		// not found, or views of other types, are skipped.
		for (int i=0; i<to.length; i++)  {
			View target = vi.findViewById(to[i]);
			Object obj = data.get(position).get(from[i]);

			if (target instanceof TextView)  {
				TextView txv = (TextView)target;
				// Text values must be Strings or null, since anything else fails this cast.
				txv.setText((String)obj);
				// Null or empty text collapses the view to zero height. For non-empty text,
				// setMaxHeight lifts the cap that setHeight(0) left on a recycled view, while its
				// minimum stays 0, so the view wraps the text.
				if (obj == null || "".equals(obj)) {
					txv.setHeight(0);
				} else {
					txv.setMaxHeight(Integer.MAX_VALUE);
				}
			} else if (target instanceof ImageView)  {
				ImageView iv = (ImageView)target;
				
				// A value of none of these types leaves whatever image a recycled row showed.
				if (obj instanceof Integer) {
					iv.setImageResource((Integer)obj);
				} else if (obj instanceof Drawable) {
					iv.setImageDrawable((Drawable)obj);
				}  else if (obj instanceof Bitmap) {
					iv.setImageBitmap((Bitmap)obj);
				} else if (obj instanceof String)	{
					if (obj  != null && !"".equals(obj))	{
						if (loadingImageId > 0)	iv.setImageResource(loadingImageId);
						new LoadImageTask().execute(iv, (String)obj);
					}
				}
			}
		}
		return vi;
	}

	private class LoadImageTask extends AsyncTask<Object, Void, Void> {
		ImageView iv = null;
		Bitmap bm = null;

		@Override
		protected Void doInBackground(Object... params) {
			this.iv = (ImageView) params[0];
			XLogger.d(TAG, "LoadImageTask:"+ ((String) params[1]));
			return null;
		}

		/**
		 * Runs on the UI thread and replaces the image only when a bitmap is present.
		 */
		@Override
		protected void onPostExecute(Void result) {
			XLogger.d(TAG, "bm == null : "+ (bm == null));
			if (bm != null)	{
				iv.setImageBitmap(bm);
			}
		}
	}
}
