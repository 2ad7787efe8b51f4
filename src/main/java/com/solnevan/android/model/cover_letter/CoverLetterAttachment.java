package com.solnevan.android.model.cover_letter;

import java.util.Date;

/**
 * An uploaded cover letter as the cover-letter screen lists it: its title and last update.
 */
public class CoverLetterAttachment {
	private String title;
	private Date updateDate;

	public String getTitle() {
		return title;
	}

	public Date getUpdateDate() {
		return updateDate;
	}
}
