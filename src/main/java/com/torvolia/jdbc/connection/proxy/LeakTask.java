package com.torvolia.jdbc.connection.proxy;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Warns, with the stack of the code that got the connection, that it was not closed in time.
 */
public class LeakTask extends TimerTask {
	private static final Logger LOGGER = LoggerFactory.getLogger(LeakTask.class);

	private final long leakDetectionThreshold;
	private final Exception leakTrace;

	public LeakTask(StackTraceElement[] stackTrace, long leakDetectionThreshold) {
		this.leakDetectionThreshold = leakDetectionThreshold;
		this.leakTrace = new Exception("Apparent connection leak detected");
		this.leakTrace.setStackTrace(stackTrace);
	}

	@Override
	public void run() {
		LOGGER.warn("Connection was not closed within " + leakDetectionThreshold
				+ " ms, it was obtained here:", leakTrace);
	}

}
