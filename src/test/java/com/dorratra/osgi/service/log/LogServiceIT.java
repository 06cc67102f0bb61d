/*
 * Starts an OSGi framework found through ServiceLoader, installs the bundle jar named by the
 * bundle.jar system property and checks, from manifest-only bundles, what the log and feedback
 * services write to a captured System.out. Each test gets a fresh framework and cleaned storage
 * from startBundle, and stopFramework restores System.out before stopping it. Services are fetched
 * through the requesting bundle's context, so expected lines carry that bundle's symbolic name as
 * the application name.
 */
package com.dorratra.osgi.service.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.log.LogService;

/**
 * Runs the packaged bundle in Felix, getting its services from requesting bundles' contexts.
 */
public class LogServiceIT {
	/**
	 * Saved when the test object is built, before any setOut, so stopFramework can put it back.
	 */
	private final PrintStream fSystemOut = System.out;
	private final ByteArrayOutputStream fOut = new ByteArrayOutputStream();
	private Framework fFramework;
	private Bundle fLogBundle;
	/**
	 * Context of the manifest-only bundle "test.a", whose symbolic name the tests expect as the
	 * application bracket.
	 */
	private BundleContext fA;

	@Before
	public void startBundle() throws Exception {
		Map<String, String> configuration = new HashMap<String, String>();
		// A relative path under the working directory; cleaning on first init drops bundles a
		// previous run left in the cache.
		configuration.put(Constants.FRAMEWORK_STORAGE, "target/felix-it-cache");
		configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN,
			Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The test's own classes, so that it can cast the services.
		// At the bundle's own version, so that the framework wires the bundle to them too.
		String version = ";version=" + System.getProperty("bundle.version");
		// If bundle.version is unset, each of these clauses reads version=null.
		configuration.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.log;version=1.3,"
			+ "com.dorratra.osgi.service.log" + version + ",com.dorratra.util.feedback" + version
			+ ",com.dorratra.util.heartbeat" + version);
		// Takes the first FrameworkFactory on the class path; with none, next throws
		// NoSuchElementException.
		fFramework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
			.newFramework(configuration);
		fFramework.start();
		String jar = System.getProperty("bundle.jar");
		// The jar path doubles as the bundle location; OSGi requires installBundle to close the
		// stream it is given.
		fLogBundle = fFramework.getBundleContext().installBundle(jar, new FileInputStream(jar));
		fLogBundle.start();
		// Started before use because a bundle's context is available only while it is starting or
		// active.
		fA = requester("test.a");
		// Capture begins only after startup, so anything written while the framework starts stays
		// on the real System.out.
		System.setOut(new PrintStream(fOut, true));
	}

	@After
	public void stopFramework() throws Exception {
		// Restored before stopping so output during shutdown goes to the real stream.
		System.setOut(fSystemOut);
		fFramework.stop();
		fFramework.waitForStop(10000);
	}

	/** Installs and starts a bundle that has just a manifest. */
	private BundleContext requester(String symbolicName) throws Exception {
		Manifest manifest = new Manifest();
		// Manifest writes no main attributes without Manifest-Version, and Bundle-ManifestVersion
		// 2 makes the symbolic name count.
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// Closing the stream finishes a jar that holds only the manifest.
		new JarOutputStream(jar, manifest).close();
		// The symbolic name serves as location, and OSGi returns the existing bundle when a
		// location is installed twice.
		Bundle bundle = fFramework.getBundleContext().installBundle(symbolicName,
			new ByteArrayInputStream(jar.toByteArray()));
		bundle.start();
		return bundle.getBundleContext();
	}

	private static <T> T service(BundleContext context, Class<T> type) {
		// Looking up through the given context means a service that differs per bundle comes back
		// as that bundle's copy.
		return context.getService(context.getServiceReference(type));
	}

	private void assertWritten(String line) {
		// The whole captured output becomes the failure message, making a mismatch easy to read.
		assertTrue(fOut.toString(), fOut.toString().contains(line));
	}

	private void assertNotWritten(String message) {
		assertFalse(fOut.toString(), fOut.toString().contains(message));
	}

	@Test
	public void startRegistersAndStopUnregistersBothServices() throws Exception {
		assertNotNull(fA.getServiceReference(LogService.class));
		assertNotNull(fA.getServiceReference(IModuleFeedbackService.class));
		fLogBundle.stop();
		assertNull(fA.getServiceReference(LogService.class));
		assertNull(fA.getServiceReference(IModuleFeedbackService.class));
	}

	@Test
	public void logLevelsMapToSeveritiesOnTheBundlesChannel() {
		LogService log = service(fA, LogService.class);
		// The channel starts at INFO, so this debug line and the unknown level 42 are expected to
		// stay unwritten.
		log.log(LogService.LOG_DEBUG, "hidden debug");
		log.log(LogService.LOG_INFO, "info message");
		log.log(LogService.LOG_WARNING, "warning message", new IllegalStateException("boom"));
		log.log(LogService.LOG_ERROR, "error message");
		log.log(42, "unknown level");
		// Lowering the level through the feedback service must also open DEBUG on the same
		// bundle's LogService.
		service(fA, IModuleFeedbackService.class).setLevel(SeverityLevel.DEBUG, null);
		log.log(LogService.LOG_DEBUG, "debug message", null);

		assertNotWritten("hidden debug");
		assertNotWritten("unknown level");
		assertWritten(" [INFO] [test.a] info message");
		assertWritten(" [WARN] [test.a] warning message");
		assertWritten("IllegalStateException: boom");
		assertWritten(" [ERROR] [test.a] error message");
		assertWritten(" [DEBUG] [test.a] debug message");
	}

	@Test
	public void otherBundlesServicesAreTaggedWithTheirName() throws Exception {
		// Registers a no-op Runnable from test.a only so its reference can be passed to log.
		ServiceReference<Runnable> own = fA.registerService(Runnable.class, () -> {}, null)
			.getReference();
		ServiceReference<Runnable> other = requester("test.b")
			.registerService(Runnable.class, () -> {}, null).getReference();
		LogService log = service(fA, LogService.class);
		log.log(own, LogService.LOG_INFO, "own service");
		log.log(other, LogService.LOG_ERROR, "other service", new IllegalStateException("boom"));
		log.log(null, LogService.LOG_INFO, "no service");
		log.log(null, LogService.LOG_ERROR, "no service failed", new IllegalStateException("boom"));

		assertWritten(" [INFO] [test.a] own service");
		// A reference from another bundle adds that bundle's name as the module bracket; test.a's
		// own reference and a null reference add none.
		assertWritten(" [ERROR] [test.a] [test.b] other service");
		assertWritten(" [INFO] [test.a] no service");
		assertWritten(" [ERROR] [test.a] no service failed");
	}

	@Test
	public void feedbackServiceIsTheChannelOfTheSameBundlesLogService() throws Exception {
		// ERROR on test.a's channel must not reach test.b, whose channel still reads INFO.
		service(fA, IModuleFeedbackService.class).setLevel(SeverityLevel.ERROR, null);
		service(fA, LogService.class).log(LogService.LOG_WARNING, "hidden warning");
		BundleContext b = requester("test.b");
		service(b, LogService.class).log(LogService.LOG_WARNING, "b warning");

		assertNotWritten("hidden warning");
		assertWritten(" [WARN] [test.b] b warning");
		assertEquals(SeverityLevel.INFO, service(b, IModuleFeedbackService.class).getLevel(null));
	}

	@Test
	public void configurationThroughTheServiceChangesWhatIsWritten() throws Exception {
		IModuleFeedbackService feedback = service(fA, IModuleFeedbackService.class);
		LogService log = service(fA, LogService.class);
		Properties configuration = new Properties();
		// An empty Properties holds no level key.
		assertFalse(feedback.containsLoggingConfiguration(configuration));
		configuration.setProperty("feedback.level", "error");
		assertTrue(feedback.containsLoggingConfiguration(configuration));
		feedback.setConfiguration(configuration);
		log.log(LogService.LOG_WARNING, "hidden warning");

		Path file = Files.createTempFile("feedback", ".properties");
		Files.writeString(file, "feedback.level=debug\n");
		// The file is read during the call; the 60-second heartbeat never fires here, and deleting
		// the file at once shows nothing reads it later.
		feedback.setConfiguration(file.toString(), new IntervalHeartbeat("test", 60000));
		Files.delete(file);
		log.log(LogService.LOG_DEBUG, "debug message");

		assertNotWritten("hidden warning");
		assertWritten(" [DEBUG] [test.a] debug message");
	}

	@Test
	public void globalApplicationNameJoinsExistingChannels() throws Exception {
		BundleContext b = requester("test.b");
		IModuleFeedbackService feedbackA = service(fA, IModuleFeedbackService.class);
		IModuleFeedbackService feedbackB = service(b, IModuleFeedbackService.class);
		// A null global name is expected to leave test.a's own name in place.
		feedbackA.setGlobalApplicationName(null);
		assertEquals("test.a", feedbackA.getApplicationName());
		feedbackA.setGlobalApplicationName("shop");
		// Once "shop" is set, test.b asking for "other" is expected to keep "shop" and share one
		// channel, so WARN set through test.b hides test.a's info.
		feedbackB.setGlobalApplicationName("other");

		assertSame(feedbackA, service(fA, IModuleFeedbackService.class));
		assertEquals("shop", feedbackA.getApplicationName());
		feedbackB.setLevel(SeverityLevel.WARN, null);
		service(fA, LogService.class).log(LogService.LOG_INFO, "hidden info");
		service(b, LogService.class).log(LogService.LOG_WARNING, "shared warning");
		assertNotWritten("hidden info");
		assertWritten(" [WARN] [shop] shared warning");

		// A bundle arriving later also gets "shop", yet its channel level reads INFO rather than
		// the WARN set through test.b.
		IModuleFeedbackService feedbackC = service(requester("test.c"), IModuleFeedbackService.class);
		assertEquals("shop", feedbackC.getApplicationName());
		assertEquals(SeverityLevel.INFO, feedbackC.getLevel(null));
	}
}
