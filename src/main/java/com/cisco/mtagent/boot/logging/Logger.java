/*
 * Prints every log line through System.out, read at each call, so replacing System.out redirects
 * the output. For example, log(false, "x") prints "[MT-Agent INFO] x", and withTime puts the
 * Date's text and a space first.
 */
package com.cisco.mtagent.boot.logging;

import java.util.Date;

/**
 * The agent's one logger: each call prints one line with its level to standard out, with the
 * time in front when asked.
 */
public class Logger {

	private static final Logger logger = new Logger();

	public static Logger getLogger() {
		return logger;
	}

	public void log(String message) {
		log(false, message);
	}

	public void log(boolean withTime, String message) {
		print(withTime, "INFO", message);
	}

	public void logDebug(boolean withTime, String message) {
		print(withTime, "DEBUG", message);
	}

	public void logError(boolean withTime, String message) {
		print(withTime, "ERROR", message);
	}

	private void print(boolean withTime, String level, String message) {
		System.out.println((withTime ? new Date() + " " : "") + "[MT-Agent " + level + "] " + message);
	}
}
