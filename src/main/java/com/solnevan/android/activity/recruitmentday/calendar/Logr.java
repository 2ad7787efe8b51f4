/*
 * Debug logging entry points whose empty bodies make every call do nothing.
 */
package com.solnevan.android.activity.recruitmentday.calendar;

final class Logr
{
    public static void d(String message, Object... params)
    {
    }

    public static void d(String message)
    {
    }
}
