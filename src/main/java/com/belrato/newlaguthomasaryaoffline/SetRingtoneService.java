/*
 * Handles each intent on the IntentService worker thread, one at a time. onHandleIntent reads the
 * extras and calls setDefault, which opens the track and asks addToMediaStore for a row.
 * setDefault then streams the bytes into that row and only then points the system default at it.
 * Any failure along that path ends in the ERROR broadcast instead of RINGTONE_SET.
 */
package com.belrato.newlaguthomasaryaoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: adds a file to the MediaStore
 * in the shared storage folder for that type, copies the track (an asset, under the playlist's
 * folder when one is given, or a file) into it and sets it through RingtoneManager. Broadcasts
 * RINGTONE_SET or ERROR locally when done.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * The item is a parcelable AudioItem; the folder is optional, and a missing type extra means
	 * TYPE_RINGTONE.
	 */
	public static final String EXTRA_AUDIO_ITEM = "com.belrato.newlaguthomasaryaoffline.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.belrato.newlaguthomasaryaoffline.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.belrato.newlaguthomasaryaoffline.SetRingtoneService.RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = "com.belrato.newlaguthomasaryaoffline.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.belrato.newlaguthomasaryaoffline.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts as ERROR and changes only after setDefault returns. An IOException or
		// RuntimeException, including a null item, therefore still produces exactly one broadcast.
		String action = ACTION_ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			setDefault(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
			action = ACTION_RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	private void setDefault(AudioItem item, String folder, int type) throws IOException {
		String source;
		InputStream in;
		if (item.isAsset()) {
			// With folder "tracks" and uri "a.mp3" the asset opened is "tracks/a.mp3"; a null or
			// empty folder opens "a.mp3" itself.
			source = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
			in = getAssets().open(source);
		} else {
			source = Uri.parse(item.uri).getPath();
			in = new FileInputStream(source);
		}
		// The input is opened before this try, so the finally below closes it even when the
		// MediaStore step or the copy throws.
		try {
			// The MediaStore name is the last path segment, "tracks/a.mp3" giving "a.mp3". Setting
			// the same track again therefore finds the row added the first time.
			Uri ringtoneUri = addToMediaStore(item, new File(source).getName(), type);
			OutputStream out = getContentResolver().openOutputStream(ringtoneUri);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
			// Set only after the output stream is closed, so the default is never pointed at a
			// file still being written.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
		} finally {
			in.close();
		}
	}

	/**
	 * The MediaStore row of the file called name in the shared folder for the type, added unless
	 * a copy made before has one. Before Android 10 the row names the file's path in that folder;
	 * from 10 on the store places the file itself.
	 */
	private Uri addToMediaStore(AudioItem item, String name, int type) throws IOException {
		// Any type other than alarm or notification, including an unknown number, goes to the
		// Ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		String selection;
		String[] selectionArgs;
		// From API 29 the row is located by display name plus relative path; the trailing slash,
		// e.g. "Ringtones/", is used both when inserting and when querying so the two match.
		if (Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
			selectionArgs = new String[] { name, directory + "/" };
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result of mkdirs is ignored; it is false when the folder already exists.
			dir.mkdirs();
			String path = new File(dir, name).getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			selection = MediaStore.MediaColumns.DATA + "=?";
			selectionArgs = new String[] { path };
		}

		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Looks for a row with the same name and place; the first match's _ID becomes the content
		// URI, e.g. id 42 appended to the audio collection URI.
		Cursor cursor = resolver.query(contentUri, new String[] { BaseColumns._ID }, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return ContentUris.withAppendedId(contentUri, cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}

		// With no dot, lastIndexOf gives -1, so the whole name is used: "Track" gives "track", for
		// which the MIME lookup may return null.
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		// An empty item title falls back to the file name so the row still has a readable title.
		values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		// Exactly one of the three flags is true for the three known types; for an unknown type
		// all are false although the file is placed under Ringtones.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri ringtoneUri = resolver.insert(contentUri, values);
		// A null insert result is turned into an IOException so onHandleIntent reports ERROR.
		if (ringtoneUri == null) {
			throw new IOException("MediaStore did not take " + name);
		}
		return ringtoneUri;
	}
}
