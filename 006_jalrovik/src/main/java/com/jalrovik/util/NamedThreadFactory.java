package com.jalrovik.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it makes with the given prefix followed by a running number, e.g.
 * "ReconnectionService-1".
 */
public class NamedThreadFactory implements ThreadFactory {
	private final String namePrefix;
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public NamedThreadFactory(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
	}
}
