/*
 * Drives one running game through Host in a fixed name order, so each test starts where the one
 * before it stopped. The first test plays mission 0 to the sitrep save and keeps the game state as
 * text in saved. The next tests quit through the in-mission menu, continue from the save and
 * compare against that text. The rest hide and show the canvas, let the mission fail and load the
 * save, then quit to the main menu. Running any test alone, or in another order, leaves it without
 * the screen or save it expects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Saving at the sitrep, the in-mission menu, continuing, the hidden canvas and loading after a failure. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Written by a_theSitrepSavesTheMission and compared by c_continueRestoresTheSavedMission and
     * e_aFailedMissionOffersTheSaveAndLoadsIt, so those two only mean something after a_ has run
     * in the same class run.
     */
    static String saved;

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
        // Accepts the entry under the cursor on the first menu after boot, so the tests start past
        // it.
        Host.press(Host.SELECT);
    }

    /** What persistGame keeps, as text. */
    static String state() throws Exception {
        // Each unit gives five space-separated fields and each entity gives "posX,active" or "-"
        // when null; alphaSide and ammo[0] are appended with no space, for example false and 3 end
        // the text as "false3".
        StringBuilder b = new StringBuilder();
        for (Object u : Host.array("units")) {
            for (String f : new String[] {"posX", "posY", "facing", "health", "kind"}) {
                b.append(Host.field(u, f)).append(' ');
            }
        }
        for (Object e : Host.array("entities")) {
            b.append(e == null ? "-" : Host.field(e, "posX") + "," + Host.field(e, "active")).append(' ');
        }
        return b.append(Host.get("alphaSide")).append(((int[]) Host.get("ammo"))[0]).toString();
    }

    /**
     * Putting an empty Form on the display takes the canvas off screen, and putting it back shows
     * it again; the frame after each swap lets the game react before the next step.
     */
    static void hideAndShowTheCanvas() throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Object canvas = display.getCurrent();
        display.setCurrent(new Form(""));
        Host.frame();
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Host.frame();
    }

    @Test
    public void a_theSitrepSavesTheMission() throws Exception {
        Host.play(0);
        Host.order(80, 20, 80, 40);
        // Key code 49 is the digit 1 key in MIDP.
        Host.press(49);
        // Waits up to 20000 ms for missionStage to reach 2, the stage the sitrep save leaves.
        Host.waitFor("the save", () -> (Integer) Host.get("missionStage") == 2, 20000);
        saved = state();
        assertEquals("Continue", Host.get("subtitle"));
        assertEquals((byte) 2, Host.get("progress"));
        assertNull(Host.entity(80, 20));
        // The false argument opens the store without creating it, so this fails unless the save
        // wrote "rec.dat"; the mission must be kept as a single record.
        RecordStore store = RecordStore.openRecordStore("rec.dat", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        Host.press(Host.SELECT);
        assertEquals(2, Host.get("missionStage"));
        // SELECT leaves missionStage at 2, while BACK returns it to 0 with the "Menu" subtitle.
        Host.press(Host.BACK);
        assertEquals(0, Host.get("missionStage"));
        assertEquals("Menu", Host.get("subtitle"));
    }

    @Test
    public void b_inMissionMenuResumesOpensOptionsAndQuits() throws Exception {
        Host.press(Host.BACK);
        assertEquals(7, Host.screen());
        assertArrayEquals(new String[] {"Resume", "Options", "Quit"}, (Object[]) Host.get("menuLabels"));
        Host.press(Host.SELECT);
        assertEquals(-1, Host.screen());
        Host.press(Host.BACK);
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        assertEquals(2, Host.screen());
        Host.press(Host.BACK);
        assertEquals(7, Host.screen());
        // Index 2 is "Quit" in the labels checked above.
        Host.set("menuCursor", 2);
        Host.press(Host.SELECT);
        Host.waitFor("the main menu", () -> (Integer) Host.get("screenState") == 2, 5000);
        assertEquals(0, Host.screen());
        // Quitting to the main menu drops the entities and the tile map's tileIndex.
        assertNull(Host.get("entities"));
        assertNull(Host.get("TileMap", "tileIndex"));
    }

    @Test
    public void c_continueRestoresTheSavedMission() throws Exception {
        Host.press(Host.SELECT);
        // With a save stored the menu shows two entries, and DOWN then SELECT picks the second
        // one.
        assertEquals(2, ((Object[]) Host.get("menuLabels")).length);
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        // Both conditions are needed: screenState 4 can come before units are loaded.
        Host.waitFor("the level", () -> (Integer) Host.get("screenState") == 4 && Host.get("units") != null, 20000);
        Host.frame();
        assertEquals(saved, state());
        assertFalse((Boolean) Host.get("alphaSide"));
    }

    @Test
    public void d_hidingTheCanvasOpensTheMenuAndHoldsTheLeadIn() throws Exception {
        Host.press(49);
        Host.order(180, 120, 160, 120);
        hideAndShowTheCanvas();
        assertEquals(7, Host.screen());
        // The gap between the next move time and game time must stay within 60 ms across a
        // one-second sleep, so game time stands still while the menu is open; a gap of 500 must
        // still read 440 to 560.
        long left = ((long[]) Host.get("nextMoveTime"))[0] - (Long) Host.get("gameTime");
        Thread.sleep(1000);
        assertEquals(left, ((long[]) Host.get("nextMoveTime"))[0] - (Long) Host.get("gameTime"), 60);
        Host.press(Host.SELECT);
        Host.ready();
        // posX / 20 gives the column, so the order to x = 160 lands in column 8.
        assertEquals(8, Host.number(Host.array("units")[0], "posX") / 20);
        // a pause and a resume keep the mission
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Host.frame();
        assertEquals(4, Host.get("screenState"));
        assertEquals(8, Host.number(Host.array("units")[0], "posX") / 20);
    }

    @Test
    public void e_aFailedMissionOffersTheSaveAndLoadsIt() throws Exception {
        // The failure returns screenState to 2 within 40000 ms, and screen 10 is the failure text.
        Host.waitFor("the failure", () -> (Integer) Host.get("screenState") == 2, 40000);
        Host.frame();
        assertEquals(10, Host.screen());
        assertEquals("Mission failed.\nLoad the last sitrep?", ((Object[]) Host.get("menuLabels"))[0]);
        assertEquals("Load", Host.get("title"));
        Host.press(Host.SELECT);
        Host.waitFor("the level", () -> (Integer) Host.get("screenState") == 4 && Host.get("units") != null, 20000);
        Host.frame();
        assertEquals(saved, state());
    }

    @Test
    public void f_hidingTheCanvasInTheMenusPauses() throws Exception {
        Host.press(Host.BACK);
        Host.set("menuCursor", 2);
        Host.press(Host.SELECT);
        Host.waitFor("the main menu", () -> (Integer) Host.get("screenState") == 2, 5000);
        hideAndShowTheCanvas();
        // The pause survives DOWN, and only SELECT clears it, leaving the main menu on screen.
        assertTrue((Boolean) Host.get("paused"));
        Host.press(Host.DOWN);
        assertTrue((Boolean) Host.get("paused"));
        Host.press(Host.SELECT);
        assertFalse((Boolean) Host.get("paused"));
        assertEquals(0, Host.screen());
    }
}
