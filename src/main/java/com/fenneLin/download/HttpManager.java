/*
 * Runs HTTP requests on background worker threads through one shared, lazily built client, and
 * posts each result to the main thread. A request reaches a worker's queue through addRequest. The
 * worker calls executeRequest, which stores the status and body on the request and hands them to
 * deliver. deliver posts the listener calls to the main looper. The singleton, its cookie store
 * and its client are shared by all queues. shutdown tears them down, and the next getInstance
 * builds a fresh manager.
 */
package com.fenneLin.download;

import android.os.Handler;
import android.os.Looper;

import com.fenneLin.utils.Tracer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * The SDK's request manager. Requests queue on RequestQueueThread workers (a default one, and
 * those made by createQueue) and run on one shared HttpClient: Java's proxy properties apply
 * (useSystemProperties), cookies are shared, gzip is undone, failed idempotent requests are retried.
 * The client speaks http only (every URL the SDK names is http): the platform's own
 * org.apache.http.conn.ssl classes shadow those HttpClient's TLS support needs.
 * Each request's listener (may be null) gets onUpdate and onComplete(id, HTTP status or -1 for a
 * failed or cancelled request, body text, extra) on the main looper.
 */
public class HttpManager {
	/**
	 * Guarded by the class lock in getInstance and shutdown.
	 */
	private static HttpManager instance;
	/**
	 * Created once per manager and given to the client as its default store, so cookies set by one
	 * response go out with later requests on every queue.
	 */
	private final CookieStore cookieStore = new BasicCookieStore();
	/**
	 * Bound to the main looper, so listener callbacks never run on a worker thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private CloseableHttpClient client;
	private RequestQueueThread defaultQueue;

	public static synchronized HttpManager getInstance() {
		if (instance == null)
			instance = new HttpManager();
		return instance;
	}

	/**
	 * prepare comes before resume, so the client exists before the default worker can take a
	 * request.
	 */
	private HttpManager() {
		prepare();
		resume();
	}

	/** Builds the shared client if there is none. */
	public synchronized void prepare() {
		if (client == null)
			client = HttpClientBuilder.create().useSystemProperties().setDefaultCookieStore(cookieStore)
					.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
					.build();
	}

	/** Starts the default queue if there is none. */
	public synchronized void resume() {
		if (defaultQueue == null)
			defaultQueue = createQueue();
	}

	/** Cancels what the default queue holds. */
	public void release() {
		cancelAll();
	}

	/** Stops the workers and closes the client; the next getInstance builds a new manager. */
	public static void shutdown() {
		// The instance is detached under the lock and torn down outside it, so a concurrent
		// getInstance already gets a new manager rather than the closing one.
		HttpManager manager;
		synchronized (HttpManager.class) {
			manager = instance;
			instance = null;
		}
		if (manager != null) {
			manager.cancelAll();
			manager.releaseQueue(manager.defaultQueue);
			try {
				// Closing the client ends its pooled connections. A close failure is only logged,
				// because the manager is already detached.
				manager.client.close();
			} catch (Exception e) {
				Tracer.Log("HttpManager.shutdown: " + e);
			}
		}
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public String getUserAgent() {
		return System.getProperty("http.agent", "");
	}

	/** Queues on the default worker; clearFirst drops what is queued and aborts the running request. */
	public void addRequest(ChapterRequest request, boolean clearFirst) {
		addRequest(defaultQueue, request, clearFirst);
	}

	public void addRequest(RequestQueueThread queue, ChapterRequest request, boolean clearFirst) {
		queue.submit(request, clearFirst);
	}

	/** A new started worker with its own queue. */
	public RequestQueueThread createQueue() {
		RequestQueueThread queue = new RequestQueueThread(this);
		queue.setDaemon(true);
		queue.start();
		return queue;
	}

	/** Drops the worker's queue, aborts its running request and ends it. */
	public void releaseQueue(RequestQueueThread queue) {
		// The request built with Integer.MAX_VALUE is submitted with clearFirst true, so it
		// replaces whatever the worker had queued.
		if (queue != null)
			queue.submit(new ChapterRequest(Integer.MAX_VALUE), true);
	}

	/** Aborts the running request of the default worker; queued ones are reported as cancelled (-1). */
	public void cancelAll() {
		List<ChapterRequest> dropped = new ArrayList<ChapterRequest>();
		// Queued requests are drained before the running one is aborted, so the worker finds
		// nothing left to start after the abort.
		defaultQueue.queue.drainTo(dropped);
		defaultQueue.cancelCurrentRequest();
		// Drained requests never ran, so their status and body on the request stay unset. Only
		// their listeners hear -1 with a null body.
		for (ChapterRequest request : dropped)
			deliver(request, -1, null);
	}

	void executeRequest(ChapterRequest request) {
		// Stays -1 unless the response arrives and its body is read. An exception while reading
		// the body resets it to -1 even though a status line was seen.
		int status = -1;
		String body = null;
		// try-with-resources closes the response, returning its connection to the pool on both
		// success and failure.
		try (CloseableHttpResponse response = client.execute(request.getRequest())) {
			status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// an image body keeps its bytes as ISO-8859-1 chars (the register captcha)
			body = entity == null ? "" : EntityUtils.toString(entity, String.valueOf(entity.getContentType()).contains("image/") ? "ISO-8859-1" : "UTF-8");
		} catch (Exception e) {
			Tracer.Log("request " + request.getUrl() + " failed: " + e);
			status = -1;
		}
		request.setStatusCode(status);
		if (body != null) // the attributes table takes no null: a failed request has no body
			request.setBody(body);
		// Called on the worker thread; deliver only posts, so the worker does not wait for the
		// listener.
		deliver(request, status, body);
	}

	private void deliver(final ChapterRequest request, final int status, final String body) {
		final DownloadListener callback = request.getCallback();
		if (callback != null)
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The body length in chars is given as both progress and total, so onUpdate
					// always reports a finished transfer just before onComplete.
					int length = body == null ? 0 : body.length();
					callback.onUpdate(request.getRequestId(), length, length);
					callback.onComplete(request.getRequestId(), status, body, request.extra);
				}
			});
	}
}
