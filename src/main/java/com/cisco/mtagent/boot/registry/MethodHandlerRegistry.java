/*
 * Creates each handler once per class name and returns that instance to every rule that names it.
 * MethodHandler's two counters record the calls reported through updateCalls.
 */
package com.cisco.mtagent.boot.registry;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One instance of each handler class that the rules name, loaded through the system class loader.
 */
public class MethodHandlerRegistry {

	private final Map<String,MethodHandler> methodHandlers = new ConcurrentHashMap<String,MethodHandler>();

	/**
	 * Synchronized so that two callers cannot both create an instance of one class. The class must
	 * be visible to the system class loader, is initialized when loaded and needs a no-argument
	 * constructor; a class that is not a MethodHandler fails the cast.
	 */
	public synchronized MethodHandler getMethodHandler(String className) throws ReflectiveOperationException {
		MethodHandler methodHandler = methodHandlers.get(className);
		if (methodHandler == null) {
			methodHandler = (MethodHandler) Class.forName(className, true, ClassLoader.getSystemClassLoader())
					.getDeclaredConstructor().newInstance();
			methodHandlers.put(className, methodHandler);
		}
		return methodHandler;
	}

	public Collection<MethodHandler> getMethodHandlers() {
		// Returns a live view, so it shows handlers added later.
		return methodHandlers.values();
	}

	/**
	 * What users' handlers extend: called on entry and exit of each method that their rules name.
	 */
	public abstract static class MethodHandler {

		private final AtomicLong entryCalls = new AtomicLong();
		private final AtomicLong exitCalls = new AtomicLong();

		public abstract void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String ruleId);

		public abstract void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String ruleId);

		public void updateCalls(boolean isEntry) {
			(isEntry ? entryCalls : exitCalls).incrementAndGet();
		}

		@Override
		public String toString() {
			return "Handler " + getClass().getName() + " entries " + entryCalls + " exits " + exitCalls;
		}
	}
}
