package com.peldedex.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names pool threads "poolName-1", "poolName-2", ...; daemon threads, so idle pool threads do not
 * keep the JVM alive.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String poolName;

	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String poolName) {
		this.poolName = poolName;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, poolName + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
