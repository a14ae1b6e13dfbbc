/*
 * Routes the entry and exit callbacks of instrumented methods to lists of registered handlers, and
 * keeps call counts and latencies for each method. The constructor stores the instance in a static
 * field that the static hooks read, so an instance must exist before instrumented code runs. A
 * hook looks up the rule entries under its id key and calls every handler of every entry in order.
 * Each method's counters are also grouped by class and loader, so a whole class can be
 * unregistered at once. Handler exceptions are logged, except those whose class name contains a
 * configured text, which are rethrown.
 */
package com.cisco.mtagent.boot.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.boot.utils.BootUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class MethodEntryAndExit {

	/**
	 * Maps an instrumentation id key to its rule entries; the copy-on-write lists let the hooks
	 * iterate while new entries are added.
	 */
	private final Map<String,List<InstrumentationInfo>> instrumentationInfoHash = 
			new ConcurrentHashMap<String,List<InstrumentationInfo>>();

	/**
	 * Maps a method key to its counters, for example "com.x.Foo:Boot.bar(I)V" for method bar(I)V
	 * of com.x.Foo loaded by the boot loader.
	 */
	private final Map<String,InstrumentedMethod> instrumentedMethodHash = new ConcurrentHashMap<String,InstrumentedMethod>();

	/**
	 * Maps a class key to the counter objects registered for it, so unRegisterInstrumentedMethods
	 * can drop each of them from the method map.
	 */
	private final Map<String,List<InstrumentedMethod>> instrumentedClassHash = new ConcurrentHashMap<String,List<InstrumentedMethod>>();

	/**
	 * When true, exit handlers receive a ReturnException wrapping the thrown throwable in place of
	 * the return value.
	 */
	private boolean doReturnException = false; // false by default

	/**
	 * Counted once per hook call that passes the gates and finds entries; the handler counters
	 * below are counted once per handler invoked.
	 */
	private final AtomicLong entryCalls = new AtomicLong();
	private final AtomicLong exitCalls = new AtomicLong();
	private final AtomicLong handlerEntryCalls = new AtomicLong();
	private final AtomicLong handlerExitCalls = new AtomicLong();

	/**
	 * Gates all handler dispatch; it stays false when the property below is false, because
	 * enableInstrumentation then refuses to change it.
	 */
	private boolean enableInstrumentationCalls = true;
	private boolean canEnableInstrumentationCalls;

	private final Logger logger;
	private final Controller controller;
	private final BootUtils bootUtils;
	
	private final String ARGENTO_SECURITY_EXCEPTION_CLASSNAME = "ArgentoSecurityException";
	/**
	 * Matched as a substring of a handler exception's class name to decide whether the static
	 * hooks rethrow it.
	 */
	private String allowThisHandlerExceptionClassName = ARGENTO_SECURITY_EXCEPTION_CLASSNAME;

	public MethodEntryAndExit(Controller controller, Logger logger, BootUtils bootUtils) {
		methodEntryAndExit = this;
		canEnableInstrumentationCalls= true;
		this.logger = logger;
		this.controller = controller;
		this.bootUtils = bootUtils;
		// Replaces the true assigned above, so only the property decides whether dispatch can ever
		// be enabled.
		canEnableInstrumentationCalls = controller.isPropertyTrue("multi.tenant.agent.debug.allow.handler.calls");
		if (!canEnableInstrumentationCalls) {
			enableInstrumentationCalls = false;
		}
	}

	/**
	 * The two AtomicLongs belong to the caller and are incremented once per handler call, so the
	 * caller sees per-rule counts; adding the same id again appends another entry, and both
	 * entries are dispatched.
	 */
	public void addInstrumentationInfo(String instrumentationInfoId, String ruleId, List<MethodHandlerRegistry.MethodHandler> handlerList, 
			
			AtomicLong entryCalls, AtomicLong exitCalls) {
		// computeIfAbsent is atomic on the concurrent map, so concurrent first additions for one
		// id share a single list.
		List<InstrumentationInfo> instrumentationInfoList = instrumentationInfoHash.computeIfAbsent(instrumentationInfoId,
				id -> new CopyOnWriteArrayList<InstrumentationInfo>());
		instrumentationInfoList.add(new InstrumentationInfo(ruleId,handlerList,entryCalls,exitCalls));
	}

	/**
	 * One rule's handlers and the caller's counters for them.
	 */
	static class InstrumentationInfo {

		final String ruleId;
		final List<MethodHandlerRegistry.MethodHandler> handlerList;
		final AtomicLong entryCalls;
		final AtomicLong exitCalls;

		InstrumentationInfo(String ruleId, List<MethodHandlerRegistry.MethodHandler> handlerList, 
				AtomicLong entryCalls, AtomicLong exitCalls) {
			this.ruleId = ruleId;
			this.handlerList = handlerList;
			this.entryCalls = entryCalls;
			this.exitCalls = exitCalls;
		}
	}

	private String getMethodHashKey(String className, String methodName, String signature, ClassLoader loader) {
		return getInstrumentedClassKey(className,loader) + "." + methodName + signature;
	}

	/**
	 * Registering the same method again reuses the existing counter object, so its counts carry
	 * over.
	 */
	public void registerInstrumentedMethod(String className, String methodName, String signature, ClassLoader loader) {
		String methodHashKey = getMethodHashKey(className, methodName, signature, loader);

		InstrumentedMethod im = instrumentedMethodHash.computeIfAbsent(methodHashKey,
				key -> new InstrumentedMethod(key,controller.doTiming()));
		String classKey = getInstrumentedClassKey(className, loader);
		List<InstrumentedMethod> instrumentedClassMethodsList = instrumentedClassHash.computeIfAbsent(classKey,
				key -> new CopyOnWriteArrayList<InstrumentedMethod>());
		logger.log("Now registering Instrumented Method " + methodHashKey);
		instrumentedClassMethodsList.add(im);
	}

	/**
	 * An unknown class key does nothing beyond the final remove; the method keys are removed
	 * before the class entry.
	 */
	public void unRegisterInstrumentedMethods(String className, ClassLoader loader) {
		String classKey = getInstrumentedClassKey(className, loader);
		List<InstrumentedMethod> instrumentedClassMethodsList = instrumentedClassHash.get(classKey);
		if (instrumentedClassMethodsList != null) {
			for(InstrumentedMethod im : instrumentedClassMethodsList) {
				logger.log("Unregistering Instrumented Method " + im.getName());
				instrumentedMethodHash.remove(im.getName());
			}
		}
		instrumentedClassHash.remove(classKey);
	}

	/**
	 * The loader is identified by its class name and hex hash code, or by "Boot" for the null boot
	 * loader; for example, com.x.Foo on the boot loader gives "com.x.Foo:Boot".
	 */
	public String getInstrumentedClassKey(String className, ClassLoader loader) {
		return className
				+ ":"
				+ (loader == null ? "Boot" : loader.getClass().getName() + "@"
						+ Long.toHexString(loader.hashCode()));
	}
	
	public boolean isClassInstrumented(String className, ClassLoader loader) {
		return instrumentedClassHash.get(getInstrumentedClassKey(className,loader)) != null;
	}

	/**
	 * Counters for one method: latency is the nanosecond sum of handler time, taken at entry and,
	 * when timing, also at exit; all updates happen while synchronized on the object.
	 */
	public static class InstrumentedMethod {
		String name;
		volatile long calls;
		volatile long latency;
		volatile long maxLatency;
		boolean doTiming;

		InstrumentedMethod() {
		}

		InstrumentedMethod(String name, boolean doTiming) {
			this.name = name;
			this.doTiming = doTiming;
		}
		public long getCalls() {
			return calls;
		}
		public long getLatency() {
			return latency;
		}
		public long getMaxLatency() {
			return maxLatency;
		}
		public String getName() {
			return name;
		}
		public long avgLatency() {
			// Integer division truncates; for example, latency 5,000,000 ns over 2 calls gives
			// 5,000,000 / 2,000,000 = 2 ms, not 2.5.
			return calls > 0 ? latency / (calls * NANO_CONVERT) : 0; // change to ms
		}
		@Override
		public String toString() {
			if (doTiming) {
				return name + "     Calls==> " + calls + " AvgLatency==> " + 
						avgLatency() + " ms TotalLatency==> " + (latency / NANO_CONVERT) + " ms MaxLatency==> " + maxLatency / NANO_CONVERT + " ms";
			}
			else {
				return name + "     Calls==> " + calls;
			}
		}
	}

	/**
	 * Returns the live map, not a copy, so callers see later registrations and removals.
	 */
	public Map<String, InstrumentedMethod> getInstrumentedMethodHash() {
		return instrumentedMethodHash;
	}

	public Map<String, List<InstrumentedMethod>> getInstrumentedClassHash() {
		return instrumentedClassHash;
	}

	public void setDoReturnException(boolean inDoReturnException) {
		doReturnException = inDoReturnException;
	}

	public long getEntryCalls() {
		return entryCalls.get();
	}

	public long getExitCalls() {
		return exitCalls.get();
	}

	public long getHandlerEntryCalls() {
		return handlerEntryCalls.get();
	}

	public long getHandlerExitCalls() {
		return handlerExitCalls.get();
	}

	public boolean isInstrumentationEnabled() {
		return enableInstrumentationCalls;
	}

	/**
	 * Without the property the request is only logged, and the current state is kept.
	 */
	public void enableInstrumentation(boolean enabled) {
		if (!canEnableInstrumentationCalls) {
			logger.log("Instrumentation Calls cannot be enabled due to System Property...");
		}
		else {
			enableInstrumentationCalls = enabled;
			logger.log(false,"Multi-Tenant Agent instrumentation is now " + (enabled ? "enabled" : "disabled"));
		}
	}
	
	public static String getStackTrace(Throwable t) {
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    t.printStackTrace(pw);
	    return sw.toString();
	}

	/**
	 * Lets an exit handler tell a thrown throwable apart from an ordinary return value.
	 */
	static class ReturnException {
		final Throwable exception;
		ReturnException(Throwable exception)  {
			this.exception = exception;
		}
		public Throwable getException() {
			return exception;
		}
	}

	private String getArgInfo(Object arg) {
		String argInfo = null;
		if (arg == null) {
			argInfo = "null";
		}
		else {
			argInfo = arg.getClass().getName() + ":" + arg.toString();
		}
		return argInfo;
	}

	/**
	 * For an exit, a ReturnValue line comes first; entry args {5, null} give "Argument 1:
	 * java.lang.Integer:5\nArgument 2: null\n".
	 */
	private String packageArgs(Object[] args, Object returnVal, boolean isEntry) {
		StringBuilder argsBuf = new StringBuilder();
		if (!isEntry) {
			argsBuf.append("ReturnValue: " + getArgInfo(returnVal) + "\n");
		}
		for(int i = 0; i < args.length; i++) {
			argsBuf.append("Argument " + (i+1) + ": " +  getArgInfo(args[i]) + "\n");
		}
		return argsBuf.toString();
	}
	
	/**
	 * Returns true if an object is already stored under the key; otherwise it stores the key
	 * itself and returns false, so the first caller proceeds and later ones see reentrancy until
	 * clearReentrant runs.
	 */
	public boolean isOrSetReentrant(String key) {
		// Right now, only check for the presence of the key and return true if we got it
		if (bootUtils.getThreadObject(key, false) != null) { // get it and keep it..
			return true;
		}
		else  { // don't have the object..  set it to key
			bootUtils.setThreadObject(key, key);
		}
		return false;
	}
	
	public void clearReentrant(String key) {
		// We already know we have reentrancy.. so clear it...
		bootUtils.getThreadObject(key, true); // get it but clear it..
	}
	
	public void setAllowThisHandlerExceptionClassName(String className) {
		allowThisHandlerExceptionClassName = className;
	}

	/*-------------------------------------------------------------
	 * SECTION: Method Entry and Exit Handlers
	 *-------------------------------------------------------------*/

	private static MethodEntryAndExit methodEntryAndExit = null;
	/**
	 * Nanoseconds per millisecond.
	 */
	private static final long NANO_CONVERT =  1000000;

	// Entry method call 
	public static void methodEntryControl(Object inst, Class clazz, Object[] args, 
			String className, String method, String signature, String ruleId, String instrumentationIdKey) {
		// Static target of the instrumented code; it forwards to the single instance set by the
		// constructor.
		try {
			methodEntryAndExit._methodEntryControl(inst, clazz, args, className, method, signature, ruleId, instrumentationIdKey);
		}
		catch (Throwable tt) {
			// With the default text, any exception class whose name contains
			// ArgentoSecurityException is rethrown into the instrumented method.
			if (tt.getClass().getName().contains(methodEntryAndExit.allowThisHandlerExceptionClassName))  {
				throw tt; // rethrow it..
			}
			
			// Any other handler exception is logged, not propagated
			Logger.getLogger().logError(false,"Exception Logged in the Entry Handler: " + tt + "  , stack: " + getStackTrace(tt));
			
		}
	}
	/**
	 * For each handler, the steps are: start the timer, log in debug mode, count the method call,
	 * then call the handler and record the elapsed time, so latency includes the debug logging.
	 */
	private void _methodEntryControl(Object inst, Class clazz, Object[] args, 
			String className, String method, String signature, String ruleId, String instrumentationIdKey) {

		// Nothing is counted while dispatch is disabled or the agent has not started.
		if (!enableInstrumentationCalls || !controller.isAgentStarted()) {
			return;
		}
		
		List<InstrumentationInfo> instrumentationInfoList = instrumentationInfoHash.get(instrumentationIdKey);
		if ( instrumentationInfoList== null) {
			return;
		}

		for(InstrumentationInfo instrumentationInfo : instrumentationInfoList) {

			for(MethodHandlerRegistry.MethodHandler methodHandler: instrumentationInfo.handlerList) {

				long startStamp = controller.doTiming() ? System.nanoTime() : 0;
				// lots of output..
				if (controller.isDebug()) {
					logger.logDebug(false,"methodEntryControl call for " + className + ":" + method + ":" + signature+  
							" : " +	methodHandler.getClass().getName() + "\n" + packageArgs(args, null, true));
				}

				// The key is rebuilt with clazz's own loader, so it matches only if registration
				// used that same loader.
				String methodHashKey = getMethodHashKey(className, method, signature, clazz.getClassLoader());
				InstrumentedMethod im = instrumentedMethodHash.get(methodHashKey);
				if (im != null ) {
					// A ++ on a volatile field is not atomic, so updates lock the counter object.
					synchronized (im) {
						im.calls++;
					}
				}
				else {
					logger.logError(false, "Can't find instrumented method hash in entry for " + 
						className + ":" + method + ":"  + signature + ":" + clazz.getClassLoader() +
						",  MethodKey: " + methodHashKey + " in methodEntryControl");
				}
								
				methodHandler.updateCalls(true);
				methodHandler.handlerEntry(inst, args, className, method, signature, ruleId);

				// A start stamp of 0 means timing is off, so no latency is recorded.
				if (im!= null && startStamp != 0) {
					long latency = System.nanoTime() - startStamp;
					synchronized (im) {
						if (latency > im.maxLatency) {
							im.maxLatency = latency;
						}
						im.latency += latency;
					}
				}

				instrumentationInfo.entryCalls.incrementAndGet();
				handlerEntryCalls.incrementAndGet();
			}
		}
		// Counted after all handlers; if a handler throws, the remaining handlers and this counter
		// are skipped.
		entryCalls.incrementAndGet();
	}

	// Exit method call
	public static void methodExitControl(Object returnVal, Throwable t, Object inst, Class clazz, Object[] args, 
			String className, String method, String signature, String ruleId, String instrumentationIdKey) {

		// Static exit target, with the same rethrow-or-log rule as the entry hook.
		try {
			methodEntryAndExit._methodExitControl(returnVal, t, inst, clazz, args, className, method, signature, ruleId, instrumentationIdKey);
		}
		catch (Throwable tt) {
			if (tt.getClass().getName().contains(methodEntryAndExit.allowThisHandlerExceptionClassName))  {
				throw tt; // rethrow it..
			}
			
			// Any other handler exception is logged, not propagated
			Logger.getLogger().logError(false,"Exception Logged in the Exit Handler: " + tt + "  , stack: " + getStackTrace(tt));
		}

	}
	/**
	 * Unlike entry, the method counter is looked up only when timing is on, and its call count is
	 * not incremented here.
	 */
	private void _methodExitControl(Object returnVal, Throwable t, Object inst, Class clazz, Object[] args, 
			String className, String method, String signature, String ruleId, String instrumentationIdKey) {

		if (!enableInstrumentationCalls || !controller.isAgentStarted()) {
			return;
		}

		List<InstrumentationInfo> instrumentationInfoList = instrumentationInfoHash.get(instrumentationIdKey);
		if ( instrumentationInfoList== null) {
			return;
		}

		for(InstrumentationInfo instrumentationInfo : instrumentationInfoList) {

			for(MethodHandlerRegistry.MethodHandler methodHandler: instrumentationInfo.handlerList) {

				// lots of output..
				long startStamp = controller.doTiming() ? System.nanoTime() : 0;
				if (controller.isDebug()) 
					logger.logDebug(false,"methodExitControl call for " + className + ":" + method + ":" + signature+  
							" : " +
							methodHandler.getClass().getName() + "\n" + packageArgs(args, returnVal, false));

				// Hand the thrown exception to the handler in place of the return value
				if  (doReturnException && t != null) {
					// The replacement persists for the rest of the loops, so every later handler
					// also receives the wrapper.
					returnVal = new ReturnException(t);
				}

				methodHandler.updateCalls(false);
				methodHandler.handlerExit(returnVal, inst, args, className, method, signature, ruleId);

				if (startStamp != 0) {
					String methodHashKey = getMethodHashKey(className, method, signature, clazz.getClassLoader());
					InstrumentedMethod im = instrumentedMethodHash.get(methodHashKey);
					if (im != null ) {
						long latency = System.nanoTime() - startStamp;
						synchronized (im) {
							if (latency > im.maxLatency) {
								im.maxLatency = latency;
							}
							im.latency += latency;
						}
					}
					else {
						logger.logError(false, "Can't find instrumented method hash in exit for " + 
							className + ":" + method + ":"  + signature + ":" + clazz.getClassLoader() +
							",  MethodKey: " + methodHashKey + " in methodEntryControl");
					}
				}

				instrumentationInfo.exitCalls.incrementAndGet();
				handlerExitCalls.incrementAndGet();
			}
		}
		// Counted once per exit after all handlers have run.
		exitCalls.incrementAndGet();
	}

	/*----------------------------------------- Class Definition Methods ----------------------------------
	 * 
	 * Hooks that delegate class definition calls to the SpecializedInstrumentationHelper.
	 */
	// hook for defineAnonymousClass() to make sure we transform the class
	public static Class hookedDefineAnonymousClassToTransform(Class clazz, Object[] args,Object inst, String className, String method) {
		// Delegates to the helper instance the controller supplies, returning its result
		// unchanged.
		return Controller.getController().getPicoInstance(SpecializedInstrumentationHelper.class).hookedDefineAnonymousClassToTransform(clazz, args, inst, className, method);
	}
	/**
	 * Delegates to the same helper, with no return value.
	 */
	public static void classDefinitionFakeRetransformCallFromClassLoader(Object clazz, Object name, Object bytes) {
			Controller.getController().getPicoInstance(SpecializedInstrumentationHelper.class).classDefinitionFakeRetransformCallFromClassLoader(clazz, name, bytes);
	}
		
	/*--------------------------------------- End of Class Definition Methods  -------------------------------------------*/

}
