package com.calverel.android.sermons.Threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work off the UI thread. A cached pool, since a task may wait a long time (the player screen
 * waits up to 30 s for its service) and must not hold up the others. Threads are daemons, so they
 * never keep the process alive.
 */
public class ThreadPool
{
	private static final ExecutorService	pool	= Executors.newCachedThreadPool(new ThreadFactory()
													{
														@Override
														public Thread newThread(Runnable r)
														{
															Thread t = new Thread(r, "ThreadPool");
															t.setDaemon(true);
															return t;
														}
													});

	public static void Enqueue(Runnable r)
	{
		pool.execute(r);
	}
}
