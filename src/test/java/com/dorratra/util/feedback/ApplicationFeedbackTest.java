/*
 * Unit-tests ApplicationFeedback's level fallback, property configuration and heartbeat retry of a
 * configuration file, capturing System.out into a byte buffer for each test. The channel has
 * application "app", module name "main" and ignores system properties, so lines read "[SEVERITY]
 * [app] [main]" unless a module is given.
 */
package com.dorratra.util.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApplicationFeedbackTest {
	private final PrintStream fSystemOut = System.out;
	private final ByteArrayOutputStream fOut = new ByteArrayOutputStream();
	/**
	 * Passing false keeps system properties from changing the starting INFO level.
	 */
	private final ApplicationFeedback fChannel = new ApplicationFeedback("app", "main", false);
	private final Module fNet = new Module("net");

	@Before
	public void captureOutput() {
		System.setOut(new PrintStream(fOut, true));
	}

	@After
	public void restoreOutput() {
		System.setOut(fSystemOut);
	}

	@Test
	public void moduleLevelFallsBackToChannelLevel() {
		assertNull(fChannel.getLevel(fNet));
		assertEquals(SeverityLevel.INFO, fChannel.getEffectiveLevel(fNet));
		fChannel.setLevel(SeverityLevel.DEBUG, fNet);
		fChannel.setLevel(SeverityLevel.WARN, null);
		// "other" has no level of its own, so it takes the channel's WARN.
		assertEquals(SeverityLevel.WARN, fChannel.getEffectiveLevel(new Module("other")));

		fChannel.debug(fNet, "net debug");
		fChannel.info("hidden info");
		fChannel.warn("main warning");
		// A null severity is filtered before anything is formatted.
		fChannel.log(null, fNet, "no severity");
		assertFalse(fChannel.isLogEnabled(null, fNet));

		String out = fOut.toString();
		assertTrue(out, out.contains(" [DEBUG] [app] [net] net debug"));
		assertTrue(out, out.contains(" [WARN] [app] [main] main warning"));
		assertFalse(out, out.contains("hidden info"));
		assertFalse(out, out.contains("no severity"));
	}

	@Test
	public void configurationSetsLevelsOrNone() {
		Properties configuration = new Properties();
		configuration.setProperty("unrelated", "x");
		assertFalse(fChannel.containsLoggingConfiguration(configuration));
		configuration.setProperty("feedback.level", "error");
		// "Trace" shows that the case of a value does not matter.
		configuration.setProperty("feedback.level.net", "Trace");
		assertTrue(fChannel.containsLoggingConfiguration(configuration));
		fChannel.setConfiguration(configuration);
		assertEquals(SeverityLevel.ERROR, fChannel.getLevel(null));
		assertEquals(SeverityLevel.TRACE, fChannel.getLevel(fNet));

		configuration.setProperty("feedback.level", "debug");
		// "loud" fails, so the valid "debug" read alongside it must not apply either, leaving
		// ERROR.
		configuration.setProperty("feedback.level.net", "loud");
		try {
			fChannel.setConfiguration(configuration);
			fail("a value that names no severity is refused");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(SeverityLevel.ERROR, fChannel.getLevel(null));
		assertEquals(SeverityLevel.TRACE, fChannel.getLevel(fNet));
	}

	@Test
	public void corruptFileIsReportedOnceAndAppliedOnceMended() throws Exception {
		Path file = Files.createTempFile("feedback", ".properties");
		Files.writeString(file, "feedback.level=loud\n");
		// At 20 ms per beat, the 100 ms sleep allows about four failing retries, yet indexOf equal
		// to lastIndexOf proves the report appears once.
		fChannel.setConfiguration(file.toString(), new IntervalHeartbeat("test", 20));
		Thread.sleep(100);
		String out = fOut.toString();
		String report = "[ERROR] [app] [main] Cannot apply configuration file " + file;
		assertTrue(out, out.contains(report));
		assertEquals(out, out.indexOf(report), out.lastIndexOf(report));

		Files.writeString(file, "feedback.level=debug\n");
		// Polls up to 250 times at 20 ms, about 5 seconds, for the mended file to apply.
		for (int i = 0; i < 250 && fChannel.getLevel(null) != SeverityLevel.DEBUG; i++) {
			Thread.sleep(20);
		}
		assertEquals(SeverityLevel.DEBUG, fChannel.getLevel(null));
		// Once applied, the behavior has left the heartbeat: later changes to the file are not read.
		Files.writeString(file, "feedback.level=warn\n");
		// Five beats' time passes without the WARN value being read.
		Thread.sleep(100);
		assertEquals(SeverityLevel.DEBUG, fChannel.getLevel(null));
		Files.delete(file);
	}
}
