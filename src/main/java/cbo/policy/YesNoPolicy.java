/*
 * Maps a boolean to the "Y" or "N" code.
 */
package cbo.policy;

public class YesNoPolicy {
	public final static String YES = "Y";
	public final static String NO = "N";
	
	public static String getString(boolean value)	{
		return value ? YES: NO;
	}
}
