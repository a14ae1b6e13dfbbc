/*
 * Gives the two class-definition hooks a way to put instrumentation into classes they have already
 * seen defined. Each hook hands that class's bytes to the shared MethodTransformer with a null
 * name and the class's loader. When the transformer returns null, the class is left as it is.
 * Otherwise it is defined again, either through the same reflective method or by redefinition
 * through the Controller's Instrumentation.
 */
package com.cisco.mtagent.boot.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;

import java.lang.instrument.ClassDefinition;

/**
 * Runs the agent's transformer over classes defined in ways that MethodEntryAndExit's two
 * class-definition hooks follow.
 */
public class SpecializedInstrumentationHelper {

	private final Controller controller;
	private final MethodTransformer transformer;
	private final Logger logger;

	public SpecializedInstrumentationHelper(Controller controller, MethodTransformer transformer, Logger logger) {
		this.controller = controller;
		this.transformer = transformer;
		this.logger = logger;
	}

	/**
	 * Follows inst.method(Class host, byte[] bytes, Object[] patches), which defined clazz from args:
	 * where the transformer changes the bytes, the same method defines the class again from them.
	 */
	public Class hookedDefineAnonymousClassToTransform(Class clazz, Object[] args, Object inst, String className, String method) {
		Class<?> host = (Class<?>) args[0];
		// The host supplies the loader and protection domain given to the transformer.
		byte[] transformed = transformer.transform(host.getClassLoader(), null, null, host.getProtectionDomain(), (byte[]) args[1]);
		if (transformed == null) {
			return clazz;
		}
		try {
			// The class of inst must have a public method of this name taking exactly (Class,
			// byte[], Object[]); on any failure the first class is kept.
			return (Class) inst.getClass().getMethod(method, Class.class, byte[].class, Object[].class)
					.invoke(inst, host, transformed, args[2]);
		}
		catch (ReflectiveOperationException e) {
			logger.logError(false, "Could not define the instrumented class through " + className + "." + method + ": " + e);
			return clazz;
		}
	}

	/**
	 * Follows a class loader's definition of clazz from bytes: hands them to the transformer as a
	 * retransformation and, where that changes them, redefines clazz with the result.
	 */
	public void classDefinitionFakeRetransformCallFromClassLoader(Object clazz, Object name, Object bytes) {
		Class<?> definedClass = (Class<?>) clazz;
		byte[] transformed = transformer.transform(definedClass.getClassLoader(), null, definedClass,
				definedClass.getProtectionDomain(), (byte[]) bytes);
		if (transformed == null) {
			return;
		}
		try {
			// Redefinition runs the transformer again on these bytes, and its dispatcher check
			// then returns null.
			controller.getInstrumentation().redefineClasses(new ClassDefinition(definedClass, transformed));
			logger.log("Redefined instrumented class " + name);
		}
		catch (Exception e) {
			logger.logError(false, "Could not redefine " + name + ": " + e);
		}
	}
}
