/*
 * Shows a drawing through a GLES 2 renderer whose native work all runs on the GL thread, while
 * status goes back to the activity as Handler messages. onLoad sends MSG_RENDERING at once, then
 * queues creation of the native renderer at the stored screen size. Two flags make the next frame
 * that renders successfully send MSG_FILE_OPENED, and after a load it first writes a Trace file
 * record. switchLayout and onDestroy also queue their native calls, and a failed create or frame
 * sends MSG_TERMINAL_VIEW.
 */
package com.melvevio.dwgviewer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;

import com.eltalia.android.TeighaDWGJni;
import com.garmevan.ue.Trace;

import java.io.File;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** The GL view that TeighaDWGJni's renderer draws the open drawing into. */
public class DWGViewer extends GLSurfaceView {
	/** What the viewer reports to the activity's handler. */
	public static class RendererStatus {
		/**
		 * Sent when createRenderer fails or renderFrame returns false.
		 */
		public static final int MSG_TERMINAL_VIEW = 0;
		public static final int MSG_RENDERING = 1;
		public static final int MSG_FILE_OPENED = 2;
		/**
		 * Sent by switchLayout before the switch is queued.
		 */
		public static final int MSG_SHOW_PROGRESS_DIALOG = 3;
	}

	/**
	 * Must be set before onLoad, switchLayout or any frame that fails, or sendEmptyMessage throws
	 * NullPointerException.
	 */
	private Handler mHandler;
	/**
	 * Read when the queued create task runs, so the size must be set before onLoad.
	 */
	private int mScreenWidth;
	private int mScreenHeight;

	// touched on the GL thread only
	private boolean mRendererCreated = false;
	/**
	 * Set after a create or a layout switch and cleared by the first frame that renders, so
	 * MSG_FILE_OPENED is sent once per load or switch.
	 */
	private boolean mReportOpened = false;
	/**
	 * Set only on load, so a layout switch reports the drawing opened without adding another Trace
	 * record.
	 */
	private boolean mRecordFile = false;

	public DWGViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// GLSurfaceView requires the client version before setRenderer.
		setEGLContextClientVersion(2);
		setRenderer(new DWGRenderer());
	}

	public void setScreenSize(int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
	}

	public void setMessageHandler(Handler handler) {
		mHandler = handler;
	}

	/** Called on the loading thread once TeighaDWGJni.open has run. */
	public void onLoad() {
		mHandler.sendEmptyMessage(RendererStatus.MSG_RENDERING);
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// On false, both report flags stay unset and every frame returns early.
				mRendererCreated = TeighaDWGJni.createRenderer(mScreenWidth, mScreenHeight);
				if (mRendererCreated) {
					mReportOpened = true;
					mRecordFile = true;
				} else {
					mHandler.sendEmptyMessage(RendererStatus.MSG_TERMINAL_VIEW);
				}
			}
		});
	}

	public void switchLayout(final String layoutName) {
		mHandler.sendEmptyMessage(RendererStatus.MSG_SHOW_PROGRESS_DIALOG);
		queueEvent(new Runnable() {
			@Override
			public void run() {
				TeighaDWGJni.switchLayout(layoutName);
				// Re-arms the report, so the first frame after the switch sends MSG_FILE_OPENED
				// again.
				mReportOpened = true;
			}
		});
	}

	public void onDestroy() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// The flag is cleared even without a renderer, so no frame draws after this runs.
				if (mRendererCreated)
					TeighaDWGJni.destroyRenderer();
				mRendererCreated = false;
			}
		});
	}

	private void recordFile() {
		String fileName = ((MelveVioApp) getContext().getApplicationContext()).mFileName;
		// Milliseconds since the load began, for example a start at 10000 and now 11500 gives
		// 1500.
		long loadTime = Calendar.getInstance().getTimeInMillis() - DWGActivity.mBeginLoadFile;
		Trace.appendFileRecord(FileUtil.getFileName(fileName), new File(fileName).length(), loadTime);
	}

	private class DWGRenderer implements GLSurfaceView.Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (!mRendererCreated)
				return;
			// A failed frame clears the flag, so MSG_TERMINAL_VIEW is sent once and later frames
			// do nothing.
			if (!TeighaDWGJni.renderFrame()) {
				mRendererCreated = false;
				mHandler.sendEmptyMessage(RendererStatus.MSG_TERMINAL_VIEW);
			} else if (mReportOpened) {
				mReportOpened = false;
				// The record is written before MSG_FILE_OPENED is sent.
				if (mRecordFile) {
					mRecordFile = false;
					recordFile();
				}
				mHandler.sendEmptyMessage(RendererStatus.MSG_FILE_OPENED);
			}
		}
	}
}
