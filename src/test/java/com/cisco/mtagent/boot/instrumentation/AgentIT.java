/*
 * Exercises the agent from inside a JVM that the agent started, using the same dispatcher that
 * instrumented code calls. Target's work method is what the test settings instrument. Recorder and
 * Second, created by the handler registry, log into the static calls list, while toThrow and
 * lastReturn let tests steer them and read their results. reset restores the shared dispatcher
 * state after each test, since every test runs against the one JVM-wide agent.
 */
package com.cisco.mtagent.boot.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs in a JVM started with the built agent and src/test/resources/agent-test.properties.
 */
class AgentIT {

	/**
	 * Static, because the registry creates the handlers, not the test.
	 */
	static final List<String> calls = new ArrayList<String>();
	static Object lastReturn;
	static RuntimeException toThrow;

	final MethodEntryAndExit dispatcher = Controller.getController().getPicoInstance(MethodEntryAndExit.class);

	public static class Target {
		public String work(String item, int count) {
			if (count < 0) {
				throw new IllegalArgumentException("negative");
			}
			return item + count;
		}
	}

	public static class Recorder extends MethodHandlerRegistry.MethodHandler {
		@Override
		public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String ruleId) {
			// For example, "Recorder entry T1,T2 true[a, 2]" gives the class, the rule ids,
			// whether inst is a Target, and the arguments.
			calls.add(getClass().getSimpleName() + " entry " + ruleId + " " + (inst instanceof Target) + Arrays.toString(args));
			if (toThrow != null) {
				throw toThrow;
			}
		}

