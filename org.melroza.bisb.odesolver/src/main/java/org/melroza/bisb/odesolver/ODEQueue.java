/*
 * Runs Callable jobs such as ODETask on a fixed pool of n threads. shutdown interrupts running
 * jobs at once, while shutdownGently waits up to an hour and forces shutdown if interrupted.
 */
package org.melroza.bisb.odesolver;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ODEQueue {

	private ExecutorService executor;

	public ODEQueue(int n) {
		this.executor = Executors.newFixedThreadPool(n);
	}

	public <T> Future<T> submit(Callable<T> task) {
		return executor.submit(task);
	}
	
	public void shutdown() {
		executor.shutdownNow();
	}

	public void shutdownGently() {
		executor.shutdown();
		try {
			executor.awaitTermination(3600, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			executor.shutdownNow();
		}
	}
}
