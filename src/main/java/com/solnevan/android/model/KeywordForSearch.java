/*
 * Persists a search word with its search date as a row of the keyword_for_search table through
 * xUtils annotations; extending BaseModel also lets it be filled from JSON.
 */
package com.solnevan.android.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.util.Date;

@Table(name="keyword_for_search")
public class KeywordForSearch extends BaseModel{
	@Column(column="word")
	private String word ;
	@Column(column="search_date")
	private Date searchDate;
	private int _id;
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public String getWord() {
		return word;
	}
	public void setWord(String word) {
		this.word = word;
	}
	public Date getSearchDate() {
		return searchDate;
	}
	public void setSearchDate(Date searchDate) {
		this.searchDate = searchDate;
	}
}
