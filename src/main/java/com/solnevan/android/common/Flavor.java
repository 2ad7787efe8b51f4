/*
 * Reports the active app flavor by comparing the public flavor-name fields with the literal
 * "recruit".
 */
package com.solnevan.android.common;

public class Flavor {
    /**
     * 如果是Recruit项目，则true，否则false
     */
    public static boolean isRecruit()
    {
        return RECRUIT.equals("recruit");
    }

    /**
     * 如果是PartTime项目，则true，否则false
     */
    public static boolean isPartTime() {
        return PARTTIME.equals("recruit");
    }

    /**
     * Public and non-final, so any code may reassign it, which changes what isRecruit returns.
     */
    public static String RECRUIT = "recruit";

    public static String PARTTIME = "parttime";
}
