/*
 * Keeps a separate map per thread, created on first use, so a value set on one thread is never
 * seen by another.
 */
package com.cisco.mtagent.boot.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects kept per thread by key, for the reentrancy guard.
 */
public class BootUtils {

	/**
	 * No locking is needed: each map is touched only by its own thread.
	 */
	private final ThreadLocal<Map<Object,Object>> threadObjects = ThreadLocal.withInitial(HashMap::new);

	public void setThreadObject(Object key, Object value) {
		threadObjects.get().put(key, value);
	}

	/**
	 * This thread's value for the key, or null; clear removes it.
	 */
	public Object getThreadObject(Object key, boolean clear) {
		Map<Object,Object> objects = threadObjects.get();
		return clear ? objects.remove(key) : objects.get(key);
	}
}
