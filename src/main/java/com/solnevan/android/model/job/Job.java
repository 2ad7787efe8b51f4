/*
 * Holds one job posting and maps it to the job table, keeping the post and expiry dates as
 * yyyy-MM-dd strings. A Job can be filled in two ways. The JSON constructors hand every key to
 * BaseModel.setAttributes. jobFromJson instead reads a fixed set of capitalised keys and routes
 * the two dates through toDate and then the Date setters, which format them back with
 * toDateString.
 */
package com.solnevan.android.model.job;

import cbo.util.DateUtil;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.solnevan.android.model.BaseModel;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name="job")
public class Job extends BaseModel implements Serializable {
	private static final long serialVersionUID = 1143716719746761004L;
	/**
	 * Pattern shared by toDateString and toDate, so text written by the date setters parses back
	 * with the same format.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	@Column(column="job_order")
	private String ID;
	
	@Column(column="title")
	private String Title;
	
	@Column(column="company")
	private String Company;
	
	@Column(column="eduLvl")
	private String eduLvl;
	
	@Column(column="location")
	private String location;
	
	/**
	 * Stored as text, not as a Date: setPostDate and setExpiryDate convert on the way in, and the
	 * getters return the stored text unchanged.
	 */
	@Column(column="post_date")
	private String PostDate;
	
	@Column(column="expiry_date")
	private String ExpiryDate;
		
	private int _id;

	public Job() {
		super();
	}

	public Job(JSONObject json){
		super(json);
	}

	public Job(String json){
		super(json);
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getCompany() {
		return Company;
	}

	public void setCompany(String company) {
		Company = company;
	}

	public void setExp(String Exp) {
	}
	public String getExp(){
		return null;
	}

	public String getEduLvl() {
		return eduLvl;
	}

	public void setEduLvl(String eduLvl) {
		this.eduLvl = eduLvl;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPostDate() {
		return PostDate;
	}

	public void setPostDate(Date postDate) {
		PostDate = toDateString(postDate);
	}

	public String getExpiryDate() {
		return ExpiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		ExpiryDate = toDateString(expiryDate);
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}
	
	public static String toDateString(Date date){
		return DateUtil.dateToString(DATE_FORMAT, date);
	}
	
	public static Date toDate(String date){
		return DateUtil.stringToDate(DATE_FORMAT, date);
	}
	
	/**
	 * jsonObj must not be null, because has() is called on it directly and only JSONException is
	 * caught. A missing key leaves its field null. If a read throws, the partly filled job is
	 * discarded and null is returned.
	 */
	public static Job jobFromJson(JSONObject jsonObj){
		Job job = new Job();
		try{
			if(jsonObj.has("JobOrder")){
				job.setID(jsonObj.getString("JobOrder"));
			}
			if(jsonObj.has("Company")){
				job.setCompany(jsonObj.getString("Company"));
			}
			if(jsonObj.has("Title")){
				job.setTitle(jsonObj.getString("Title"));
			}
			if(jsonObj.has("EduLvl")){
				job.setEduLvl(jsonObj.getString("EduLvl"));
			}
			if(jsonObj.has("Exp")){
				job.setExp(jsonObj.getString("Exp"));
			}
			if(jsonObj.has("ExpiryDate")){
				job.setExpiryDate(toDate(jsonObj.getString("ExpiryDate")));
			}
			if(jsonObj.has("Location")){
				job.setLocation(jsonObj.getString("Location"));
			}
			if(jsonObj.has("PostDate")){
				job.setPostDate(toDate(jsonObj.getString("PostDate")));
			}
			return job;
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
		
	}
}