		@Override
		public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String ruleId) {
			calls.add(getClass().getSimpleName() + " exit " + returnVal);
			lastReturn = returnVal;
		}
	}

	/**
	 * A separate class, so the registry makes a separate instance and its lines carry its own
	 * name.
	 */
	public static class Second extends Recorder {
	}

	public static class ArgentoSecurityException extends RuntimeException {
	}

	/**
	 * Has the public (Class, byte[], Object[]) method that the anonymous-class hook looks up. It
	 * keeps the bytes and returns its own class, so a second definition can be seen.
	 */
	public static class AnonymousDefiner {
		byte[] defined;

		public Class<?> defineAnonymousClass(Class<?> host, byte[] bytes, Object[] patches) {
			defined = bytes;
			return AnonymousDefiner.class;
		}
	}

	@AfterEach
	void reset() {
		calls.clear();
		toThrow = null;
		dispatcher.setDoReturnException(false);
		dispatcher.enableInstrumentation(true);
	}

	static byte[] bytes(Class<?> clazz) throws IOException {
		// Reads the class file from the class path, which gives the bytes before any
		// instrumentation.
		return clazz.getResourceAsStream("/" + clazz.getName().replace('.', '/') + ".class").readAllBytes();
	}

	static String printedBy(Executable executable) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Logger writes through System.out at each call, so swapping it captures the agent's
		// lines; the finally block restores it.
		System.setOut(new PrintStream(printed, true));
		try {
			executable.execute();
		}
		finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void aClassThatNoRuleNamesIsUntouched() throws IOException {
		assertFalse(dispatcher.isClassInstrumented(AgentIT.class.getName(), AgentIT.class.getClassLoader()));
		assertNull(Controller.getController().getPicoInstance(MethodTransformer.class)
				.transform(AgentIT.class.getClassLoader(), null, null, null, bytes(AgentIT.class)));
	}

	@Test
	void eachRuleRunsItsHandlersInOrderAndCounts() {
		long entries = dispatcher.getEntryCalls();
		// Rules are sorted by key, so index 1 is the second rule.
		MethodTransformer.Rule second = Controller.getController().getPicoInstance(MethodTransformer.class).getRules().get(1);
		long secondRuleEntries = second.entryCalls.get();

		assertEquals("a2", new Target().work("a", 2));

		// All entry calls come before all exit calls, each in rule and handler order. The
		// dispatcher's count rises by one per method call, not per handler.
		assertEquals(Arrays.asList("Recorder entry T1,T2 true[a, 2]", "Second entry T1,T2 true[a, 2]", "Second entry T1,T2 true[a, 2]",
				"Recorder exit a2", "Second exit a2", "Second exit a2"), calls);
		assertEquals(entries + 1, dispatcher.getEntryCalls());
		assertEquals(secondRuleEntries + 1, second.entryCalls.get());
	}

	@Test
	void aStaticMethodMissingFromTheRegistryStillRunsEveryHandler() {
		String key = dispatcher.getInstrumentedClassKey(Target.class.getName(), Target.class.getClassLoader()) + ".work(Ljava/lang/String;I)Ljava/lang/String;";
		// Calls the dispatcher directly with other names and a "()V" signature but with work's
		// instrumentation id; all six handler calls still run.
		MethodEntryAndExit.methodEntryControl(null, Target.class, new Object[0], "Gone", "run", "()V", "T1", key);
		MethodEntryAndExit.methodExitControl(null, null, null, Target.class, new Object[0], "Gone", "run", "()V", "T1", key);
		assertEquals(6, calls.size());
	}

	@Test
	void exitHandlersSeeAThrowThatStillReachesTheCaller() {
		assertThrows(IllegalArgumentException.class, () -> new Target().work("a", -1));
		assertTrue(calls.contains("Recorder exit null"));
		assertNull(lastReturn);

		// With this set, handlers receive a ReturnException holding the thrown exception instead
		// of null.
		dispatcher.setDoReturnException(true);
		IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class, () -> new Target().work("a", -1));
		assertSame(thrown, ((MethodEntryAndExit.ReturnException) lastReturn).getException());
	}

	@Test
	void onlyTheAllowedHandlerExceptionReachesTheCaller() {
		// By default only an ArgentoSecurityException from a handler reaches the caller. An
		// IllegalStateException is dropped and work returns normally, until the allowed name is
		// set to "IllegalState".
		toThrow = new ArgentoSecurityException();
		assertThrows(ArgentoSecurityException.class, () -> new Target().work("a", 1));

		toThrow = new IllegalStateException();
		assertEquals("a1", new Target().work("a", 1));

		dispatcher.setAllowThisHandlerExceptionClassName("IllegalState");
		try {
			assertThrows(IllegalStateException.class, () -> new Target().work("a", 1));
		}
		finally {
			dispatcher.setAllowThisHandlerExceptionClassName("ArgentoSecurityException");
		}
	}

	@Test
	void switchTurnsHandlerCallsOffAndOn() {
		dispatcher.enableInstrumentation(false);
		new Target().work("a", 1);
		assertTrue(calls.isEmpty());

		dispatcher.enableInstrumentation(true);
		new Target().work("a", 1);
		assertEquals(6, calls.size());
	}

	@Test
	void switchCannotBeTurnedOnWithoutItsSetting() throws Exception {
		// A new dispatcher takes over the calls from instrumented code: the agent's is put back after.
		Field current = MethodEntryAndExit.class.getDeclaredField("methodEntryAndExit");
		current.setAccessible(true);
		try {
			// With empty properties, the constructor builds a new MethodEntryAndExit that lacks
			// the setting allowing the switch.
			MethodEntryAndExit withoutSetting = new Controller(new Properties(), null).getPicoInstance(MethodEntryAndExit.class);
			withoutSetting.enableInstrumentation(true);
			assertFalse(withoutSetting.isInstrumentationEnabled());
		}
		finally {
			current.set(null, dispatcher);
		}
	}

	@Test
	void debugLogsEachCallWithItsArguments() throws Throwable {
		String printed = printedBy(() -> new Target().work("a", 7));
		// Argument numbers start at 1, so argument 2 is the int 7, boxed.
		assertTrue(printed.contains("Argument 2: java.lang.Integer:7"));
		assertTrue(printed.contains("ReturnValue: java.lang.String:a7"));
	}

	@Test
	void reentrancyMarkHoldsOnItsOwnThreadUntilCleared() throws Exception {
		// The first call sets the mark and answers false, and the second call sees it. Another
		// thread has its own marks. The final clear leaves no mark for later tests.
		assertFalse(dispatcher.isOrSetReentrant("guard"));
		assertTrue(dispatcher.isOrSetReentrant("guard"));
		assertFalse(CompletableFuture.supplyAsync(() -> dispatcher.isOrSetReentrant("guard")).get());
		dispatcher.clearReentrant("guard");
		assertFalse(dispatcher.isOrSetReentrant("guard"));
		dispatcher.clearReentrant("guard");
	}

	@Test
	void registryKeepsMethodsByClassAndLoader() {
		ClassLoader loader = getClass().getClassLoader();
		// A null loader gives "Boot"; any other loader gives its class name, "@" and its hash code
		// in hex.
		assertEquals("a.B:Boot", dispatcher.getInstrumentedClassKey("a.B", null));
		assertEquals("a.B:" + loader.getClass().getName() + "@" + Long.toHexString(loader.hashCode()),
				dispatcher.getInstrumentedClassKey("a.B", loader));

		// Registering twice keeps one entry in the method map but lists the method twice for the
		// class.
		dispatcher.registerInstrumentedMethod("a.B", "run", "()V", null);
		dispatcher.registerInstrumentedMethod("a.B", "run", "()V", null);
		assertTrue(dispatcher.isClassInstrumented("a.B", null));
		assertFalse(dispatcher.isClassInstrumented("a.B", loader));
		List<MethodEntryAndExit.InstrumentedMethod> methods = dispatcher.getInstrumentedClassHash().get("a.B:Boot");
		assertEquals(Arrays.asList(dispatcher.getInstrumentedMethodHash().get("a.B:Boot.run()V"), methods.get(0)), methods);

		// Unregistering by class and loader drops both the class and its methods.
		dispatcher.unRegisterInstrumentedMethods("a.B", null);
		assertFalse(dispatcher.isClassInstrumented("a.B", null));
		assertNull(dispatcher.getInstrumentedMethodHash().get("a.B:Boot.run()V"));
	}

	@Test
	void anonymousClassHookDefinesTheClassAgainOnlyWhenInstrumented() throws IOException {
		AnonymousDefiner definer = new AnonymousDefiner();
		// AgentIT matches no rule, so the class passed in comes back and defineAnonymousClass is
		// never called. Target's bytes are instrumented and defined again.
		assertSame(String.class, MethodEntryAndExit.hookedDefineAnonymousClassToTransform(
				String.class, new Object[] {AgentIT.class, bytes(AgentIT.class), null}, definer, "Unsafe", "defineAnonymousClass"));
		assertNull(definer.defined);

		assertSame(AnonymousDefiner.class, MethodEntryAndExit.hookedDefineAnonymousClassToTransform(
				Target.class, new Object[] {AgentIT.class, bytes(Target.class), null}, definer, "Unsafe", "defineAnonymousClass"));
		assertTrue(new String(definer.defined, StandardCharsets.ISO_8859_1).contains("MethodEntryAndExit"));
	}

	@Test
	void classLoaderHookRedefinesTheClassWithItsInstrumentation() throws Throwable {
		// AgentIT needs no change, so nothing is printed. Target, already instrumented, is
		// redefined from its original bytes and still produces exactly six calls.
		assertEquals("", printedBy(() -> MethodEntryAndExit.classDefinitionFakeRetransformCallFromClassLoader(
				AgentIT.class, AgentIT.class.getName(), bytes(AgentIT.class))));
		assertTrue(printedBy(() -> MethodEntryAndExit.classDefinitionFakeRetransformCallFromClassLoader(
				Target.class, Target.class.getName(), bytes(Target.class))).contains("Redefined instrumented class"));
		new Target().work("a", 1);
		assertEquals(6, calls.size());
	}
}
