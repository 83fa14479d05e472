/*
 * Lets engine tests serve resources from an in-memory map and turns off painting, updates and
 * setup, so only input and sound logic run.
 */
package engine;

import core.graphics.Graphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A game canvas for tests: it reads its files from memory and draws and updates nothing.
 */
public class TestCanvas extends GameCanvas {
    public final Map<String, byte[]> files = new HashMap<>();

    @Override
    public InputStream openAsset(String name) {
        byte[] data = files.get(name);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /** Stores an int table (record tag 4) as the file of the slot, then loads it. */
    public void putTable(int slot, int columns, int... cells) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4);
        out.writeShort(columns);
        // Rows are cells.length / columns; a 7-column, 7-cell row gives a 6-byte header followed
        // by 28 bytes of ints.
        out.writeShort(cells.length / columns);
        for (int cell : cells) {
            out.writeInt(cell);
        }
        files.put(ResourceStore.binPath(slot), bytes.toByteArray());
        // Stored under the store's own path for the slot, so ensureLoaded parses it like any asset
        // file.
        ResourceStore.ensureLoaded(slot);
    }

    @Override
    protected void paint(Graphics g) {
    }

    @Override
    protected void updateGame() {
    }

    @Override
    protected void setupGame() {
    }
}
