package com.zalnoren.mprm.debug;

/**
 * Static debug output by category, to the console: errors and warnings to System.err, debug
 * lines to System.out, each prefixed with its category.
 * <p>
 * Off unless the system property {@code mprm.debug} (read once, when the class loads) gives a
 * level: 1 error, 2 warning, 3 info, 4 debug. A message is printed when its level is at most
 * that one; the level applies to every category.
 */
public class Log {

	private static final int LEVEL = Integer.getInteger("mprm.debug", 0).intValue();

	/** Whether messages of the level are printed for the category. */
	public static boolean isDebugOn(String cat, int level) {
		return level <= LEVEL;
	}

	public static void debug(String cat, String message) {
		print(cat, 4, message, null);
	}

	public static void debug(String cat, Throwable t) {
		print(cat, 4, null, t);
	}

	public static void debug(String cat, String message, Throwable t) {
		print(cat, 4, message, t);
	}

	public static void warning(String cat, String message) {
		print(cat, 2, message, null);
	}

	public static void warning(String cat, Throwable t) {
		print(cat, 2, null, t);
	}

	public static void warning(String cat, String message, Throwable t) {
		print(cat, 2, message, t);
	}

	public static void error(String cat, String message) {
		print(cat, 1, message, null);
	}

	public static void error(String cat, Throwable t) {
		print(cat, 1, null, t);
	}

	public static void error(String cat, String message, Throwable t) {
		print(cat, 1, message, t);
	}

	private static void print(String cat, int level, String message, Throwable t) {
		if (!isDebugOn(cat, level)) {
			return;
		}
		java.io.PrintStream out = level <= 2 ? System.err : System.out;
		synchronized (out) {
			out.println("[" + cat + "] " + (message != null ? message : String.valueOf(t)));
			if (t != null) {
				t.printStackTrace(out);
			}
		}
	}
}
