/*
 * Drives a skinned 3D character scene on top of a game canvas. It builds render layers from table
 * rows, plays animation clips on a track, and eases a camera toward per-pose targets. It also
 * moves morph blends, lights and particles from beat and elapsed time. The constructor picks GPU
 * or CPU skinning, and in CPU mode a ring of pre-rendered full-screen frames is cross-faded during
 * a round instead of rendering live. Callbacks only set flags (pose reload, texture apply,
 * pin/delete, pending effect) that the next paint acts on in a fixed order, and
 * writeState/readState save and restore pose and clip fields in matching order.
 */
package app.model;

import animation.Clip;
import animation.ListTrack;
import animation.Track;
import app.core.BeatTracker;
import app.core.GameCanvas;
import app.ui.Widget;
import core.graphics.Graphics;
import cpu.CpuArch;
import engine.ResourceStore;
import engine.Vec3;
import geometry.AffineMatrix;
import geometry.Vector3;
import render3d.math.FixedMath;
import render3d.opengles.GlesRenderer;
import render3d.opengles.MorphBlend;
import scene.ParticleSource;
import scene.Scene;
import scene.SceneNode;
import view.View;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class CharacterSprite extends GameCanvas {
	/**
	 * Texture ids pinned as a group when a blend starts (pendingTask 1) and deleted as a group
	 * when it ends (pendingTask 2).
	 */
	private static final int[] BLEND_TEXTURES = {998, 309, 308, 677, 1229, 902, 690, 317, 316, 656, 68, 937, 1183, 1126, 553};
	/**
	 * Replaced by a new ListTrack on every loadAnimation, so it is null before the first load;
	 * clips are appended to it and it is seeked in seconds.
	 */
	Track animator;
	private Scene renderer;
	/**
	 * poseId is the current row of table 8; poseTime is the divisor that turns elapsed
	 * milliseconds into interpolation progress in applyPose.
	 */
	private int poseId, poseTime;
	/**
	 * Easing counters for camera position and look-at, counted up toward the pose's frame counts
	 * in columns 15 and 16.
	 */
	private int blendFrame, blendFrameAlt;
	private int holdFrame;
	/**
	 * startTime is the elapsed time at which the current pose began; slotParam is a clip start in
	 * milliseconds (divided by 1000 when appended) and slotParamAlt is handed to animator.load.
	 */
	private int startTime, slotParam, slotParamAlt;
	private int effectId;
	private boolean effectActive;
	private int effectParam;
	/**
	 * Together with the two lines below, all set by setMode from one boolean; cpuSkin and lowPoly
	 * are always the inverse of the others.
	 */
	private boolean gpuSkin, shadowEnabled;
	private boolean slotA, slotB, slotC;
	private boolean depthMode, cpuSkin, hasTexFlag, lowPoly;
	/**
	 * Square grid of packed colour cells, read in initNodes only when hasTexFlag is set and
	 * sampled under the upper body to tint the lights.
	 */
	private int gridSize;
	private int[] gridCells;
	private SceneNode skeleton;
	private MorphBlend upperBlend, lowerBlend, footBlend;
	/**
	 * Layer handles from renderer.addLayer stay -1 until initNodes; clipIndex of -1 tells
	 * readState there is no clip to replay.
	 */
	private int clipIndex = -1, bodyNode = -1, headNode = -1, beltNode = -1;
	/**
	 * Handles returned by setupLight; each is passed to releaseLight before it is replaced.
	 */
	private int light0 = -1, light1 = -1, light2 = -1;
	/**
	 * Deferred blend-texture work for paint: 0 nothing, 1 pin, 2 delete.
	 */
	private int pendingTask = 0;
	private boolean poseChanged = false;
	private boolean transitionDone = false;
	private int pendingEffect = -1;
	boolean needsSync = false;
	/**
	 * Multiplies joint translations read from the skeleton; recomputed from the clip's set in
	 * applyPoseState.
	 */
	private float scale = 1.0F;
	private boolean reloadPending = false;
	private int lastEffect = -1;
	private boolean textureDirty = false;
	private boolean blendDirty = false;
	/**
	 * The current camera values move toward the two goal values by one step per applyPose call.
	 */
	private Vec3 cameraPos = new Vec3();
	private Vec3 cameraPosGoal = new Vec3();
	private Vec3 cameraLookAt = new Vec3();
	private Vec3 cameraLookAtGoal = new Vec3();
	private AffineMatrix skeletonMatrix = new AffineMatrix();
	/**
	 * Ids of the pre-rendered frame textures, allocated only in CPU mode; an entry of 0 or less is
	 * created on first use in drawFrames.
	 */
	private int[] frameCache;
	private ParticleSource effects;
	private boolean texturesLoaded = false;
	/**
	 * One byte per 100 ms of the song, driving the lower morph blend; loaded only in GPU mode.
	 */
	private byte[] gainTable;

	public CharacterSprite() {
		// setMode must run first because the cpuSkin test below reads the flag it sets; ARMv7
		// selects the GPU path.
		setMode(CpuArch.isArmV7());
		if (cpuSkin) {
			frameCache = new int[8];
		}
	}

	/**
	 * Finds the view for the effect id, updates it with this canvas for both arguments, then
	 * preloads textures of its interactive views.
	 */
	private void playEffect(int id) {
		View view = findView(id);
		if (view != null) {
			view.update(this, this);
			loadViewTextures(view, true);
		}
	}

	private float scaleOf(int set) {
		// Fixed-point 16.16 cell times 153.6; for example 65536 gives 153.6 and 32768 gives 76.8.
		return ResourceStore.getCell(1920, set, 15) / 65536.0F * 153.6F;
	}

	private int blendFlags(int set) {
		// Column 1 is read in low-poly mode and column 0 otherwise.
		return lowPoly ? ResourceStore.getCell(1920, set, 1) : ResourceStore.getCell(1920, set, 0);
	}

	/**
	 * Slots 3 and 8 follow slotB and slotA, slot 9 needs both gpuSkin and slotC, and every other
	 * slot is always active.
	 */
	private boolean isSlotActive(int slot) {
		boolean result;
		switch (slot) {
			case 3:
				result = slotB;
				break;
			case 8:
				result = slotA;
				break;
			case 9:
				result = gpuSkin && slotC;
				break;
			default:
				result = true;
		}
		return result;
	}

	private int cellOf(Vec3 pos) {
		// Maps x from -8192..8192 onto gridSize columns and z from -6144..6144 onto gridSize rows,
		// clamped at the edges; with gridSize 16, x 0 gives 8 and x 8192 gives 16, clamped to 15.
		int x = FixedMath.clamp(gridSize * (8192 + pos.x) / 16384, 0, gridSize - 1);
		int z = FixedMath.clamp(gridSize * (6144 + pos.z) / 12288, 0, gridSize - 1);
		// Row-major index with z choosing the row.
		int index = x + gridSize * z;
		return gridCells[index];
	}

	/**
	 * Draws a texture centred on screen at the given alpha and then restores the previous alpha;
	 * an id of 0 or less draws nothing, which covers unfilled frame-cache slots.
	 */
	private void drawOverlay(Graphics g, int textureId, int alpha) {
		if (textureId > 0) {
			g.setColor(-1);
			int blend = g.getAlpha();
			g.setAlpha(alpha);
			// Orientation 2 passes -256, orientation 4 passes 256, and any other orientation
			// passes 512.
			int flip = this.getOrientation() == 2 ? -256 : 512;
			if (this.getOrientation() == 4) {
				flip = 256;
			}
			g.drawRotatedImage(textureId, this.screen.getCenterX(), this.screen.getCenterY(), 3, flip);
			g.setAlpha(blend);
		}
	}

	/**
	 * Walks the view tree recursively; with interactiveOnly set, a view that is not interactive is
	 * skipped together with its whole subtree.
	 */
	private void loadViewTextures(View view, boolean interactiveOnly) {
		if (view != null && (!interactiveOnly || view.isInteractive())) {
			int resource = view.getResource();
			if (resource != -1) {
				// Negative resources other than -1 carry a low word that is mapped to a frame id,
				// and a negative frame id is skipped.
				if (resource < 0) {
					int frameId = ResourceStore.getFrameId(ResourceStore.lowWord(view.getResource()));
					if (frameId >= 0) renderer.preloadTexture(frameId);
				} else {
					renderer.preloadTexture(resource);
				}
			}
			int i = 0;
			for (int j = view.getChildCount(); i < j; i++) {
				loadViewTextures(view.getChild(i), interactiveOnly);
			}
		}
	}

	/**
	 * Stores the named joint's world translation, scaled by scale and truncated to int, in out; a
	 * null node gives the origin.
	 */
	private void readJointPosition(SceneNode node, String name, Vec3 out) {
		if (node != null) {
			Vector3 v = Vector3.obtain();
			node.find(name).getWorldTransform().getTranslation(v);
			v.scale(scale);
			out.set((int) v.x, (int) v.y, (int) v.z);
			Vector3.release(v);
		} else {
			out.set(0, 0, 0);
		}
	}

	private void pinBlendTextures() {
		for (int i = 0; i < BLEND_TEXTURES.length; i++) {
			renderer.pinTexture(BLEND_TEXTURES[i]);
		}
	}

	private void deleteBlendTextures() {
		for (int i = 0; i < BLEND_TEXTURES.length; i++) {
			renderer.deleteTexture(BLEND_TEXTURES[i]);
		}
	}

	/**
	 * Runs once from paint after start; transitionDone then gates texture pruning and deferred
	 * effects, and on screens 1024 wide or more it turns off shadows and slot 9 for later
	 * initNodes calls.
	 */
	private void startTransition() {
		renderer.loadScene(1396);
		renderer.setBounds(screen.originX, screen.originY, screen.getWidth(), screen.getHeight());
		transitionDone = true;
		if (screen.getWidth() >= 1024) {
			shadowEnabled = false;
			slotC = false;
		}
	}

	/**
	 * Sends the current camera position and look-at to the renderer; called only when blendDirty
	 * is set.
	 */
	private void updateBlend() {
		renderer.setTransforms(cameraPos, cameraLookAt);
	}

	/**
	 * In CPU mode during a running round, cached frames are shown instead of a live render.
	 */
	private boolean usesFrameCache() {
		return cpuSkin && isRoundRunning();
	}

	private void loadScreenTextures() {
		loadViewTextures(viewTree.findByKind(4), false);
		loadViewTextures(viewTree.findByKind(2), false);
		loadViewTextures(rootItem, false);
		renderer.preloadTexture(1144);
		renderer.preloadTexture(220);
		renderer.preloadTexture(1213);
		renderer.preloadTexture(303);
	}

	/**
	 * Chooses the texture from blendFlags of the current effectParam and assigns it to the
	 * skeleton and to child 0 of the belt layer.
	 */
	private void applyTexture() {
		int texId = blendFlags(effectParam);
		renderer.setAttribute(texId, skeleton);
		renderer.setChildIndex(beltNode, 0, texId);
	}

	/**
	 * One non-immediate easing step of the current pose; renderFrame calls it for each live frame.
	 */
	private void refreshPose() {
		applyPose(poseId, poseTime, false);
	}

	private SceneNode getSkeleton() {
		return skeleton;
	}

	/**
	 * Reads row pose of table 8: column 0 picks the anchor joint, columns 1-3 and 4-6 offset the
	 * position and look-at goals, 7-9 are per-axis follow gains, 10 holds flags, 11-14 wobble,
	 * 15-16 easing frame counts, and 17-19 and 20-22 interpolation endpoints.
	 */
	private void applyPose(int pose, int blend, boolean immediate) {
		int type = ResourceStore.getCell(8, pose, 0);
		int x1 = ResourceStore.getCell(8, pose, 1);
		int y1 = ResourceStore.getCell(8, pose, 2);
		int z1 = ResourceStore.getCell(8, pose, 3);
		int x2 = ResourceStore.getCell(8, pose, 4);
		int y2 = ResourceStore.getCell(8, pose, 5);
		int z2 = ResourceStore.getCell(8, pose, 6);

		// The anchor joint's position becomes the look-at goal; any other type anchors at the
		// origin.
		switch (type) {
			case 1:
				readJointPosition(getSkeleton(), "UpperBody", cameraLookAtGoal);
				break;
			case 2:
				readJointPosition(getSkeleton(), "Head", cameraLookAtGoal);
				break;
			case 3:
				readJointPosition(getSkeleton(), "skeleton_belt", cameraLookAtGoal);
				break;
			default:
				cameraLookAtGoal.set(0, 0, 0);
		}

		cameraPosGoal.copyFrom(cameraLookAtGoal);
		int poseFrames = ResourceStore.getCell(8, pose, 15);
		int targetFrames = ResourceStore.getCell(8, pose, 16);

		// Reset counters if pose changed
		if (poseId != pose | immediate) {
			blendFrame = 0;
			blendFrameAlt = 0;
			holdFrame = 0;
			poseId = pose;
			poseTime = blend;
			// Restarting the timer makes interpolation progress begin again at 0; the
			// non-short-circuit test above also resets when immediate is set, even for the same
			// pose.
			startTime = getElapsedTime();
		}

		int flags = ResourceStore.getCell(8, pose, 10);
		boolean interpolate = (flags & 2) != 0;
		boolean showEffectsOptional = (flags & 1) != 0;

		// x1 gains cos(column11 * t >> 10) * column13 >> 10 and z1 gains sin(t * column12 >> 10) *
		// column14 >> 10.
		if (showEffectsOptional) {
			int freqX = ResourceStore.getCell(8, pose, 11);
			int plus = ResourceStore.getCell(8, pose, 12);
			int plus2 = ResourceStore.getCell(8, pose, 13);
			int ampZ = ResourceStore.getCell(8, pose, 14);
			x1 += FixedMath.cosLookup(freqX * getElapsedTime() >> 10) * plus2 >> 10;
			z1 += FixedMath.sinLookup(getElapsedTime() * plus >> 10) * ampZ >> 10;
		}

		if (interpolate) {
			Vec3 tmp1 = Vec3.obtain();
			Vec3 tmp2 = Vec3.obtain();
			tmp1.setFromTable(8, pose, 17);
			tmp2.setFromTable(8, pose, 20);
			// Progress is (elapsed - startTime) * 1024 / poseTime, clamped to 0..1024, using a
			// long so the shift cannot overflow; with poseTime 2000 and 500 ms gone it is 256, a
			// quarter of the way from the first endpoint to the second.
			tmp1.lerp(tmp2, FixedMath.clamp((int) (((long) (getElapsedTime() - startTime) << 10) / poseTime), 0, 1024));
			x1 = tmp1.x;
			y1 = tmp1.y;
			z1 = tmp1.z;
			x2 += tmp1.x;
			y2 += tmp1.y;
			z2 += tmp1.z;
			Vec3.release(tmp2);
			Vec3.release(tmp1);
		}

		cameraLookAtGoal.addComponents(x2, y2, z2);
		cameraPosGoal.addComponents(x1, y1, z1);
		// An immediate pose jumps straight to the goals and marks easing finished by setting each
		// counter to its total.
		if (immediate) {
			blendFrame = poseFrames;
			blendFrameAlt = targetFrames;
			cameraPos.copyFrom(cameraPosGoal);
			cameraLookAt.copyFrom(cameraLookAtGoal);
		} else {
			int frame;
			Vec3 delta;
			// While counting, the camera eases by a sine factor; with poseFrames 4 and blendFrame
			// 2, frame is 512 and sinLookup receives 128. A frame count of 0 skips easing and goes
			// straight to following.
			if (blendFrame < poseFrames) {
				frame = blendFrame * 1024 / poseFrames;
				int blendAmount1 = FixedMath.sinLookup(256 * frame >> 10);
				cameraPos.lerp(cameraPosGoal, blendAmount1);
				blendFrame++;
			} else {
				// After easing, the camera closes a per-axis fraction of the remaining gap each
				// call; a gain of 256 on a gap of 1000 moves it 250.
				delta = Vec3.obtain();
				delta.copyFrom(cameraPosGoal);
				delta.subtract(cameraPos);
				delta.x = delta.x * ResourceStore.getCell(8, pose, 7) >> 10;
				delta.y = delta.y * ResourceStore.getCell(8, pose, 8) >> 10;
				delta.z = delta.z * ResourceStore.getCell(8, pose, 9) >> 10;
				cameraPos.add(delta);
				Vec3.release(delta);
			}

			if (blendFrameAlt < targetFrames) {
				frame = blendFrameAlt * 1024 / targetFrames;
				int blendAmount2 = FixedMath.sinLookup(256 * frame >> 10);
				cameraLookAt.lerp(cameraLookAtGoal, blendAmount2);
				blendFrameAlt++;
			} else {
				delta = Vec3.obtain();
				delta.copyFrom(cameraLookAtGoal);
				delta.subtract(cameraLookAt);
				delta.x = delta.x * ResourceStore.getCell(8, pose, 7) >> 10;
				delta.y = delta.y * ResourceStore.getCell(8, pose, 8) >> 10;
				delta.z = delta.z * ResourceStore.getCell(8, pose, 9) >> 10;
				cameraLookAt.add(delta);
				Vec3.release(delta);
			}
		}

		// Counts calls since the pose last reset and is saved and restored with the state.
		holdFrame++;
		// Makes the next paint or drawFrames pass push the camera to the renderer.
		blendDirty = true;
	}

	/**
	 * For each array slot, plays one clip from the set's frame table at time 0, snaps the camera
	 * to pose 11, renders a 3D pass and copies it into a pinned screen-size texture. Slots without
	 * a texture are created first, with width and height swapped for orientations 2 and 4.
	 */
	private void drawFrames(int set, int[] frames) {
		Graphics g = getGraphics();
		int frameTable = ResourceStore.getCell(1920, set, 18);
		int frameCount = ResourceStore.getBaseHeight(frameTable);
		int startOffset = FixedMath.randomBelow(frameCount);

		GlesRenderer gles = (GlesRenderer) this.renderer;
		gles.setSequence(1935, 0);

		int i = 0;
		for (int itemCount = frames.length; i < itemCount; i++) {
			if (frames[i] <= 0) {
				int widthTmp = this.screen.getWidth();
				int heightTmp = this.screen.getHeight();
				if (this.getOrientation() == 2 || this.getOrientation() == 4) {
					widthTmp = this.screen.getHeight();
					heightTmp = this.screen.getWidth();
				}

				frames[i] = gles.createTexture(-1, widthTmp, heightTmp);
				gles.pinTexture(frames[i]);
			}

			// Starts at a random row and wraps; with 5 rows, start 3 and 8 slots, the rows used
			// are 3,4,0,1,2,3,4,0.
			int nextFrameIndex = (startOffset + i) % frameCount;
			int clip = ResourceStore.getCell(frameTable, nextFrameIndex, 0);
			int duration = ResourceStore.getCell(frameTable, nextFrameIndex, 1);
			this.playClip(set, clip, 0, duration);
			if (this.textureDirty) {
				this.applyTexture();
				this.textureDirty = false;
			}

			this.animator.seek(0.0F);
			this.skeleton.update(this.skeletonMatrix);
			this.applyPose(11, 0, true);
			if (this.blendDirty) {
				this.blendDirty = false;
				this.updateBlend();
			}

			gles.attachSurface(g, 3);
			gles.updateFrame();
			gles.endFrame(1);
			gles.copyToTexture(frames[i]);
		}

		this.animator.getName();
		// Clearing the clip keeps the frame-table clips from being saved and replayed by
		// readState.
		this.clipIndex = -1;
	}

	/**
	 * One boolean sets every quality flag: true enables GPU skinning, shadows, slot 9, depth mode
	 * and the colour grid, and false selects CPU skinning and low-poly textures.
	 */
	private void setMode(boolean gpuMode) {
		gpuSkin = gpuMode;
		shadowEnabled = gpuMode;
		slotA = true;
		slotB = true;
		slotC = gpuMode;
		depthMode = gpuMode;
		cpuSkin = !gpuMode;
		hasTexFlag = gpuMode;
		lowPoly = !gpuMode;
	}

	/**
	 * Clears the old layers and particles, builds layers for the scene row of idx, loads the
	 * skeleton and a fresh track, and hides belt child 1 until renderFrame finds the belt joint.
	 * CPU mode then fills the frame cache, and the load ends by snapping to pose 0.
	 */
	public void loadAnimation(int idx) {
		lastEffect = -1;
		clipIndex = -1;
		resetScene();
		int sceneIdx = ResourceStore.getCell(1876, idx, 0);
		this.initNodes(sceneIdx);
		this.skeleton = SceneNode.load(842);
		this.animator = new ListTrack(this.skeleton, "UpperBody", "GlobalSRT", 45);
		this.renderer.setChildIndex(beltNode, 1, 14);
		this.renderer.setChildEnabled(beltNode, 1, false);
		this.renderer.loadLayerNodes();
		if (this.cpuSkin) {
			// frameCache exists only in CPU mode, so it is filled only inside the cpuSkin branch,
			// and only while loaded is false.
			if (!this.loaded) {
				this.drawFrames(this.getCharacter(), this.frameCache);
			}
		}

		this.applyPose(0, -1, true);
	}

	/**
	 * Creates the body, belt, particle, root and head layers in that order, then fills the body
	 * and head layers from row set of table 1397.
	 */
	public void initNodes(int set) {
		renderer.setParam(3, depthMode ? 2 : -1);
		if (gpuSkin) {
			lowerBlend = new MorphBlend();
			upperBlend = new MorphBlend();
			footBlend = new MorphBlend();
		}

		if (hasTexFlag) {
			// The grid texture must be loaded before its width and ints are read; gridCells is
			// kept after the texture is discarded.
			int textureId = ResourceStore.getCell(1397, set, 10);
			ResourceStore.ensureLoaded(textureId);
			gridSize = ResourceStore.getBaseWidth(textureId);
			gridCells = ResourceStore.getInts(textureId);
			ResourceStore.discard(textureId);
		}

		bodyNode = renderer.addLayer(9, 1, 0);
		beltNode = renderer.addLayer(2, 1, 1);
		effects = renderer.getParticles(1321, 1952);
		renderer.addRootLayer();
		headNode = renderer.addLayer(1, 1, 0);

		int textureId;
		int bodySlot = 0;
		// Body slots (0-8)
		for (int i = 0; i < 9; i++) {
			textureId = ResourceStore.getCell(1397, set, i);
			// Active slots with non-negative ids are packed into consecutive children, so if slot
			// 3 is off, slot 4 fills child 3.
			if (textureId >= 0 && isSlotActive(i)) {
				renderer.setChildIndex(bodyNode, bodySlot, textureId);
				if (gpuSkin) {
					if (i == 2) {
						renderer.setAttribute(textureId, upperBlend);
					} else if (i == 7) {
						renderer.setAttribute(textureId, lowerBlend);
					} else if (i == 9) {
						renderer.setAttribute(textureId, footBlend);
					}
				}
				bodySlot++;
			}
		}

		int headSlot = 0;
		// Head slots (9-9)
		for (int i = 9; i < 10; i++) {
			textureId = ResourceStore.getCell(1397, set, i);
			if (textureId >= 0 && isSlotActive(i)) {
				renderer.setChildIndex(headNode, headSlot, textureId);
				if (gpuSkin) {
					if (i == 2) {
						renderer.setAttribute(textureId, upperBlend);
					} else if (i == 7) {
						renderer.setAttribute(textureId, lowerBlend);
					} else if (i == 9) {
						renderer.setAttribute(textureId, footBlend);
					}
				}
				headSlot++;
			}
		}
	}

	/**
	 * Any focused-item dispatch asks the next paint to prune textures.
	 */
	@Override
	protected void dispatchFocusedItem() {
		super.dispatchFocusedItem();
		needsSync = true;
	}

	/**
	 * Poses the skeleton at the current elapsed seconds before the base class runs.
	 */
	@Override
	protected void resolvePageIndex() {
		animator.seek(getElapsedTime() / 1000.0F);
		skeleton.update(skeletonMatrix);
		super.resolvePageIndex();
	}

	/**
	 * Type 3 entries whose match succeeds, or any while fire is held, load column 0 of every row
	 * in table ent[4]; type 4 entries load ent[4] itself.
	 */
	@Override
	protected void preloadEntries() {
		Vector vector = getEntries();
		for (int i = 0, j = vector.size(); i < j; i++) {
			int[] ent = (int[]) vector.elementAt(i);
			int type = ent[1];
			if (type == 3) {
				int group = ent[6];
				if (matchEntry(ent[8], group, this.getCharacter()) || this.fireHeld) {
					int param = ent[4];
					int height = ResourceStore.getBaseHeight(param);
					for (int row = 0; row < height; row++) {
						ResourceStore.ensureLoaded(ResourceStore.getCell(param, row, 0));
					}
				}
			} else if (type == 4) {
				ResourceStore.ensureLoaded(ent[4]);
			}
		}

	}

	/**
	 * renderer is null before createRenderer and after onRelease.
	 */
	@Override
	protected void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		if (renderer != null) {
			renderer.setBounds(x, y, w, h);
		}
	}

	/**
	 * Like playClip, but appends every row of the clip table: the first starts at slotParam ms and
	 * the rest follow in order. The translation is read from the effect row's ints starting at
	 * index 9 and set after applyPoseState resets the matrix, and effectActive makes readState
	 * replay through this method.
	 */
	@Override
	protected void playSequence(int effectParam, int clipIndex, int effectId, int slotParam, int slotParamAlt) {
		this.applyPoseState(effectParam, clipIndex, slotParam, slotParamAlt);
		effectActive = true;
		this.effectId = effectId;
		Vector3 origin = Vector3.obtain();
		origin.set(0.0F, 0.0F, 0.0F);
		int[] vals = ResourceStore.getInts(effectId);
		origin.fromFixed(vals, 9);
		skeletonMatrix.setTranslation(origin);
		int height = ResourceStore.getBaseHeight(clipIndex);

		for (int i = 0; i < height; ++i) {
			int seq = ResourceStore.getCell(clipIndex, i, 0);
			if (i == 0) {
				this.animator.appendClipAt(seq, (float) slotParam / 1000.0F, 1.0F);
			} else {
				this.animator.appendClip(seq, 1.0F);
			}
		}

		Vector3.release(origin);
	}

	/**
	 * Only code 28 holds fire, and every state change reloads the animation on the next paint.
	 */
	@Override
	protected void setState(int code, boolean state) {
		fireHeld = code == 28;
		poseChanged = true;
		super.setState(code, state);
	}

	@Override
	public void handleData(int v, byte[] b) {
		super.handleData(v, b);
	}

	@Override
	public void paint(Graphics graphics) {
		// Blend texture pin or delete requested by onStartBlend or onEndBlend.
		if (pendingTask == 1) {
			pinBlendTextures();
			pendingTask = 0;
		} else if (pendingTask == 2) {
			deleteBlendTextures();
			pendingTask = 0;
		}

		if (started && !transitionDone) {
			startTransition();
		}
		if (transitionDone && needsSync) {
			if (getCurrentState() != 19 && !isStateOn(19)) {
				this.renderer.pruneTextures(5);
			}

			needsSync = false;
		}

		// On each paint in state 5 while unlocked, textures 203 and 400 are deleted.
		if (getCurrentState() == 5 && !isLocked()) {
			this.renderer.deleteTexture(203);
			this.renderer.deleteTexture(400);
		}

		// The reload runs here so layer and texture work happens during painting.
		if (poseChanged) {
			this.loadAnimation(this.levelId);
			poseChanged = false;
		}

		if (saveRequested) {
			saveRequested = false;
			saveState();
		}

		Graphics adaptedGraphics;
		// The first paint asks the renderer for an adapted surface and swaps it in if it differs;
		// later paints use the graphics passed in.
		if (!texturesLoaded) {
			Graphics adaptedCandidate = getGraphics();
			adaptedGraphics = renderer.adaptSurface(adaptedCandidate);
			if (adaptedGraphics != adaptedCandidate) {
				swapGraphics(adaptedGraphics);
			}
			texturesLoaded = true;
		} else {
			adaptedGraphics = graphics;
		}

		// The texture must be applied before the blend is pushed, and the pending effect runs
		// after loadScreenTextures, so its textures are loaded after the screen's.
		if (textureDirty) {
			applyTexture();
			textureDirty = false;
		}
		if (reloadPending) {
			loadScreenTextures();
			reloadPending = false;
		}
		if (pendingEffect >= 0) {
			playEffect(pendingEffect);
			pendingEffect = -1;
		}

		// The camera is pushed after the texture so it applies to the current skeleton state.
		if (blendDirty) {
			blendDirty = false;
			updateBlend();
		}

		// The base painting runs inside a 2D pass, and renderFrame ends and restarts that pass
		// around its 3D work.
		renderer.attachSurface(adaptedGraphics, 0);
		renderer.begin2dPass(adaptedGraphics);
		if (showOverlay) {
			renderFrame(adaptedGraphics);
		}
		super.paint(adaptedGraphics);
		renderer.end2dPass();
		renderer.endFrame(0);
	}

	/**
	 * A state change seen while reading the header reloads the animation right away.
	 */
	@Override
	protected void readHeader(DataInputStream stream) throws IOException {
		super.readHeader(stream);
		if (poseChanged) {
			loadAnimation(this.levelId);
			poseChanged = false;
		}
	}

	/**
	 * Field order must match readState exactly.
	 */
	@Override
	protected void writeState(DataOutputStream stream) throws IOException {
		super.writeState(stream);
		stream.writeInt(poseId);
		stream.writeInt(poseTime);
		stream.writeInt(blendFrame);
		stream.writeInt(blendFrameAlt);
		stream.writeInt(holdFrame);
		stream.writeInt(startTime);
		stream.writeInt(clipIndex);
		stream.writeInt(slotParam);
		stream.writeInt(slotParamAlt);
		stream.writeInt(effectId);
		stream.writeBoolean(effectActive);
		stream.writeInt(effectParam);
	}

	/**
	 * For event type 2, the child widget of type 1 is sized to the full screen.
	 */
	@Override
	protected void onWidgetEvent(Widget w, int type) {
		super.onWidgetEvent(w, type);
		if (type == 2) {
			Widget w2 = w.findByType(1);
			if (w2 != null) {
				w2.setFixedSize(this.screen.getWidth(), this.screen.getHeight());
			}
		}

	}

	/**
	 * Clears layers, prunes textures and empties particles before the base reset.
	 */
	@Override
	protected void resetScene() {
		this.renderer.clearLayers();
		this.renderer.pruneTextures(1);
		if (this.effects != null) {
			this.effects.clear();
		}

		super.resetScene();
	}

	/**
	 * The beat comes from the round session while it runs, otherwise from the song's beat map once
	 * loaded, otherwise two beats per second of elapsed time.
	 */
	@Override
	protected void onUpdate() {
		super.onUpdate();
		float time = (float) getElapsedTime() / 1000.0F;
		float beatTime = (float) getElapsedTime() / 500.0F;
		if (this.isRoundRunning()) {
			beatTime = this.session.beatPosition;
		} else if (loaded && songIndex >= 0) {
			beatTime = BeatTracker.beatForTime(this.songIndex, (long) (getElapsedTime() - this.levelStartTime));
		}

		int sinValue = FixedMath.sinLookup((int) (1024.0F * beatTime));
		int wave;
		if (gpuSkin) {
			wave = FixedMath.cosLookup((int) (beatTime / 16.0F * 1024.0F));
			// (sin(beat) + cos(beat/16) + 1024) / 2; with both lookups at 0 the blend is 512.
			upperBlend.setValue(0, 1, (sinValue + wave + 1024) >> 1);
			wave = FixedMath.sinLookup((int) (128.0F * time));
			footBlend.setValue(0, 1, 512 + wave / 2);
			if (this.gainTable != null) {
				int sampleIndex = -1;
				if (this.isRoundRunning()) {
					// One gain sample per 100 ms, clamped to the table; 2350 ms reads sample 23.
					sampleIndex = FixedMath.clamp(this.session.timeMs / 100, 0, this.gainTable.length - 1);
				} else if (this.songIndex >= 0) {
					sampleIndex = FixedMath.clamp((this.getElapsedTime() - this.levelStartTime) / 100, 0, this.gainTable.length - 1);
				}

				int gain = 0;
				if (sampleIndex >= 0) {
					int pulse = FixedMath.cosLookup((int) (2048.0F * beatTime));
					// Pulses below 900 are zeroed so gain only shows near beat peaks.
					if (pulse < 900) {
						pulse = 0;
					}

					// The byte is sign-extended before the mask, so a byte of -1 gives 1020, which
					// is above 1000 and is used directly whatever the pulse.
					int gainValue = this.gainTable[sampleIndex] & 1020;
					gain = pulse * gainValue >> 10;
					if (gainValue > 1000) {
						gain = gainValue;
					}
				}

				lowerBlend.setValue(0, 1, gain);
			}
		}

		animator.seek(time);
		skeleton.update(skeletonMatrix);
		if (this.effects != null) {
			int slot;
			Vec3 rhand;
			// At combo 6 or more in GPU mode, particles spawn at both hands and feet each update,
			// using slot 1 for combo 6, 0 for 7, 3 for 8 and 2 above.
			if (this.isRoundRunning() && !this.cpuSkin && this.session.getComboLevel() >= 6) {
				rhand = Vec3.obtain();
				Vec3 handl = Vec3.obtain();
				Vec3 footr = Vec3.obtain();
				Vec3 footl = Vec3.obtain();
				long comboStep = this.session.getComboLevel() - 6;
				slot = 2;
				if (comboStep == 0L) {
					slot = 1;
				} else if (comboStep == 1L) {
					slot = 0;
				} else if (comboStep == 2L) {
					slot = 3;
				}

				this.readJointPosition(this.getSkeleton(), "RHand", rhand);
				this.readJointPosition(this.getSkeleton(), "LHand", handl);
				this.readJointPosition(this.getSkeleton(), "RFootBone2", footr);
				this.readJointPosition(this.getSkeleton(), "LFootBone2", footl);
				this.effects.spawn(slot, rhand);
				this.effects.spawn(slot, handl);
				this.effects.spawn(slot, footr);
				this.effects.spawn(slot, footl);
				Vec3.release(footl);
				Vec3.release(footr);
				Vec3.release(handl);
				Vec3.release(rhand);
			}

			// Rolls 1, 3, 5 and 7 spawn particle slots 11 to 14 at a random x with z at -16384.
			if (this.randomEffects) {
				int roll = FixedMath.randomInRange(0, 30);
				rhand = new Vec3(FixedMath.randomInRange(-12288, 12288), 0, -16384);
				if (roll == 1) {
					this.effects.spawn(11, rhand);
				} else if (roll == 3) {
					this.effects.spawn(12, rhand);
				} else if (roll == 5) {
					this.effects.spawn(13, rhand);
				} else if (roll == 7) {
					this.effects.spawn(14, rhand);
				}
			}

		}

		int color;
		int red;
		int green;
		int blue;
		if (this.hasTexFlag && this.gridCells != null) {
			Vec3 bodyPos = Vec3.obtain();
			readJointPosition(this.getSkeleton(), "UpperBody", bodyPos);
			color = this.cellOf(bodyPos);
			// Each colour byte is scaled by 8, so red 128 gives 1024; columns 4-6 take the full
			// values and columns 1-3 half.
			red = (16711680 & color) >> 13;
			green = (65280 & color) >> 5;
			blue = (color & 255) << 3;
			ResourceStore.setCell(1948, 0, 4, red);
			ResourceStore.setCell(1948, 0, 5, green);
			ResourceStore.setCell(1948, 0, 6, blue);
			ResourceStore.setCell(1948, 0, 1, red >> 1);
			ResourceStore.setCell(1948, 0, 2, green >> 1);
			ResourceStore.setCell(1948, 0, 3, blue >> 1);
			Vec3.release(bodyPos);
		} else {
			ResourceStore.setCell(1948, 0, 1, 512);
			ResourceStore.setCell(1948, 0, 2, 512);
			ResourceStore.setCell(1948, 0, 3, 512);
			ResourceStore.setCell(1948, 0, 4, 1024);
			ResourceStore.setCell(1948, 0, 5, 1024);
			ResourceStore.setCell(1948, 0, 6, 2048);
		}

		if (this.effects != null) {
			// Particle life step follows the volume before particles advance.
			this.effects.setLifeStep(this.volume);
			this.effects.advance();
		}

	}

	/**
	 * Pinning is deferred to the next paint.
	 */
	@Override
	protected void onStartBlend() {
		pendingTask = 1;
	}

	/**
	 * Deleting is deferred to the next paint.
	 */
	@Override
	protected void onEndBlend() {
		pendingTask = 2;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Texture 400 is dropped before the base resize.
	 */
	@Override
	protected void onResize(int w, int h) {
		if (this.renderer != null) {
			this.renderer.deleteTexture(400);
		}

		super.onResize(w, h);
	}

	/**
	 * After restoring, a saved clip is replayed through playSequence or playClip, matching how it
	 * was started.
	 */
	@Override
	protected void readState(DataInputStream stream) throws IOException {
		super.readState(stream);
		poseId = stream.readInt();
		poseTime = stream.readInt();
		blendFrame = stream.readInt();
		blendFrameAlt = stream.readInt();
		holdFrame = stream.readInt();
		startTime = stream.readInt();
		clipIndex = stream.readInt();
		slotParam = stream.readInt();
		slotParamAlt = stream.readInt();
		effectId = stream.readInt();
		effectActive = stream.readBoolean();
		effectParam = stream.readInt();
		if (clipIndex >= 0) {
			if (effectActive) {
				playSequence(effectParam, clipIndex, effectId, slotParam, slotParamAlt);
			} else {
				playClip(effectParam, clipIndex, slotParam, slotParamAlt);
			}
		}

	}

	@Override
	protected boolean handleEvent(int eventType, int code, int subType) {
		return super.handleEvent(eventType, code, subType);
	}

	/**
	 * Appends one clip starting slot ms into the track.
	 */
	@Override
	protected void playClip(int param, int clip, int slot, int slotAlt) {
		effectActive = false;
		this.applyPoseState(param, clip, slot, slotAlt);
		this.animator.appendClipAt(clip, (float) slot / 1000.0F, 1.0F);
	}

	@Override
	protected void onInit() {
		super.onInit();
	}

	/**
	 * Records the clip, recomputes scale, marks the texture for the next paint, resets the
	 * skeleton matrix and loads the track with slotAlt.
	 */
	protected void applyPoseState(int param, int clip, int slot, int slotAlt) {
		this.clipIndex = clip;
		this.effectParam = param;
		this.slotParam = slot;
		this.slotParamAlt = slotAlt;
		this.scale = this.scaleOf(param);
		this.textureDirty = true;
		this.skeletonMatrix.setIdentity();
		this.animator.getName();
		this.animator.load(slotAlt);
	}

	/**
	 * Screen textures reload on the next paint; in GPU mode the gain table comes from column 3 and
	 * is null when that id is negative.
	 */
	@Override
	protected void onStateChange(int idx, int i, int j) {
		this.reloadPending = true;
		int tableId;
		if (this.gpuSkin) {
			tableId = ResourceStore.getCell(346, idx, 3);
			this.gainTable = null;
			if (tableId >= 0) {
				this.gainTable = ResourceStore.getBytesOf(tableId);
			}
		}

		super.onStateChange(idx, i, j);
	}

	/**
	 * Ends the caller's 2D pass to render 3D, then leaves a 2D pass open for the base class.
	 */
	@Override
	protected void renderFrame(Graphics g) {
		renderer.end2dPass();
		renderer.setSequence(1935, 0);
		Clip state;
		int framep;
		AffineMatrix m;
		Vector3 tv;
		if (this.usesFrameCache()) {
			renderer.endFrame(1);
			renderer.attachSurface(g, 3);
			renderer.begin2dPass(g);
			// One call in four shows a cached frame and the rest show an overlay image.
			if (randomBelow(4) == 0) {
				float beat = session.beatPosition;
				framep = (int) (beat / 4.0F);
				// beat/4 picks the frame and the remainder over those 4 beats maps to 0..2048;
				// under 256, the first half beat, the previous frame fades out over it. At beat
				// 8.2, frame 2 and remainder 102 give alpha 153.
				int blendTimeRemainder = (int) ((beat - (float) framep * 4.0F) / 2.0F * 1024.0F);
				if (blendTimeRemainder < 256) {
					int leftAlpha = 255 - blendTimeRemainder;
					int curIndex = framep % this.frameCache.length;
					int prevIndex = (framep - 1) % this.frameCache.length;
					// Java's % keeps the sign, so frame 0 gives -1, wrapped to the last slot.
					if (prevIndex < 0) {
						prevIndex += this.frameCache.length;
					}

					int currentTexture = this.frameCache[curIndex];
					int prevTexture = this.frameCache[prevIndex];
					drawOverlay(g, currentTexture, 255);
					drawOverlay(g, prevTexture, leftAlpha);
				} else {
					drawOverlay(g, this.frameCache[framep % this.frameCache.length], 255);
				}
			} else {
				int overlayId;
				if (this.fireHeld) {
					overlayId = 540;
				} else {
					overlayId = ResourceStore.getCell(1922, this.itemIndex, 12);
				}

				g.setColor(-1);
				g.drawImageAt(overlayId, this.screen.getCenterX(), this.screen.getCenterY(), 3);
			}

			g.flush();
		} else {
			state = this.animator.getState();
			if (state != null) {
				// Belt child 1 follows the belt joint's scaled transform when the joint exists
				// with flags, and is hidden otherwise.
				SceneNode node = this.animator.getLocalTransform().find("skeleton_belt");
				if (node != null && node.hasFlags()) {
					m = AffineMatrix.acquireCopy(node.getWorldTransform());
					tv = Vector3.obtain();
					m.getTranslation(tv);
					tv.scale(this.scale);
					m.setTranslation(tv);
					this.renderer.drawFrame(this.beltNode, 1, m);
					this.renderer.setChildEnabled(this.beltNode, 1, true);
					Vector3.release(tv);
					AffineMatrix.release(m);
				} else {
					this.renderer.setChildEnabled(this.beltNode, 1, false);
				}
			}

			this.renderer.setLayerHidden(this.beltNode, state != null);
			// The previous light slot is passed to releaseLight before setupLight replaces it.
			if (this.hasTexFlag) {
				this.renderer.releaseLight(this.light1);
				this.renderer.releaseLight(this.light0);
				this.light1 = this.renderer.setupLight(1948, 1);
				this.light0 = this.renderer.setupLight(1948, 0);
			}

			this.refreshPose();
			this.renderer.attachSurface(g, 3);
			// The shadow light uses row 2 of table 1948, with columns 10 and 11 rotating over
			// elapsed/4.
			if (this.shadowEnabled) {
				ResourceStore.setCell(1948, 2, 7, 2000);
				ResourceStore.setCell(1948, 2, 8, 2000);
				ResourceStore.setCell(1948, 2, 9, -1500);
				Vec3 poseDelta = Vec3.obtainCopy(this.cameraLookAt);
				poseDelta.subtract(this.cameraPos);
				framep = this.getElapsedTime() / 4;
				ResourceStore.setCell(1948, 2, 10, FixedMath.sinLookup(framep) - 2000);
				ResourceStore.setCell(1948, 2, 11, FixedMath.cosLookup(framep) - 2000);
				ResourceStore.setCell(1948, 2, 12, 1500);
				Vec3.release(poseDelta);
				this.renderer.releaseLight(this.light2);
				this.light2 = this.renderer.setupLight(1948, 2);
			}

			// The 3D frame is drawn, then a fresh 2D pass is opened for the base renderFrame.
			this.renderer.updateFrame();
			this.renderer.endFrame(1);
			this.renderer.attachSurface(g, 0);
			this.renderer.begin2dPass(g);
		}

		super.renderFrame(g);
	}

	@Override
	public void onEnter(int itemIndex) {
		super.onEnter(itemIndex);
	}

	/**
	 * The effect plays on the next paint, only after the transition and outside state 19.
	 */
	@Override
	protected void onSlotSelected(int v, int effect) {
		super.onSlotSelected(v, effect);
		if (this.transitionDone && !this.isStateOn(19) && effect != -1) {
			this.pendingEffect = effect;
		}

	}

	/**
	 * Nulling the renderer makes setBounds and onResize skip it.
	 */
	@Override
	protected void onRelease() {
		super.onRelease();
		if (this.renderer != null) {
			renderer.destroy();
			renderer = null;
		}

	}

	@Override
	protected void onFrameStep(int id, int state) {
		// Skipped when cpuSkin is set and isRoundRunning is true.
		if (!this.cpuSkin || !this.isRoundRunning()) {
			// Otherwise snaps immediately to pose id with state as its duration.
			this.applyPose(id, state, true);
		}

	}

	/**
	 * Command 3 plays event 1746 at the current time, passing true in GPU mode.
	 */
	@Override
	protected void onCommand(int cmdId) {
		if (cmdId == 3) {
			this.playEvent(1746, this.getElapsedTime(), !this.cpuSkin);
		} else {
			super.onCommand(cmdId);
		}

	}

	/**
	 * The renderer is created by class name and configured right after; it stays null until this
	 * runs.
	 */
	@Override
	protected void createRenderer() {
		super.createRenderer();
		renderer = (Scene) this.createObject("render3d.opengles.RendererGLES10");
		renderer.setParam(2, 1948);
		renderer.setParam(0, 1395);
		renderer.setParam(1, 1320);
		renderer.setParam(4, -536870912);
	}
}
