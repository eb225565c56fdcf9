/*
 * Builds bounded thread pools with named threads that hand each task straight to a thread. The
 * three shorter overloads fill in defaults (core size 0, a 60-second keep-alive, name "pool") and
 * pass them to the four-argument version. The SynchronousQueue holds no tasks, so once maxThreads
 * threads are busy, CallerRunsPolicy makes the submitting thread run the task itself, which slows
 * submission instead of rejecting it.
 */
package com.peldedex.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtils {
	public static ExecutorService limitedCachedThreadPool(int maxThreads) {
		return limitedCachedThreadPool(0, maxThreads, 60L, "pool");
	}
	
	public static ExecutorService limitedCachedThreadPool(int maxThreads, String poolName) {
		return limitedCachedThreadPool(0, maxThreads, 60L, poolName);
	}
	
	public static ExecutorService limitedCachedThreadPool(int maxThreads, long keepAliveTime, String poolName) {
		return limitedCachedThreadPool(0, maxThreads, keepAliveTime, poolName);
	}
	
    public static ExecutorService limitedCachedThreadPool(int corePoolSize, int maxThreads, long keepAliveTime, String poolName) {
        // keepAliveTime is read in seconds; idle threads beyond corePoolSize end after that long.
        return new ThreadPoolExecutor(   corePoolSize, maxThreads,
                                         keepAliveTime, TimeUnit.SECONDS,
                                         new SynchronousQueue<Runnable>(),
                                         new NamedThreadFactory(poolName),
                                         new ThreadPoolExecutor.CallerRunsPolicy()
                                         );
    }
}
