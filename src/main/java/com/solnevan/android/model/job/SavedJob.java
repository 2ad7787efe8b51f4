/*
 * Records a job order string with the Date it was clipped as a row of the saved_job table, and can
 * also be built from JSON through BaseModel.
 */
package com.solnevan.android.model.job;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.solnevan.android.model.BaseModel;

import java.util.Date;

import org.json.JSONObject;

@Table(name="saved_job")
public class SavedJob extends BaseModel {
	
	@Column(column="job_order")
	private String ID;

    /**
     * Held as a Date, unlike Job's string dates, so no yyyy-MM-dd formatting is applied here.
     */
    @Column(column="clip_date")
    private Date ClipDate;
    
	private int _id;

	public SavedJob() {
		super();
	}

	public SavedJob(JSONObject json){
		super(json);
	}

	public SavedJob(String json){
		super(json);
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public Date getClipDate() {
		return ClipDate;
	}

	public void setClipDate(Date clipDate) {
		ClipDate = clipDate;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}
}
