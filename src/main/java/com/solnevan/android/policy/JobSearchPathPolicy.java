/*
 * Groups short string codes for job search paths; values are one or two letters, e.g. JOB_ALERT is
 * "JA".
 */
package com.solnevan.android.policy;

public class JobSearchPathPolicy {
   
    public static final String BASIC = "B";
    
    public static final String CATEGORY = "C";
    
    public static final String EMPLOYER = "E";
    
    public static final String SAVED= "S";
    
    public static final String JOB_ALERT= "JA";
    
    public static final String KEYWORD_JOB = "A";

}
