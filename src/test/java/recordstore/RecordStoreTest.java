/*
 * Checks that ResourceStore writes records to files and reads them back, with takeError reporting
 * 0 after success and 1 for a missing record.
 */
package recordstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.host.HostActivity;
import engine.ResourceStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
    @Test
    public void savedRecordIsReadBackFromItsFile() {
        HostActivity.install();
        ResourceStore.saveRecord("slot", new byte[] {1, 2, 3});
        // The second save replaces the first, so reading back gives these two bytes, not 1, 2, 3.
        ResourceStore.saveRecord("slot", new byte[] {9, (byte) 0xff});
        assertEquals(0, ResourceStore.takeError());

        assertArrayEquals(new byte[] {9, (byte) 0xff}, ResourceStore.readBytes("slot"));
        assertEquals(0, ResourceStore.takeError());
        // A name never saved gives null and sets error 1.
        assertNull(ResourceStore.readBytes("none"));
        assertEquals(1, ResourceStore.takeError());
    }
}
