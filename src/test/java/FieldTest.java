/*
 * Plays the first level end to end by key presses through the headless host, and each test starts
 * from the game state the one before it left, which is why the methods run in name order. The
 * class setup boots the MIDlet once, leaves the language menu with SELECT and installs the
 * vibration recorder that later tests clear and read. The two enemies kept in e1 and e2 are found
 * by position once the level has loaded, then shared by the attack, grenade and kill tests. The
 * level is then won, replayed from the level list and lost.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first level played through the keys, job by job, then a failed mission. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    /**
     * The enemies standing at (230, 115) and (350, 75); only the first test assigns them, so every
     * later test depends on it having run.
     */
    static Object e1, e2;

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
        Host.press(Host.SELECT);
        // The recorder wraps whatever device DeviceFactory returns at this point, so it must come
        // after the boot.
        Host.recordVibrations();
    }

    /**
     * Read from the game's units array on each call rather than cached, so it follows any
     * replacement of the array.
     */
    static Object unit(int i) throws Exception {
        return Host.array("units")[i];
    }

    @Test
    public void a_newGameAsksOverProgressThenLoadsTheLevel() throws Exception {
        // The first SELECT opens the play menu (screen 4 in MenuTest) and the second picks New
        // game, which with no progress goes straight to the level list holding only the training
        // entry.
        Host.press(Host.SELECT);
        Host.press(Host.SELECT);
        assertEquals(5, Host.screen());
        assertArrayEquals(new String[] {"Training"}, (Object[]) Host.get("menuLabels"));
        Host.press(Host.BACK);
        // Progress and level count are set directly, so the next New game must first ask about
        // overwriting them (screen 8).
        Host.set("progress", (byte) 1);
        Host.set("levelCount", 3);
        Host.press(Host.SELECT);
        assertEquals(8, Host.screen());
        Host.press(Host.SELECT);
        assertEquals(5, Host.screen());
        assertEquals((byte) 0, Host.get("progress"));
        // Only one entry is listed again although levelCount was set to 3.
        assertArrayEquals(new String[] {"Training"}, (Object[]) Host.get("menuLabels"));
        Host.press(Host.SELECT);
        Host.waitFor("the briefing", () -> (Integer) Host.get("briefingIndex") != -1, 20000);
        // alpha's marker is at tile (1, 3), bravo's at (1, 8): soldiers line up from 32 px right of it
        assertEquals(52, Host.number(unit(0), "posX"));
        // With 20 px tiles, row 3 gives 3 × 20 = 60, and 20 + 32 = 52 for the first soldier's x.
        assertEquals(60, Host.number(unit(0), "posY"));
        // The fourth alpha soldier stands 24 px left of the first: 52 − 24 = 28.
        assertEquals(28, Host.number(unit(3), "posX"));
        // The first bravo soldier sits on bravo's marker row: 8 × 20 = 160.
        assertEquals(160, Host.number(unit(4), "posY"));
        int cameraX = (Integer) Host.get("cameraX");
        // The 176 px wide view must contain the lead soldier, so cameraX ≤ 52 < cameraX + 176.
        assertTrue(cameraX <= 52 && 52 < cameraX + 176);
        assertEquals("mission", Host.tune());
        assertTrue(Host.playing());
        e1 = Host.entity(230, 115);
        e2 = Host.entity(350, 75);
    }

    @Test
    public void b_briefingShowsTheFaceAndBackClosesIt() throws Exception {
        int index = (Integer) Host.get("briefingIndex");
        // The briefing index points into the entities array, at an entity of group 5.
        assertEquals(5, Host.number(Host.array("entities")[index], "group"));
        assertTrue(((String) Host.get("briefingTitle")).startsWith("Training. Take both squads"));
        assertEquals("Watch the wall: they hide behind it.", Host.get("briefingBody"));
        assertNotNull(Host.get("faceImage"));
        Host.press(Host.BACK);
        // BACK both clears the index and empties the entity's slot, so the briefing cannot open a
        // second time.
        assertEquals(-1, Host.get("briefingIndex"));
        assertNull(Host.array("entities")[index]);
        assertEquals("Menu", Host.get("subtitle"));
        Object objective = Host.get("objective");
        assertEquals(3, Host.number(objective, "group"));
        // The objective carries the label "stage", the trigger name that RulesTest fires to end
        // the level.
        assertEquals("stage", Host.field(objective, "label"));
    }

    @Test
    public void c_fieldControlsSwitchPanAndShowTheMinimap() throws Exception {
        // Key 49 is '1'; it switches the active squad, and a second press returns to alpha.
        Host.press(49);
        assertFalse((Boolean) Host.get("alphaSide"));
        Host.press(49);
        assertTrue((Boolean) Host.get("alphaSide"));
        int cameraX = (Integer) Host.get("cameraX");
        Host.press(Host.RIGHT);
        assertEquals(1, Host.get("panX"));
        assertTrue((Integer) Host.get("cameraX") > cameraX);
        Host.press(Host.LEFT);
        assertEquals(0, Host.get("panX"));
        // STAR is pressed only once gameTime is more than 2500 ms past lastMenuTime, the cool-down
        // named in the wait.
        Host.waitFor("the minimap cool-down", () -> (Long) Host.get("gameTime") > (Long) Host.get("lastMenuTime") + 2500, 5000);
        Host.press(Host.STAR);
        assertTrue((Boolean) Host.get("TileMap", "minimapShown"));
        assertNotNull(Host.get("TileMap", "minimap"));
        Host.press(Host.STAR);
        assertFalse((Boolean) Host.get("TileMap", "minimapShown"));
    }

    @Test
    public void d_moveListsPlacesPicksFacingHoldsAndWalks() throws Exception {
        // Cleared here, so the 500 checked in the next test can only come from the shot.
        Host.vibrations.clear();
        Host.ready();
        // Key 53 is '5'. It opens the move list in phase 0, where entry i has kind (i + 1) × 2, so
        // its key is 48 + kind: '2', '4', '6'.
        Host.press(53);
        assertEquals(0, Host.get("phase"));
        Object[] list = Host.array("choices");
        for (int i = 0; i < list.length && list[i] != null; i++) {
            assertEquals((i + 1) * 2, Host.number(list[i], "kind"));
        }
        Host.press(53);
        assertEquals(-1, Host.get("phase"));
        Host.press(53);
        // The digit key for the place at (180, 120) is the entry's kind added to 48; choosing it
        // moves on to the facing phase.
        Host.press(48 + Host.number(Host.listed(180, 120), "kind"));
        assertEquals(1, Host.get("phase"));
        // The facing entry at (160, 120) is the place's left neighbour.
        int facing = 48 + Host.number(Host.listed(160, 120), "kind");
        Host.press(facing);
        assertEquals("Moving", Host.get("statusText"));
        assertTrue(((long[]) Host.get("nextMoveTime"))[0] > (Long) Host.get("gameTime"));
        // Pressing the same facing key a second time sets flag 1 on order 2 and reports that the
        // rear holds.
        Host.press(facing);
        assertEquals("Rear holds", Host.get("statusText"));
        assertEquals(1, Host.number(Host.array("orders")[2], "flags"));
        Host.press(53);
        Host.press(53);
        // Host.move waits for ready again, so the walk has ended before the positions are read.
        Host.move(180, 120, 160, 120);
        // the truck place: a 2 x 2 block left of it, facing right
        assertEquals(8, Host.number(unit(0), "posX") / 20);
        // Dividing by the 20 px tile size gives tile (8, 6), one column left of the place's tile
        // (9, 6).
        assertEquals(6, Host.number(unit(0), "posY") / 20);
        assertEquals(0, Host.number(unit(1), "facing"));
        // the area trigger by the truck handed out the grenades
        assertArrayEquals(new byte[] {1, 1}, (byte[]) Host.get("grenadeCount"));
    }

    @Test
    public void e_anEnemyThatSpotsTheSquadWoundsTheRearSoldier() throws Exception {
        // Health −1 on the rear soldier marks the wound; the enemy may take up to 20 s to spot the
        // squad and fire.
        Host.waitFor("the shot", () -> Host.number(unit(3), "health") == -1, 20000);
        // At least one of the bits in mask 6 is set on the shooter.
        assertTrue((Host.number(e1, "flags") & 6) != 0);
        // the camera cut to the shooter for two seconds
        assertEquals(230 - 88, Host.get("cutsceneX"));
        // The cut position is the shooter's point less 88 on both axes: 230 − 88 = 142 and 115 −
        // 88 = 27.
        assertEquals(115 - 88, Host.get("cutsceneY"));
        assertTrue((Long) Host.get("cutsceneUntil") > 0);
        assertEquals("troopD", Host.tune());
        // The recorded list holds each vibrate length; the wound asked for 500.
        assertTrue(Host.vibrations.contains(500));
    }

    @Test
    public void f_attackPinsBehindTheWallWithdrawsAndRunsDry() throws Exception {
        Host.ready();
        // Panning right first brings both enemies into the target list that key 48 ('0') opens in
        // phase 2.
        Host.press(Host.RIGHT);
        Host.press(48);
        assertEquals(2, Host.get("phase"));
        assertNotNull(Host.listed(230, 115));
        assertNotNull(Host.listed(350, 75));
        int index = (Integer) Host.get("choiceIndex");
        Host.press(Host.DOWN);
        assertTrue((Integer) Host.get("choiceIndex") != index);
        // UP steps the cursor until the entry is e2 itself; identity, not position, is compared.
        while (Host.array("choices")[(Integer) Host.get("choiceIndex")] != e2) {
            Host.press(Host.UP);
        }
        int ammo = ((int[]) Host.get("ammo"))[0];
        // Key '1' attacks the chosen entry, which becomes alpha's target.
        Host.press(49);
        assertEquals(e2, Host.array("targets")[0]);
        // Health 5 is the pinned state reached behind the wall, and the firing uses up ammo.
        Host.waitFor("the pin", () -> Host.number(e2, "health") == 5, 10000);
        assertTrue(((int[]) Host.get("ammo"))[0] < ammo);
        // POUND withdraws: the target is dropped and e2's health reads 1.
        Host.press(Host.POUND);
        assertEquals(1, Host.number(e2, "health"));
        assertNull(Host.array("targets")[0]);
        // Key '3' fires at e2 until the squad's ammo reaches 0.
        Host.attack(350, 75, 51, Host.RIGHT);
        assertEquals(0, ((int[]) Host.get("ammo"))[0]);
        assertEquals("No ammo", Host.get("statusText"));
    }

    @Test
    public void g_theGrenadeReachesBehindTheWall() throws Exception {
        Host.vibrations.clear();
        Host.attack(350, 75, 53, Host.RIGHT);
        // Key '5' in the target list throws a grenade; the count reads −1 at once and only becomes
        // 0 after the blast.
        assertEquals((byte) -1, ((byte[]) Host.get("grenadeCount"))[0]);
        assertEquals("enemyD", Host.tune());
        Host.waitFor("the blast", () -> Host.number(e2, "health") == -10, 5000);
        assertEquals((byte) 0, ((byte[]) Host.get("grenadeCount"))[0]);
        // The blast asked for a 1000 vibration.
        assertTrue(Host.vibrations.contains(1000));
    }

    @Test
    public void h_casevacHealsAndRefills() throws Exception {
        // The place at (140, 140) is the first entry, titled casevac, when the camera is at the
        // origin.
        Host.move(140, 140, 160, 140);
        // Reaching it refills alpha's ammo to 10000 and restores all four soldiers to health 2 and
        // active.
        assertEquals(10000, ((int[]) Host.get("ammo"))[0]);
        for (int i = 0; i < 4; i++) {
            assertEquals(2, Host.number(unit(i), "health"));
            assertTrue((Boolean) Host.field(unit(i), "active"));
        }
        assertEquals("medic", Host.tune());
    }

    @Test
    public void i_aClearLineKills() throws Exception {
        // Unlike e2 behind the wall, e1 has a clear line and one attack takes it to −10.
        Host.attack(230, 115, 49, Host.RIGHT);
        assertEquals(-10, Host.number(e1, "health"));
        assertEquals("enemyD", Host.tune());
    }

    @Test
    public void j_theLastEnemyDownEndsTheLevel() throws Exception {
        Host.move(140, 140, 160, 140);
        // Host.order tries RIGHT, then LEFT, each only while the place is still missing from the
        // list after 300 ms.
        Host.move(260, 140, 240, 140, Host.RIGHT, Host.LEFT);
        Host.move(360, 180, 340, 180, Host.RIGHT, Host.LEFT);
        Host.move(400, 140, 380, 140, Host.RIGHT, Host.LEFT);
        Host.attack(470, 175, 49);
        Host.waitFor("the level end", () -> (Integer) Host.get("screenState") == 2, 20000);
        // One more frame, so the screen change that follows screenState 2 has been read.
        Host.frame();
        assertEquals(9, Host.screen());
        assertEquals("success", Host.tune());
        // Winning the training level raises levelCount to 2, which adds Mission 1 to the level
        // list.
        assertEquals(2, Host.get("levelCount"));
        Host.press(Host.BACK);
        assertEquals(5, Host.screen());
        assertArrayEquals(new String[] {"Training", "Mission 1"}, (Object[]) Host.get("menuLabels"));
    }

    @Test
    public void k_aSecondWoundFailsTheMission() throws Exception {
        ((boolean[]) Host.get("soundOptions"))[0] = false;
        // With the cursor still on the training entry, SELECT replays it.
        Host.press(Host.SELECT);
        Host.waitFor("the briefing", () -> (Integer) Host.get("briefingIndex") != -1, 20000);
        Host.press(Host.BACK);
        // The squad is sent back to the truck place, where the shooter from the earlier test can
        // wound it again.
        Host.move(180, 120, 160, 120);
        // The allowed time is longer than for the first wound.
        Host.waitFor("the failure", () -> (Integer) Host.get("screenState") == 2, 40000);
        Host.frame();
        assertEquals(10, Host.screen());
        assertEquals("Mission failed.", ((Object[]) Host.get("menuLabels"))[0]);
        assertEquals("troopD", Host.tune());
        // The player never reaches REALIZED here, with music switched off just before.
        assertFalse(Host.playing());
        Host.press(Host.BACK);
        assertEquals(5, Host.screen());
    }
}
