/*
 * Turns rules from the settings into bytecode changes. The constructor reads every key under the
 * rule prefix, in sorted order, into Rules indexed by dotted class name. transform looks up the
 * loaded class there, registers its matched methods and rules with MethodEntryAndExit once per
 * class and loader, and rewrites each matched method with EntryAndExitAdapter.
 */
package com.cisco.mtagent.boot.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

import java.lang.instrument.ClassFileTransformer;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Instruments each method that a rule names: MethodEntryAndExit is called on entry and at every
 * exit, by a return or by a throw from anywhere in the body, which is then rethrown. A class that
 * no rule names passes unchanged.
 */
public class MethodTransformer implements ClassFileTransformer {

	private static final String RULE_PREFIX = "multi.tenant.agent.rule.";
	private static final Type DISPATCHER = Type.getType(MethodEntryAndExit.class);
	/**
	 * Both descriptors must agree with MethodEntryAndExit's static methods. EXIT's first two
	 * parameters, the return value and the throwable, are pushed before callDispatcher pushes the
	 * rest.
	 */
	private static final Method ENTRY = Method.getMethod(
			"void methodEntryControl(Object, Class, Object[], String, String, String, String, String)");
	private static final Method EXIT = Method.getMethod(
			"void methodExitControl(Object, Throwable, Object, Class, Object[], String, String, String, String, String)");

	private final List<Rule> rules = new ArrayList<Rule>();
	private final Map<String,List<Rule>> rulesByClass = new HashMap<String,List<Rule>>();
	private final MethodEntryAndExit methodEntryAndExit;
	private final Logger logger;

