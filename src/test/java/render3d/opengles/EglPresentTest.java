/*
 * Checks that building Gpu requests a surface without swapping, that endFrame(1) presents nothing,
 * and that after attachSurface with 1 the first endFrame(0) swaps exactly once, after one clear.
 */
package render3d.opengles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine2.GameEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.EglStandIn;
import standin.GpuRunner;

@RunWith(GpuRunner.class)
public class EglPresentTest {
	@Test
	public void firstPassSetsUpEglAndResumeAtZeroPresents() {
		EglStandIn.gpu.calls.clear();
		// swaps is a static total, so it is compared as a difference from this value.
		int swaps = EglStandIn.swaps;
		Gpu g = new Gpu();
		assertTrue(GameEngine.renderHost.view.surfaceRequested);
		assertEquals(swaps, EglStandIn.swaps);
		g.renderer.endFrame(1);
		assertEquals(swaps, EglStandIn.swaps);
		g.renderer.attachSurface(g.graphics, 1);
		assertEquals(1, Gpu.calls("glClear").size());
		g.renderer.endFrame(0);
		assertEquals(swaps + 1, EglStandIn.swaps);
	}
}
