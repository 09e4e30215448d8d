/*
 * Runs a started-only service that downloads on one worker thread and reports each step as a local
 * broadcast inside this app. onStartCommand either queues a request or flags its URI as cancelled.
 * The worker's download method checks that flag between buffer reads. A count of unfinished
 * requests is updated back on the main thread, and the service stops itself when the count reaches
 * zero.
 */
package com.belrato.newlaguthomasaryaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time in arrival order, and
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Each broadcast carries
 * the request's extras. The CANCEL action stops a queued or running download of FROM_URI once its
 * current read returns (reads time out after TIMEOUT_MS).
 * The body goes to TO_PATH + ".part" first, so TO_PATH only ever holds a whole file.
 */
public class FileDownloader extends Service {
	private static final String EXTRA = "com.example.audioplayer.extra.";
	private static final int TIMEOUT_MS = 30000;

	/**
	 * Holds the URIs with a request queued or running, so a CANCEL for any other URI is ignored.
	 * Two requests for one URI share one entry, and the first to finish removes it.
	 */
	private final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Holds the URIs whose download should end. download checks it before connecting, before each
	 * read and on IOException, then clears it.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private ExecutorService executor;
	private Handler handler;
	/** Download requests not finished yet; changed on the main thread only. */
	private int queued;

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
		handler = new Handler();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A missing FROM_URI makes a CANCEL do nothing and drops any other intent.
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if ("com.example.audioplayer.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			if ((fromUri != null) && pending.contains(fromUri)) {
				cancelled.add(fromUri);
			}
			// A CANCEL only flags the URI. With nothing queued, the service would otherwise stay
			// started after this command.
			if (queued == 0) {
				stopSelf();
			}
		} else if (fromUri != null) {
			pending.add(fromUri);
			queued++;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The handler was made in onCreate on the main thread, so the count
							// changes only there. It reaches zero once no request is left.
							if (--queued == 0) {
								stopSelf();
							}
						}
					});
				}
			});
		}
		// After the process is killed, the system does not start the service again with a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Requests not yet started are dropped and send no broadcast, and the running one is
		// interrupted.
		executor.shutdownNow();
		super.onDestroy();
	}

	private void download(Intent request) {
		String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		String toPath = request.getStringExtra(EXTRA + "TO_PATH");
		// finally deletes this file on every exit; after a successful rename it is already gone.
		File part = new File(toPath + ".part");
		HttpURLConnection conn = null;
		try {
			// A request cancelled while queued ends here without connecting.
			if (cancelled.contains(fromUri)) {
				broadcast("CANCELLED", request);
				return;
			}
			broadcast("DOWNLOADING", request);
			conn = (HttpURLConnection)new URL(fromUri).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				conn.setRequestProperty("Accept", accept);
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// For example, code 404 with the message "Not Found" reports "HTTP 404 Not Found".
				error(request, "HTTP " + code + " " + conn.getResponseMessage());
				return;
			}
			String type = conn.getContentType();
			// Parameters are stripped before comparing, e.g. "text/html; charset=UTF-8" becomes
			// "text/html". A missing header gives an empty type.
			type = (type != null) ? type.split(";")[0].trim() : "";
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null) {
				for (String mime : unacceptable) {
					if (mime.equalsIgnoreCase(type)) {
						error(request, "Unacceptable MIME type " + type);
						return;
					}
				}
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = conn.getHeaderFieldLong("Content-Length", -1);
			long done = 0;
			long lastReport = 0;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				// The loop ends at end of stream or when the URI is flagged, which is seen only
				// after the read in progress returns.
				for (int n; !cancelled.contains(fromUri) && ((n = in.read(buffer)) > 0); ) {
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// Progress goes out at most every 250 ms. lastReport starts at 0, so the first
					// chunk always reports.
					if (now - lastReport >= 250) {
						lastReport = now;
						Intent progress = result("PROGRESS", request);
						progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
						progress.putExtra(EXTRA + "TOTAL_BYTES", total);
						send(progress);
					}
				}
			}
			// A cancel seen by the loop leaves a partial body, which must not become the target.
			if (cancelled.contains(fromUri)) {
				broadcast("CANCELLED", request);
				return;
			}
			File target = new File(toPath);
			// The old file is removed first, so a failed rename leaves neither the old file nor
			// the new one.
			target.delete();
			if (!part.renameTo(target)) {
				throw new IOException("Unable to write " + toPath);
			}
			broadcast("DOWNLOADED", request);
		} catch (IOException e) {
			// An IOException after a cancel is reported as CANCELLED rather than ERROR.
			if (cancelled.contains(fromUri)) {
				broadcast("CANCELLED", request);
			} else {
				error(request, e.toString());
			}
		} finally {
			part.delete();
			if (conn != null) {
				conn.disconnect();
			}
			// Clearing the flag keeps a later request for the same URI from being cancelled by a
			// stale flag.
			cancelled.remove(fromUri);
			pending.remove(fromUri);
		}
	}

	private Intent result(String event, Intent request) {
		Intent intent = new Intent("com.example.audioplayer.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every event carries the request's extras, so receivers can match FROM_URI and TO_PATH.
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(String event, Intent request) {
		send(result(event, request));
	}

	private void error(Intent request, String message) {
		Intent intent = result("ERROR", request);
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		send(intent);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
