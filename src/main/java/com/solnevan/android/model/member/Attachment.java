/*
 * Holds one attached document's id, name, extension and update date. The values are set in the
 * constructor and read through getters, with no setters. toString prints them as Attachment{id=3,
 * docName='cv', docExt='pdf', updatedDate='x'}.
 */
package com.solnevan.android.model.member;

public class Attachment {
	int id;
	String docName;
	String docExt;
	String updatedDate;
	
	public Attachment(int id, String docName, String docExt,
			String updatedDate) {
		super();
		this.id = id;
		this.docName = docName;
		this.docExt = docExt;
		this.updatedDate = updatedDate;
	}
	
	public int getId() {
		return id;
	}
	public String getDocName() {
		return docName;
	}
	public String getDocExt() {
		return docExt;
	}
	public String getUpdatedDate() {
		return updatedDate;
	}
	@Override
	public String toString() {
		return "Attachment{" +
				"id=" + id +
				", docName='" + docName + '\'' +
				", docExt='" + docExt + '\'' +
				", updatedDate='" + updatedDate + '\'' +
				'}';
	}
}
