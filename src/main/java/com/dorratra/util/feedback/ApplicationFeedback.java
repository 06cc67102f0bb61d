/*
 * Writes leveled feedback lines to System.out for one application and filters each message by a
 * level kept per module, which falls back to a channel-wide level. That level map is shared by
 * setLevel, property-based setConfiguration and a heartbeat task that retries a configuration
 * file, and every read or write locks on the map itself. Writing goes through isLogEnabled, then
 * formats and prints while holding the System.out lock.
 */
package com.dorratra.util.feedback;

import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * A feedback channel that writes one line a message to System.out: a timestamp, the severity,
 * the application name, the module name where there is one, then the message.
 * 
 * Levels come from setLevel or from a configuration, whose key "feedback.level" holds the
 * channel's level and "feedback.level.<module name>" a module's, each a severity's name.
 */
public class ApplicationFeedback implements IModuleFeedbackChannel {
	/**
	 * containsLoggingConfiguration matches any key that merely starts with this, such as
	 * "feedback.levelx", while setConfiguration takes only this exact key or this key followed by
	 * a dot.
	 */
	private static final String LEVEL_KEY = "feedback.level";

	// Deliberately not named fApplicationName: subclasses nested in other classes read an outer
	// field of that name.
	private final String fName;
	/**
	 * Printed as the module bracket on lines whose module argument is null; when it is null too,
	 * lines carry no module bracket.
	 */
	private final String fModuleName;
	/**
	 * Keyed by module, the null key holding the channel's level; guarded by its own lock, because
	 * a heartbeat thread can set levels too.
	 */
	private final Map<Module, SeverityLevel> fLevels = new HashMap<Module, SeverityLevel>();

	public ApplicationFeedback(String applicationName, boolean configureFromSystemProperties) {
		this(applicationName, null, configureFromSystemProperties);
	}

	public ApplicationFeedback(String applicationName, String moduleName,
			boolean configureFromSystemProperties) {
		fName = applicationName;
		fModuleName = moduleName;
		// Seeding the null key before any configuration gives getEffectiveLevel a fallback when
		// the configuration sets only module keys or no keys.
		fLevels.put(null, SeverityLevel.INFO);
		// An invalid severity name in a system property makes this constructor throw the
		// IllegalArgumentException from setConfiguration.
		if (configureFromSystemProperties && containsLoggingConfiguration(System.getProperties())) {
			setConfiguration(System.getProperties());
		}
	}

