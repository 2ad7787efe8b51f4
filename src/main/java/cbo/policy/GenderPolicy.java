/*
 * Checks a gender code without regard to case, so "m" counts as male; null and any other value
 * match neither.
 */
package cbo.policy;

public final class GenderPolicy {
	public static final String MALE = "M";
	public static final String FEMALE = "F";
	
	public static boolean isMale(String gender)	{
		if (gender == null)	return false;
		return MALE.equalsIgnoreCase(gender);
	}

	public static boolean isFemale(String gender)	{
		if (gender == null)	return false;
		return FEMALE.equalsIgnoreCase(gender);
	}
}
