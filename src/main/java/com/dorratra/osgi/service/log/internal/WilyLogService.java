package com.dorratra.osgi.service.log.internal;

import com.dorratra.osgi.service.log.IModuleFeedbackService;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * LogService that forwards its messages to a module feedback channel.
 */
public class WilyLogService implements LogService {
	private DelegatingModuleFeedbackChannel fModuleFeedback;
	/**
	 * Maps the four LogService level constants; any other level looks up null.
	 */
	private final Map<Integer,SeverityLevel> fSeverityMap;
	/**
	 * Messages that refer to services of this same bundle are logged without a module.
	 */
	private long fBundleID;
	
	public WilyLogService(long bundleID, IModuleFeedbackService moduleFeedback) {
		fModuleFeedback = new DelegatingModuleFeedbackChannel(moduleFeedback);
		fBundleID = bundleID;
		fSeverityMap = new HashMap<Integer,SeverityLevel>();
		fSeverityMap.put(Integer.valueOf(LogService.LOG_DEBUG), SeverityLevel.DEBUG);
		fSeverityMap.put(Integer.valueOf(LogService.LOG_ERROR), SeverityLevel.ERROR);
		fSeverityMap.put(Integer.valueOf(LogService.LOG_INFO), SeverityLevel.INFO);
		fSeverityMap.put(Integer.valueOf(LogService.LOG_WARNING), SeverityLevel.WARN);		
	}
	
	long getBundleID() {
		return fBundleID;
	}
	
	IModuleFeedbackService getModuleFeedback() {
		return fModuleFeedback;
	}
	
	private SeverityLevel getSeverityLevel(int level) {
		return fSeverityMap.get(Integer.valueOf(level));
	}

	private Module getModuleForService(ServiceReference ref) {
		return new Module(ref.getBundle().getSymbolicName());
	}
	
	/**
	 * @see org.osgi.service.log.LogService#log(int, java.lang.String)
	 */
	public void log(int level, String msg) {
		// An unmapped level is passed on as a null severity.
		fModuleFeedback.log(getSeverityLevel(level), msg);
	}

	/**
	 * @see org.osgi.service.log.LogService#log(int,
	 *      java.lang.String, java.lang.Throwable)
	 */
	public void log(int level, String msg, Throwable e) {
		fModuleFeedback.log(getSeverityLevel(level), msg, e);
	}

	/**
	 * Log a message with an associated ServiceReference object.
	 * 
	 */
	public void log(ServiceReference serviceRef, int level, String msg) {
		// The reference must still be registered, because ServiceReference.getBundle() returns
		// null after unregistration. Services of other bundles are tagged with a Module named
		// after that bundle's symbolic name; a null reference is logged like this bundle's own.
		if (serviceRef == null || serviceRef.getBundle().getBundleId() == fBundleID) {
			log(level, msg);
		} else {
			fModuleFeedback.log(getSeverityLevel(level), getModuleForService(serviceRef), msg);
		}
	}

	/**
	 * Log a message with an associated exception and ServiceReference object.
	 * 
	 */
	public void log(ServiceReference serviceRef, int level, String msg, Throwable e) {
		if (serviceRef == null || serviceRef.getBundle().getBundleId() == fBundleID) {
			log(level, msg, e);
		} else {
			fModuleFeedback.log(getSeverityLevel(level), getModuleForService(serviceRef), msg, e);
		}
	}

	/**
	 * Changes only the target; the channel returned by getModuleFeedback stays the same object.
	 */
	public void resetLogger(IModuleFeedbackService moduleFeedback) {
		fModuleFeedback.setModuleFeedbackChannel(moduleFeedback);
	}
}
