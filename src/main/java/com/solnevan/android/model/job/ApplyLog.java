/*
 * Records a job order string and its apply date as a row of the apply_log table; unlike the
 * sibling models it does not extend BaseModel, so it has no JSON constructors.
 */
package com.solnevan.android.model.job;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.util.Date;

@Table(name="apply_log")
public class ApplyLog {
	@Column(column="jobOrder")
	private String jobOrder;

    @Column(column="applyDate")
    private Date applyDate;
    
    private int _id;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getJobOrder() {
		return jobOrder;
	}

	public void setJobOrder(String jobOrder) {
		this.jobOrder = jobOrder;
	}

	public Date getApplyDate() {
		return applyDate;
	}

	public void setApplyDate(Date applyDate) {
		this.applyDate = applyDate;
	}
}
