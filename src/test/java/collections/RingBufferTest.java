/*
 * Checks that a RingBuffer filled to its capacity of 3 and advanced three times saves and loads
 * with all three elements in order.
 */
package collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RingBufferTest {
    @Test
    public void fullBufferSavesAndLoadsAllElements() throws Exception {
        RingBuffer ring = new RingBuffer(3);
        for (int i = 0; i < 3; i++) {
            ring.set(i, new int[] {i + 1});
        }
        // Three advances over three slots leave the buffer full.
        ring.advance();
        ring.advance();
        ring.advance();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ring.save(new DataOutputStream(bytes));
        RingBuffer loaded = RingBuffer.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            // Each loaded element matches the one set at the same index.
            assertArrayEquals(new int[] {i + 1}, (int[]) loaded.get(i));
        }
    }
}
