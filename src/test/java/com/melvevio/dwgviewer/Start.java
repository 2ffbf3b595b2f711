package com.melvevio.dwgviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Runs the app in Robolectric, as Android would on a VIEW intent, on the drawing given by
 * -Ddwg=PATH (none: the intent carries no file), answers the storage permission request (granted
 * unless -Ddeny=true) and prints what the screen shows. Not part of the normal test run:
 * mvn -q test -Dtest=Start -Ddwg=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Starts DWGActivity on a VIEW intent for data, answers the permission request, runs until loaded. */
	static ActivityController<DWGActivity> launch(Uri data, boolean grant) {
		DWGActivity.mDwgOpened = false;
		Intent intent = new Intent(Intent.ACTION_VIEW, data);
		ActivityController<DWGActivity> controller = Robolectric.buildActivity(DWGActivity.class, intent).setup();
		DWGActivity activity = controller.get();
		if (shadowOf(activity).getLastRequestedPermission() != null) {
			if (grant)
				shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			activity.onRequestPermissionsResult(PermissionUtil.P_REQUEST_CODE,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		}
		runUntilLoaded(activity);
		return controller;
	}

	/** Runs the main looper until the drawing has opened or the activity finishes (10 s at most). */
	static void runUntilLoaded(DWGActivity activity) {
		for (int i = 0; i < 1000 && !DWGActivity.mDwgOpened && !activity.isFinishing(); i++)
			idle(10);
	}

	static void idle(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the alert that the app started, or null. */
	static String alertText(DWGActivity activity) {
		Intent next;
		while ((next = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
			if (new ComponentName(activity, DWGActivity.AlertActivity.class).equals(next.getComponent())) {
				DWGActivity.AlertActivity alert = Robolectric.buildActivity(DWGActivity.AlertActivity.class, next).setup().get();
				return ((TextView) alert.findViewById(R.id.text_msg)).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void run() {
		String path = System.getProperty("dwg");
		DWGActivity activity = launch(path == null ? null : Uri.fromFile(new File(path).getAbsoluteFile()),
				!Boolean.getBoolean("deny")).get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("title:     " + activity.getActionBar().getTitle());
		if (dialog != null)
			System.out.println("dialog:    " + ((ShadowProgressDialog) shadowOf(dialog)).getMessage()
					+ (dialog.isShowing() ? " (showing)" : " (hidden)"));
		System.out.println("toast:     " + ShadowToast.getTextOfLatestToast());
		System.out.println("alert:     " + alertText(activity));
		System.out.println("finishing: " + activity.isFinishing());
	}
}
