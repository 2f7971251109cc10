/*
 * Checks the language menu shown at boot and the cursor moving on it, and that each named button
 * of the emulated device sends the key code the game reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
    }

    @Test
    public void languageMenuListsTheFiveNamesAndTheCursorMoves() throws Exception {
        assertArrayEquals(new String[] {"English", "Deutsch", "Fran\u0088ais", "Italiano", "Espa\u008bol"},
                (Object[]) Host.get("menuLabels"));
        assertEquals(0, Host.get("menuCursor"));
        Host.press(Host.DOWN);
        assertEquals(1, Host.get("menuCursor"));
        Host.press(Host.UP);
        assertEquals(0, Host.get("menuCursor"));
    }

    @Test
    public void handsetSendsTheCodesTheGameReads() {
        assertEquals("FSW handset", DeviceFactory.getDevice().getName());
        String[] names = {"SOFT1", "SOFT2", "UP", "DOWN", "LEFT", "RIGHT", "5", "ASTERISK", "POUND"};
        // Paired by index with names: SOFT1 sends -1, UP sends -59 and 5 sends 53.
        int[] codes = {-1, -4, -59, -60, -61, -62, 53, 42, 35};
        Vector<?> buttons = DeviceFactory.getDevice().getButtons();
        int found = 0;
        // found counts every button whose name matches, so the last check needs as many matches as
        // there are names.
        for (int i = 0; i < names.length; i++) {
            for (Object b : buttons) {
                if (((J2SEButton) b).getName().equals(names[i])) {
                    assertEquals(names[i], codes[i], ((J2SEButton) b).getKeyCode());
                    found++;
                }
            }
        }
        assertEquals(names.length, found);
    }
}
