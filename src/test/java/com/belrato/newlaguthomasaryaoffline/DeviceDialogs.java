package com.belrato.newlaguthomasaryaoffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for managed dialogs, as a device has them: Robolectric's ShadowActivity keeps
 * showDialog's dialogs in its own map, which a recreation neither saves nor restores and
 * removeDialog does not dismiss; this shadow hands those calls back to Activity's own code.
 * robolectric.properties applies it to every test.
 */
@Implements(Activity.class)
public class DeviceDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ActivityDialogs.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ActivityDialogs.class, activity).removeDialog(id);
	}
}
