/*
 * Starts the agent from premain and keeps the single Controller that its parts reach through
 * getController. Settings come from the agent argument's file, with the JVM's system properties
 * beneath them. The constructor registers every part in a caching PicoContainer, which builds each
 * part once and hands it its constructor arguments, this Controller among them. premain then
 * installs the MethodTransformer from that container, marks the agent started and adds a shutdown
 * hook that logs the counters.
 */
package com.cisco.mtagent.boot;

import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.instrumentation.MethodTransformer;
import com.cisco.mtagent.boot.instrumentation.SpecializedInstrumentationHelper;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.boot.utils.BootUtils;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.behaviors.Caching;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.instrument.Instrumentation;
import java.util.Properties;

/**
 * The agent's start and its one instance: the settings, the container that joins the agent's
 * parts, and the report of the counters at JVM exit.
 */
public class Controller {

	/**
	 * Set only by premain, and before the transformer is added, so code reached from transformed
	 * classes finds it.
	 */
	private static Controller controller;

	private final Properties properties;
	private final Instrumentation instrumentation;
	private final boolean doTiming;
	private final boolean debug;
	private final MutablePicoContainer pico = new DefaultPicoContainer(new Caching());
	/**
	 * Volatile so that other threads see the flag once premain sets it, which happens only after
	 * the transformer is installed.
	 */
	private volatile boolean agentStarted;

	/**
	 * The argument is the path of the settings file; the JVM's system properties are its defaults.
	 */
	public static void premain(String agentArgs, Instrumentation inst) throws IOException {
		// Defaults are used on lookups and are also listed by stringPropertyNames, so rules may
		// come from -D options as well as from the file; with no argument only system properties
		// apply.
		Properties properties = new Properties(System.getProperties());
		if (agentArgs != null) {
			try (Reader reader = new FileReader(agentArgs)) {
				properties.load(reader);
			}
		}
		controller = new Controller(properties, inst);
		// The true argument lets the transformer run on retransformations as well.
		inst.addTransformer(controller.getPicoInstance(MethodTransformer.class), true);
		controller.agentStarted = true;
		Runtime.getRuntime().addShutdownHook(new Thread(controller::report));
		Logger.getLogger().log(true, "Multi-Tenant Agent started with settings " + agentArgs);
	}

	public Controller(Properties properties, Instrumentation instrumentation) {
		this.properties = properties;
		this.instrumentation = instrumentation;
		// Both flags are read before any component is built, since components receive this
		// instance while the constructor is still running.
		doTiming = isPropertyTrue("multi.tenant.agent.do.timing");
		debug = isPropertyTrue("multi.tenant.agent.debug");
		pico.addComponent(this).addComponent(Logger.getLogger()).addComponent(BootUtils.class)
				.addComponent(MethodHandlerRegistry.class).addComponent(MethodEntryAndExit.class)
				.addComponent(SpecializedInstrumentationHelper.class).addComponent(MethodTransformer.class);
		// created now, so that instrumented code finds it
		getPicoInstance(MethodEntryAndExit.class);
	}

	public static Controller getController() {
		return controller;
	}

	/**
	 * Only the value "true", in any letter case, gives true; a missing property gives false.
	 */
	public boolean isPropertyTrue(String name) {
		return Boolean.parseBoolean(properties.getProperty(name));
	}

	public Properties getProperties() {
		return properties;
	}

	public Instrumentation getInstrumentation() {
		return instrumentation;
	}

	public boolean doTiming() {
		return doTiming;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isAgentStarted() {
		return agentStarted;
	}

	public <T> T getPicoInstance(Class<T> clazz) {
		return pico.getComponent(clazz);
	}

	private void report() {
		Logger logger = Logger.getLogger();
		MethodEntryAndExit methodEntryAndExit = getPicoInstance(MethodEntryAndExit.class);
		for (MethodEntryAndExit.InstrumentedMethod instrumentedMethod : methodEntryAndExit.getInstrumentedMethodHash().values()) {
			logger.log(instrumentedMethod.toString());
		}
		for (MethodTransformer.Rule rule : getPicoInstance(MethodTransformer.class).getRules()) {
			logger.log(rule.toString());
		}
		for (MethodHandlerRegistry.MethodHandler methodHandler : getPicoInstance(MethodHandlerRegistry.class).getMethodHandlers()) {
			logger.log(methodHandler.toString());
		}
		logger.log("Totals: entry calls " + methodEntryAndExit.getEntryCalls() + ", exit calls " + methodEntryAndExit.getExitCalls()
				+ ", handler entry calls " + methodEntryAndExit.getHandlerEntryCalls() + ", handler exit calls " + methodEntryAndExit.getHandlerExitCalls());
	}
}
