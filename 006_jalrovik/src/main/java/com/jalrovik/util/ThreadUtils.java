package com.jalrovik.util;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Util class for Thread handling
 *
 */
public class ThreadUtils {
	private static Logger logger = LogManager.getLogger(ThreadUtils.class);
	
	private ThreadUtils() {}
	
	/**
	 * Shutdown and await termination executor service.
	 *
	 * @param pool       the pool
	 * @param timeoutMillis the timeout
	 */
	public static void shutdownAndAwaitTerminationExecutorService(ExecutorService pool, long timeoutMillis) {
		if (pool == null) {
			return;
		}
		
		// shutdown lets queued tasks finish, and shutdownNow is used only after the first wait
		// times out. The call can block for up to twice timeoutMillis.
		pool.shutdown();
		
		try {
			if (!pool.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
				pool.shutdownNow();
			}
			if (!pool.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
				logger.error(new Exception("Executor Service failed to shut down!"));
			}
		} catch (InterruptedException ie) {
			pool.shutdownNow();
			// Restores the interrupt flag so callers still see the interruption.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Takes an instance of {@link Callable} interface and a {@link Executor} instance and executes the task asynchronously and returns
	 * a {@link CompletableFuture} object.
	 *
	 * @param <V> the generic type
	 * @param task the task
	 * @param executor the executor
	 * @return the completable future
	 */
	public static <V> CompletableFuture<V> executeAsync(Callable<V> task, Executor executor) {
		var completableFuture = new CompletableFuture<V>();
		
		// The future from runAsync is dropped. The returned future carries the task's result or
		// its exception, including checked ones.
		CompletableFuture.runAsync(() -> {
			try {
				completableFuture.complete(task.call());
			} catch (Exception ex) {
				completableFuture.completeExceptionally(ex);
			}
		}, executor);
		
		return completableFuture;
	}
	
	/**
	 * Sleep a while.
	 *
	 * @param milliseconds the milliseconds
	 */
	public static void sleepAWhile(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
        } catch (InterruptedException ie) {
            // An interrupt ends the sleep early, and the flag is set again for the caller.
            Thread.currentThread().interrupt();
        }
	}
}
