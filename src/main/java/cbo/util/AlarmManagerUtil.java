/*
 * Schedules, repeats and cancels alarms that start a given Service class through a PendingIntent.
 * Each method builds the same Intent from the class, the category and the request code.
 * stopPollingService therefore cancels what a start method registered only when all three match
 * the values used there.
 */
package cbo.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmManagerUtil {
	
	/*
	설명 : 서비스를 예약 실행할 때 사용
	1초 = 1000, 1분 = 60000, 1시간 = 3600000, 하루 = 86400000
	*/
	
	//한번 실행하고 멈춤
	public static void startPollingService(Context context, long delay, Class<?> cls, int requestCode, String category) {
		
		@SuppressWarnings("static-access")
		AlarmManager manager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, cls);
		intent.addCategory(category);
		
		PendingIntent pendingIntent = null;
		
		// From API level S on, the platform requires an explicit mutability flag, so
		// FLAG_IMMUTABLE is chosen there; older levels get FLAG_UPDATE_CURRENT.
		pendingIntent =
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
						PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE) :
						PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// With RTC_WAKEUP the delay argument is an absolute wall-clock time in milliseconds since
		// the epoch, so a wait must be added to the current time before it is passed here.
		manager.set(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
	}
	
	//반복 실행함 - 설정한 주기로
	public static void startPollingService(Context context, long delay, long duration, Class<?> cls, int requestCode, String category) {
		
		@SuppressWarnings("static-access")
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, cls);
		intent.addCategory(category);
		
		PendingIntent pendingIntent = null;
		
		pendingIntent =
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
						PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE) :
						PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Fires first at the wall-clock time in delay, then every duration milliseconds, and wakes
		// the device each time.
		manager.setRepeating(AlarmManager.RTC_WAKEUP, delay, duration, pendingIntent);
	}

	public static void stopPollingService(Context context, Class<?> cls, int requestCode, String category) {

		@SuppressWarnings("static-access")
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, cls);
		intent.addCategory(category);
		
		PendingIntent pendingIntent = null;
		
		
		pendingIntent =
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
						PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE) :
						PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Removes the alarm, then invalidates the PendingIntent token itself, so a later
		// getService call with the same values creates a fresh token.
		manager.cancel(pendingIntent);
		pendingIntent.cancel();
	}
}
