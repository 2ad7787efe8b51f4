/*
 * A table entity: each annotated field maps to the named column, and the getters and setters are
 * plain field access with no checks.
 */
package com.solnevan.android.model.resume;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.util.Date;

/**
 * Row of latest_employment_item: one job of the mobile résumé's employment history.
 */
@Table(name="latest_employment_item")
public class LatestEmploymentItem {
	@Column(column="company_name")
	private String companyName;
	@Column(column="title")
	private String title;
	@Column(column="job_duties")
	private String jobDuties;
	/**
	 * The dates are stored as given; nothing here checks that from comes before to.
	 */
	@Column(column="from_date")
	private Date from;
	@Column(column="to_date")
	private Date to;
	/**
	 * A separate flag; nothing here ties it to whether to is set.
	 */
	@Column(column="is_current")
	private boolean current;
	/**
	 * Has no column annotation and no setter, so in this class it is only read; it is 0 on an
	 * object that nothing has filled.
	 */
	private int _id;

	public int get_id() {
		return _id;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getJobDuties() {
		return jobDuties;
	}

	public void setJobDuties(String jobDuties) {
		this.jobDuties = jobDuties;
	}

	public Date getFrom() {
		return from;
	}

	public void setFrom(Date from) {
		this.from = from;
	}

	public Date getTo() {
		return to;
	}

	public void setTo(Date to) {
		this.to = to;
	}

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}
}
