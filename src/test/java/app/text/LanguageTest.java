/*
 * Checks language selection and loading. One test forces the language menu through the activity's
 * config and a device locale, and expects the device language preselected. The other shows that a
 * missing string file throws, and that the same call succeeds once the file exists.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.host.ActivityBase;
import app.host.HostActivity;
import engine.GameBridge;
import engine.ResourceStore;
import engine.TestCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /** A game activity whose descriptor forces the language menu. */
    public static class MenuActivity extends HostActivity {
        @Override
        public String readConfig(String key) {
            // Only the Force-Locale key gets an answer; every other key reads as unset.
            return "Force-Locale".equals(key) ? "menu" : null;
        }
    }

    @Test
    public void menuPreselectsTheDeviceLanguageToBeConfirmed() {
        ActivityBase.activity = Robolectric.buildActivity(MenuActivity.class).create().get();
        // Set before the call and cleared in finally, so later tests never see this locale.
        System.setProperty("microedition.locale", "fr-FR");
        try {
            // the device's "fr" is line 1, preselected as -2
            int chosen = new LocaleVariantSelector().selectVariant(new GameBridge(), new String[] {"en", "fr", "de"}, -1, false);
            assertEquals(-2, chosen);
        } finally {
            System.clearProperty("microedition.locale");
        }
    }

    @Test
    public void aMissingLanguageFailsAndLoadsWhenCalledAgain() throws Exception {
        ResourceStore.reset();
        StringResources.reset();
        TestCanvas canvas = new TestCanvas();
        // No file is stored yet, so setLanguage fails; the same call is repeated below once the
        // data exists.
        assertThrows(RuntimeException.class, () -> StringResources.setLanguage(0));
        // now there (a 6-byte blob record), with fewer strings than the 40 templates
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeShort(1);
        out.writeShort(6);
        out.writeShort(1);
        out.writeUTF("Hi");
        // Stored under the path that ResourceStore.binPath gives for 1282, which setLanguage(0)
        // then finds.
        canvas.files.put(ResourceStore.binPath(1282), bytes.toByteArray());
        StringResources.setLanguage(0);
        // String 0 is the single string written, "Hi".
        assertEquals("Hi", StringResources.getString(0));
    }
}
