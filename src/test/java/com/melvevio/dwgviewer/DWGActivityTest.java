/*
 * Drives DWGActivity's opening path in Robolectric. Each test launches it through Start.launch
 * with a VIEW intent and a permission answer. It then checks the state that ShadowTeighaDWGJni
 * keeps for the native library, the alert started, the latest toast and dialog, the title and the
 * Trace log. Shadow state and GL threads are reset between tests, but Trace and DWGActivity keep
 * static state, so the checks read the newest entries.
 */
package com.melvevio.dwgviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;

import com.garmevan.ue.Trace;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.ShadowTeighaDWGJni;

@RunWith(RobolectricTestRunner.class)
public class DWGActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Only the first four bytes matter to the shadow's isValidFile: content starting with "AC10"
	 * counts as a drawing. NavigationTest and RecentFilesAndTraceTest also use this helper.
	 */
	static File file(TemporaryFolder folder, String name, String content) throws IOException {
		File f = folder.newFile(name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.US_ASCII));
		return f;
	}

	private String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void aDrawingOpensAndIsRecordedInTheTrace() throws Exception {
		// "AC1027 drawing" is 14 ASCII bytes, below 1024, so FileUtil.getFileSize returns the raw
		// count "14 B".
		File dwg = file(folder, "house.dwg", "AC1027 drawing");
		DWGActivity activity = Start.launch(Uri.fromFile(dwg), true).get();

		// Start.launch clears this static flag before every launch, so true means this launch
		// opened the drawing.
		assertTrue(DWGActivity.mDwgOpened);
		assertEquals("house.dwg", activity.getActionBar().getTitle());
		// The progress dialog has already been hidden once the first frame reported the file
		// opened.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(dwg.getPath(), ShadowTeighaDWGJni.openFile);
		// The Trace log outlives a single test, so the record for this launch is the last entry in
		// fileRecord.
		JSONArray files = new JSONObject(Trace.createLog(activity)).getJSONObject("session").getJSONArray("fileRecord");
		JSONObject record = files.getJSONObject(files.length() - 1);
		assertEquals("house.dwg", record.getString("name"));
		assertEquals("14 B", record.getString("fileSize"));
	}

	@Test
	public void aDrawingFromAContentUriIsCopiedAndOpened() {
		// A content URI has no file path, so the activity must read the registered stream, whose
		// "AC1018" mark passes the check, into a file of its own.
		Uri uri = Uri.parse("content://mail/attachment/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream("AC1018 shared".getBytes(StandardCharsets.US_ASCII)));
		Start.launch(uri, true);

		assertTrue(DWGActivity.mDwgOpened);
		assertTrue(ShadowTeighaDWGJni.openFile.endsWith(".dwg"));
	}

	@Test
	public void aFileThatIsNoDrawingShowsTheInvalidFileAlertAndFinishes() throws IOException {
		// "just text" lacks the "AC10" mark, so the shadow's open fails.
		DWGActivity activity = Start.launch(Uri.fromFile(file(folder, "notes.txt", "just text")), true).get();

		assertFalse(DWGActivity.mDwgOpened);
		assertEquals(string(R.string.invalid_file), Start.alertText(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noFileGivesAToastAndFinishes() {
		// With no data in the intent, the toast message is also logged to Trace and the invalid
		// file alert follows.
		DWGActivity activity = Start.launch(null, true).get();

		assertEquals("Can't find any input files.", ShadowToast.getTextOfLatestToast());
		assertTrue(Trace.createLog(activity).contains("Can't find any input files"));
		assertEquals(string(R.string.invalid_file), Start.alertText(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deniedPermissionFinishesWithoutOpening() throws IOException {
		// Start answers PERMISSION_DENIED, and openFile still null shows that open was never
		// called.
		DWGActivity activity = Start.launch(Uri.fromFile(file(folder, "house.dwg", "AC1027")), false).get();

		assertEquals("Read permission denied", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(ShadowTeighaDWGJni.openFile);
	}

	@Test
	public void withoutTheNativeLibraryTheUnsupportedDeviceAlertShows() throws IOException {
		// Every shadow call now throws UnsatisfiedLinkError, and the activity answers with the
		// unsupported device alert.
		ShadowTeighaDWGJni.absent = true;
		DWGActivity activity = Start.launch(Uri.fromFile(file(folder, "house.dwg", "AC1027")), true).get();

		assertEquals(string(R.string.unsupported_device), Start.alertText(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void finishingClosesTheLibrary() throws IOException {
		ActivityController<DWGActivity> controller = Start.launch(Uri.fromFile(file(folder, "house.dwg", "AC1027")), true);
		// isFinishing is already true when the controller drives pause, stop and destroy. Idling
		// 100 ms then lets the GL thread run the queued destroyRenderer and lets main looper work
		// finish, before close, finit and renderer state are checked.
		controller.get().finish();
		controller.pause().stop().destroy();
		Start.idle(100);

		assertNull(ShadowTeighaDWGJni.openFile);
		assertFalse(ShadowTeighaDWGJni.initialized);
		assertFalse(ShadowTeighaDWGJni.renderer);
	}
}
