/*
 * Starts SetRingtoneService with the extras the screen sends and checks the local broadcast it
 * answers with and the default ringtone it leaves. setRingtone registers a receiver for the two
 * result actions, starts the service, then polls for up to about five seconds, idling the main
 * looper each time, until a broadcast arrives. One test writes five bytes as a file track and
 * reads them back through the ringtone Uri; the other names a missing file and expects an error
 * with no ringtone set.
 */
package com.belrato.newlaguthomasaryaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the service with the screen's extras and returns the actions it broadcast. */
	private List<String> setRingtone(AudioItem item, String folder) throws Exception {
		// Written by the receiver during each idle and read by the polling loop, both on the test
		// thread.
		final List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class);
		// The three extra keys must match the ones the service reads, or it gets no item, folder
		// or type.
		intent.putExtra("com.belrato.newlaguthomasaryaoffline.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.belrato.newlaguthomasaryaoffline.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.belrato.newlaguthomasaryaoffline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// startCommand hands the intent to the service, whose worker thread does the copying.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// The work runs on the service's own thread; its broadcast is delivered on the main looper.
		for (int i = 0; i < 500 && actions.isEmpty(); i++) {
			// Sleeping gives the worker thread time to finish; 500 rounds of 10 ms cap the wait
			// near five seconds, and on timeout an empty list comes back, so actions.get(0)
			// throws.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return actions;
	}

	@Test
	public void makesFileTrackTheDefaultRingtone() throws Exception {
		File track = new File(app.getFilesDir(), "tone.mp3");
		byte[] bytes = { 1, 2, 3, 4, 5 };
		Files.write(track.toPath(), bytes);
		// A FILE item's uri is the absolute path of the written track.
		List<String> actions = setRingtone(new AudioItem("Tone", "", track.getAbsolutePath(), AudioItem.Type.FILE), "music");
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, actions.get(0));
		// The content resolver opens the default ringtone Uri, and its bytes must equal the five
		// written bytes.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
			byte[] copy = new byte[16];
			// The 16-byte buffer is larger than the copy, so one read returns exactly five bytes.
			assertEquals(bytes.length, in.read(copy));
			assertArrayEquals(bytes, Arrays.copyOf(copy, bytes.length));
		}
	}

	@Test
	public void reportsErrorForMissingTrack() throws Exception {
		List<String> actions = setRingtone(new AudioItem("Gone", "", "missing.mp3", AudioItem.Type.FILE), "music");
		assertEquals(SetRingtoneService.ACTION_ERROR, actions.get(0));
		// A failed copy leaves no default ringtone at all.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
