/*
 * Stores an alert's job category id and name, function id and keyword, plus three date-time values
 * kept as plain strings, as a row of the job_alert table. The JSON constructors pass their input
 * to BaseModel.setAttributes. The setters and getters copy values without checks or parsing.
 */
package com.solnevan.android.model.job;

import android.text.TextUtils;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.solnevan.android.model.BaseModel;

import org.json.JSONObject;

@Table(name="job_alert")
public class JobAlert  extends BaseModel {
	@Column(column="job_cat_id")
	private String JobCatId;

	@Column(column="job_cat_name")
	private String JobCatName;

	@Column(column="job_func_id")
	private String JobFuncId;

	@Column(column="keyword")
	private String Keyword;

	@Column(column="created_datetime")
	private String CreatedDatetime;

	@Column(column="last_preview_datetime")
	private String LastPreviewDatetime;

	@Column(column="last_alert_datetime")
	private String LastAlertDatetime;

	private int _id;

	public JobAlert() {
		super();
	}

	public JobAlert(JSONObject json){
		super(json);
	}

	public JobAlert(String json){
		super(json);
	}

	public String getJobCatId() {
		return JobCatId;
	}

	public void setJobCatId(String jobCatId) {
		JobCatId = jobCatId;
	}

	public String getJobFuncId() {
		return JobFuncId;
	}

	public void setJobFuncId(String jobFuncId) {
		JobFuncId = jobFuncId;
	}

	public void setJobCatName(String jobCatName) {
		JobCatName = jobCatName;
	}

	/**
	 * Returns the value stored by setJobCatName; it is the only getter for JobCatName.
	 */
	public String getJobCaName() {
		return JobCatName;
	}

	public String getKeyword() {
		return Keyword;
	}

	public void setKeyword(String keyword) {
		Keyword = keyword;
	}

	public String getCreatedDatetime() {
		return CreatedDatetime;
	}

	public void setCreatedDatetime(String createdDatetime) {
		CreatedDatetime = createdDatetime;
	}

	public String getLastPreviewDatetime() {
		return LastPreviewDatetime;
	}

	public void setLastPreviewDatetime(String lastPreviewDatetime) {
		LastPreviewDatetime = lastPreviewDatetime;
	}

	public String getLastAlertDatetime() {
		// Unlike the other getters, this maps both null and an empty string to "", so callers
		// always receive a non-null LastAlertDatetime.
		return TextUtils.isEmpty(LastAlertDatetime)? "" : LastAlertDatetime;
	}

	public void setLastAlertDatetime(String lastAlertDatetime) {
		LastAlertDatetime = lastAlertDatetime;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}
}
