/*
 * Registers an OSGi LogService and an IModuleFeedbackService, both built from one cached
 * WilyLogService per bundle id. Each service is a ServiceFactory, so the framework calls
 * getService for every requesting bundle. getWilyLogService creates a bundle's entry on first use,
 * naming its channel after the global application name if one is set and otherwise after the
 * bundle's symbolic name. setApplicationName later points every cached entry at one new channel
 * with that name.
 */
package com.dorratra.osgi.service.log.internal;

import com.dorratra.osgi.service.log.IModuleFeedbackService;
import com.dorratra.util.feedback.ApplicationFeedback;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

public class LogServiceActivator implements BundleActivator {
	private ServiceRegistration fLogServiceRegistration;
	private String fApplicationName;
	/**
	 * Keyed by bundle id and guarded by this, which every method touching it locks.
	 */
	private final Map<Long, WilyLogService> fLoggers = new HashMap<Long, WilyLogService>();
	private ServiceRegistration fModuleFeedbackServiceRegistration;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		fLogServiceRegistration = context.registerService(
			new String[] { LogService.class.getName() }, new LogServiceFactory(), new Hashtable());

		fModuleFeedbackServiceRegistration = context.registerService(
			new String[] { IModuleFeedbackService.class.getName() },
			new ModuleFeedbackServiceFactory(), new Hashtable());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		if (fLogServiceRegistration != null) {
			fLogServiceRegistration.unregister();
		}

		if (fModuleFeedbackServiceRegistration != null) {
			fModuleFeedbackServiceRegistration.unregister();
		}
		synchronized (this) {
			fLoggers.clear();
		}
	}

	/**
	 * Both factories call this, so a bundle gets the same WilyLogService whether it asks for
	 * LogService or IModuleFeedbackService. Example: bundle 7 named a.b, with no global name set,
	 * gets a channel named a.b, and a second request returns the cached object.
	 */
	public synchronized WilyLogService getWilyLogService(Bundle bundle,
			ServiceRegistration registration) {
		WilyLogService service = fLoggers.get(bundle.getBundleId());
		if (service == null) {
			IModuleFeedbackService moduleFeedback = createModuleFeedbackService(bundle);
			service = new WilyLogService(bundle.getBundleId(), moduleFeedback);
			fLoggers.put(bundle.getBundleId(), service);
		}
		return service;
	}

	/**
	 * All existing entries share one new channel instance; entries created later get their own
	 * from createModuleFeedbackService, with the same name.
	 */
	public synchronized void setApplicationName(String applicationName) {
		fApplicationName = applicationName;
		IModuleFeedbackService moduleFeedback = new ModuleFeedbackService(fApplicationName);
		for (WilyLogService logService : fLoggers.values()) {
			logService.resetLogger(moduleFeedback);
		}
	}

	private IModuleFeedbackService createModuleFeedbackService(Bundle bundle) {
		if (fApplicationName != null) {
			return new ModuleFeedbackService(fApplicationName);
		}
		return new ModuleFeedbackService(bundle.getSymbolicName());
	}

	/**
	 * Release does nothing, so a bundle's cache entry stays until stop clears it.
	 */
	private abstract class ALogServiceFactory implements ServiceFactory {

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.osgi.framework.ServiceFactory#ungetService(org.osgi.framework.Bundle,
		 *        org.osgi.framework.ServiceRegistration, java.lang.Object)
		 */
		public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
		}
	}

	private class ModuleFeedbackServiceFactory extends ALogServiceFactory {

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.osgi.framework.ServiceFactory#getService(org.osgi.framework.Bundle,
		 *        org.osgi.framework.ServiceRegistration)
		 */
		public Object getService(Bundle bundle, ServiceRegistration registration) {
			// Returns the delegating wrapper, not its target, so the consumer follows later name
			// changes.
			return getWilyLogService(bundle, registration).getModuleFeedback();
		}

	}

	private class LogServiceFactory extends ALogServiceFactory {

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.osgi.framework.ServiceFactory#getService(org.osgi.framework.Bundle,
		 *        org.osgi.framework.ServiceRegistration)
		 */
		public Object getService(Bundle bundle, ServiceRegistration registration) {
			return getWilyLogService(bundle, registration);
		}
	}

	private class ModuleFeedbackService extends ApplicationFeedback implements IModuleFeedbackService {
		public ModuleFeedbackService(String applicationName) {
			super(applicationName, false);
		}

		public ModuleFeedbackService(String applicationName, String moduleName) {
			super(applicationName, moduleName, false);
		}

		public void setGlobalApplicationName(String applicationName) {
			// if a global name is already provided or if the passed in value is null
			// no-op
			if (fApplicationName == null && applicationName != null)
				setApplicationName(applicationName);
		}
	}
}
