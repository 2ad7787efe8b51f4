package com.solnevan.android.model.resume;

import com.lidroid.xutils.db.annotation.Table;

/**
 * Row of resume_attachment, the résumé files kept on the device; the résumé screen only lists
 * them.
 */
@Table(name="resume_attachment")
public class ResumeAttachment {
	private int _id;
}
