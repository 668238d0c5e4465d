/*
 * Provides named loggers that print level-tagged lines to one or more PrintStreams. A static
 * registry, keyed by name, is used to push global and prefix-matched settings to loggers that
 * already exist. Each getLogger call builds a new instance, seeds it from the static defaults and
 * stores it in the registry, replacing any earlier logger with the same name. The static setters
 * change the defaults and then rewrite every registered logger, while the prefix variants rewrite
 * only matching loggers and leave the defaults alone. Each logging method checks its level against
 * the logger's threshold; if it passes, it builds a header from the flags and writes to every
 * non-null handler.
 */
package oracle.spatial.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Logger - Simple logging utility
 * 
 */
public class Logger {
	/**
	 * A message prints when its level is at least the logger's threshold, so a higher threshold
	 * prints fewer messages; e.g. threshold LEVEL_WARN (5) prints FATAL, ERROR and WARN but drops
	 * INFO (4).
	 */
	public static final int LEVEL_FATAL = 9;

	public static final int LEVEL_ERROR = 7;

	public static final int LEVEL_WARN = 5;

	public static final int LEVEL_INFO = 4;

	public static final int LEVEL_DEBUG = 3;

	public static final int LEVEL_FINEST = 0;

	/**
	 * Bit flags combined with OR; LOG_THREAD_NAME | LOG_TIME = 3 adds both the thread name and the
	 * date to each header.
	 */
	public static final int LOG_THREAD_NAME = 1;

	public static final int LOG_TIME = 2;

	/**
	 * Every logger made by getLogger, keyed by name; the static setters walk this table to push
	 * changes to existing loggers.
	 */
	static Hashtable globalLoggers = new Hashtable(37);

	/**
	 * Defaults read when a Logger is constructed; they reach existing loggers only through the
	 * static setters that also walk the registry.
	 */
	static int globalLevel = LEVEL_INFO;

	static int globalFlags = 0;

	static PrintStream[] globalHandlers = { System.out };

	/**
	 * Per-instance copies taken from the defaults at construction, so a later write to a default
	 * alone does not reach this logger.
	 */
	int mLevel = globalLevel;

	int mFlags = globalFlags;

	/**
	 * Starts as System.out only; getLogger(String) replaces it with a copy of the global handlers.
	 */
	PrintStream[] mHandlers = { System.out };

	String mName = "global";

	protected Logger() {
	}

	public static Logger getLogger(String name) {
		// Always creates a fresh logger even if the name is already registered; the put replaces
		// the earlier entry, so the old instance no longer receives global or prefix updates.
		Logger instance = new Logger();
		instance.mName = name;

		// set handlers
		instance.mHandlers = new PrintStream[globalHandlers.length];
		for (int i = 0; i < globalHandlers.length; i++)
			instance.mHandlers[i] = globalHandlers[i];
		globalLoggers.put(name, instance);
		return instance;
	}

	public static Logger getLogger(String name, int level) {
		// This variant keeps the handlers from the field initializer (System.out) instead of
		// copying the global handlers, and sets the level directly.
		Logger instance = new Logger();
		instance.mName = name;
		instance.mLevel = level;
		globalLoggers.put(name, instance);
		return instance;
	}

	// set the global level, the default for all logs
	public static void setGlobalLevel(int level) {
		// Overwrites the default and every registered logger, discarding any per-logger level set
		// earlier with setLevel.
		globalLevel = level;
		Logger[] loggers = getAllLoggers();
		for (int i = 0; i < loggers.length; i++)
			loggers[i].mLevel = level;
	}

	// set the level for all the Loggers whose name has prefix
	public static void setGlobalLevel(int level, String prefix) {
		// Names match when indexOf(prefix) is 0, i.e. they start with prefix; the default is
		// untouched, so loggers created later still get globalLevel.
		Logger[] loggers = getAllLoggers(prefix);
		for (int i = 0; i < loggers.length; i++)
			loggers[i].mLevel = level;
	}

