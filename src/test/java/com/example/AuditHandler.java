/*
 * Prints one line on entry with the rule id, class, method and arguments, and one line on exit
 * with the return value. For Shop's second call these are "Audit R1: com.example.Shop.buy[pear,
 * 3]" and then "Audit R1: buy returned 15".
 */
package com.example;

import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;

import java.util.Arrays;

/**
 * The README's example handler: prints each call of the methods its rule names.
 */
public class AuditHandler extends MethodHandlerRegistry.MethodHandler {

	@Override
	public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String ruleId) {
		System.out.println("Audit " + ruleId + ": " + className + "." + method + Arrays.toString(args));
	}

	@Override
	public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String ruleId) {
		System.out.println("Audit " + ruleId + ": " + method + " returned " + returnVal);
	}
}
