package com.solnevan.android.model.job;

import com.solnevan.android.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups a post date with the Jobs built from a JSON object's Jobs array, each through the
 * Job(JSONObject) constructor. The BaseModel constructors call the overridden setAttributes.
 * Because these fields have no initialisers, the list set there survives construction.
 */
public class Section extends BaseModel {

	private static final long serialVersionUID = 4831397676187782689L;
	
	private String PostDate;
	private List<Job> Jobs;
	
	public Section() {
		super();
	}
	
	public Section(JSONObject json){
		super(json);
	}
	
	public Section(String json){
		super(json);
	}
	
	@Override
	public void setAttributes(JSONObject json){
		super.setAttributes(json);
		if(json==null){
			return;
		}
		// The list is replaced before parsing. A missing Jobs key leaves an empty list, and a bad
		// third element of five keeps the first two jobs.
		Jobs = new ArrayList<Job>();
		try {
			JSONArray jobsJsonArray = json.getJSONArray("Jobs");
			for(int i = 0; i < jobsJsonArray.length(); i++){
				JSONObject jobJson = jobsJsonArray.getJSONObject(i);
				Job job = new Job(jobJson);
				Jobs.add(job);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getPostDate() {
		return PostDate;
	}
	public void setPostDate(String postDate) {
		PostDate = postDate;
	}
	public List<Job> getJobs() {
		return Jobs;
	}
	public void setJobs(List<Job> jobs) {
		Jobs = jobs;
	}
}
