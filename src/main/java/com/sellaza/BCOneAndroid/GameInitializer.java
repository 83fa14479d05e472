/*
 * Calls static reset, clear and initialize methods on many engine, graphics, geometry, rendering,
 * text and UI classes, in one fixed sequence. This way a new game session in the same process
 * starts without state left over from an earlier one.
 */
package com.sellaza.BCOneAndroid;

public class GameInitializer
{
	/**
	 * Runs through xyzApplication.initGame inside initRenderer, only while no engine exists. It
	 * runs before Session.ready is set and before the GameBridge is created.
	 */
	public static void initAll()
	{
		core.graphics.BaseGraphics.resetPool();
		animation.Curve.resetScratch();
		engine.BackgroundLoader.reset();
		core.graphics.BitmapFont.releaseFonts();
		app.debug.Tracer.reset();
		geometry.DualQuaternion.resetPool();
		render3d.math.FixedMath.reset();
		engine.GameCanvas.resetNextId();
		engine.GameCanvas.clearCurrent();
		util.BaseRegistry.reset();
		engine.GameLoop.clearCurrent();
		engine.PooledMatrix.reset();
		engine.OrientationFrame.resetPool();
		geometry.AffineMatrix.resetPool();
		geometry.Matrix4.resetPool();
		render3d.opengles.NativeBufferAllocatorGLES10.initialize();
		engine.Point.resetPool();
		engine.Vec3.reset();
		app.debug.Profiler.reset();
		engine.PooledScale.reset();
		geometry.Quaternion.resetPool();
		engine.Rect.resetPool();
		view.View.clearHitResult();
		render3d.opengles.GlesRenderer.resetPhase();
		engine.ResourceStore.reset();
		scene.Frame.clearCurrent();
		engine.TableRegistry.clear();
		app.text.StringResources.reset();
		engine.GameBridge.reset();
		geometry.Vector3.resetPool();
		engine.StallDetector.resetMaxStall();
		app.ui.Widget.resetState();
	}
}
