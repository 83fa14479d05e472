/*
 * Checks that IntHashMap removals hold when keys share a chain, that the iterator sees no removed
 * keys, and that overwriting a key does not grow the key array.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IntHashMapTest {
    @Test
    public void removedKeyStaysRemovedAndOverwritesDoNotCount() {
        IntHashMap map = new IntHashMap(5); // capacity 17: keys 1 and 18 share a chain
        map.put(1, "a");
        map.put(18, "b");
        // Removes the head of the chain while 18 stays behind it.
        map.remove(1);
        map.put(18, "c");
        map.remove(18);
        assertNull(map.get(18));
        int keys = 0;
        map.resetIterator();
        // After both removals the iterator must find no key at all.
        while (map.hasNext()) {
            map.next();
            keys++;
        }
        assertEquals(0, keys);

        for (int i = 0; i < 20; i++) {
            // Twenty writes to one key keep a single entry holding the last value.
            map.put(7, "v" + i);
        }
        assertEquals("v19", map.get(7));
        // overwrites are not new entries, so they never make the table grow
        assertEquals(17, ((int[]) ReflectionHelpers.getField(map, "keys")).length);
    }
}
