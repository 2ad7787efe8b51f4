/*
 * Binds a list of job rows and ad banners, each a map of values, into list item views, and picks
 * one of six view types for each row from its map. Ad rows become a freshly inflated image sized
 * to the ad's aspect ratio. Job rows reuse the superclass binding, then add a view holder, saved
 * and viewed state from the local database, and per-row tags. The save icon's click handler reads
 * the job id from the company view's tag, sends a save or remove request for logged-in members,
 * and toggles the local SavedJob record at once, so getView must set the tags before any click.
 */
package com.solnevan.android.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cbo.util.ToastHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.member.LoginFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.Constant;
import com.solnevan.android.common.DB;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.SavedJob;
import com.solnevan.android.model.job.ViewedJob;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.UrlImageViewUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SectionListAdapter extends SimpleSectionAdapter {
	/**
	 * Caches the row's child views so findViewById runs only when a row view is first created; it
	 * is stored as that view's tag.
	 */
	class ViewHolder{
		public TextView title;
		public ImageView save;
		public ImageView batch,moreaction;
		public TextView postdate,company,yearExp,eduLvl,location;
		
	}
	/**
	 * The same list passed to the superclass; positions index it directly in getView and
	 * getItemViewType.
	 */
	List<? extends Map<String, ?>> data;
	private Activity mContext;
	
	public SectionListAdapter(Activity context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
		this.data = data;
	}

	@Override
	//Tags: eduLvl - no, postdate - PostDate, company - job id, location - Location
	public View getView(int position, View convertView, ViewGroup parent) {
		// Ad rows ignore convertView: a new banner is inflated on every call.
		if(getItemViewType(position) == Constant.SWIPE_MENU_VIEW_TYPE.BANNER){
			ImageView banner = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.list_item_banner, null);
			int AdImgWidth = (Integer)(data.get(position)).get("AdImgWidth");
			int AdImgHeight = (Integer)(data.get(position)).get("AdImgHeight");
			int width = Math.min(parent.getWidth(), AdImgWidth);
			// Keeps the ad's aspect ratio, with the width capped by the list: a 640x100 ad in a
			// 480-wide list gets width 480 and height 480*100/640 = 75, while in a 1080-wide list
			// it stays 100 high; integer division truncates.
			int height = width * AdImgHeight / AdImgWidth;
			banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			UrlImageViewUtil.setUrlDrawable(banner, data.get(position).get("AdImgURL").toString());		
			convertView = banner;
		}else{
		// The superclass binds the mapped from/to fields; the holder below only adds behaviour on
		// top of that view.
		View view = super.getView(position,convertView, parent);	
		// A null convertView means the superclass built a new view, so the holder and click
		// listener are attached once here and reused afterwards through the tag.
		if(convertView == null){
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView)view.findViewById(R.id.title);

			holder.save = (ImageView)view.findViewById(R.id.jobList_save);
			holder.batch = (ImageView)view.findViewById(R.id.jobList_bacth);
			holder.moreaction = (ImageView)view.findViewById(R.id.jobList_moreaction);
			holder.postdate = (TextView)view.findViewById(R.id.postdate);
			holder.company = (TextView)view.findViewById(R.id.company);
			holder.yearExp = (TextView)view.findViewById(R.id.yearExp);
			holder.eduLvl = (TextView)view.findViewById(R.id.eduLvl);
			holder.location = (TextView)view.findViewById(R.id.location);
			view.setTag(holder);
			holder.save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {					
					// The job id comes from the company view's tag, set further down in getView
					// for the row this view currently shows.
					GoogleAnalyticsUtil.SendEvent(Recruit.getContext().getString(R.string.JobSectionListActivity), "Save_Click", holder.company.getTag().toString());
					// The server is contacted only when member info is stored; the local toggle
					// below runs either way.
					if (UserData.getMemberInfoJson() != null) {						
						StringBuilder sb = new StringBuilder(AppUrl
								.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CLIPBOARD));
						// The action follows the icon state before the tap, because the local
						// toggle below flips it only after this URL is built: an unselected job
						// sends S, a selected one sends R.
						if (!holder.save.isSelected()) {
							sb.append("&action=S&jobOrder=" + holder.company.getTag().toString());
						} else {
							sb.append("&action=R&jobOrder=" + holder.company.getTag().toString());
						}
						HttpUtil.getInstance().httpGetString(sb.toString(), null, new HttpUtil.OnFinishListener() {
							
							@Override
							public void onFinish(String result) {
								if (TextUtils.isEmpty(result)) {
									return;
								}
								JSONObject json = null;
								boolean HasLoggedIn=false;
								try {
									json = new JSONObject(result);
									// These reads only check that the keys exist: a missing key or
									// malformed body throws and ends the callback without any
									// message.
									json.getBoolean("IsSuccess");
									json.getString("Message");
									HasLoggedIn = json.getBoolean("HasLoggedIn");
								} catch (Exception e) {
									return;
								}
								try{
									if(!HasLoggedIn){
										if(UserData.getMemberInfoJson()!=null){
											// session expired: log in again, then repeat the request
											final HttpUtil.OnFinishListener self = this;
											LoginFragment.Login(UserData.getMemberInfoJson().getString("EMAIL"),
													UserData.getMemberInfoJson().getString("kUserPwd"), 
													new LoginFragment.LoginedListener(mContext){
												@Override
												public void onLogined(boolean isLogined) {
													if(isLogined){
														HttpUtil.getInstance().httpGetString(sb.toString(), null, self, null);
													}
												}
											});
											return;
										}
									}
								}catch(Exception ex){
									// Any failure reading the stored credentials shows a generic
									// cannot-get-data toast.
									ToastHelper.MakeLongText(Recruit.getContext().getString(R.string.cannot_get_data));
								}
							}
						}, null);
					}
					// The local state changes at once, whatever the network outcome: either a
					// SavedJob with the job id and the current date is written, or the matching
					// row is looked up by job_order and deleted.
					if(!holder.save.isSelected()){
						ToastHelper.MakeShortText(Recruit.getContext().getString(R.string.saved_hint));
						holder.save.setSelected(true);
						SavedJob sb = new SavedJob();
						sb.setID(holder.company.getTag().toString());
						sb.setClipDate(new Date());
						try {
							DB.getDb().saveOrUpdate(sb);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
					else{
						ToastHelper.MakeShortText(Recruit.getContext().getString(R.string.unsaved_hint));
						holder.save.setSelected(false);
						try {
							// Lookup or delete failures are swallowed; the icon stays unselected
							// either way.
							SavedJob sb = DB.getDb().findFirst(Selector.from(SavedJob.class).where("job_order","=",holder.company.getTag().toString()));
							DB.getDb().delete(sb);
						} catch (Exception e) {
						}
					}
				}
			});
		}
			// From here every job row, new or recycled, is refreshed for its position.
			ViewHolder holder = (ViewHolder)view.getTag();
			view.setBackgroundResource(android.R.color.transparent);
			try {
				SavedJob sb = null;
					// A SavedJob or ViewedJob row whose job_order equals this row's id marks the
					// row saved (icon selected) or viewed (purple title instead of the main
					// colour).
					sb = DB.getDb().findFirst(Selector.from(SavedJob.class).where("job_order","=",data.get(position).get("id").toString()));
				holder.save.setSelected(sb==null?false:true);
					
				ViewedJob vj = null;
				vj = DB.getDb().findFirst(Selector.from(ViewedJob.class).where("job_order","=",data.get(position).get("id").toString()));
				holder.title.setTextColor(context.getResources().getColor(vj==null?R.color.main_color:R.color.text_purple));
				
				// If a key is absent or a query throws, the catch below logs it, and the tags not
				// yet reached keep the values they had before.
				holder.eduLvl.setTag(data.get(position).get("no").toString());
				holder.company.setTag(data.get(position).get("id").toString());
				holder.postdate.setTag(data.get(position).get("PostDate").toString());
				holder.location.setTag(data.get(position).get("Location").toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The batch icon shows only on rows already added to the batch (REMOVE type).
			if(getItemViewType(position)== Constant.SWIPE_MENU_VIEW_TYPE.REMOVE){
				((ImageView)view.findViewById(R.id.jobList_bacth)).setVisibility(View.VISIBLE);
			}else{
				((ImageView)view.findViewById(R.id.jobList_bacth)).setVisibility(View.GONE);
			}
			convertView = view;
			}
		return convertView;
	}

	/**
	 * Picks the row type in this order: an Ad Type gives BANNER, then AddedTobatch "true", then
	 * IsApplied "true" (both case-insensitive), then ApplyMethod "G" for GOVERNMENT_JOB, any other
	 * non-empty ApplyMethod for INAPPLICABLE, and otherwise BATCH_APPLY. A row with IsApplied
	 * "TRUE" and AddedTobatch "true" is REMOVE; a row with none of these keys is BATCH_APPLY.
	 */
	@Override
	public int getItemViewType(int postion) {
		if (data.get(postion).containsKey("Type")&&"Ad".equals(data.get(postion).get("Type").toString())) {
			return Constant.SWIPE_MENU_VIEW_TYPE.BANNER;
		}
		// Missing keys become empty strings, so they never match the checks below.
		String ApplyMethod = "";
		String IsApplied = "";
		String AddedTobatch = "";
		if(data.get(postion).get("ApplyMethod")!= null){
			ApplyMethod = data.get(postion).get("ApplyMethod").toString();
		}
		if(data.get(postion).get("IsApplied")!= null){
			IsApplied = data.get(postion).get("IsApplied").toString();
		}
		if(data.get(postion).get("AddedTobatch")!= null){
			AddedTobatch = data.get(postion).get("AddedTobatch").toString();
		}
		if(AddedTobatch!=null && !AddedTobatch.isEmpty() && AddedTobatch.equalsIgnoreCase("true")){
			return Constant.SWIPE_MENU_VIEW_TYPE.REMOVE;
		}
		if(IsApplied!=null && !IsApplied.isEmpty() && IsApplied.equalsIgnoreCase("true")){
			return Constant.SWIPE_MENU_VIEW_TYPE.APPLIED;
		}
		if (ApplyMethod != null && !ApplyMethod.isEmpty()) {
			if(ApplyMethod.equals("G")){
				return Constant.SWIPE_MENU_VIEW_TYPE.GOVERNMENT_JOB ;
			}
			return Constant.SWIPE_MENU_VIEW_TYPE.INAPPLICABLE;
		}
		return Constant.SWIPE_MENU_VIEW_TYPE.BATCH_APPLY;
	}
	
	/**
	 * Must cover every value getItemViewType can return; the six SWIPE_MENU_VIEW_TYPE constants
	 * run 0 to 5.
	 */
	@Override
	public int getViewTypeCount() {
		return 6;
	}
	
}
