/*
 * Records a job order string with the Date it was viewed as a row of the viewed_job table; the
 * JSON constructors defer to BaseModel.setAttributes.
 */
package com.solnevan.android.model.job;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.solnevan.android.model.BaseModel;

import java.util.Date;

import org.json.JSONObject;

@Table(name="viewed_job")
public class ViewedJob extends BaseModel {
	/**
	 * Uses the same job_order column name as Job and SavedJob, which also hold the job order in a
	 * field named ID.
	 */
	@Column(column="job_order")
	private String ID;

    @Column(column="view_date")
    private Date ViewDate;
    
	private int _id;

	public ViewedJob() {
		super();
	}

	public ViewedJob(JSONObject json){
		super(json);
	}

	public ViewedJob(String json){
		super(json);
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public Date getViewDate() {
		return ViewDate;
	}

	public void setViewDate(Date viewDate) {
		ViewDate = viewDate;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}
}
