package com.dorratra.osgi.service.log;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.Properties;

/**
 * This is an application specific ModuleFeedback Channel, which can also be
 * given a global application name and a logging configuration.
 */
public interface IModuleFeedbackService extends IModuleFeedbackChannel {
	/**
	 * In this bundle's implementation, a null name is a no-op.
	 */
	public void setGlobalApplicationName(String applicationName);

	public void setConfiguration(Properties configuration);

	public void setConfiguration(String configurationFile, IntervalHeartbeat corruptFileHeartbeat);

	public boolean containsLoggingConfiguration(Properties properties);
}
