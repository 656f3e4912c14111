// Stand-in for the maker's test helper org.callera.core.tests.AbstractOSGiTest (not served):
// JUnit 4 hooks around doBefore/doAfter, service lookup, and cleanup of what a test registered or tracked.
package org.callera.core.tests;

import java.util.Dictionary;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;

public abstract class AbstractOSGiTest {

	private final BundleContext context;
	private final List<ServiceRegistration<?>> registrations = new LinkedList<>();
	private final List<ServiceChecker<?>> checkers = new LinkedList<>();
	private final List<ServiceReference<?>> references = new LinkedList<>();

	public AbstractOSGiTest(BundleContext context) {
		this.context = context;
	}

	public abstract void doBefore();

	public abstract void doAfter();

	@Before
	public void before() {
		doBefore();
	}

	@After
	public void after() {
		try {
			doAfter();
		} finally {
			awaitQuiet();
			checkers.forEach(ServiceChecker::stop);
			registrations.forEach(ServiceRegistration::unregister);
			references.forEach(context::ungetService);
			checkers.clear();
			registrations.clear();
			references.clear();
		}
	}

	/**
	 * Waits until no service has come or gone for a moment (at most a few seconds), so that what the test started
	 * asynchronously (events, configurations) is done before the test's own services are taken away.
	 */
	private void awaitQuiet() {
		AtomicLong last = new AtomicLong(System.currentTimeMillis());
		ServiceListener listener = event -> last.set(System.currentTimeMillis());
		context.addServiceListener(listener);
		try {
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() - last.get() < 300 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			context.removeServiceListener(listener);
		}
	}

	public <T> T getService(Class<T> clazz) {
		ServiceReference<T> reference = context.getServiceReference(clazz);
		if (reference == null) {
			return null;
		}
		references.add(reference);
		return context.getService(reference);
	}

	public ConfigurationAdmin getConfigAdmin() {
		return getService(ConfigurationAdmin.class);
	}

	/** Registers a service object or a (prototype) service factory; unregistered after the test. */
	public <T> void registerServiceForCleanup(Class<T> clazz, Object serviceOrFactory, Dictionary<String, ?> properties) {
		registrations.add(context.registerService(clazz.getName(), serviceOrFactory, properties));
	}

	public <T> ServiceChecker<T> createCheckerTrackedForCleanUp(Class<T> clazz) {
		ServiceChecker<T> checker = new ServiceChecker<>(clazz, context);
		checkers.add(checker);
		return checker;
	}
}
