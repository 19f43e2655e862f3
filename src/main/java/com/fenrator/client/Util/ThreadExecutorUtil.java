package com.fenrator.client.Util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 公共线程池
 */
public class ThreadExecutorUtil {

	private static final ExecutorService pool = Executors.newCachedThreadPool();

	public static ExecutorService getPool() {
		return pool;
	}
}
