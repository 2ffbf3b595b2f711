/*
 * Tests touch navigation and layout switching on a drawing that openDrawing loads before each
 * test. touch builds one MotionEvent with a pointer for each x, y pair and dispatches it to the
 * activity. The assertions read the offset, scale, rotation and orbit that ShadowTeighaDWGJni
 * accumulates. The shadow resets these on open and on every layout switch, so each expected value
 * equals the motion of that test alone.
 */
package com.melvevio.dwgviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;

import standin.ShadowTeighaDWGJni;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DWGActivity activity;

	@Before
	public void openDrawing() throws IOException {
		activity = Start.launch(Uri.fromFile(DWGActivityTest.file(folder, "house.dwg", "AC1027")), true).get();
		assertTrue(DWGActivity.mDwgOpened);
	}

	/** Sends a touch event with one pointer per x, y pair to the activity's window. */
	private void touch(int action, float... xy) {
		// A trailing odd value is dropped by the integer division.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their indexes, 0 to count - 1.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Marks the last pointer as the one going down. With two pointers, index 1 shifted by
		// ACTION_POINTER_INDEX_SHIFT (8) gives 5 | 256 = 261.
		if (action == MotionEvent.ACTION_POINTER_DOWN)
			action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Every event carries down and event time 0, with no meta state, buttons, device or flags.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * A tap followed by a second press that drags 40 px right. The Model layout turns this into an
	 * orbit, while Layout1 pans by 40.
	 */
	private void doubleTapDrag() {
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		touch(MotionEvent.ACTION_UP, 100, 300);
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		touch(MotionEvent.ACTION_MOVE, 140, 300);
		touch(MotionEvent.ACTION_UP, 140, 300);
	}

	/** A view that the action bar shows. */
	private View actionBarView(int id) {
		return activity.getWindow().getDecorView().findViewById(id);
	}

	/**
	 * Clicks the layout icon and then calls the popup's item listener for each item whose title
	 * matches. An unknown name does nothing.
	 */
	private void pickLayout(String name) {
		actionBarView(R.id.layout_icon).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			if (popup.getMenu().getItem(i).getTitle().equals(name))
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
		}
	}

	@Test
	public void aOneFingerDragMovesTheView() {
		// The count is taken first, so the check below proves frames were drawn after the drag.
		int frames = ShadowTeighaDWGJni.frames;
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		touch(MotionEvent.ACTION_MOVE, 130, 350);
		touch(MotionEvent.ACTION_UP, 130, 350);
		Start.idle(100);

		// The drag from (100, 300) to (130, 350) must pan by exactly (30, 50).
		assertEquals(30f, ShadowTeighaDWGJni.offsetX, 0.01f);
		assertEquals(50f, ShadowTeighaDWGJni.offsetY, 0.01f);
		assertTrue(ShadowTeighaDWGJni.frames > frames);
	}

	@Test
	public void aPinchScalesAndAThreeFingerTwistRotates() {
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		// The first two pointers start 100 px apart and end 200 px apart, so the scale factor is
		// 2.
		touch(MotionEvent.ACTION_POINTER_DOWN, 100, 300, 200, 300);
		touch(MotionEvent.ACTION_MOVE, 100, 300, 300, 300);
		assertEquals(2f, ShadowTeighaDWGJni.scale, 0.01f);

		// A third pointer joins, then the second moves from (300, 300) to (300, 100). The line
		// from the first pointer turns from (200, 0) to (200, -200), which is -45 degrees.
		touch(MotionEvent.ACTION_POINTER_DOWN, 100, 300, 300, 300, 200, 400);
		touch(MotionEvent.ACTION_MOVE, 100, 300, 300, 100, 200, 400);
		assertEquals(Math.toRadians(-45), ShadowTeighaDWGJni.rotation, 0.01);
	}

	@Test
	public void aDoubleTapDragOrbitsInModelOnly() {
		doubleTapDrag();
		assertTrue(ShadowTeighaDWGJni.orbitX > 0f);

		// viewCanRotate is true only for "Model". After Layout1 is picked, the same gesture leaves
		// orbitX at 0 and pans 40 px, because the switch reset the view. The 200 ms idle lets the
		// GL thread run the queued switch.
		pickLayout("Layout1");
		Start.idle(200);
		doubleTapDrag();
		assertEquals(0f, ShadowTeighaDWGJni.orbitX, 0f);
		assertEquals(40f, ShadowTeighaDWGJni.offsetX, 0.01f);
	}

	@Test
	public void pickingALayoutSwitchesToItInFullScreen() {
		// paused, the viewer switches but draws no frame, so the dialog stays
		activity.mView.onPause();
		pickLayout("Layout1");
		Start.idle(200);
		assertEquals("Layout1", ShadowTeighaDWGJni.layout);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// On resume, frames run again, and the first one sends MSG_FILE_OPENED, which hides the
		// dialog and shows the layout in full screen.
		activity.mView.onResume();
		Start.idle(200);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.getActionBar().isShowing());
		assertEquals(View.VISIBLE, activity.screenBtn.getVisibility());
	}

	@Test
	public void fullScreenHidesTheBarAndTheExitButtonBringsItBack() {
		actionBarView(R.id.action_full_screen).performClick();
		assertFalse(activity.getActionBar().isShowing());
		assertEquals(View.VISIBLE, activity.screenBtn.getVisibility());

		activity.screenBtn.performClick();
		// Runs the tasks posted to the main looper by the exit button.
		Start.idle(0);
		assertTrue(activity.getActionBar().isShowing());
		assertEquals(View.INVISIBLE, activity.screenBtn.getVisibility());

		// The home item finishes the activity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
