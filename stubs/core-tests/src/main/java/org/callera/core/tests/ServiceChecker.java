// Stand-in for the maker's test helper org.callera.core.tests.ServiceChecker (not served):
// counts the services of one type registered and removed after start(), with bounded waits.
package org.callera.core.tests;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class ServiceChecker<T> {

	private static final long TIMEOUT_SECONDS = 5;

	private final AtomicInteger createCount = new AtomicInteger();
	private final CountDownLatch created = new CountDownLatch(1);
	private final CountDownLatch removed = new CountDownLatch(1);
	private final ServiceTracker<T, ServiceReference<T>> tracker;

	public ServiceChecker(Class<T> clazz, BundleContext context) {
		tracker = new ServiceTracker<T, ServiceReference<T>>(context, clazz, null) {

			@Override
			public ServiceReference<T> addingService(ServiceReference<T> reference) {
				createCount.incrementAndGet();
				created.countDown();
				return reference;
			}

			@Override
			public void removedService(ServiceReference<T> reference, ServiceReference<T> tracked) {
				removed.countDown();
			}
		};
	}

	public void start() {
		tracker.open();
	}

	public void stop() {
		tracker.close();
	}

	/** The registrations seen since start(); with wait, first waits a few seconds for one to come. */
	public int getCurrentCreateCount(boolean wait) {
		if (wait) {
			try {
				created.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return createCount.get();
	}

	public boolean awaitCreation() throws InterruptedException {
		return created.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
	}

	public boolean awaitRemoval() throws InterruptedException {
		return removed.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
	}
}
