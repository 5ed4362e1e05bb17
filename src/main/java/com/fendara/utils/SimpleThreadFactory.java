/*
 * Thread factory that gives every thread it creates the same name, passed to the constructor.
 */
package com.fendara.utils;

import java.util.concurrent.ThreadFactory;

public class SimpleThreadFactory implements ThreadFactory
{
	private final String mThreadName;

	public SimpleThreadFactory(String threadName) {
		mThreadName = threadName;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, mThreadName);
	}

}
