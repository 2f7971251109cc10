/*
 * Walks the English menus by key presses against one booted MIDlet, the tests running in name
 * order so that the exit test comes last. The class setup boots and picks the first language;
 * choose sets the cursor field directly and presses SELECT, which spares the tests any arrow
 * navigation. Later tests check the option toggles and their stored values, and that the play menu
 * follows the progress field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menus in English, through the keys; the last test ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
        // Picks the first language, whose text path a_ checks.
        Host.press(Host.SELECT);
    }

    static String[] labels() throws Exception {
        return (String[]) Host.get("menuLabels");
    }

    static void choose(int entry) throws Exception {
        Host.set("menuCursor", entry);
        Host.press(Host.SELECT);
    }

    @Test
    public void a_languageOpensItsMainMenu() throws Exception {
        assertEquals("/text/lang1/", Host.get("textPath"));
        assertEquals(0, Host.screen());
        assertArrayEquals(new String[] {"Play", "Help", "Options", "About"}, labels());
        assertEquals("Select", Host.get("title"));
        assertEquals("Exit", Host.get("subtitle"));
        assertEquals("v 1.0.0", Host.get("versionText"));
    }

    @Test
    public void b_helpPageAndBack() throws Exception {
        choose(1);
        assertEquals(1, Host.screen());
        assertTrue(labels()[0].startsWith("Lead Alpha and Bravo, four soldiers each.\n\n5: move."));
        Host.press(Host.BACK);
        assertEquals(0, Host.screen());
    }

    @Test
    public void c_aboutScrollsThenNextPageAndBack() throws Exception {
        choose(3);
        assertEquals(3, Host.screen());
        assertEquals("More", Host.get("title"));
        // The about page scrolls through menuTimer, which must grow across one frame.
        int timer = (Integer) Host.get("menuTimer");
        Host.frame();
        assertTrue((Integer) Host.get("menuTimer") > timer);
        Host.press(Host.SELECT);
        assertEquals(11, Host.screen());
        assertTrue(labels()[0].startsWith("Thanks for playing."));
        Host.press(Host.BACK);
        assertEquals(0, Host.screen());
    }

    @Test
    public void d_optionsToggleAndAreStored() throws Exception {
        choose(2);
        assertEquals(2, Host.screen());
        assertArrayEquals(new String[] {"Music", "Vibration"}, labels());
        // The same array is read after the toggles, so the checks need the game to change its
        // entries in place.
        boolean[] options = (boolean[]) Host.get("soundOptions");
        Host.press(Host.SELECT);
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        assertFalse(options[0]);
        assertFalse(options[1]);
        Host.press(Host.BACK);
        assertEquals(0, Host.screen());
        // what the next start's constructor reads back
        options[0] = options[1] = true;
        // Passing false reads the stored options back, replacing the two trues with the falses
        // that the toggles saved.
        Host.call("persistOptions", false);
        assertFalse(options[0]);
        assertFalse(options[1]);
    }

    @Test
    public void e_playMenuOffersContinueOnlyWithProgress() throws Exception {
        choose(0);
        assertEquals(4, Host.screen());
        assertArrayEquals(new String[] {"New game"}, labels());
        Host.press(Host.BACK);
        Host.set("progress", (byte) 1);
        choose(0);
        assertArrayEquals(new String[] {"New game", "Continue"}, labels());
        Host.press(Host.BACK);
        // Progress is reset, so the tests that follow start without Continue.
        Host.set("progress", (byte) 0);
        assertEquals(0, Host.screen());
    }

    @Test
    public void z_backAsksToExitNoReturnsYesEnds() throws Exception {
        Host.press(Host.BACK);
        assertEquals(12, Host.screen());
        assertEquals("Exit the game?", labels()[0]);
        // BACK on the exit question answers no.
        Host.press(Host.BACK);
        assertEquals(0, Host.screen());
        Host.press(Host.BACK);
        // Pressed without Host.press, whose frame wait would time out once the MIDlet has ended
        // and gameTime stops changing.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Host.SELECT);
        // The MIDlet is gone once the current one is no longer the game's Midlet class.
        Host.waitFor("the host's launcher", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Midlet"), 5000);
    }
}