	public static int getGlobalLevel() {
		return globalLevel;
	}

	// sets global flags
	public static void setGlobalFlags(int flags) {
		globalFlags = flags;
		Logger[] loggers = getAllLoggers();
		for (int i = 0; i < loggers.length; i++)
			loggers[i].mFlags = flags;
	}

	public static void setGlobalFlags(int flags, String prefix) {
		Logger[] loggers = getAllLoggers(prefix);
		for (int i = 0; i < loggers.length; i++)
			loggers[i].mFlags = flags;
	}

	public static int getGlobalFlags() {
		return globalFlags;
	}

	// get global configuration from Properties object.
	public static void readGlobalConfig(Properties p) {
		String logLevel = p.getProperty("log_level");
		// A missing or unrecognized log_level falls back to INFO; matching ignores case, so
		// "debug" gives LEVEL_DEBUG (3).
		int level = Logger.LEVEL_INFO; // default

		if (logLevel != null) {
			if (logLevel.equalsIgnoreCase("FATAL"))
				level = Logger.LEVEL_FATAL;
			else if (logLevel.equalsIgnoreCase("ERROR"))
				level = Logger.LEVEL_ERROR;
			else if (logLevel.equalsIgnoreCase("WARN"))
				level = Logger.LEVEL_WARN;
			else if (logLevel.equalsIgnoreCase("INFO"))
				level = Logger.LEVEL_INFO;
			else if (logLevel.equalsIgnoreCase("DEBUG"))
				level = Logger.LEVEL_DEBUG;
			else if (logLevel.equalsIgnoreCase("FINEST"))
				level = Logger.LEVEL_FINEST;
			else
				level = Logger.LEVEL_INFO; // invalid
		}

		// figure out if we need to log thread name and/or system time
		String logThread = p.getProperty("log_thread");
		// log_thread takes precedence; log_thread_name is read only when log_thread is absent.
		if (logThread == null)
			logThread = p.getProperty("log_thread_name");
		String logTime = p.getProperty("log_time");

		int flags = 0;
		// Only the text "true", in any case, sets a flag; e.g. log_thread=TRUE with log_time=yes
		// gives flags 1.
		if (logThread != null && logThread.equalsIgnoreCase("true"))
			flags |= Logger.LOG_THREAD_NAME;
		if (logTime != null && logTime.equalsIgnoreCase("true"))
			flags |= Logger.LOG_TIME;

		// set global level and header flag
		Logger.setGlobalLevel(level);
		// Both calls overwrite every registered logger, so reading a configuration resets any
		// per-logger level and flags.
		Logger.setGlobalFlags(flags);
	}

	// set the output stream, if set stream is null, no output
	public static void setGlobalOutputStream(PrintStream outStream) {
		// A null stream is kept as the single global handler; new loggers copy that null entry and
		// print skips it, so they stay silent.
		globalHandlers = new PrintStream[1];
		globalHandlers[0] = outStream;
		Logger[] loggers = getAllLoggers();
		for (int i = 0; i < loggers.length; i++)
			loggers[i].setOutputStream(outStream);
	}

	// set the output stream for all loggers whose name begins with prefix
	// if set stream is null, no output
	// DOES NOT change global handler(s)!
	public static void setGlobalOutputStream(PrintStream outStream, String prefix) {
		Logger[] loggers = getAllLoggers(prefix);
		for (int i = 0; i < loggers.length; i++)
			loggers[i].setOutputStream(outStream);
	}

	// add another handler globally, handlers are not checked for dups
	public static int addGlobalOutputStream(PrintStream outStream) {
		// Grows the global array by one; the stream is then appended to each registered logger, so
		// a stream already present is written to twice per message. E.g. two global handlers
		// become three and 3 is returned.
		PrintStream[] existingHandlers = globalHandlers;
		globalHandlers = new PrintStream[existingHandlers.length + 1];
		System.arraycopy(existingHandlers, 0, globalHandlers, 0, existingHandlers.length);
		globalHandlers[existingHandlers.length] = outStream;

		Logger[] loggers = getAllLoggers();
		for (int i = 0; i < loggers.length; i++)
			loggers[i].addOutputStream(outStream);

		return globalHandlers.length;
	}

