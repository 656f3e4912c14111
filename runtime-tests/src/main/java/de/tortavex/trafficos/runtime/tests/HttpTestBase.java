package de.tortavex.trafficos.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Collection;

import org.junit.BeforeClass;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Calls the REST resources of the running bundles over HTTP, at the address the HTTP runtime reports.
 */
public abstract class HttpTestBase {

	/**
	 * One client is shared by every test class that extends this base.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	protected static String base;

	/** Waits for the HTTP runtime and until both REST resources answer. */
	@BeforeClass
	public static void waitForResources() throws Exception {
		BundleContext context = FrameworkUtil.getBundle(HttpTestBase.class).getBundleContext();
		// Up to 300 tries, 100 ms apart (about 30 s). The loop ends as soon as base is set.
		for (int i = 0; i < 300 && base == null; i++) {
			ServiceReference<?> ref = context.getServiceReference("org.osgi.service.http.runtime.HttpServiceRuntime");
			Object endpoint = ref == null ? null : ref.getProperty("osgi.http.endpoint");
			if (endpoint != null) {
				// The endpoint property may be a String array, a Collection or a single value.
				// Only the first address is used.
				String url = endpoint instanceof String[] a ? a[0] : endpoint instanceof Collection<?> c ? c.iterator().next().toString() : endpoint.toString();
				// The trailing slash is dropped so that paths starting with "/" do not join into
				// "//".
				base = url.replaceAll("/$", "");
			}
			Thread.sleep(100);
		}
		// Any status but 404 counts as ready, because an error answer still shows the resource is
		// registered.
		awaitStatus("/device/all", "GET", code -> code != 404);
		awaitStatus("/test/dummy/intersection", "GET", code -> code != 404);
	}

	protected static HttpResponse<String> call(String method, String path, String json) throws Exception {
		return call(method, path, "application/json", json);
	}

	protected static HttpResponse<String> call(String method, String path, String contentType, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		// Calls without a body send no Content-Type header.
		if (body == null) {
			request.method(method, BodyPublishers.noBody());
		} else {
			request.header("Content-Type", contentType).method(method, BodyPublishers.ofString(body));
		}
		return CLIENT.send(request.build(), BodyHandlers.ofString());
	}

	protected static int status(String method, String path, String json) throws Exception {
		return call(method, path, json).statusCode();
	}

	/** Repeats a call for up to 30 s until its status code is accepted (devices come and go asynchronously). */
	protected static void awaitStatus(String path, String method, java.util.function.IntPredicate accept) throws Exception {
		int code = 0;
		for (int i = 0; i < 300; i++) {
			code = status(method, path, null);
			if (accept.test(code)) {
				return;
			}
			Thread.sleep(100);
		}
		// code holds the last status seen, so the message shows what the resource still answered
		// after 30 s.
		fail(String.format("%s %s still answers %s", method, path, code));
	}

	/** Repeats a GET for up to 30 s until it answers the expected body. */
	protected static void awaitBody(String path, String expected) throws Exception {
		String body = null;
		// The loop also sleeps after a matching body. On timeout the assertion reports the last
		// body received.
		for (int i = 0; i < 300 && !expected.equals(body); i++) {
			body = call("GET", path, null).body();
			Thread.sleep(100);
		}
		assertEquals(path, expected, body);
	}
}