	public MethodTransformer(Controller controller, Logger logger, MethodEntryAndExit methodEntryAndExit, MethodHandlerRegistry registry) {
		this.logger = logger;
		this.methodEntryAndExit = methodEntryAndExit;
		Properties properties = controller.getProperties();
		// The TreeSet sorts the keys, so the rule under "...rule.T1" comes before the one under
		// "...rule.T2". Each rule's id is its key after the prefix, here T1.
		for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
			if (key.startsWith(RULE_PREFIX)) {
				try {
					Rule rule = new Rule(key.substring(RULE_PREFIX.length()), properties.getProperty(key), registry);
					rules.add(rule);
					rulesByClass.computeIfAbsent(rule.className, name -> new ArrayList<Rule>()).add(rule);
				}
				catch (Exception e) {
					// A malformed rule, or a handler class that cannot be loaded or cast, throws
					// here; that rule is logged and left out, and the others still load.
					logger.logError(false, "Rule " + key + " is skipped: " + e);
				}
			}
		}
	}

	public List<Rule> getRules() {
		return rules;
	}

	/**
	 * A rule is "class#method:handler,handler...": every overload of the method runs the handlers in order.
	 */
	public static class Rule {
		public final String id;
		public final String className;
		public final String method;
		public final List<MethodHandlerRegistry.MethodHandler> handlers = new ArrayList<MethodHandlerRegistry.MethodHandler>();
		public final AtomicLong entryCalls = new AtomicLong();
		public final AtomicLong exitCalls = new AtomicLong();

		Rule(String id, String rule, MethodHandlerRegistry registry) throws ReflectiveOperationException {
			this.id = id;
			// The text splits only at the first colon. For example, "com.example.Shop#buy:
			// com.example.AuditHandler" gives class com.example.Shop, method buy and one handler.
			// Without ":" or "#", the lookup at index 1 throws.
			String[] targetAndHandlers = rule.split(":", 2);
			String[] classAndMethod = targetAndHandlers[0].trim().split("#");
			className = classAndMethod[0];
			method = classAndMethod[1];
			for (String handler : targetAndHandlers[1].split(",")) {
				// Handler names are trimmed. A name given twice yields the same registry instance
				// twice, so that handler runs twice.
				handlers.add(registry.getMethodHandler(handler.trim()));
			}
		}

		@Override
		public String toString() {
			return "Rule " + id + " entries " + entryCalls + " exits " + exitCalls;
		}
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		try {
			// The hooks pass a null name, so the name is read from the bytes; slashes become dots
			// to match the rule's class name.
			String name = (className != null ? className : new ClassReader(classfileBuffer).getClassName()).replace('/', '.');
			List<Rule> classRules = rulesByClass.get(name);
			// Bytes that already call the dispatcher come back when a class is redefined with them
			if (classRules == null || new String(classfileBuffer, StandardCharsets.ISO_8859_1).contains(DISPATCHER.getInternalName())) {
				return null;
			}
			ClassReader reader = new ClassReader(classfileBuffer);
			// This is computed once before visiting, so every matched method in this pass
			// registers. A later retransformation of the same class and loader registers nothing
			// again.
			boolean register = !methodEntryAndExit.isClassInstrumented(name, loader);
			// COMPUTE_FRAMES rebuilds the frames for the added try blocks and may load classes to
			// find common supertypes, so it uses the class's own loader.
			ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
				@Override
				protected ClassLoader getClassLoader() {
					return loader;
				}
			};
			reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
				@Override
				public MethodVisitor visitMethod(int access, String method, String descriptor, String signature, String[] exceptions) {
					MethodVisitor visitor = super.visitMethod(access, method, descriptor, signature, exceptions);
					// Matching is by name only, so every overload is instrumented. Abstract and
					// native methods have no code and stay as they are.
					List<Rule> methodRules = classRules.stream().filter(rule -> rule.method.equals(method)).collect(Collectors.toList());
					if (methodRules.isEmpty() || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
						return visitor;
					}
					// For example, class a.B from the bootstrap loader with method run()V gives
					// "a.B:Boot.run()V", the key under which MethodEntryAndExit keeps the method.
					String instrumentationId = methodEntryAndExit.getInstrumentedClassKey(name, loader) + "." + method + descriptor;
					if (register) {
						methodEntryAndExit.registerInstrumentedMethod(name, method, descriptor, loader);
						for (Rule rule : methodRules) {
							methodEntryAndExit.addInstrumentationInfo(instrumentationId, rule.id, rule.handlers, rule.entryCalls, rule.exitCalls);
						}
					}
					String ruleIds = methodRules.stream().map(rule -> rule.id).collect(Collectors.joining(","));
					return new EntryAndExitAdapter(visitor, access, method, descriptor, reader.getClassName(), ruleIds, instrumentationId);
				}
			}, ClassReader.EXPAND_FRAMES);
			return writer.toByteArray();
		}
		catch (Throwable t) {
			// Any failure leaves the class as loaded, since null means no change.
			logger.logError(false, "Could not instrument " + className + ": " + t);
			return null;
		}
	}

	/**
	 * The body after the entry call runs in try blocks that end before each return's exit call,
	 * so that an exception from a handler on exit is not reported to the handlers a second time.
	 */
	private static class EntryAndExitAdapter extends AdviceAdapter {

		private final String owner;
		private final String ruleIds;
		private final String instrumentationId;
		private final Label handler = new Label();
		private Label start;

		EntryAndExitAdapter(MethodVisitor visitor, int access, String method, String descriptor, String owner,
				String ruleIds, String instrumentationId) {
			super(Opcodes.ASM9, visitor, access, method, descriptor);
			this.owner = owner;
			this.ruleIds = ruleIds;
			this.instrumentationId = instrumentationId;
		}

		/**
		 * In a constructor, AdviceAdapter calls this after the superclass constructor, so this is
		 * initialized when it is pushed. The range starts after the entry call, so a throw from
		 * the entry call gets no exit call.
		 */
		@Override
		protected void onMethodEnter() {
			callDispatcher(ENTRY);
			start = mark();
		}

		@Override
		protected void onMethodExit(int opcode) {
			if (opcode == ATHROW) {
				return; // the handler at the end sees every throw
			}
			endTry();
			if (opcode == RETURN) {
				visitInsn(ACONST_NULL);
			}
			else {
				// The return value stays on the stack for the return instruction, and a boxed copy
				// goes to the exit call. Long and double take two slots; an int 15, for example,
				// becomes an Integer.
				if (opcode == LRETURN || opcode == DRETURN) {
					dup2();
				}
				else {
					dup();
				}
				box(getReturnType());
			}
			visitInsn(ACONST_NULL);
			callDispatcher(EXIT);
		}

		@Override
		public void visitInsn(int opcode) {
			super.visitInsn(opcode);
			// IRETURN to RETURN are the six return opcodes. A new range opens after each of them
			// and covers any code that follows.
			if (opcode >= IRETURN && opcode <= RETURN) {
				start = mark();
			}
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			// This closes the last range and appends the handler. With exception e on the stack,
			// dup, null and swap leave e, null, e. The exit call therefore gets a null return
			// value and e, and the remaining e is rethrown.
			endTry();
			visitLabel(handler);
			dup();
			visitInsn(ACONST_NULL);
			swap();
			callDispatcher(EXIT);
			throwException();
			super.visitMaxs(maxStack, maxLocals);
		}

		private void endTry() {
			Label end = mark();
			// The class file format forbids an empty range. In an empty void method, for example,
			// the return comes straight after the entry call.
			if (start.getOffset() < end.getOffset()) {
				visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
			}
		}

		/**
		 * Pushes this (null in a static method), the class, the arguments, the names and ids, then
		 * calls the dispatcher.
		 */
		private void callDispatcher(Method dispatcherMethod) {
			if ((methodAccess & ACC_STATIC) != 0) {
				visitInsn(ACONST_NULL);
			}
			else {
				loadThis();
			}
			push(Type.getObjectType(owner));
			loadArgArray();
			push(owner.replace('/', '.'));
			push(getName());
			push(methodDesc);
			push(ruleIds);
			push(instrumentationId);
			invokeStatic(DISPATCHER, dispatcherMethod);
		}
	}
}
