package com.sellaza.BCOneAndroid;

public class GameInitializer
{
	public static void initAll()
	{
		core.graphics.BaseGraphics.resetPool();
		animation.Curve.resetScratch();
		engine.BackgroundLoader.reset();
		core.graphics.BitmapFont.releaseFonts();
		app.debug.Tracer.reset();
		geometry.Transform.reset();
		render3d.math.FixedMath.reset();
		canvas.GameCanvas.reset();
		engine.GameCanvas.clearCurrent();
		util.BaseRegistry.reset();
		engine.GameLoop.clearCurrent();
		engine.PooledMatrix.reset();
		engine.OrientationFrame.resetPool();
		geometry.Material.reset();
		geometry.Matrix4.resetPool();
		render3d.opengles.NativeBufferAllocatorGLES10.initialize();
		engine.Point.resetPool();
		engine.Vec3.reset();
		app.debug.Profiler.reset();
		shared.StateHolder.reset();
		engine.PooledScale.reset();
		geometry.Joint.reset();
		engine.VertexBuffers.resetPool();
		view.View2.clearHitResult();
		render3d.opengles.GlesRenderer.reset();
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
