package com.solnevan.android.model.member;

/**
 * Keeps the list of attached CVs and the content of the online CV.
 */
public class CvData {

	// online CV
	private String onlineCvContent = null;
	private boolean hasOnlineCv;
	private boolean isValidOnlineCv;
	private String onlineCvUpdatedDate;
	
	// attached CVs
	private Attachment[] attachment = null;
	
	/**
	 * Basic constructor of CvData.
	 * 
	 * @param hasOnlineCv   True if there is content in online CV.
	 * @param isValidOnlineCv True if the online CV is valid.
	 * @param updatedDate 	Last updated date.
	 * @param attachment 	Array of the attached Resumes.
	 */
	public CvData(boolean hasOnlineCv, boolean isValidOnlineCv, String updatedDate, Attachment[] attachment) {
		this.hasOnlineCv = hasOnlineCv;   
		// Independent of hasOnlineCv; nothing here keeps the two consistent.
		this.isValidOnlineCv = isValidOnlineCv;   
		// Stored as given, without the "---" substitute for null or empty that CoverLetterData
		// uses.
		this.onlineCvUpdatedDate=updatedDate;
		// Kept by reference; getAttachment returns the same array.
		this.attachment=attachment;
	}
	
	
	/**
	 * Whether there is an online CV
	 * @return True if there is an online CV
	 */
	public boolean HasOnlineCv() {
		return this.hasOnlineCv;
    }
	
	/**
	 * IsValidOnlineCv
	 * @return True if the online CV is valid
	 */
	public boolean IsValidOnlineCv() {
		return this.isValidOnlineCv;
    }
	
	/**
	 * Get the last updated date of the online CV.
	 * @return Last updated date
	 */
	public String getOnlineCvUpdatedDate()
	{
		return this.onlineCvUpdatedDate;
	}
	
	/**
	 * Get the array of attached CVs/Resumes.
	 * @return Attached CVs
	 */
	public Attachment[]   getAttachment() {
		return this.attachment; 
	}

	public String GetOnlineCvContent() {
		return this.onlineCvContent;
    }

	public void SetOnlineCvContent(String content) 
	{
		this.onlineCvContent = content;
    }
	
	
	
}