	// add a stream to loggers whose name begins with prefix:
	// this method DOES NOT change global handlers!
	public static int addGlobalOutputStream(PrintStream outStream, String prefix) {
		// The returned count is the length of the global handler array, which this variant leaves
		// unchanged.
		Logger[] loggers = getAllLoggers(prefix);
		for (int i = 0; i < loggers.length; i++) {

			loggers[i].addOutputStream(outStream);
		}

		return globalHandlers.length;
	}

	// logger methods
	public void fatal(String message) {
		// Returns early when the threshold exceeds this level; with threshold LEVEL_FATAL (9) only
		// the fatal methods print, and with LEVEL_FINEST (0) every method prints.
		if (mLevel > LEVEL_FATAL) return;
		print("FATAL", message);
	}

	public void fatal(Exception e) {
		if (mLevel > LEVEL_FATAL) return;
		// Exceptions are logged as the full stack-trace text built by dumpException.
		print("FATAL", dumpException(e));
	}

	public void fatal(String message, String className, String methodName) {
		if (mLevel > LEVEL_FATAL) return;
		print("FATAL", message, className, methodName);
	}

	public void error(String message) {
		if (mLevel > LEVEL_ERROR) return;
		print("ERROR", message);
	}

	public void error(String message, String className, String methodName) {
		if (mLevel > LEVEL_ERROR) return;
		print("ERROR", message, className, methodName);
	}

	public void error(Exception e) {
		if (mLevel > LEVEL_ERROR) return;
		print("ERROR", dumpException(e));
	}

	public void warn(String message) {
		if (mLevel > LEVEL_WARN) return;
		print("WARN", message);
	}

	public void warn(String message, String className, String methodName) {
		if (mLevel > LEVEL_WARN) return;
		print("WARN", message, className, methodName);
	}

	public void warn(Exception e) {
		if (mLevel > LEVEL_WARN) return;
		print("WARN", dumpException(e));
	}

	public void info(String message) {
		if (mLevel > LEVEL_INFO) return;
		print("INFO", message);
	}

	public void info(String message, String className, String methodName) {
		if (mLevel > LEVEL_INFO) return;
		print("INFO", message, className, methodName);
	}

	public void info(Exception e) {
		if (mLevel > LEVEL_INFO) return;
		print("INFO", dumpException(e));
	}

	public void debug(String message) {
		if (mLevel > LEVEL_DEBUG) return;
		print("DEBUG", message);
	}

	public void debug(String message, String className, String methodName) {
		if (mLevel > LEVEL_DEBUG) return;
		print("DEBUG", message, className, methodName);
	}

	public void debug(Exception e) {
		if (mLevel > LEVEL_DEBUG) return;
		print("DEBUG", dumpException(e));
	}

	public void finest(String message) {
		if (mLevel > LEVEL_FINEST) return;
		print("FINEST", message);
	}

	public void finest(String message, String className, String methodName) {
		if (mLevel > LEVEL_FINEST) return;
		print("FINEST", message, className, methodName);
	}

	public void finest(Exception e) {
		if (mLevel > LEVEL_FINEST) return;
		print("FINEST", dumpException(e));
	}

	/**
	 * Affects only this logger; a later setGlobalLevel, a matching prefix call or readGlobalConfig
	 * overwrites it.
	 */
	public void setLevel(int level) {
		mLevel = level;
	}

	public int getLevel() {
		return mLevel;
	}

	// update output flags to show system time/thread name
	public void setFlags(int flags) {
		mFlags = flags;
	}

	public int getFlags() {
		return mFlags;
	}

