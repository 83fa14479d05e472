/*
 * Checks BinaryHeap saving and loading, behaviour when a key reaches Integer.MAX_VALUE, and
 * clearing. A saved heap is loaded and saved again, so the second save shows what the load
 * rebuilt. A daemon thread with a five-second join turns an offer that never returns into a
 * failure.
 */
package collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BinaryHeapTest {
    /**
     * Writes the heap through its own save into an in-memory byte array.
     */
    private static byte[] save(BinaryHeap heap) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        heap.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void saveAndLoadKeepCapacityOrderAndValues() throws Exception {
        BinaryHeap heap = new BinaryHeap(3, -1);
        heap.offer(5, new int[] {50});
        heap.offer(2, new byte[] {20});
        heap.offer(9, null);
        byte[] saved = save(heap);
        BinaryHeap loaded = BinaryHeap.load(new DataInputStream(new ByteArrayInputStream(saved)));
        byte[] again = save(loaded);
        // The first int of the second save is 3, matching the first heap's capacity.
        assertEquals(3, new DataInputStream(new ByteArrayInputStream(again)).readInt());
        // Keys come out as 2, 5 and then 9, and each value keeps its own type through the save and
        // load.
        assertEquals(2, loaded.peekKey());
        assertEquals(20, ((byte[]) loaded.poll())[0]);
        assertEquals(50, ((int[]) loaded.poll())[0]);
        assertEquals(9, loaded.peekKey());
    }

    @Test
    public void keyEqualToTheSentinelStopsAtTheRoot() throws Exception {
        BinaryHeap heap = new BinaryHeap(2, 1);
        // Run on its own thread, so an offer that never returns leaves the thread alive and fails
        // the assertion.
        Thread offer = new Thread(() -> heap.offer(Integer.MAX_VALUE, "max"));
        offer.setDaemon(true);
        offer.start();
        offer.join(5000);
        assertFalse("offer still climbing", offer.isAlive());
        heap.offer(3, "three");
        // In this heap the MAX_VALUE entry sits at the root ahead of 3 and is polled first.
        assertEquals(Integer.MAX_VALUE, heap.peekKey());
        assertEquals("max", heap.poll());
        assertEquals(3, heap.peekKey());
    }

    @Test
    public void clearDropsEveryEntry() {
        BinaryHeap heap = new BinaryHeap(2, 1);
        heap.offer(4, "a");
        heap.offer(7, "b");
        heap.clear();
        assertTrue(heap.isEmpty());
        // Every slot of the three-slot values array must be null again.
        assertArrayEquals(new Object[3], (Object[]) ReflectionHelpers.getField(heap, "values"));
    }
}
