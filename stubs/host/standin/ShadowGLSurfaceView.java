/*
 * Stand-in for a device's GL surface: Robolectric draws nothing and never calls a
 * GLSurfaceView.Renderer. This shadow runs the view's renderer from a thread of its own, as the
 * GL thread would: surface created and changed, then queued events and frames, one every 16 ms
 * while not paused. Threads are stopped when Robolectric resets between tests
 * (StandInShadowProvider).
 */
package standin;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	private static final List<GLThread> threads = new ArrayList<>();

	@RealObject
	private GLSurfaceView realView;
	private GLThread thread;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		DisplayMetrics dm = realView.getResources().getDisplayMetrics();
		thread = new GLThread(renderer, dm.widthPixels, dm.heightPixels);
		synchronized (threads) {
			threads.add(thread);
		}
		thread.start();
	}

	@Implementation
	protected void queueEvent(Runnable event) {
		synchronized (thread) {
			thread.events.add(event);
			thread.notifyAll();
		}
	}

	@Implementation
	protected void onPause() {
		thread.setPaused(true);
	}

	@Implementation
	protected void onResume() {
		thread.setPaused(false);
	}

	@Resetter
	public static void reset() {
		synchronized (threads) {
			for (GLThread t : threads) {
				t.finish();
				try {
					t.join(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			threads.clear();
		}
	}

	private static class GLThread extends Thread {
		private final GLSurfaceView.Renderer renderer;
		private final int width;
		private final int height;
		private final LinkedList<Runnable> events = new LinkedList<>();
		private boolean paused;
		private boolean done;

		GLThread(GLSurfaceView.Renderer renderer, int width, int height) {
			super("GLThread");
			setDaemon(true);
			this.renderer = renderer;
			this.width = width;
			this.height = height;
		}

		synchronized void setPaused(boolean paused) {
			this.paused = paused;
			notifyAll();
		}

		synchronized void finish() {
			done = true;
			notifyAll();
		}

		@Override
		public void run() {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, width, height);
			try {
				while (true) {
					// a frame or event runs holding the lock, so onPause returns between frames
					synchronized (this) {
						while (!done && paused && events.isEmpty())
							wait();
						if (done)
							return;
						Runnable event = events.poll();
						if (event != null)
							event.run();
						else if (!paused)
							renderer.onDrawFrame(null);
					}
					Thread.sleep(16);
				}
			} catch (InterruptedException e) {
				// stopped
			}
		}
	}
}