	public void setOutputStream(PrintStream outStream) {
		// null out the output stream, turns off logging
		if (outStream == null) {
			// An empty array makes print loop zero times, silencing this logger.
			mHandlers = new PrintStream[0];
		}
		else {
			mHandlers = new PrintStream[1];
			mHandlers[0] = outStream;
		}
	}

	public int addOutputStream(PrintStream outStream) {
		PrintStream[] existingHandlers = mHandlers;
		// Copies into an array one element longer and appends the stream, null included; print
		// skips null entries. Returns the new handler count.
		mHandlers = new PrintStream[existingHandlers.length + 1];
		System.arraycopy(existingHandlers, 0, mHandlers, 0, existingHandlers.length);
		mHandlers[existingHandlers.length] = outStream;

		return mHandlers.length;
	}

	// print the message prefixed with the logger name
	private void print(String level, String message) {
		String logMsg = null;
		// With no flags the header is the name and level, e.g. "[db, WARN] msg"; LOG_THREAD_NAME
		// adds "#" plus the thread name, LOG_TIME adds the current Date, and with both flags the
		// date comes before the thread.
		if (mFlags == 0) {
			logMsg = "[" + mName + ", " + level + "] " + message;
		}
		else {
			if (((mFlags & LOG_TIME) != 0) && ((mFlags & LOG_THREAD_NAME) != 0))
				logMsg = "[" + mName + ", " + new Date() + ",#" + Thread.currentThread().getName() + ", " + level + "] " + message;
			else if ((mFlags & LOG_THREAD_NAME) != 0)
				logMsg = "[" + mName + ", #" + Thread.currentThread().getName() + "," + level + "] " + message;
			else if ((mFlags & LOG_TIME) != 0)
				logMsg = "[" + mName + ", " + new Date() + ", " + level + "] " + message;
		}

		for (int i = 0; i < mHandlers.length; i++) {
			if (mHandlers[i] != null) {
				mHandlers[i].println(logMsg);
				// Flushed after every line so output appears at once even on buffered streams.
				mHandlers[i].flush();
			}
		}
	}

	private void print(String level, String message, String className, String methodName) {
		String logMsg = null;
		if (mFlags == 0) {
			// Same layout choices as the other print, but the header shows className::methodName
			// instead of the logger name.
			logMsg = "[" + className + "::" + methodName + ", " + level + "] " + message;
		}
		else {
			if (((mFlags & LOG_TIME) != 0) && ((mFlags & LOG_THREAD_NAME) != 0))
				logMsg = "[" + className + "::" + methodName + ", " + new Date() + ", #" + Thread.currentThread().getName() + ", " + level + "] " + message;
			else if ((mFlags & LOG_THREAD_NAME) != 0)
				logMsg = "[" + className + "::" + methodName + ", #" + Thread.currentThread().getName() + ", " + level + "] " + message;
			else if ((mFlags & LOG_TIME) != 0)
				logMsg = "[" + className + "::" + methodName + ", " + new Date() + ", " + level + "]" + message;
		}

		for (int i = 0; i < mHandlers.length; i++) {
			if (mHandlers[i] != null) {
				mHandlers[i].println(logMsg);
				mHandlers[i].flush();
			}
		}
	}

	private static Logger[] getAllLoggers() {
		// Returns a snapshot array, so callers can loop and modify loggers without iterating the
		// table directly.
		return (Logger[]) globalLoggers.values().toArray(new Logger[0]);
	}

	private static Logger[] getAllLoggers(String prefix) {
		ArrayList tmp = new ArrayList(10);
		for (Enumeration e = globalLoggers.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();

			// compare
			if (name != null && name.indexOf(prefix) == 0) {
				tmp.add(globalLoggers.get(name));
			}
		}

		// convert to array
		return (Logger[]) tmp.toArray(new Logger[0]);
	}

	// stack trace dumper
	private static String dumpException(Exception e) {
		// dump exception into a String
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Closing the PrintWriter flushes the trace into the StringWriter before its text is read.
		e.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}
}
