/*
 * Tests the recent file list, kept newest first, without repeats and at most ten entries, along
 * with Trace's JSON log. The log's upload is received by a TraceServer on the loopback interface,
 * and the test checks the URL the log is sent to. Trace keeps its log in static fields shared by
 * all tests, so assertions read the last entries, or clear the error list first.
 */
package com.melvevio.dwgviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.TraceServer;

@RunWith(RobolectricTestRunner.class)
public class RecentFilesAndTraceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void openedDrawingsGoToTheRecentFilesNewestFirst() throws Exception {
		File a = DWGActivityTest.file(folder, "a.dwg", "AC1027");
		File b = DWGActivityTest.file(folder, "b.dwg", "AC1027");
		// Opening a, b and then a again moves a to the front without a second entry, giving [a,
		// b].
		for (File f : new File[]{a, b, a})
			Start.launch(Uri.fromFile(f), true);

		assertEquals(Arrays.asList(a.getPath(), b.getPath()), RecentFileManager.getRecentFiles(app));
	}

	@Test
	public void recentFilesKeepTheTenNewestWithoutRepeats() {
		List<String> expected = new ArrayList<>();
		// Adds 11 paths, 0 to 10, while building the expected list newest first. Re-adding 10
		// leaves it at the front, and the ten-entry limit drops 0.
		for (int i = 0; i <= 10; i++) {
			RecentFileManager.addToRecentFile(app, "/sdcard/" + i + ".dwg");
			expected.add(0, "/sdcard/" + i + ".dwg");
		}
		RecentFileManager.addToRecentFile(app, "/sdcard/10.dwg");

		assertEquals(expected.subList(0, 10), RecentFileManager.getRecentFiles(app));
	}

	@Test
	public void theLogReachesTheTraceServer() throws Exception {
		// Port 0 lets the system choose a free port, and url() reports it.
		TraceServer server = new TraceServer(0);
		try {
			// 2048 bytes becomes "2.00 KB" and 1500 ms becomes "1.50s" in the record checked
			// below.
			Trace.appendFileRecord("house.dwg", 2048, 1500);
			Trace.log(Trace.LogType.Error, "render failed: \"C:\\plans\"\nretry");
			Trace.uploadLog(app, server.url());
			new Trace().execute(server.url(), "second log");
			// Waits up to about 2 s, in 20 ms steps, until both uploads have arrived.
			for (int i = 0; i < 100 && server.logs.size() < 2; i++)
				Start.idle(20);

			// the log is JSON that keeps quotes, backslashes and line breaks of what was logged
			JSONObject log = new JSONObject(server.logs.get(0));
			JSONObject session = log.getJSONObject("session");
			JSONArray files = session.getJSONArray("fileRecord");
			assertEquals("{\"name\":\"house.dwg\",\"fileSize\":\"2.00 KB\",\"loadTime\":\"1.50s\"}",
					files.getJSONObject(files.length() - 1).toString());
			JSONArray errors = session.getJSONArray("Error");
			// The message is kept exactly, followed by "::" and further text.
			assertTrue(errors.getString(errors.length() - 1).startsWith("render failed: \"C:\\plans\"\nretry::"));
			// The product section carries the version code 201, which also appears in the log URL.
			assertEquals(201, log.getJSONObject("product").getInt("verCode"));
			// The body passed to execute reaches the server unchanged.
			assertEquals("second log", server.logs.get(1));
		} finally {
			server.stop();
		}
	}

	@Test
	public void theLogUrlCountsErrorsOnlyWhenThereAreAny() throws Exception {
		// Trace's log is static: start this test from an empty one
		Field errors = Trace.class.getDeclaredField("mLogErrors");
		errors.setAccessible(true);
		errors.set(null, new JSONArray());
		assertEquals(Trace.TRACE_URL + "?type=log&ver=201", Trace.getLogUrl(app));

		Trace.log(Trace.LogType.Error, "no file");
		// With one error logged, the URL gains error=1.
		assertEquals(Trace.TRACE_URL + "?type=log&ver=201&error=1", Trace.getLogUrl(app));
	}
}
