/*
 * A swipeable job-list adapter that mixes ad banner rows with job rows. getItemViewType sorts each
 * map into one of six types: banner rows get a banner image scaled to the list width and fire
 * impression events, and job rows get their text fields plus a saved and viewed state looked up in
 * the local database. The job id goes from the bind step to the save button's click handler
 * through the company view's tag. Tapping save sends an S or R action to the server when member
 * info exists. On an explicit not-logged-in reply it logs in again and repeats the request. The
 * local SavedJob table and the button state are updated without regard to the reply. Banner rows
 * cannot be swiped.
 */
package com.solnevan.android.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cbo.util.ToastHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.banner.BannerImageView;
import com.solnevan.android.activity.banner.BannerManager;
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
import com.solnevan.android.utils.view.BaseSwipListAdapter;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JobListAdapter extends BaseSwipListAdapter {
	private Activity mContext;

	/**
	 * Every map must have a "Type" value, since getItemViewType calls toString on it outside any
	 * try. Job rows also need "id", "no", "PostDate" and "Location".
	 */
	private List<? extends Map<String, ?>> data;

	class ViewHolder {
		public TextView title;
		public TextView company;
		public TextView yearExp;
		public TextView eduLvl;
		public TextView location;
		public TextView postdate;

		public ImageView save, moreaction, batch;
	}

	public JobListAdapter(Activity context, List<? extends Map<String, ?>> data) {

		this.data = data;
		mContext = context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row has id 0.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// getItemViewType returns one of six constants. ListView recycles views only within a
		// type, so banner and job layouts are never swapped.
		return 6;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type == Constant.SWIPE_MENU_VIEW_TYPE.BANNER) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_banner, null);
			}

			BannerImageView iv = (BannerImageView) convertView.findViewById(R.id.bannerImageView);

			// 橫幅高度依 600:200 的比例計算
			int height = parent.getWidth() * 200 / 600;

			if (iv.getLayoutParams() != null) {
				// Assumes the banner view sits in a LinearLayout; the height is only changed when
				// layout params already exist.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
				layoutParams.height = height;
				iv.setLayoutParams(layoutParams);
			}

			iv.loadImage(data.get(position).get("AdImgURL").toString());
			// Both events fire on every bind, so scrolling a banner back into view reports it
			// again.
			GoogleAnalyticsUtil.SendEvent(mContext.getString(R.string.JobList_Banner), "Show");
			BannerManager.sendBannerImpressionEvent((Map<String, Object>) data.get(position), "E");
			return convertView;
		}
		int color = R.color.main_color;
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.function_list_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);

			holder.save = (ImageView) convertView.findViewById(R.id.jobList_save);
			holder.batch = (ImageView) convertView.findViewById(R.id.jobList_bacth);
			holder.moreaction = (ImageView) convertView.findViewById(R.id.jobList_moreaction);
			holder.postdate = (TextView) convertView.findViewById(R.id.postdate);
			holder.company = (TextView) convertView.findViewById(R.id.company);
			holder.yearExp = (TextView) convertView.findViewById(R.id.yearExp);
			holder.eduLvl = (TextView) convertView.findViewById(R.id.eduLvl);
			holder.location = (TextView) convertView.findViewById(R.id.location);

			convertView.setTag(holder);

			// The tint is set once at inflation. Whether the batch icon is visible is decided per
			// bind at the end of getView.
			holder.batch.setColorFilter(mContext.getResources().getColor(R.color.main_color));
			// 按下收藏按钮
			holder.save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The company tag holds the job id from the latest bind, so the click acts on
					// the job currently shown in this recycled row.
					GoogleAnalyticsUtil.SendEvent(Recruit.getContext().getString(R.string.JobSectionListActivity), "Save_Click", holder.company.getTag().toString());
					/* 收藏动作上传服务器 */
					if (UserData.getMemberInfoJson() != null) {
						final StringBuilder url = new StringBuilder(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CLIPBOARD));
						// The selection state is read before the local toggle below, so an
						// unselected button sends S and a selected one sends R.
						if (holder.save.isSelected() != true) {
							url.append("&action=S&jobOrder=" + holder.company.getTag().toString());
						} else {
							url.append("&action=R&jobOrder=" + holder.company.getTag().toString());
						}

						HttpUtil.getInstance().httpGetString(url.toString(), null, new HttpUtil.OnFinishListener() {
							@Override
							public void onFinish(String data) {
								// An empty reply is ignored with no retry.
								if (TextUtils.isEmpty(data))
									return;
								// Stays true when the reply cannot be parsed, so only an explicit
								// not-logged-in reply leads to the login below.
								boolean HasLoggedIn = true;
								// The retry after login reuses this same listener, so its reply
								// goes through the same not-logged-in check.
								final HttpUtil.OnFinishListener self = this;
								try {
									JSONObject json = new JSONObject(data);

									// IsSuccess and Message must be present for HasLoggedIn to be
									// read at all; their values are not used.
									json.getBoolean("IsSuccess");
									json.getString("Message");
									HasLoggedIn = json.getBoolean("HasLoggedIn");
								} catch (Exception e1) {
								}

								try {
									// 未登入時重新登入後再執行一次
									if (!HasLoggedIn && UserData.getMemberInfoJson() != null) {
										// The stored EMAIL and kUserPwd are used to log in; the
										// request is repeated only when the login reports success.
										LoginFragment.Login(UserData.getMemberInfoJson().getString("EMAIL"), UserData.getMemberInfoJson().getString("kUserPwd"), new LoginFragment.LoginedListener(mContext) {
											@Override
											public void onLogined(boolean hasLogined) {
												if (hasLogined) {
													HttpUtil.getInstance().httpGetString(url.toString(), null, self, null);
												}
											}
										});
										return;
									}

								} catch (Exception e) {
									// Shown when the login cannot start, for example when a
									// credential key is missing from the member info.
									ToastHelper.MakeLongText(Recruit.getContext().getString(R.string.cannot_get_data));
								}
							}
						}, null);
					}

					/* 更新本机端数据库收藏资料 */
					if (holder.save.isSelected() != true) {
						ToastHelper.MakeShortText(Recruit.getContext().getString(R.string.saved_hint));
						holder.save.setSelected(true);
						SavedJob model = new SavedJob();
						model.setID(holder.company.getTag().toString());
						model.setClipDate(new Date());
						try {
							DB.getDb().saveOrUpdate(model);
						} catch (DbException e) {
							e.printStackTrace();
						}
					} else {
						ToastHelper.MakeShortText(Recruit.getContext().getString(R.string.unsaved_hint));
						holder.save.setSelected(false);
						try {
							// Any failure, including a missing row, is swallowed; the button has
							// already been deselected.
							SavedJob model = (SavedJob) DB.getDb().findFirst(Selector.from(SavedJob.class).where("job_order", "=", holder.company.getTag().toString()));
							DB.getDb().delete(model);
						} catch (Exception e1) {
						}

					}

				}
			});
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The background is reset on every bind because recycled views may carry another
		// background.
		convertView.setBackgroundResource(android.R.color.transparent);

		try {
			// Two database lookups per bind: a SavedJob row selects the save button, and a
			// ViewedJob row turns the title purple.
			SavedJob result = (SavedJob) DB.getDb().findFirst(Selector.from(SavedJob.class).where("job_order", "=", data.get(position).get("id").toString()));
			holder.save.setSelected(result != null);
			ViewedJob viewRe = (ViewedJob) DB.getDb().findFirst(Selector.from(ViewedJob.class).where("job_order", "=", data.get(position).get("id").toString()));
			color = viewRe != null ? R.color.text_purple : R.color.main_color;
			holder.title.setTextColor(mContext.getResources().getColor(color));
			holder.eduLvl.setTag(data.get(position).get("no").toString());
			holder.company.setTag(data.get(position).get("id").toString());
			holder.postdate.setTag(data.get(position).get("PostDate").toString());
			holder.location.setTag(data.get(position).get("Location").toString());

			// Concatenating with "" renders a missing key as the text "null", not empty.
			holder.title.setText(data.get(position).get("title") + "");
			holder.company.setText(data.get(position).get("company") + "");
			holder.yearExp.setText(data.get(position).get("Exp") + "");
			holder.eduLvl.setText(data.get(position).get("Salary") + "");
			holder.location.setText(data.get(position).get("Location") + "");
			holder.postdate.setText(data.get(position).get("PostDate") + "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (type == Constant.SWIPE_MENU_VIEW_TYPE.REMOVE)
			((ImageView) convertView.findViewById(R.id.jobList_bacth)).setVisibility(View.VISIBLE);
		else
			((ImageView) convertView.findViewById(R.id.jobList_bacth)).setVisibility(View.GONE);

		return convertView;

	}

	@Override
	public int getItemViewType(int position) {
		if ("Ad".equals(data.get(position).get("Type").toString())) {
			return Constant.SWIPE_MENU_VIEW_TYPE.BANNER;
		}

		String ApplyMethod = data.get(position).get("ApplyMethod") != null ? data.get(position).get("ApplyMethod").toString() : "";// 送件方式
		String IsApplied = data.get(position).get("IsApplied") != null ? data.get(position).get("IsApplied").toString() : ""; // 是否已送件
		String AddedTobatch = data.get(position).get("AddedTobatch") != null ? data.get(position).get("AddedTobatch").toString() : ""; // 是否已加入批件清單
		// The checks run in priority order, each case-insensitive: AddedTobatch "TRUE" with
		// IsApplied "true" gives REMOVE. An ApplyMethod of exactly "G" gives GOVERNMENT_JOB, any
		// other non-empty method gives INAPPLICABLE, and a missing one gives BATCH_APPLY.
		if (AddedTobatch != null && !AddedTobatch.isEmpty() && AddedTobatch.equalsIgnoreCase("true"))
			return Constant.SWIPE_MENU_VIEW_TYPE.REMOVE;
		else if (IsApplied != null && !IsApplied.isEmpty() && IsApplied.equalsIgnoreCase("true"))
			return Constant.SWIPE_MENU_VIEW_TYPE.APPLIED;
		else if (ApplyMethod != null && !ApplyMethod.isEmpty()) {
			if (ApplyMethod.equals("G"))
				return Constant.SWIPE_MENU_VIEW_TYPE.GOVERNMENT_JOB;
			else
				return Constant.SWIPE_MENU_VIEW_TYPE.INAPPLICABLE;
		} else
			return Constant.SWIPE_MENU_VIEW_TYPE.BATCH_APPLY;
	}

	@Override
	public boolean getSwipEnableByPosition(int position) {
		// Computed from the view type, so only banner rows are excluded; other rows follow the
		// superclass.
		if (this.getItemViewType(position) == Constant.SWIPE_MENU_VIEW_TYPE.BANNER)
			return false;
		else
			return super.getSwipEnableByPosition(position);
	}
}
