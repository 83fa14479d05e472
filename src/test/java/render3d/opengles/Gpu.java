/*
 * Builds a RendererGLES10 ready to draw. It seeds a capability table in slot 132, a one-row plane
 * table and a one-row state table, and installs a ready GameSurface as the engine's render host.
 * It then points the renderer at the two tables, attaches a 240 by 320 graphics and clears the
 * recorded GL calls. Tests change tables or renderer attributes afterwards and read calls back
 * through calls(name).
 */
package render3d.opengles;

import android.graphics.Bitmap;
import engine.GameLoop;
import engine.ResourceStore;
import engine2.Canvas;
import engine2.GameEngine;
import engine2.GameSurface;
import engine2.RenderHost;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import standin.EglStandIn;
import standin.GlStandIn;

/** Test fixture: a RendererGLES10 on the stand-in GPU, with small capability, plane and state tables. */
final class Gpu {
	/**
	 * Slots of the plane and state tables; tests look up STATES to change state row 0.
	 */
	static final int PLANES = 1800, STATES = 1801;
	final GlesRenderer renderer;
	final GlesGraphics graphics;

	/** Empties the resource store and seeds the tables the renderer reads. */
	static void resetStore() {
		ResourceStore.reset();
		// allocate is private, so it is called by reflection after the reset.
		ReflectionHelpers.callStaticMethod(ResourceStore.class, "allocate");
	}

	Gpu() {
		resetStore();
		// capabilities: dither, depth test, lighting, blend, cull face, alpha test, then the
		// vertex, normal and colour client arrays
		ResourceStore.put(new int[] {3024, 0, 0, 2929, 0, 0, 2896, 0, 0, 3042, 0, 0, 2884, 0, 0, 3008, 0, 0,
				32884, 1, 0, 32885, 1, 0, 32886, 1, 0}, 132, 4, 3, 9);
		// plane 7 uses state row 0; state row 0: depth less-equal, depth write, no textures
		ResourceStore.put(new int[] {7, 0, 0, -1, -1, -1}, PLANES, 4, 6, 1);
		// 29 columns; cells not set below stay 0.
		int[] state = new int[29];
		state[0] = 515;
		state[4] = 1;
		state[5] = 1029;
		state[13] = -1;
		state[14] = -1;
		state[25] = state[26] = 8448;
		state[27] = 1;
		ResourceStore.put(state, STATES, 4, 29, 1);
		GameSurface view = new GameSurface(RuntimeEnvironment.getApplication());
		view.surfaceReady = true;
		GameEngine.renderHost = new RenderHost(view);
		// Built only for its constructor's effects; the instance is not kept.
		new GameLoop() {
			protected void processInput() { }
			protected void init() { }
			protected void update() { }
		};
		renderer = new RendererGLES10();
		// Params 0 and 1 name the plane and state table slots.
		renderer.setParam(0, PLANES);
		renderer.setParam(1, STATES);
		graphics = new GlesGraphics(renderer, new Canvas(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888)));
		renderer.setBounds(0, 0, 240, 320);
		renderer.attachSurface(graphics, 0);
		// Cleared so each test sees only the GL calls it causes.
		gpu().calls.clear();
	}

	static GlStandIn gpu() {
		// The GL recorder is a static of EglStandIn, shared by every Gpu.
		return EglStandIn.gpu;
	}

	/** The recorded calls with this name, oldest first. */
	static List<GlStandIn.Call> calls(String name) {
		return gpu().named(name);
	}
}
