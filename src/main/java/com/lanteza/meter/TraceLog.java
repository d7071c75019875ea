/*
 * Keeps a short history of recent messages and sends each one to the Crashlytics log. Consecutive
 * repeats are folded into a count, so logging A, B, B makes describe() return "A, B[2]".
 */
package com.lanteza.meter;

abstract class TraceLog {
	private static String previous = "";
	private static String current = "";
	private static int repeatCount;

	static void log(String message) {
		if (isLoggingEnabled())
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("TraceLog: " + message); // also record in Crashlytics
		if (message.equals(current)) {
			++repeatCount;
		} else {
			// previous takes the whole description, so the history keeps growing: after logging A,
			// B, C it holds "A, B".
			previous = describe();
			current = message;
			repeatCount = 1;
		} // if
	}

	static String describe() {
		if (!current.isEmpty()) {
			if (repeatCount > 1) {
				if (!previous.isEmpty()) {
					return AppUtils.format("%s, %s[%d]", previous, current, repeatCount);
				} else {
					return AppUtils.format("%s[%d]", current, repeatCount);
				}
			} else {
				if (!previous.isEmpty()) {
					return AppUtils.format("%s, %s", previous, current);
				} else {
					return current;
				}
			}
		} else {
			return previous;
		}
	}

	private static boolean isLoggingEnabled() {
		return true;
	}
}
