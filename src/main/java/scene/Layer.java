/*
 * Holds one layer's frames, child mask, draw mode, flags and update stamp.
 */
package scene;

public class Layer
{
    public int childCount;
    public Frame[] children;
    public boolean hidden;
    public int mode;
    public int flags;
    int groupId;
    int lastUpdate;
    public int state;
    public boolean[] childEnabled;
    int slot = -1;
}
