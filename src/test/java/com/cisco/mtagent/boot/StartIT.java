/*
 * Starts a child JVM running the example application with the packaged agent and checks its
 * output. It runs once with the example settings, and once with the handler switch and timing
 * turned off through a copy of those settings.
 */
package com.cisco.mtagent.boot;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the README's example application with the built agent, as the README does.
 */
class StartIT {

	private static String run(String settings) throws Exception {
		// The paths are relative, so the test runs from the project directory after the jar is
		// built. The text after "=" reaches premain as the settings path.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-javaagent:target/mt-agent.jar=" + settings, "-cp", "target/test-classes", "com.example.Shop")
				.redirectErrorStream(true).start();
		// Reading all output before waitFor keeps a full pipe from stalling the child. "Total: 25"
		// is 10 plus 15 from the two buy calls.
		String printed = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), printed);
		assertTrue(printed.contains("Total: 25"), printed);
		return printed;
	}

	@Test
	void exampleRunsItsHandlerAndReportsTimingAtExit() throws Exception {
		String printed = run("example/agent.properties");
		assertTrue(printed.contains("Now registering Instrumented Method com.example.Shop:"), printed);
		assertTrue(printed.contains("Audit R1: com.example.Shop.buy[pear, 3]\nAudit R1: buy returned 15"), printed);
		assertTrue(printed.contains("Calls==> 2 AvgLatency==> "), printed);
		assertTrue(printed.contains("Rule R1 entries 2 exits 2"), printed);
		assertFalse(printed.contains("methodEntryControl call"), printed);
	}

	@Test
	void withoutTheSwitchNoHandlerRunsAndNoTimingIsReported() throws Exception {
		Properties settings = new Properties();
		try (Reader reader = new FileReader("example/agent.properties")) {
			settings.load(reader);
		}
		settings.setProperty("multi.tenant.agent.debug.allow.handler.calls", "false");
		settings.setProperty("multi.tenant.agent.do.timing", "false");
		// The agent reads its settings only from a file, so the changed copy is written to a
		// temporary one.
		File file = File.createTempFile("agent", ".properties");
		file.deleteOnExit();
		try (Writer writer = new FileWriter(file)) {
			settings.store(writer, null);
		}
		String printed = run(file.getPath());
		assertFalse(printed.contains("Audit R1"), printed);
		assertTrue(printed.contains("Calls==> 0\n"), printed);
		assertFalse(printed.contains("Latency"), printed);
	}
}
