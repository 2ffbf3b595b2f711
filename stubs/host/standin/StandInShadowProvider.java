/*
 * Part of the stand-ins: Robolectric calls the resetters of shadows only through a ShadowProvider,
 * so this one resets the stand-ins' state between tests (GL threads first, so no frame follows).
 */
package standin;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class StandInShadowProvider implements ShadowProvider {
	@Override
	public void reset(ClassTracker classTracker) {
		ShadowGLSurfaceView.reset();
		ShadowTeighaDWGJni.reset();
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.emptyList();
	}
}