	public boolean containsLoggingConfiguration(Properties properties) {
		// stringPropertyNames also walks the defaults of the Properties, as long as their keys and
		// values are strings.
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith(LEVEL_KEY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the levels that the configuration names. A value that names no severity throws
	 * IllegalArgumentException, and then no level changes.
	 */
	public void setConfiguration(Properties configuration) {
		// Parsing into a local map before touching fLevels is what stops a bad value from applying
		// the keys read before it.
		Map<Module, SeverityLevel> levels = new HashMap<Module, SeverityLevel>();
		for (String key : configuration.stringPropertyNames()) {
			if (key.equals(LEVEL_KEY) || key.startsWith(LEVEL_KEY + ".")) {
				// The module name is everything after the dot: "feedback.level.net" has 14
				// characters before the dot, so substring(15) gives "net".
				Module module = key.equals(LEVEL_KEY) ? null
					: new Module(key.substring(LEVEL_KEY.length() + 1));
				// trim and case folding accept " Trace " as TRACE; Locale.ROOT keeps a default
				// locale with its own rules for i from turning "info" into a name valueOf rejects.
				levels.put(module, SeverityLevel.valueOf(
					configuration.getProperty(key).trim().toUpperCase(Locale.ROOT)));
			}
		}
		synchronized (fLevels) {
			// putAll merges, so modules the configuration does not name keep their levels.
			fLevels.putAll(levels);
		}
	}

	/**
	 * Applies the configuration file. When it cannot be read or is corrupt, one error is written
	 * and the heartbeat tries it again on each beat until it applies.
	 */
	public void setConfiguration(final String configurationFile,
			final IntervalHeartbeat corruptFileHeartbeat) {
		// The first attempt runs on the caller's thread, so a readable, valid file is applied
		// before this method returns.
		Exception failure = applyConfiguration(configurationFile);
		if (failure != null) {
			// The error is written only here, so retries that keep failing on the heartbeat stay
			// silent.
			error("Cannot apply configuration file " + configurationFile, failure);
			// Retries run on the heartbeat's timer thread, which is why fLevels needs its lock.
			corruptFileHeartbeat.addBehavior(new Runnable() {
				public void run() {
					if (applyConfiguration(configurationFile) == null) {
						// Here "this" is the Runnable, not the channel; removing it mid-beat is
						// allowed because the heartbeat iterates a copy-on-write snapshot.
						corruptFileHeartbeat.removeBehavior(this);
					}
				}
			});
		}
	}

	/**
	 * Returns the failure instead of throwing so the first try and the retries share one path;
	 * null means the file was applied.
	 */
	private Exception applyConfiguration(String configurationFile) {
		Properties configuration = new Properties();
		// Closing by try-with-resources also happens when load or setConfiguration throws; a
		// missing file surfaces as FileNotFoundException, an IOException.
		try (InputStream in = new FileInputStream(configurationFile)) {
			configuration.load(in);
			setConfiguration(configuration);
			return null;
		} catch (IOException | IllegalArgumentException e) {
			return e;
		}
	}

	public String getApplicationName() {
		return fName;
	}

	public String getModuleName() {
		return fModuleName;
	}

	/**
	 * Returns only an explicitly set level, so a module with none yields null.
	 */
	public SeverityLevel getLevel(Module module) {
		synchronized (fLevels) {
			return fLevels.get(module);
		}
	}

	public void setLevel(SeverityLevel level, Module module) {
		synchronized (fLevels) {
			// Putting null for a module makes getLevel return null, so getEffectiveLevel then
			// falls back to the channel level.
			fLevels.put(module, level);
		}
	}

	public SeverityLevel getEffectiveLevel(Module module) {
		SeverityLevel level = getLevel(module);
		// With net at DEBUG and the channel at WARN, module "other" has no entry and resolves to
		// WARN.
		return level != null ? level : getLevel(null);
	}

	public boolean isLogEnabled(SeverityLevel severity, Module module) {
		// Enum order decides: with an effective level of INFO, DEBUG compares below it and is
		// filtered, while WARN passes; a null severity short-circuits to false.
		return severity != null && severity.compareTo(getEffectiveLevel(module)) >= 0;
	}

	public boolean isTraceEnabled() {
		return isTraceEnabled(null);
	}

	public boolean isTraceEnabled(Module module) {
		return isLogEnabled(SeverityLevel.TRACE, module);
	}

	public boolean isDebugEnabled() {
		return isDebugEnabled(null);
	}

	public boolean isDebugEnabled(Module module) {
		return isLogEnabled(SeverityLevel.DEBUG, module);
	}

	public boolean isVerboseEnabled() {
		return isVerboseEnabled(null);
	}

	public boolean isVerboseEnabled(Module module) {
		return isLogEnabled(SeverityLevel.VERBOSE, module);
	}

	public boolean isInfoEnabled(Module module) {
		return isLogEnabled(SeverityLevel.INFO, module);
	}

	public boolean isWarningEnabled(Module module) {
		return isLogEnabled(SeverityLevel.WARN, module);
	}

	public boolean isErrorEnabled(Module module) {
		return isLogEnabled(SeverityLevel.ERROR, module);
	}

	/**
	 * Every other form of writing comes down to this one. A null severity writes nothing.
	 */
	public void log(SeverityLevel severity, Module module, String message, Throwable t) {
		if (!isLogEnabled(severity, module)) {
			return;
		}
		// A given module's name replaces fModuleName, so module net prints [net] even on a channel
		// whose module name is main.
		String moduleName = module != null ? module.getName() : fModuleName;
		// One local reference keeps the lock and the prints on the same stream should
		// System.setOut run concurrently.
		PrintStream out = System.out;
		// PrintStream methods lock on the stream itself, so holding it keeps the line and its
		// stack trace together against other printers.
		synchronized (out) {
			// %tF and %<tT give an ISO date and 24-hour time, %<tL three-digit milliseconds, and <
			// reuses the one Date; a null message drops its leading space too.
			out.println(String.format("%tF %<tT.%<tL", new Date()) + " [" + severity + "] [" + fName
				+ "]" + (moduleName != null ? " [" + moduleName + "]" : "")
				+ (message != null ? " " + message : ""));
			if (t != null) {
				t.printStackTrace(out);
			}
		}
	}

	public void log(SeverityLevel severity, Module module, String message) {
		log(severity, module, message, null);
	}

	public void log(SeverityLevel severity, String message, Throwable t) {
		log(severity, null, message, t);
	}

	public void log(SeverityLevel severity, String message) {
		log(severity, null, message, null);
	}

	public void logImmediate(SeverityLevel severity, Module module, String message, Throwable t) {
		log(severity, module, message, t);
		// The flush runs after log has released the lock, even when the severity was filtered out.
		System.out.flush();
	}

	public void logImmediate(SeverityLevel severity, Module module, String message) {
		logImmediate(severity, module, message, null);
	}

	public void trace(Module module, String message, Throwable t) {
		log(SeverityLevel.TRACE, module, message, t);
	}

	public void trace(Module module, String message) {
		log(SeverityLevel.TRACE, module, message, null);
	}

	public void trace(String message) {
		log(SeverityLevel.TRACE, null, message, null);
	}

	public void debug(Module module, String message, Throwable t) {
		log(SeverityLevel.DEBUG, module, message, t);
	}

	public void debug(Module module, String message) {
		log(SeverityLevel.DEBUG, module, message, null);
	}

	public void debug(String message, Throwable t) {
		log(SeverityLevel.DEBUG, null, message, t);
	}

	public void debug(String message) {
		log(SeverityLevel.DEBUG, null, message, null);
	}

	public void debug(Throwable t) {
		// A null message ends the line after the name brackets, and the stack trace follows.
		log(SeverityLevel.DEBUG, null, null, t);
	}

	public void verbose(Module module, String message, Throwable t) {
		log(SeverityLevel.VERBOSE, module, message, t);
	}

	public void verbose(Module module, String message) {
		log(SeverityLevel.VERBOSE, module, message, null);
	}

	public void verbose(String message, Throwable t) {
		log(SeverityLevel.VERBOSE, null, message, t);
	}

	public void verbose(String message) {
		log(SeverityLevel.VERBOSE, null, message, null);
	}

	public void verbose(Throwable t) {
		log(SeverityLevel.VERBOSE, null, null, t);
	}

	public void info(Module module, String message, Throwable t) {
		log(SeverityLevel.INFO, module, message, t);
	}

	public void info(Module module, String message) {
		log(SeverityLevel.INFO, module, message, null);
	}

	public void info(String message, Throwable t) {
		log(SeverityLevel.INFO, null, message, t);
	}

	public void info(String message) {
		log(SeverityLevel.INFO, null, message, null);
	}

	public void warn(Module module, String message, Throwable t) {
		log(SeverityLevel.WARN, module, message, t);
	}

	public void warn(Module module, String message) {
		log(SeverityLevel.WARN, module, message, null);
	}

	public void warn(String message, Throwable t) {
		log(SeverityLevel.WARN, null, message, t);
	}

	public void warn(String message) {
		log(SeverityLevel.WARN, null, message, null);
	}

	public void error(Module module, String message, Throwable t) {
		log(SeverityLevel.ERROR, module, message, t);
	}

	public void error(Module module, String message) {
		log(SeverityLevel.ERROR, module, message, null);
	}

	public void error(String message, Throwable t) {
		log(SeverityLevel.ERROR, null, message, t);
	}

	public void error(String message) {
		log(SeverityLevel.ERROR, null, message, null);
	}

	public void error(Throwable t) {
		// ERROR is the highest severity, so these forms pass whenever the effective level is
		// non-null.
		log(SeverityLevel.ERROR, null, null, t);
	}
}
