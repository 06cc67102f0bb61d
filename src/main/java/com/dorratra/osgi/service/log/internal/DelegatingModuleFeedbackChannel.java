/*
 * Wraps one IModuleFeedbackService behind a fixed object and forwards every call, unchanged, to
 * whichever target it holds at that moment. WilyLogService keeps one such wrapper per bundle and
 * hands it out as that bundle's feedback service, while its resetLogger swaps the target through
 * setModuleFeedbackChannel. A consumer that kept this object therefore starts writing to the new
 * target after a swap without asking the framework for the service again. Each method reads the
 * field at call time, so a call made before a swap reaches the old target and one made after
 * reaches the new one.
 */
package com.dorratra.osgi.service.log.internal;

import com.dorratra.osgi.service.log.IModuleFeedbackService;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.Properties;

/**
 * This is a DelegatingModuleFeedbackChannel.  It will delegate to an IModuleFeedbackService instance, encapsulated inside
 * of the DelegatingModuleFeedbackChannel.  The encapsulated IModuleFeedbackService can be replaced, so that consumers
 * keep the same channel when the application name changes.
 */
class DelegatingModuleFeedbackChannel implements IModuleFeedbackService {
	/**
	 * The current target. Every forwarding method dereferences it, so while it is null each call
	 * throws NullPointerException.
	 */
	private IModuleFeedbackService fModuleFeedbackChannel;

	/**
	 * Stores the caller's reference as the first target; the wrapper and its creator hold the same
	 * object.
	 */
	public DelegatingModuleFeedbackChannel(IModuleFeedbackService moduleFeedbackChannel) {
		fModuleFeedbackChannel = moduleFeedbackChannel;
	}

