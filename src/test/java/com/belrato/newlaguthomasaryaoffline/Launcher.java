package com.belrato.newlaguthomasaryaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: plays the host's part for the launcher screen under Robolectric. It runs the real
 * services for startService and bindService, starts Audio546875, lets it settle, prints the texts
 * on screen and writes target/screenshot.png. Run it with `mvn -B -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	ActivityController<Audio546875> controller;

	/** The real service for a component, created once. */
	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> type) {
		ServiceController<? extends Service> running = services.get(type.getName());
		if (running == null) {
			running = Robolectric.buildService(type).create();
			services.put(type.getName(), running);
		}
		return (S) running.get();
	}

	/**
	 * The host's part for the player: Robolectric's MediaPlayer is given each shipped track's
	 * length, read from its WAV header (data bytes over bytes a second).
	 */
	static void addTrackLengths(Context context) throws IOException {
		String[] files = context.getResources().getStringArray(R.array.Audio546875_track_files);
		for (String file : files) {
			AssetFileDescriptor fd = context.getAssets().openFd("Audio546875/playlist_971964_855081_546875/" + file);
			byte[] header = new byte[44];
			try (InputStream in = fd.createInputStream()) {
				new DataInputStream(in).readFully(header);
			}
			int byteRate = ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			int millis = (int) ((fd.getLength() - 44) * 1000 / byteRate);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(millis, 0));
		}
	}

	/** Starts the launcher screen with the intent a user's tap gives. */
	Audio546875 start(Intent intent) throws IOException {
		addTrackLengths(app);
		// The screen binds AudioService alone: a bindService gets that service's own binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent(app, AudioService.class)));
		controller = Robolectric.buildActivity(Audio546875.class, intent).setup();
		settle();
		return controller.get();
	}

	Audio546875 start() throws IOException {
		return start(new Intent(Intent.ACTION_MAIN).setClass(app, Audio546875.class));
	}

	/**
	 * Hands each started-service intent to its real service and runs the main looper, until
	 * nothing new has come for a few rounds (services' and tasks' own threads run meanwhile).
	 */
	@SuppressWarnings("unchecked")
	void settle() {
		int quiet = 0;
		for (int round = 0; round < 200 && quiet < 4; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				quiet++;
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				continue;
			}
			quiet = 0;
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
				service(type);
				services.get(type.getName()).withIntent(next).startCommand(0, round);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Closes the screen and the services, so that nothing of theirs (the support library's
	 * LocalBroadcastManager is one per process, AudioService.running) reaches the next run.
	 */
	@After
	public void finish() {
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> running : services.values()) {
			running.destroy();
		}
		services.clear();
	}

	/** A user's tap on a row of the track list. */
	void tapRow(int position) {
		controller.get().recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
		settle();
	}

	/** The visible texts of a view tree, one a line. */
	static void collectTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	String screenTexts() {
		StringBuilder out = new StringBuilder();
		collectTexts(controller.get().getWindow().getDecorView(), out);
		return out.toString();
	}

	void screenshot(File file) throws Exception {
		View root = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void launch() throws Exception {
		start();
		tapRow(1);
		System.out.println("--- screen texts ---");
		System.out.print(screenTexts());
		File file = new File("target/screenshot.png");
		screenshot(file);
		System.out.println("--- screenshot: " + file.getAbsolutePath());
	}
}
