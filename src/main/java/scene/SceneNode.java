/*
 * Holds a tree of named nodes read from a resource block, each with a local transform and an
 * optional translation and rotation override. load reads the header and then the whole tree
 * through read. update pushes the parent world transform down the tree, composing each node's
 * local or overridden transform. setFlags allocates the override storage, clearState resets it,
 * and state[0] selects which overrides update applies.
 */
package scene;

import engine.ResourceStore;
import geometry.AffineMatrix;
import geometry.Quaternion;
import geometry.Vector3;
import java.io.DataInputStream;
import java.io.IOException;

public class SceneNode {
    private int flags;

    private String name = "unnamed";

    private SceneNode[] children;

    private AffineMatrix worldTransform = new AffineMatrix();
    private AffineMatrix localTransform = new AffineMatrix();
    private AffineMatrix pose;

    private int[] state;
    private Vector3 translation;
    private Quaternion rotation;

    /**
     * Returns null if the first readInt fails and a partly read tree if a later read fails; the
     * stream is closed either way.
     */
    public static SceneNode load(int blockId) {
        DataInputStream in = ResourceStore.openBlock(blockId);
        SceneNode node = null;
        try {
            in.readInt();
            node = new SceneNode();
            node.read(in, true);
        } catch (IOException e) {

        } finally {
            ResourceStore.closeQuietly(in);
        }
        return node;
    }

    /**
     * Searches depth-first, parent before children; the first match in that order wins, so a
     * duplicate name hides later nodes.
     */
    public SceneNode find(String name) {
        SceneNode found;
        if (this.name.equals(name)) {
            found = this;
        } else {
            SceneNode[] kids = children;
            int count = kids.length;
            int i = 0;
            found = null;
            for (; i < count; i++) {
                SceneNode candidate = kids[i].find(name);
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return found;
    }

    public void reset() {
        flags = 0;
        SceneNode[] kids = children;
        int count = kids.length;
        int i = 0;
        for (; i < count; i++) {
            kids[i].reset();
        }
    }

    /**
     * worldTransform becomes the given parent transform multiplied by this node's pose, and the
     * children receive the result. With overrides active, pose starts as a copy of localTransform;
     * bit 2 of state[0] replaces its rotation and bit 1 its translation, so state[0] of 0 gives
     * the plain local transform.
     */
    public void update(AffineMatrix transform) {
        worldTransform.copyFrom(transform);
        if (flags != 0) {
            int stateFlags = state[0];
            AffineMatrix pose = this.pose;
            pose.copyFrom(localTransform);


            if ((stateFlags & 2) != 0) {
                pose.setRotation(rotation, false);
            }

            if ((stateFlags & 1) != 0) {
                pose.setTranslation(translation);
            }

            worldTransform.multiply(pose);
        } else {
            worldTransform.multiply(localTransform);
        }

        SceneNode[] kids = children;
        int count = kids.length;
        int i = 0;

        for (; i < count; i++) {
            kids[i].update(worldTransform);
        }
    }

    /**
     * Layout: a UTF name, a skipped int, an int that must be 1 for a transform to follow, then,
     * when deep, a child count and each child in the same layout. Without the marker,
     * localTransform keeps its previous value.
     */
    public void read(DataInputStream in, boolean deep) throws IOException {
        name = in.readUTF();
        in.readInt();
        if (in.readInt() == 1) {
            localTransform = new AffineMatrix(in);
        }

        if (deep) {
            int childCount = in.readInt();
            children = new SceneNode[childCount];
            int i = 0;

            for (int count = childCount; i < count; i++) {
                SceneNode child = new SceneNode();
                children[i] = child;
                child.read(in, deep);
            }
        }
    }

    /**
     * Zero clears all flags; other values are ORed in. Storage is allocated on first need and
     * kept, so update can rely on pose and state whenever flags is non-zero.
     */
    public void setFlags(int newFlags) {
        if (newFlags == 0) {
            this.flags = newFlags;
        } else {
            flags |= newFlags;

            if ((newFlags & 1) != 0 && translation == null) {
                translation = new Vector3();
            }

            if ((newFlags & 2) != 0 && rotation == null) {
                rotation = new Quaternion();
            }

            if (pose == null) {
                pose = new AffineMatrix();
                state = new int[1];
            }
        }
    }

    public boolean hasFlags() {
        return flags != 0;
    }

    /**
     * Null until setFlags has set bit 1.
     */
    public Vector3 getTranslation() {
        return translation;
    }

    /**
     * Null until setFlags has set bit 2.
     */
    public Quaternion getRotation() {
        return rotation;
    }

    /**
     * Null until setFlags is called with a non-zero value.
     */
    public int[] getState() {
        return state;
    }

    /**
     * Resets translation to zero, rotation to (1,0,0,0) and the state bits throughout the subtree;
     * a node with no flags is left alone, but its children are still visited.
     */
    public void clearState() {
        if ((flags & 1) != 0) {
            translation.set(0f, 0f, 0f);
        }

        if ((flags & 2) != 0) {
            rotation.set(1f, 0f, 0f, 0f);
        }

        if (flags != 0) {
            state[0] = 0;
        }

        SceneNode[] kids = children;
        int count = kids.length;
        int i = 0;

        for (; i < count; i++) {
            kids[i].clearState();
        }
    }

    public String getName() {
        return name;
    }

    public AffineMatrix getLocalTransform() {
        return localTransform;
    }

    public AffineMatrix getWorldTransform() {
        return worldTransform;
    }

    public SceneNode[] getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return name + ":\n" + localTransform;
    }
}
