/*
 * Exercises the track list's long-press context menu and the options menu's share on a running
 * Audio546875, started through Launcher, which hands started-service intents to real services and
 * settles the main looper. choose finds a context-menu item by title in the latest AlertDialog,
 * and press clicks a button of the dialog that follows. The set-as-sound tests go through two
 * permission steps: the write-settings app-op, answered through onActivityResult with request code
 * 50, then the storage permission, with code 1 for a ringtone and 2 for a notification sound.
 * After each refusal, assertNothingPending checks that a later grant starts no service. Other
 * tests cover the track-info dialog across recreation and cancellation, live-stream statistics,
 * toasts and share texts.
 */
package com.belrato.newlaguthomasaryaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The context menu a long press on a track row opens, and the options menu's share. */
@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Launcher host = new Launcher();
	private Audio546875 a;

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a = host.start();
	}

	@After
	public void finish() {
		host.finish();
	}

	/** A long press on the row, then a tap on the context menu's item with that title. */
	private void choose(int row, String title) {
		// A long press on the row's item view opens the context menu, which Robolectric exposes as
		// the latest AlertDialog; the items in its list adapter are MenuItems.
		a.recyclerView.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// Fails loudly when no item has the title, instead of letting the test go on without
		// having chosen anything.
		throw new AssertionError("no " + title + " in the menu");
	}

	private AudioItem item(int row) {
		return (AudioItem) ((PlaylistAdapter) a.recyclerView.getAdapter()).getItem(row);
	}

	private static String texts(Dialog dialog) {
		StringBuilder out = new StringBuilder();
		// collectTexts adds '\n' after each visible text, which is why the expected strings end in
		// "\nOK\n" for the button.
		Launcher.collectTexts(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	/** The choice dialog's button. */
	private void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		host.settle();
	}

	private void canWrite(boolean allowed) {
		// Write settings is an app-op and not a runtime permission, so it is switched through the
		// AppOpsManager shadow, with MODE_ERRORED standing for refused.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Nothing pending: a later return from the settings screen, all granted, starts nothing. */
	private void assertNothingPending() {
		canWrite(true);
		shadowOf(host.app).grantPermissions(STORAGE);
		// Replays a return from the settings screen with request code 50 while everything is
		// granted; a set-as request still waiting would now start a service.
		a.onActivityResult(50, Activity.RESULT_OK, null);
		assertNull(shadowOf(host.app).getNextStartedService());
		// Puts both permissions back to refused, so that the test goes on from the state it had
		// before.
		canWrite(false);
		shadowOf(host.app).denyPermissions(STORAGE);
	}

	@Test
	public void trackInfoShowsTitleAndDescriptionAndSurvivesRecreation() throws Exception {
		// Sixty extra lines make the description long, so the dialog has content to scroll for the
		// scroll check later on.
		StringBuilder description = new StringBuilder("One second of a 440 Hz tone.");
		for (int i = 0; i < 60; i++) {
			description.append("\nline ").append(i);
		}
		item(0).description = description.toString();
		choose(0, "Track info");
		// Until the task finishes, a ProgressDialog shows, and the screen keeps the running task
		// in trackInfoTask.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(a.trackInfoTask instanceof TrackInfoFileTask);
		// Recreated while the task runs: the new screen asks again.
		host.controller.recreate();
		host.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		// The expected text is the title, the "Description" heading, the description and the
		// button, in that order.
		assertEquals("Tone A\nDescription\n" + description + "\nOK\n", texts(info));
		info.findViewById(R.id.scrollview).scrollTo(0, 120);
		host.controller.recreate();
		host.settle();
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone A\nDescription\n" + description + "\nOK\n", texts(info));
		// The second recreation keeps both the dialog and its scroll offset of 120.
		assertEquals(120, info.findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void cancellingProgressStopsTheTask() throws Exception {
		final List<Runnable> held = new ArrayList<>();
		// Holds the task's background work instead of running it, so the cancel comes first; the
		// held work runs afterwards to show that it brings nothing back once the task is
		// cancelled.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		choose(0, "Track info");
		TrackInfoTask task = a.trackInfoTask;
		ShadowDialog.getLatestDialog().cancel();
		host.settle();
		for (Runnable work : held) {
			work.run();
		}
		host.settle();
		assertTrue(task.isCancelled());
		assertNull(a.trackInfoTask);
		assertNull(a.pendingTrackItem);
		assertFalse(a.showingTrackInfo);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void liveStreamInfoReadsItsStatistics() {
		TrackMetadata metadata = new TrackMetadata();
		metadata.streamStatus = 1;
		metadata.currentListeners = 5;
		metadata.uniqueListeners = 3;
		metadata.peakListeners = 9;
		metadata.maxListeners = 100;
		metadata.bitrate = 128;
		metadata.songTitle = "Song";
		a.showTrackInfo(new AudioItem("Radio", "", "http://127.0.0.1/", AudioItem.Type.LIVE), metadata);
		host.settle();
		String nl = System.getProperty("line.separator");
		// "Radio" + nl + nl + "Song" is one text view, since collectTexts puts '\n' only between
		// views; the platform separator comes from within a single text.
		assertEquals("Radio" + nl + nl + "Song\nStream\nStream is online" + nl + "Listeners: 5 (3 unique)" + nl
				+ "Peak listeners: 9" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps\nOK\n", texts(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void ringtoneThroughBothPermissionSteps() throws Exception {
		canWrite(false);
		choose(1, "Set as ringtone");
		press(DialogInterface.BUTTON_POSITIVE);
		// With write settings refused, the positive button opens the settings screen for a result
		// with code 50.
		assertEquals(50, shadowOf(a).getNextStartedActivityForResult().requestCode);
		canWrite(true);
		a.onActivityResult(50, Activity.RESULT_OK, null);
		// Once writing is allowed, the return from settings moves on to the storage request, code
		// 1 for a ringtone.
		assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
		shadowOf(host.app).grantPermissions(STORAGE);
		a.onRequestPermissionsResult(1, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Uri ringtone = null;
		// The copy finishes some time after the permission result, so the default ringtone URI is
		// polled for at most 100 rounds of settle.
		for (int i = 0; i < 100 && ringtone == null; i++) {
			host.settle();
			ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
		}
		try (InputStream copy = host.app.getContentResolver().openInputStream(ringtone);
				InputStream track = host.app.getAssets().open("Audio546875/playlist_971964_855081_546875/" + item(1).uri)) {
			// The ringtone must equal the shipped asset byte for byte.
			assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
		}
	}

	@Test
	public void writeSettingsRefusalsLeaveNothingPending() {
		canWrite(false);
		choose(0, "Set as alarm sound");
		// The negative button of the explanation dialog, and later a cancelled return from
		// settings, must both drop the request.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNothingPending();
		choose(0, "Set as alarm sound");
		press(DialogInterface.BUTTON_POSITIVE);
		a.onActivityResult(50, Activity.RESULT_CANCELED, null);
		assertNothingPending();
	}

	@Test
	public void storageRefusalsLeaveNothingPending() {
		// With a rationale due, an explanation dialog comes before the request, and its negative
		// button requests no permission at all.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		choose(0, "Set as notification sound");
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(a).getLastRequestedPermission());
		assertNothingPending();
		canWrite(true);
		choose(0, "Set as notification sound");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
		// A denied storage result, like the earlier refusal, leaves nothing that a later grant
		// would start.
		a.onRequestPermissionsResult(2, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertNothingPending();
	}

	@Test
	public void liveStreamAndPhonelessDeviceGetToasts() {
		shadowOf(host.app).grantPermissions(STORAGE);
		item(2).type = AudioItem.Type.LIVE;
		choose(2, "Set as alarm sound");
		// Making row 2 a live stream gets a toast as soon as the item is chosen, before any
		// permission step.
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		shadowOf(host.app).denyPermissions(STORAGE);
		choose(0, "Set as ringtone");
		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// The phone type is set after the menu choice and before the permission result, so the
		// check is made when the result comes in, and no service starts.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		a.onRequestPermissionsResult(1, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("This device has no phone for a ringtone", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void shareSendsTheTrackOrTheAppName() {
		choose(1, "Share");
		// Sharing from the context menu names that row's track.
		assertEquals("Listening to Tone C sharp", sent());
		shadowOf(a).clickMenuItem(R.id.stop);
		host.settle();
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to Tone A", sent());
		item(0).title = "";
		item(0).uri = "";
		shadowOf(a).clickMenuItem(R.id.share);
		// With row 0's title and uri both empty, the options menu shares the app's name; the
		// context menu on that row does the same.
		assertEquals("Listening to Audio Player", sent());
		choose(0, "Share");
		assertEquals("Listening to Audio Player", sent());
		host.tapRow(1);
		shadowOf(a).clickMenuItem(R.id.share);
		// After tapping row 1, the options menu's share names that track.
		assertEquals("Listening to Tone C sharp", sent());
	}

	private String sent() {
		// Each share must start exactly one ACTION_SEND activity with plain text; its text extra
		// is returned for comparison.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