	/**
	 * Replaces the target for all later calls, while a call that has already read the field
	 * finishes on the old target. LogServiceActivator.setApplicationName reaches this through
	 * WilyLogService.resetLogger and passes one shared ModuleFeedbackService to every bundle's
	 * wrapper.
	 */
	public void setModuleFeedbackChannel(IModuleFeedbackService moduleFeedbackChannel) {
		fModuleFeedbackChannel = moduleFeedbackChannel;
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#debug(com.dorratra.util.feedback.Module,
	 *      java.lang.String, java.lang.Throwable)
	 */
	public void debug(Module module, String message, Throwable t) {
		// Nothing is filtered here; whether a debug message is written is decided by the current
		// target.
		fModuleFeedbackChannel.debug(module, message, t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#debug(com.dorratra.util.feedback.Module,
	 *      java.lang.String)
	 */
	public void debug(Module module, String message) {
		fModuleFeedbackChannel.debug(module, message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#debug(java.lang.String,
	 *      java.lang.Throwable)
	 */
	public void debug(String message, Throwable t) {
		fModuleFeedbackChannel.debug(message, t);

	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#debug(java.lang.String)
	 */
	public void debug(String message) {
		// Overloads without a Module leave the choice of module to the target.
		fModuleFeedbackChannel.debug(message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#debug(java.lang.Throwable)
	 */
	public void debug(Throwable t) {
		fModuleFeedbackChannel.debug(t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#error(com.dorratra.util.feedback.Module,
	 *      java.lang.String, java.lang.Throwable)
	 */
	public void error(Module module, String message, Throwable t) {
		// Errors go through the same single field as every other level, so a swap redirects error
		// and debug output together.
		fModuleFeedbackChannel.error(module, message, t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#error(com.dorratra.util.feedback.Module,
	 *      java.lang.String)
	 */
	public void error(Module module, String message) {
		fModuleFeedbackChannel.error(module, message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#error(java.lang.String,
	 *      java.lang.Throwable)
	 */
	public void error(String message, Throwable t) {
		fModuleFeedbackChannel.error(message, t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#error(java.lang.String)
	 */
	public void error(String message) {
		fModuleFeedbackChannel.error(message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#error(java.lang.Throwable)
	 */
	public void error(Throwable t) {
		fModuleFeedbackChannel.error(t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#getApplicationName()
	 */
	public String getApplicationName() {
		// The answer follows the current target. For example, a bundle named a.b that started with
		// no global name reports a.b, and after LogServiceActivator.setApplicationName("App")
		// swaps the target it reports App.
		return fModuleFeedbackChannel.getApplicationName();
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#getEffectiveLevel(com.dorratra.util.feedback.Module)
	 */
	public SeverityLevel getEffectiveLevel(Module module) {
		// Effective and explicit levels are both read from the current target, so a value read
		// before a swap can differ from one read after it.
		return fModuleFeedbackChannel.getEffectiveLevel(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#getLevel(com.dorratra.util.feedback.Module)
	 */
	public SeverityLevel getLevel(Module module) {
		return fModuleFeedbackChannel.getLevel(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#getModuleName()
	 */
	public String getModuleName() {
		return fModuleFeedbackChannel.getModuleName();
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#info(com.dorratra.util.feedback.Module,
	 *      java.lang.String, java.lang.Throwable)
	 */
	public void info(Module module, String message, Throwable t) {
		fModuleFeedbackChannel.info(module, message, t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#info(com.dorratra.util.feedback.Module,
	 *      java.lang.String)
	 */
	public void info(Module module, String message) {
		fModuleFeedbackChannel.info(module, message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#info(java.lang.String,
	 *      java.lang.Throwable)
	 */
	public void info(String message, Throwable t) {
		fModuleFeedbackChannel.info(message, t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#info(java.lang.String)
	 */
	public void info(String message) {
		fModuleFeedbackChannel.info(message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isDebugEnabled()
	 */
	public boolean isDebugEnabled() {
		// An answer from these enabled checks describes only the target current at that moment, so
		// a consumer that keeps the result can act on a stale answer after a swap.
		return fModuleFeedbackChannel.isDebugEnabled();
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isDebugEnabled(com.dorratra.util.feedback.Module)
	 */
	public boolean isDebugEnabled(Module module) {
		return fModuleFeedbackChannel.isDebugEnabled(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isErrorEnabled(com.dorratra.util.feedback.Module)
	 */
	public boolean isErrorEnabled(Module module) {
		return fModuleFeedbackChannel.isErrorEnabled(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isInfoEnabled(com.dorratra.util.feedback.Module)
	 */
	public boolean isInfoEnabled(Module module) {
		return fModuleFeedbackChannel.isInfoEnabled(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isLogEnabled(com.dorratra.util.feedback.SeverityLevel,
	 *      com.dorratra.util.feedback.Module)
	 */
	public boolean isLogEnabled(SeverityLevel severity, Module module) {
		// The severity passed in is the SeverityLevel type that WilyLogService maps the OSGi int
		// levels into.
		return fModuleFeedbackChannel.isLogEnabled(severity, module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isTraceEnabled()
	 */
	public boolean isTraceEnabled() {
		return fModuleFeedbackChannel.isTraceEnabled();
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isTraceEnabled(com.dorratra.util.feedback.Module)
	 */
	public boolean isTraceEnabled(Module module) {
		return fModuleFeedbackChannel.isTraceEnabled(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isVerboseEnabled()
	 */
	public boolean isVerboseEnabled() {
		return fModuleFeedbackChannel.isVerboseEnabled();
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isVerboseEnabled(com.dorratra.util.feedback.Module)
	 */
	public boolean isVerboseEnabled(Module module) {
		return fModuleFeedbackChannel.isVerboseEnabled(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isWarningEnabled(com.dorratra.util.feedback.Module)
	 */
	public boolean isWarningEnabled(Module module) {
		return fModuleFeedbackChannel.isWarningEnabled(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#log(com.dorratra.util.feedback.SeverityLevel,
	 *      com.dorratra.util.feedback.Module, java.lang.String, java.lang.Throwable)
	 */
	public void log(SeverityLevel severity, Module module, String message, Throwable t) {
		// WilyLogService calls the module-qualified overloads for services of other bundles,
		// tagging them with a Module named after that bundle's symbolic name; the tag reaches the
		// target unchanged.
		fModuleFeedbackChannel.log(severity, module, message, t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#log(com.dorratra.util.feedback.SeverityLevel,
	 *      com.dorratra.util.feedback.Module, java.lang.String)
	 */
	public void log(SeverityLevel severity, Module module, String message) {
		fModuleFeedbackChannel.log(severity, module, message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#log(com.dorratra.util.feedback.SeverityLevel,
	 *      java.lang.String, java.lang.Throwable)
	 */
	public void log(SeverityLevel severity, String message, Throwable t) {
		fModuleFeedbackChannel.log(severity, message, t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#log(com.dorratra.util.feedback.SeverityLevel,
	 *      java.lang.String)
	 */
	public void log(SeverityLevel severity, String message) {
		// The severity is forwarded as is, including the null that WilyLogService's map lookup
		// yields for an int level outside its four mapped LogService constants, such as 5.
		fModuleFeedbackChannel.log(severity, message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#logImmediate(com.dorratra.util.feedback.SeverityLevel,
	 *      com.dorratra.util.feedback.Module, java.lang.String, java.lang.Throwable)
	 */
	public void logImmediate(SeverityLevel severity, Module module, String message, Throwable t) {
		// Forwarded like log; any difference in timing is up to the target.
		fModuleFeedbackChannel.logImmediate(severity, module, message, t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#logImmediate(com.dorratra.util.feedback.SeverityLevel,
	 *      com.dorratra.util.feedback.Module, java.lang.String)
	 */
	public void logImmediate(SeverityLevel severity, Module module, String message) {
		fModuleFeedbackChannel.logImmediate(severity, module, message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#setLevel(com.dorratra.util.feedback.SeverityLevel,
	 *      com.dorratra.util.feedback.Module)
	 */
	public void setLevel(SeverityLevel level, Module module) {
		// The level is set on whichever target is current; a later swap installs a different
		// object, so the setting carries over only if that object shares it.
		fModuleFeedbackChannel.setLevel(level, module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#trace(com.dorratra.util.feedback.Module,
	 *      java.lang.String, java.lang.Throwable)
	 */
	public void trace(Module module, String message, Throwable t) {
		fModuleFeedbackChannel.trace(module, message, t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#trace(com.dorratra.util.feedback.Module,
	 *      java.lang.String)
	 */
	public void trace(Module module, String message) {
		fModuleFeedbackChannel.trace(module, message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#trace(java.lang.String)
	 */
	public void trace(String message) {
		fModuleFeedbackChannel.trace(message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#verbose(com.dorratra.util.feedback.Module,
	 *      java.lang.String, java.lang.Throwable)
	 */
	public void verbose(Module module, String message, Throwable t) {
		fModuleFeedbackChannel.verbose(module, message, t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#verbose(com.dorratra.util.feedback.Module,
	 *      java.lang.String)
	 */
	public void verbose(Module module, String message) {
		fModuleFeedbackChannel.verbose(module, message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#verbose(java.lang.String,
	 *      java.lang.Throwable)
	 */
	public void verbose(String message, Throwable t) {
		fModuleFeedbackChannel.verbose(message, t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#verbose(java.lang.String)
	 */
	public void verbose(String message) {
		fModuleFeedbackChannel.verbose(message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#verbose(java.lang.Throwable)
	 */
	public void verbose(Throwable t) {
		fModuleFeedbackChannel.verbose(t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#warn(com.dorratra.util.feedback.Module,
	 *      java.lang.String, java.lang.Throwable)
	 */
	public void warn(Module module, String message, Throwable t) {
		fModuleFeedbackChannel.warn(module, message, t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#warn(com.dorratra.util.feedback.Module,
	 *      java.lang.String)
	 */
	public void warn(Module module, String message) {
		fModuleFeedbackChannel.warn(module, message);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#warn(java.lang.String,
	 *      java.lang.Throwable)
	 */
	public void warn(String message, Throwable t) {
		fModuleFeedbackChannel.warn(message, t);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#warn(java.lang.String)
	 */
	public void warn(String message) {
		fModuleFeedbackChannel.warn(message);
	}

	/**
	 * A pure query answered by the current target; the wrapper keeps no configuration of its own.
	 */
	public boolean containsLoggingConfiguration(Properties properties) {
		return fModuleFeedbackChannel.containsLoggingConfiguration(properties);
	}

	/**
	 * Like setLevel, the configuration lands on the current target only, so it must be applied
	 * again if a swap installs a target that does not share it.
	 */
	public void setConfiguration(Properties configuration) {
		fModuleFeedbackChannel.setConfiguration(configuration);

	}

	/**
	 * Both the file path and the heartbeat object are passed through untouched.
	 */
	public void setConfiguration(String configurationFile, IntervalHeartbeat corruptFileHeartbeat) {
		fModuleFeedbackChannel.setConfiguration(configurationFile, corruptFileHeartbeat);

	}

	/**
	 * When the target is LogServiceActivator's ModuleFeedbackService, this acts only if no global
	 * name is set yet and the argument is not null.
	 */
	public void setGlobalApplicationName(String applicationName) {
		fModuleFeedbackChannel.setGlobalApplicationName(applicationName);
	}

}
