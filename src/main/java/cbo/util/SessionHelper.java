/*
 * Keeps one process-wide session id in a static field, which Abandon resets to its initial empty
 * value.
 */
package cbo.util;

public class SessionHelper {
	private static String _sessionId = "";

	public static void SetSessionId(String sessionId) {
		_sessionId = sessionId;
	}
	
	public static String GetSessionId() {
		return _sessionId;
	}
	
	public static void Abandon() {
		_sessionId = "";
	}
}
