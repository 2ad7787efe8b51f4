package com.solnevan.android.model;

/**
 * A choice in a two-level list: the section (e.g. a job category) and the row under it (e.g. a
 * job function), or null for the whole section.
 */
public class SelectedId {
	private String sectionId;
	private String rowId;

	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}
}
