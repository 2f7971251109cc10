/*
 * Checks the first level's field rules by calling GameLoop's private methods through reflection
 * while the loop stands paused, so no frame changes state during a check. The class setup boots,
 * picks the language and pauses; before each test the level is loaded again with alpha active and
 * save level 0, so tests do not depend on one another's order. Map tiles are indexed as x + y × W,
 * with 20 px tiles, so a pixel point (x, y) lies in tile (x / 20, y / 20). soldier builds a
 * PlayerState with chosen position, facing and health, and clear asks isPathClear from such a
 * soldier to a point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The field rules on the first level, called directly while the game loop stands paused. */
public class RulesTest {
    /**
     * Tiles per map row: tile (15, 1) has index 15 + 26 = 41.
     */
    static final int W = 26;

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
        Host.press(Host.SELECT);
        Host.set("paused", true);
        // The frame wait gives the loop three frame starts to read the pause before any test runs.
        Host.frame();
    }

    @Before
    public void loadLevel() throws Exception {
        Host.set("alphaSide", true);
        Host.set("saveLevel", 0);
        // Screen 4 reloads the level from saveLevel, throwing away whatever the previous test
        // changed.
        Host.call("changeScreen", 4, "", "");
    }

    static byte[] walls() throws Exception {
        return (byte[]) Host.get("TileMap", "wallMap");
    }

    static Object soldier(int x, int y, int facing, int health) throws Exception {
        Object p = Host.cls("PlayerState").getDeclaredConstructor().newInstance();
        Host.put(p, "posX", (short) x);
        Host.put(p, "posY", (short) y);
        Host.put(p, "facing", (byte) facing);
        Host.put(p, "health", (byte) health);
        return p;
    }

    static boolean clear(int fromX, int fromY, int toX, int toY, boolean force) throws Exception {
        // The soldier always faces 0 and has health 2; force is the flag with which a grenade's
        // throw passes walls.
        return (Boolean) Host.call("isPathClear", soldier(fromX, fromY, 0, 2), toX, toY, 0, force);
    }

    @Test
    public void wallMapBlocksBordersWallsAndCoverAndMarksEdgesOnBothSides() throws Exception {
        byte[] walls = walls();
        assertEquals(127, walls[0]);
        assertEquals(127, walls[15 + 1 * W]);
        assertEquals(127, walls[10 + 5 * W]);
        assertEquals(0, walls[5 + 5 * W]);
        byte[] tiles = (byte[]) Host.get("TileMap", "tileIndex");
        byte[] attrs = (byte[]) Host.get("TileMap", "tileAttrs");
        // Two open tiles are given tile 20 with attributes 1 and 6, and then the wall map is
        // rebuilt on the map instance that GameLoop holds.
        tiles[5 + 5 * W] = 20;
        attrs[5 + 5 * W] = 1;
        tiles[7 + 7 * W] = 20;
        attrs[7 + 7 * W] = 6;
        Method build = Host.cls("TileMap").getDeclaredMethod("buildWallMap");
        build.setAccessible(true);
        build.invoke(Host.get("map"));
        walls = walls();
        // Attribute 1 marks its own tile 0x01 and the tile above 0x10.
        assertEquals(0x01, walls[5 + 5 * W]);
        assertEquals(0x10, walls[5 + 4 * W]);
        // Attribute 6 marks its own tile 0x20 and its right, lower right and lower neighbours
        // 0x08, 0x02 and 0x80.
        assertEquals(0x20, walls[7 + 7 * W]);
        assertEquals(0x02, walls[8 + 8 * W]);
        assertEquals(0x08, walls[8 + 7 * W]);
        assertEquals((byte) 0x80, walls[7 + 8 * W]);
    }

    @Test
    public void lowCoverIsShotOverOnlyFromCloseAndWallsAlwaysBlock() throws Exception {
        // the sandbags at (10, 5) lie before the enemy at (11, 5)
        assertTrue(clear(170, 110, 230, 115, false));
        // From 60 px further away the sandbags block, and the failed check leaves lastTarget[0] at
        // (220, 120).
        assertFalse(clear(110, 110, 230, 115, false));
        assertEquals(220, ((int[][]) Host.get("lastTarget"))[0][0]);
        assertEquals(120, ((int[][]) Host.get("lastTarget"))[0][1]);
        // the wall at (15, 1..3) blocks even next to it; a grenade's throw passes
        assertFalse(clear(290, 50, 350, 55, false));
        assertTrue(clear(290, 50, 350, 55, true));
        // A long line that meets no wall stays clear.
        assertTrue(clear(110, 150, 470, 175, false));
    }

    @Test
    public void pathsStepAroundWallsToTheGoal() throws Exception {
        // From tile (14, 1) to tile (16, 1): 290 / 20 = 14, 330 / 20 = 16 and 30 / 20 = 1, with
        // the wall at (15, 1) in between.
        Host.call("buildPath", 0, 290, 30, 330, 30);
        Vector<?> path = (Vector<?>) ((Object[]) Host.get("paths"))[0];
        // The straight path would be only two steps, so more than two means a way round the wall;
        // 16 is the cap.
        assertTrue(path.size() > 2 && path.size() <= 16);
        int previous = 14 + W;
        for (Object step : path) {
            int tile = (Character) step;
            assertEquals(0, walls()[tile]);
            // Each step must be open and within one tile of the last in both directions, starting
            // from the start tile 14 + W.
            assertTrue(Math.abs(tile % W - previous % W) <= 1 && Math.abs(tile / W - previous / W) <= 1);
            previous = tile;
        }
        assertEquals(16 + W, previous);
    }

    @Test
    public void formationsBlockAtTrucksAndLineUpOnTheOpenSide() throws Exception {
        Object[] orders = Host.array("orders");
        // The place at (180, 120) is the truck, where the four orders take a fixed 2 × 2 block 12
        // px apart.
        Host.call("orderUnit", soldier(180, 120, 0, 1), 0, false);
        int[][] block = {{192, 126}, {192, 138}, {180, 126}, {180, 138}};
        for (int i = 0; i < 4; i++) {
            assertEquals(block[i][0], Host.number(orders[i], "posX"));
            assertEquals(block[i][1], Host.number(orders[i], "posY"));
        }
        assertEquals(2, Host.number(orders[2], "facing"));
        // facing right below the wall's end at (15, 3): the line spreads down, away from it
        Host.call("orderUnit", soldier(280, 80, 0, 0), 0, false);
        for (int i = 0; i < 4; i++) {
            // For i = 0..3 this gives 84, 96, 108 and 120, so the line grows downward.
            assertEquals(80 + 16 + 12 * (i - 1), Host.number(orders[i], "posY"));
        }
        // in the open it spreads to the facing's right
        Host.call("orderUnit", soldier(100, 100, 0, 0), 0, false);
        assertEquals(100 + 16 + 12, Host.number(orders[0], "posY"));
        // In the open, order 0 ends 36 px below order 3: 128 against 92.
        assertEquals(100 + 16 - 24, Host.number(orders[3], "posY"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anArrivedSoldierTakesNoFurtherStepSoTheOneBehindMayWalk() throws Exception {
        Object[] orders = Host.array("orders");
        Object[] units = Host.array("units");
        for (int i = 0; i < 4; i++) {
            // Every order points far away except order 1, whose soldier already stands on it.
            orders[i] = soldier(300, 200, 0, 0);
        }
        orders[1] = soldier(190, 130, 0, 0);
        Host.put(units[1], "posX", (short) 190);
        Host.put(units[1], "posY", (short) 130);
        Vector<Character> path = (Vector<Character>) ((Object[]) Host.get("paths"))[0];
        path.removeAllElements();
        // A single step to tile (9, 6), index 9 + 6 × 26 = 165.
        path.addElement((char) (9 + 6 * W));
        ((long[]) Host.get("nextMoveTime"))[0] = 0;
        Host.call("updateAi");
        assertFalse((Boolean) Host.field(orders[1], "active"));
        // The arrived soldier's order goes inactive and it keeps path step 0, taking no further
        // step.
        assertEquals(0, Host.number(units[1], "pathStep"));
    }

    @Test
    public void listsHoldPlacesInViewOrLiveEnemiesNumbered() throws Exception {
        Host.set("cameraX", 0);
        Host.set("cameraY", 0);
        Host.set("phase", -1);
        Host.call("collectChoices");
        Object[] list = Host.array("choices");
        // on screen first, then within 15 px of it
        assertEquals("casevac", Host.field(list[0], "title"));
        assertEquals("sitrep", Host.field(list[1], "title"));
        // The third entry is the truck place, and the list ends after it.
        assertEquals(180, Host.number(list[2], "posX"));
        assertNull(list[3]);
        for (int i = 0; i < 3; i++) {
            assertEquals(2 * (i + 1), Host.number(list[i], "kind"));
        }
        Host.set("cameraX", 100);
        // Phase 2 lists enemies: with the camera 100 px right, only the one at 230 is in view.
        Host.set("phase", 2);
        Host.call("collectChoices");
        assertEquals(230, Host.number(list[0], "posX"));
        assertNull(list[1]);
        Host.put(list[0], "health", (byte) -10);
        Host.call("collectChoices");
        // An enemy at health −10 is left out.
        assertNull(list[0]);
        // three enemies in view keep their poses, which index the sprite tables
        for (Object enemy : new Object[] {Host.entity(350, 75), Host.entity(470, 175), Host.entity(470, 35)}) {
            Host.put(enemy, "posX", (short) 200);
            Host.put(enemy, "posY", (short) 60);
        }
        Host.call("collectChoices");
        for (int i = 0; i < 3; i++) {
            assertEquals(2, Host.number(list[i], "kind"));
            // Each of the three is drawn through getSpriteFrame, which must not throw.
            Host.call("getSpriteFrame", list[i], false);
        }
    }

    @Test
    public void neighboursOfAPlaceAreTheFreeTilesFacingBack() throws Exception {
        Object[] orders = Host.array("orders");
        // The array is typed PlayerState[] to match the method's parameter; the Object cast stops
        // the varargs call from spreading it into four arguments.
        Object[] typed = (Object[]) java.lang.reflect.Array.newInstance(Host.cls("PlayerState"), 4);
        orders[0] = soldier(180, 120, 0, 1);
        Host.call("findFreeNeighbors", (Object) typed);
        // Right, up, left and down, 20 px from the place, with kinds 6, 2, 4, 8 and the facing
        // that looks back at it.
        int[][] expected = {{200, 120, 6, 2}, {180, 100, 2, 3}, {160, 120, 4, 0}, {180, 140, 8, 1}};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0], Host.number(typed[i], "posX"));
            assertEquals(expected[i][1], Host.number(typed[i], "posY"));
            assertEquals(expected[i][2], Host.number(typed[i], "kind"));
            assertEquals(expected[i][3], Host.number(typed[i], "facing"));
            assertEquals(1, Host.number(typed[i], "health"));
        }
        orders[0] = soldier(80, 20, 0, 1);
        Host.call("findFreeNeighbors", (Object) typed);
        // Place tile (4, 1): its upper neighbour lies on the blocked border row, so that slot
        // stays null.
        assertNull(typed[1]);
        assertNotNull(typed[3]);
    }

    /**
     * A null entity writes "-", so a removed slot that comes back changes the record.
     */
    static String record() throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object u : Host.array("units")) {
            for (String f : new String[] {"posX", "posY", "facing", "health", "kind", "group"}) {
                b.append(Host.field(u, f)).append(' ');
            }
        }
        for (Object e : Host.array("entities")) {
            for (String f : new String[] {"posX", "posY", "active", "health", "kind", "flags", "index"}) {
                b.append(e == null ? "-" : Host.field(e, f)).append(' ');
            }
        }
        return b.append(Host.get("alphaSide")).append(java.util.Arrays.toString((int[]) Host.get("ammo")))
                .append(java.util.Arrays.toString((byte[]) Host.get("grenadeCount"))).toString();
    }

    @Test
    public void theSaveRecordReadsBackFieldByFieldAndARemovedEntityStaysRemoved() throws Exception {
        Object[] units = Host.array("units");
        for (int i = 0; i < units.length; i++) {
            Host.put(units[i], "posX", (short) (100 + i));
            Host.put(units[i], "posY", (short) (200 + i));
            Host.put(units[i], "facing", (byte) (i & 3));
            // Health i − 2 gives negative values as well, so signed bytes must survive the round
            // trip.
            Host.put(units[i], "health", (byte) (i - 2));
            Host.put(units[i], "kind", (byte) i);
            Host.put(units[i], "group", (byte) (7 - i));
        }
        Object enemy = Host.entity(230, 115);
        Host.put(enemy, "health", (byte) -10);
        Host.put(enemy, "kind", (byte) 4);
        Host.put(enemy, "flags", (byte) 0x13);
        Host.put(enemy, "index", (byte) 3);
        Host.put(enemy, "active", false);
        Host.array("entities")[0] = null;
        Host.set("alphaSide", false);
        Host.set("ammo", new int[] {1234, 5678});
        Host.set("grenadeCount", new byte[] {-1, 1});
        String before = record();
        // true writes the save; the level is then reloaded and alphaSide flipped, so only reading
        // it back with false can restore the record.
        Host.call("persistGame", true);
        Host.call("changeScreen", 4, "", "");
        Host.set("alphaSide", true);
        Host.call("persistGame", false);
        assertEquals(before, record());
        // The emptied slot 0 stays empty after loading rather than taking back the level's entity.
        assertNull(Host.array("entities")[0]);
    }

    @Test
    public void optionsReadBackWithAtLeastOneLevel() throws Exception {
        boolean[] sound = (boolean[]) Host.get("soundOptions");
        sound[0] = false;
        sound[1] = true;
        Host.set("progress", (byte) 2);
        Host.set("levelCount", 4);
        Host.set("saveLevel", 3);
        // Options are saved, the values are changed, and then they are read back with false.
        Host.call("persistOptions", true);
        sound[1] = false;
        Host.set("levelCount", 1);
        Host.set("saveLevel", 0);
        Host.call("persistOptions", false);
        assertTrue(sound[1]);
        assertFalse(sound[0]);
        assertEquals((byte) 2, Host.get("progress"));
        assertEquals(4, Host.get("levelCount"));
        assertEquals(3, Host.get("saveLevel"));
        Host.set("levelCount", 0);
        Host.call("persistOptions", true);
        Host.call("persistOptions", false);
        // A saved levelCount of 0 reads back as 1.
        assertEquals(1, Host.get("levelCount"));
    }

    @Test
    public void triggersToggleByTitleChainThroughObjectivesAndFireOnce() throws Exception {
        Object ambusher = Host.entity(470, 35);
        assertFalse((Boolean) Host.field(ambusher, "active"));
        // The title "ambush" switches the inactive ambusher at (470, 35) on.
        Host.call("onTrigger", "ambush");
        assertTrue((Boolean) Host.field(ambusher, "active"));
        // the area trigger by the truck hands out the grenades once (the briefing closed)
        Host.array("entities")[0] = null;
        Object leader = Host.array("units")[0];
        Host.put(leader, "posX", (short) 185);
        // This point lies inside the truck's area.
        Host.put(leader, "posY", (short) 125);
        Host.call("updateAi");
        assertEquals(1, ((byte[]) Host.get("grenadeCount"))[0]);
        Host.call("updateAi");
        // The first update sets alpha's grenades to 1; the second sets bravo's and activates the
        // entity at (200, 160).
        assertEquals(1, ((byte[]) Host.get("grenadeCount"))[1]);
        assertTrue((Boolean) Host.field(Host.entity(200, 160), "active"));
        // the objective's title deactivates it and its label ends the level
        Host.set("levelCount", 1);
        Host.call("onTrigger", "obj");
        assertFalse((Boolean) Host.field(Host.get("objective"), "active"));
        // "obj" deactivates the objective and sets the pending outcome to 1, with levelCount going
        // from 1 to 2 and progress to 1.
        assertEquals((byte) 1, Host.get("pendingOutcome"));
        assertEquals(2, Host.get("levelCount"));
        assertEquals((byte) 1, Host.get("progress"));
        Host.set("saveLevel", 5);
        Host.call("onTrigger", "stage");
        // With saveLevel 5, the "stage" label sets levelCount to 6.
        assertEquals(6, Host.get("levelCount"));
    }
}
