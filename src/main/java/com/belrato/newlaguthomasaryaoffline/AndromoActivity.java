package com.belrato.newlaguthomasaryaoffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of the app's screens: theme, content view, a toolbar as the action bar, and Up
 * navigation to the first parent screen that is part of the app.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Tells whether an activity has a parent screen it can go Up to.
	 */
	public static class ParentChecker {
		/** True when one of the activity's parent class names is an activity of this app. */
		public boolean isReachable(Activity activity, String themeName) {
			return (activity instanceof AndromoActivity) && (((AndromoActivity) activity).findParent() != null);
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Called once the toolbar's colour is known; -1 for a colour that was not found. */
	protected void onToolbarSwatchReady(int swatch, int accent) {
	}

	/** Called when the ad service is ready to load ads late. */
	public void onDelayedAdLoad() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(AppThemes.getThemeId(this));
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setActionBar(toolbar);
				getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
				toolbar.setBackgroundColor(ThemeUtils.getPrimaryColor(this));
			}
		}
	}

	/** The toolbar's colour is given once the screen's own onCreate has built its views. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
			onToolbarSwatchReady(ThemeUtils.getPrimaryColor(this), -1);
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = findParent();
			if (parent != null) {
				startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first parent class name that is an activity of this app, or null. */
	String findParent() {
		String[] names = getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
					return name;
				} catch (PackageManager.NameNotFoundException e) {
					// not part of this app
				}
			}
		}
		return null;
	}
}
