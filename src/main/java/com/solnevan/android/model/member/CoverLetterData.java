package com.solnevan.android.model.member;

/**
 * Keeps the list of attached cover letters and the content of the online cover letter.
 */
public class CoverLetterData {

	// online cover letter
	private String 	defaultClContent = null;
	private boolean hasOnlineCl;
	private String onlineClUpdatedDate;
	private String onlineClSubject = null;
	private String onlineClContent = null;
	/**
	 * Stays 0 until setOnlineCoverLetterId is called; subject, content and default content
	 * likewise start as null.
	 */
	private int onlineClId = 0;
	
	// attached cover letters
	private Attachment[] attachment = null;
	
	/**
	 * Basic constructor of CoverLetterData.
	 * 
	 * @param hasOnlineCl   True if there is content in online CL.
	 * @param updatedDate 	Last updated date; "---" is stored when it is null or empty.
	 * @param attachment 	Array of the attached cover letters.
	 */
	public CoverLetterData(boolean hasOnlineCl, String updatedDate, Attachment[] attachment) {
		this.hasOnlineCl = hasOnlineCl;   
		this.onlineClUpdatedDate=updatedDate;
		// Only the constructor substitutes "---"; setOnlineCoverLetterUpdatedDate stores whatever
		// it is given, including null.
		if (updatedDate==null || updatedDate.equals(""))
		{
			this.onlineClUpdatedDate="---";
		}
		// Stored by reference and returned as is by getAttachment, so changes to the array are
		// visible to every holder.
		this.attachment=attachment;
	}
	
	
	/**
	 * Get the Existing Indicator
	 * @return True if there's an online cover letter
	 */
	public boolean GetHasOnlineCoverLetterIndc() {
		return this.hasOnlineCl;
    }
	
	/**
	 * Set Has Online Cover Letter Indicator
	 * @param isExisting  Indicator
	 */
	public void SetHasOnlineCoverLetterIndc(boolean isExisting) {
		// Changes only the flag; subject and content keep their values.
		this.hasOnlineCl = isExisting;
    }
	
	/**
	 * Get the last updated date of the online cover letter.
	 * @return Last updated date
	 */
	public String getOnlineCoverLetterUpdatedDate()
	{
		return this.onlineClUpdatedDate;
	}
	/**
	 * Set Online Cover Letter Updated Date
	 * @param date Last updated date
	 */
	public void setOnlineCoverLetterUpdatedDate(String date)
	{
		this.onlineClUpdatedDate=date;
	}
	
	public int getOnlineCoverLetterId() {
		return this.onlineClId;
	}
	
	public void setOnlineCoverLetterId(int onlineClId) {
		this.onlineClId = onlineClId;
	}
	
	public String GetOnlineCoverLetterSubject() {
		return this.onlineClSubject;
    }

	public void SetOnlineCoverLetterSubject(String content) 
	{
		this.onlineClSubject = content;
    }

	public String GetOnlineCoverLetterContent() {
		return this.onlineClContent;
    }

	public void SetOnlineCoverLetterContent(String content) 
	{
		this.onlineClContent = content;
    }
	public String GetDefaultCoverLetterContent() {
		return this.defaultClContent;
    }

	public void SetDefaultCoverLetterContent(String content) 
	{
		this.defaultClContent = content;
    }
	/**
	 * Get the array of attached cover letters.
	 * @return Attached cover letters
	 */
	public Attachment[]   getAttachment() {
		return this.attachment; 
	}
	
}
