// A stand-in for the platform's Log.
package kd.bos.logging;

/** Writes to stderr at or above the level in system property kd.log.level (DEBUG, INFO, WARN, ERROR); quiet when unset. */
public class Log {
	private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR"};
	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void debug(String msg, Object... args) {
		write(0, msg, args);
	}

	public void info(String msg) {
		write(1, msg);
	}

	public void warn(String msg, Object... args) {
		write(2, msg, args);
	}

	public void error(String msg) {
		write(3, msg);
	}

	public void error(Throwable e) {
		write(3, String.valueOf(e));
	}

	private void write(int level, String msg, Object... args) {
		int min = java.util.Arrays.asList(LEVELS).indexOf(System.getProperty("kd.log.level", "OFF").toUpperCase());
		if (min < 0 || level < min) {
			return;
		}
		for (Object arg : args) {
			msg = msg.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
		}
		System.err.println(LEVELS[level] + " " + name + ": " + msg);
	}
}
