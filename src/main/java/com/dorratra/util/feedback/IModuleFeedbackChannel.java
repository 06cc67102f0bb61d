package com.dorratra.util.feedback;

/**
 * A channel for an application's feedback. Messages are written when their severity is at or
 * above the effective level of their module; forms without a module use the channel's own level.
 */
public interface IModuleFeedbackChannel {
	public void debug(Module module, String message, Throwable t);

	public void debug(Module module, String message);

	public void debug(String message, Throwable t);

	public void debug(String message);

	public void debug(Throwable t);

	public void error(Module module, String message, Throwable t);

	public void error(Module module, String message);

	public void error(String message, Throwable t);

	public void error(String message);

	public void error(Throwable t);

	public String getApplicationName();

	/**
	 * The level set for the module, else the channel's level.
	 */
	public SeverityLevel getEffectiveLevel(Module module);

	/**
	 * The level set for the module, or null; a null module stands for the channel itself.
	 */
	public SeverityLevel getLevel(Module module);

	public String getModuleName();

	public void info(Module module, String message, Throwable t);

	public void info(Module module, String message);

	public void info(String message, Throwable t);

	public void info(String message);

	public boolean isDebugEnabled();

	public boolean isDebugEnabled(Module module);

	public boolean isErrorEnabled(Module module);

	public boolean isInfoEnabled(Module module);

	public boolean isLogEnabled(SeverityLevel severity, Module module);

	public boolean isTraceEnabled();

	public boolean isTraceEnabled(Module module);

	public boolean isVerboseEnabled();

	public boolean isVerboseEnabled(Module module);

	public boolean isWarningEnabled(Module module);

	public void log(SeverityLevel severity, Module module, String message, Throwable t);

	public void log(SeverityLevel severity, Module module, String message);

	public void log(SeverityLevel severity, String message, Throwable t);

	public void log(SeverityLevel severity, String message);

	/**
	 * Like log, and flushed at once.
	 */
	public void logImmediate(SeverityLevel severity, Module module, String message, Throwable t);

	public void logImmediate(SeverityLevel severity, Module module, String message);

	/**
	 * Sets the module's level; a null module stands for the channel itself.
	 */
	public void setLevel(SeverityLevel level, Module module);

	public void trace(Module module, String message, Throwable t);

	public void trace(Module module, String message);

	public void trace(String message);

	public void verbose(Module module, String message, Throwable t);

	public void verbose(Module module, String message);

	public void verbose(String message, Throwable t);

	public void verbose(String message);

	public void verbose(Throwable t);

	public void warn(Module module, String message, Throwable t);

	public void warn(Module module, String message);

	public void warn(String message, Throwable t);

	public void warn(String message);
}
