/*
 * Stand-in for the native DWG library teigha_jni, which can't be had here: a Robolectric shadow
 * that serves TeighaDWGJni's native methods the app calls. It renders nothing; it keeps the state
 * a real engine would: which drawing is open (a readable file that starts with a DWG version mark
 * "AC10..."), its layouts, the current layout, whether a renderer exists, and the view's offset,
 * scale, orbit and rotation. A test may make the library absent, as on a device without it; then
 * every call throws UnsatisfiedLinkError.
 */
package standin;

import com.eltalia.android.TeighaDWGJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@Implements(TeighaDWGJni.class)
public class ShadowTeighaDWGJni {
	private static final String[] NEW_DRAWING_LAYOUTS = {"Model", "Layout1", "Layout2"};

	public static boolean absent;
	public static boolean initialized;
	public static String openFile;
	public static String layout;
	public static boolean renderer;
	public static int frames;
	public static float offsetX, offsetY, scale, orbitX, orbitY, rotation;

	@Resetter
	public static synchronized void reset() {
		absent = false;
		initialized = false;
		openFile = null;
		layout = null;
		renderer = false;
		frames = 0;
		resetView();
	}

	private static void resetView() {
		offsetX = offsetY = orbitX = orbitY = rotation = 0f;
		scale = 1f;
	}

	private static void check() {
		if (absent)
			throw new UnsatisfiedLinkError("teigha_jni is not on this device");
	}

	@Implementation
	protected static synchronized boolean init(String teighaLibraryPath) {
		check();
		initialized = true;
		return true;
	}

	@Implementation
	protected static synchronized boolean finit() {
		check();
		initialized = false;
		return true;
	}

	@Implementation
	protected static synchronized boolean open(String strPath) {
		check();
		openFile = isValidFile(strPath) ? strPath : null;
		layout = NEW_DRAWING_LAYOUTS[0];
		resetView();
		return openFile != null;
	}

	@Implementation
	protected static synchronized boolean close() {
		check();
		openFile = null;
		return true;
	}

	@Implementation
	protected static boolean isValidFile(String strPath) {
		check();
		byte[] mark = new byte[4];
		try (InputStream in = new FileInputStream(strPath)) {
			return in.read(mark) == 4 && new String(mark, StandardCharsets.US_ASCII).equals("AC10");
		} catch (IOException e) {
			return false;
		}
	}

	@Implementation
	protected static synchronized boolean createRenderer(int w, int h) {
		check();
		renderer = true;
		return true;
	}

	@Implementation
	protected static synchronized boolean destroyRenderer() {
		check();
		renderer = false;
		return true;
	}

	@Implementation
	protected static synchronized boolean renderFrame() {
		check();
		if (openFile == null || !renderer)
			return false;
		frames++;
		return true;
	}

	@Implementation
	protected static synchronized String[] getLayoutList() {
		check();
		return openFile == null ? new String[0] : NEW_DRAWING_LAYOUTS.clone();
	}

	@Implementation
	protected static synchronized void switchLayout(String layoutName) {
		check();
		layout = layoutName;
		resetView();
	}

	@Implementation
	protected static synchronized boolean viewCanRotate() {
		check();
		return NEW_DRAWING_LAYOUTS[0].equals(layout);
	}

	@Implementation
	protected static synchronized boolean viewTranslate(float x, float y) {
		check();
		offsetX += x;
		offsetY += y;
		return true;
	}

	@Implementation
	protected static synchronized boolean viewScale(float s) {
		check();
		scale *= s;
		return true;
	}

	@Implementation
	protected static synchronized boolean viewOrbit(float angleX, float angleY) {
		check();
		orbitX += angleX;
		orbitY += angleY;
		return true;
	}

	@Implementation
	protected static synchronized boolean viewRotate(float angle) {
		check();
		rotation += angle;
		return true;
	}
}
