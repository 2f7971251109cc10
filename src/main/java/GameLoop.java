/*
 * Runs a two-squad tactical game on a tile map, together with its menus. run paces frames at 50 ms
 * and calls tick, which dispatches on screenState to updateMenu, to changeScreen for loading, or
 * to handleInput, which reads keys, calls updateAi and eases the camera. A move order flows key 5
 * → collectChoices → findFreeNeighbors → orderUnit → buildPath, after which updateAi walks the
 * soldiers through moveUnit; key 0 picks a target that updateAi fires on, with isPathClear
 * deciding hits. All state is static and shared with paintUnits and paintHud, and changeScreen(4)
 * must allocate the per-level arrays before any in-game method runs. Options and a mission save go
 * to two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// GameLoop - handles game loop and logic
public final class GameLoop implements Runnable {
    /**
     * dirX4/dirY4 are indexed by facing: 0 steps right, 1 up (y falls), 2 left, 3 down. So facing
     * + 2 mod 4 is the opposite way and facing ± 1 mod 4 are the two sides. dirX8/dirY8 list eight
     * steps starting right and turning through up-right, up, up-left, left, down-left, down and
     * down-right.
     */
    static final byte[] dirX4 = {1, 0, -1, 0};
    static final byte[] dirX8 = {1, 1, 0, -1, -1, -1, 0, 1};
    static final byte[] dirY4 = {0, -1, 0, 1};
    static final byte[] dirY8 = {0, -1, -1, -1, 0, 1, 1, 1};
    /**
     * Soldiers of both squads. index >> 2 is the squad (0 for 0–3, 1 for 4–7). Slot 0 of each
     * squad starts the path and steers the camera. Enemies aim at slot 3.
     */
    static PlayerState[] units;
    /**
     * Per-squad ammunition. paintHud shows ammo / 100 as a percentage, so 10000 reads 100 %, and a
     * casevac refills to exactly that.
     */
    static int[] ammo = {10000, 10000};
    /**
     * Pose tables indexed by kind: the frames table gives how many sheet cells one facing uses,
     * and the base table gives the pose's first cell. moveUnit sets kind 1 while walking, updateAi
     * sets 3 while firing and 4 on a killed target.
     */
    static final byte[] enemyFrames = {2, 2, 1, 2, 1, 0};
    static final byte[] soldierFrames = {2, 4, 1, 2, 1, 2};
    static final byte[] enemyFrameBase = {0, 4, 20, 12, 3, 0};
    static final byte[] soldierFrameBase = {0, 4, 36, 28, 3, 20};
    /**
     * Which squad the keys command: true for squad 0 (shown as Alpha), false for squad 1 (Bravo).
     * Key 1 in game toggles it.
     */
    static boolean alphaSide = true;
    static boolean briefingShown = false;
    static boolean anyUnitMoved = false;
    /**
     * Index 0 switches music (startMusic and preloadMusic check it), index 1 switches vibration.
     */
    static boolean[] soundOptions = {true, true};
    static boolean paused = false;
    static boolean selectPressed;
    static boolean backPressed;
    /**
     * Per squad, set by key 3 in target mode. All four soldiers fire and ammo drains faster. A
     * blocked shot pins the target at health 10 instead of 5, and enemies hold their fire at that
     * squad.
     */
    static boolean[] fullSquadFire = {false, false};
    /**
     * Camera position forced while an enemy-shot cutscene runs; -1 until the first such shot.
     */
    static int cutsceneX = -1;
    static int cutsceneY = -1;
    /**
     * Pan offsets in half-screen steps. handleInput keeps each within -1..1 and resets both to 0
     * after most orders.
     */
    static int panX = 0;
    static int panY = 0;
    /**
     * Top-left corner of the view in map pixels, eased toward its goal by handleInput and used by
     * every paint and visibility test.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Set by the # key. A move that completes while it is set skips the 1 s wait before the next
     * order, and completion clears it again.
     */
    static byte[] withdrawn = {0, 0};
    static String title = "";
    static String subtitle = "";
    /**
     * Per squad, key 5 opens a new move order only after gameTime passes this. It is set to
     * arrival plus 1 s and pushed past cutscenes, and it also widens the camera look-ahead.
     */
    static long[] nextOrderTime = {0L, 0L};
    /**
     * Per squad, the facing marker the last move was ordered to. Health non-zero marks a
     * truck-type formation, and releaseSquad re-forms a foot squad on it.
     */
    static PlayerState[] leaders;
    static Display display;
    /**
     * Per squad: 0 none, 1 ready, -1 thrown and waiting for updateEnemy to resolve the hit.
     */
    static byte[] grenadeCount = {0, 0};
    /**
     * Entity index of the briefing on screen, or -1. While set, paintHud draws the briefing and
     * handleInput only accepts back.
     */
    static int briefingIndex = -1;
    /**
     * -1 idle, 0 picking a destination, 1 picking a facing, 2 picking a target.
     */
    static int phase = -1;
    /**
     * HUD status per squad: -1 none, 0 or 1 a hud.png cell, 2 the drawn cross shown after a
     * casevac.
     */
    static int[] unitStatus = {-1, -1};
    static int menuTimer = 0;
    /**
     * Top-level state read by tick: 1 unload to splash, 2 main menus, 3 load a level, 4 in game.
     */
    static int screenState = 0;
    static int menuCursor;
    static int missionStage = 0;
    static int saveLevel = 0;
    /**
     * Menu screen on display; -1 means the map is live and handleInput runs.
     */
    static int currentScreen;
    static int keyCode;
    /**
     * Per squad, the pixel point one tile past the wall where isPathClear last stopped. It is used
     * as the muzzle-flash spot and set to -1 when cleared.
     */
    static int[][] lastTarget = {{-1, -1}, {-1, -1}};
    /**
     * Outcome waiting for the menus: 0 none, 1 level cleared (screen 9), 2 squad lost (screen 10).
     */
    static byte pendingOutcome = 0;
    static Image digitImage;
    static Image faceImage;
    static Image hudImage;
    static Image enemyImage;
    static Image soldierImage;
    static Image splashImage;
    static Image tilesetImage;
    static InputStream musicStream;
    static long cutsceneUntil = 0L;
    static long gameTime;
    static long frameDelta;
    static long lastSpotTime = 0L;
    static long briefingUntil = 0L;
    static long[] nextMoveTime = {0L, 0L};
    static long flashUntil = 0L;
    static long lastMenuTime;
    /**
     * Stored with the options: 0 nothing, 1 a level was cleared, 2 a mission save exists.
     */
    static byte progress = 0;
    public static boolean mainMusicPlaying = false;
    static TileMap map;
    /**
     * Two entries per screen, title then subtitle, as indexes into strings, with -1 for none.
     * Screen s reads entries 2s and 2s + 1.
     */
    static final int[] screenTextIndex = {0, 2, -1, 1, 6, 1, 17, 1, 0, 1, 0, 1, 0, -1, 0, -1, 15, 16, -1, 3, -1, 3, -1, 1,
            15, 16};
    /**
     * Menu line counts for screens 0–12. loadScreen also sums them to find where a screen's lines
     * begin in menus.txt, so changing one count shifts every later screen.
     */
    static final int[] screenItemCounts = {4, 1, 2, 1, 2, 0, 3, 3, 1, 1, 1, 1, 1};
    static Midlet midlet;
    /**
     * Number of entries on the level list (screen 5), kept between 1 and 6. onTrigger("stage")
     * raises it and it is stored with the options.
     */
    static int levelCount = 1;
    /**
     * Group 3 entity that the HUD points to with a distance readout; onTrigger sets it.
     */
    static PlayerState objective;
    /**
     * Level entities. As updateAi and collectChoices read them: group 0 holds sitrep, casevac and
     * grenades places, 1 enemies, 2 destinations, 3 objectives, 5 briefings and 6 trigger zones.
     */
    static PlayerState[] entities;
    static Player player;
    static Random random = new Random();
    /**
     * Four slots holding keyed markers in phases 0 and 1 and targets in phase 2. In phase 0 a
     * collected place's kind is overwritten with its key.
     */
    static PlayerState[] choices;
    /**
     * Cursor into choices during phase 2, -1 otherwise.
     */
    static int choiceIndex = -1;
    /**
     * Set to 64 by a grenade hit and back to 0 when a briefing text loads.
     */
    static byte shakeTimer = 0;
    /**
     * Per squad, the dirX4/dirY4 index along which assignSquad lines up the firing positions.
     */
    static byte[] fireDirection = {0, 0};
    /**
     * Fixed UI texts. reloadMenuText replaces all 24 entries with the first 24 lines of the chosen
     * menus.txt, and each screen's menu lines in that file start right after them.
     */
    static String[] strings = {"Ok",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", ""};
    /**
     * Text in the HUD status box; while it is empty, the status icon is drawn instead.
     */
    static String statusText = "";
    /**
     * Folder of text files. It stays "/text/" until a language is picked on screen 6, then becomes
     * "/text/langN/".
     */
    static String textPath = "/text/";
    static String[] menuLabels;
    static String briefingTitle = "";
    static String briefingBody = "";
    static String versionText = "";
    /**
     * Per squad, the enemy being fired on, or null.
     */
    static PlayerState[] targets;
    /**
     * Move slots, 0–3 for squad 0 and 4–7 for squad 1. Slot k is where soldier k should stand, and
     * slot 0 of a squad also holds the chosen destination during phases 0 and 1.
     */
    static PlayerState[] orders;
    Thread thread = null;
    /**
     * Per squad, a route of tile indexes (y × width + x) boxed as Character. All four soldiers of
     * the squad share it, each tracking its own pathStep.
     */
    static Vector[] paths = new Vector[2];
    /**
     * Each store holds one record, written with id 1 once it exists.
     */
    private static final int RECORD_ID_OPTIONS = 1;
    private static final int RECORD_ID_STATE = 1;

    /**
     * Reads the stored options before anything else, so sound settings, progress and level count
     * are set before a menu is built. A missing tileset is only printed.
     */
    public GameLoop(Midlet owner) {
        midlet = owner;
        display = Display.getDisplay(midlet);
        persistOptions(false);
        try {
            tilesetImage = Image.createImage("/art/fsw_tileset.png");
        } catch (Exception err) {
            err.printStackTrace();
        }
        paths[0] = new Vector();
        paths[1] = new Vector();
    }

    /**
     * Builds up to four facing markers around the destination in slot 0 of the commanded squad,
     * one per side of its tile (right, up, left, down), with keys 6, 2, 4 and 8. A side gets a
     * marker only when its tile is open in wallMap and its second-layer value is not 63; otherwise
     * the entry is null. Each marker faces back toward the destination ((n + 2) % 4, so the
     * right-hand one faces left) and copies its health and title, which carries truck formations
     * and casevac or sitrep names into orderUnit. neighbors must hold at most four entries.
     */
    static final void findFreeNeighbors(PlayerState[] neighbors) {
        PlayerState origin;
        // Without a destination nothing happens, and the array keeps whatever it held.
        if ((origin = orders[alphaSide ? 0 : 4]) != null && neighbors != null) {
            for (int i = 0; i < neighbors.length; i++) {
                neighbors[i] = null;
            }
            byte[] keys = {6, 2, 4, 8};
            int tileX = origin.posX / TileMap.TILE;
            int tileY = origin.posY / TileMap.TILE;
            for (int n = 0; n < neighbors.length; n++) {
                int idx = tileX + dirX4[n] + (tileY + dirY4[n]) * TileMap.width;
                // A neighbour index outside the map clamps to the first or last cell instead of
                // throwing.
                if (idx < 0) {
                    idx = 0;
                }
                if (idx >= TileMap.wallMap.length) {
                    idx = TileMap.wallMap.length - 1;
                }
                // tileIndex holds two map-sized layers, and this offset selects the second one.
                if (TileMap.wallMap[idx] == 0 && TileMap.tileIndex[idx + TileMap.width * TileMap.height] != 63) {
                    neighbors[n] = new PlayerState();
                    neighbors[n].kind = keys[n];
                    neighbors[n].posX = (short) (origin.posX + TileMap.TILE * dirX4[n]);
                    neighbors[n].posY = (short) (origin.posY + TileMap.TILE * dirY4[n]);
                    neighbors[n].facing = (byte) ((n + 2) % 4);
                    neighbors[n].health = origin.health;
                    neighbors[n].title = origin.title;
                } else {
                    neighbors[n] = null;
                }
            }
        }
    }

    /**
     * Places the squad's firing positions in a line from the leader (units[base]). The direction
     * comes from where soldier 1 stands relative to the leader: toward soldier 1 along the
     * leader's axis, otherwise the opposite way. Two slots are placed, or four with the full-squad
     * flag when soldier 3 is active. Nothing is placed when the leader came from a truck-type unit
     * (health non-zero).
     */
    static final void assignSquad(PlayerState leader, PlayerState target, int base) {
        // g is the squad, found from the first slot index (0 or 4).
        final int g = base >> 2;
        // Two shooters by default; four only with the full-squad flag and while soldier 3 is still
        // active.
        int count = fullSquadFire[g] ? 4 : 2;
        if (!units[base + 3].active) {
            count = 2;
        }
        boolean truck = false;
        if (leader != null) {
            truck = leader.health != 0;
        }
        if (!truck) {
            byte dir;
            // For a vertical facing (1 or 3) the line runs sideways: left when soldier 1 stands
            // right of the leader, otherwise right. For facing 0 or 2 it runs up when soldier 1 is
            // lower, otherwise down. So the line always extends away from soldier 1.
            if ((dir = units[base].facing) != 0 && dir != 2) {
                if (units[base + 1].posX > units[base].posX) {
                    fireDirection[g] = 2;
                } else {
                    fireDirection[g] = 0;
                }
            } else if (units[base + 1].posY > units[base].posY) {
                fireDirection[g] = 1;
            } else {
                fireDirection[g] = 3;
            }
            for (int i = 0; i < count; i++) {
                orders[base + i] = new PlayerState();
                // Worked: a leader at (100, 50) with fireDirection 0 gives slot 0 at (105, 53),
                // slot 1 at (120, 50), slot 2 at (135, 53) and slot 3 at (150, 50). Even slots are
                // nudged 3 px across the line so the shooters stagger.
                orders[base + i].posX = (short) (units[base].posX + i * dirX4[fireDirection[g]] * 15 + 5 + (1 - (i & 1)) * dirY4[fireDirection[g]] * 3);
                orders[base + i].posY = (short) (units[base].posY + i * dirY4[fireDirection[g]] * 15 + (1 - (i & 1)) * dirX4[fireDirection[g]] * 3);
                orders[base + i].pathStep = 0;
            }
        }
    }

    /**
     * Turns the chosen facing marker into four standing slots for squad base >> 2, stores the
     * marker as that squad's leader position and plans soldier 0's route. keepTimer true skips the
     * 800 ms start delay; releaseSquad uses it to re-form at once. A null marker does nothing.
     */
    static final void orderUnit(PlayerState unit, int base, boolean keepTimer) {
        if (unit == null) {
            return;
        }
        short baseX = unit.posX;
        short baseY = unit.posY;
        final boolean truck = unit.health != 0;
        final byte facing = unit.facing;
        // Truck formation (health non-zero): a 2×2 block. For marker (x, y), slots 0–3 land at
        // (x+12, y+6), (x+12, y+18), (x, y+6) and (x, y+18). Slot 2 faces the opposite way, and
        // every slot gets health 1 so its soldier rests in pose 2 on arrival.
        if (truck) {
            for (int i = 0, idx; i < 4; i++) {
                idx = base + i;
                orders[idx] = new PlayerState();
                orders[idx].posX = baseX;
                orders[idx].posY = (short) (baseY + 10);
                orders[idx].posX += 12 - (i >> 1) * 12;
                orders[idx].posY += (i & 1) * 12 - 4;
                orders[idx].facing = facing;
                orders[idx].pathStep = 0;
                orders[idx].title = unit.title;
                if (i == 2) {
                    orders[idx].facing += 2;
                }
                orders[idx].facing &= 0x03;
                orders[idx].health = 1;
                orders[idx].kind = unit.kind;
            }
        } else {
            // right and left are the facings a quarter-turn to either side of the marker's facing.
            final int right = (facing + 1) & 0x03;
            final int left = (facing - 1) & 0x03;
            // The marker itself is shifted one tile plus 1 px ahead, so the side test below looks
            // beside the spot in front of it.
            unit.posX += dirX4[facing] * TileMap.TILE + 1;
            unit.posY += dirY4[facing] * TileMap.TILE + 1;
            final int tileX = unit.posX / TileMap.TILE;
            final int tileY = unit.posY / TileMap.TILE;
            int idx;
            if ((idx = tileX + dirX4[right] + (tileY + dirY4[right]) * TileMap.width) < 0) {
                idx = 0;
            }
            if (idx >= TileMap.wallMap.length) {
                idx = TileMap.wallMap.length - 1;
            }
            // The line runs toward the right-hand neighbour tile unless that tile is a wall, in
            // which case it runs to the left.
            final int side = TileMap.wallMap[idx] != 0 ? left : right;
            for (int i = 0; i < 4; i++) {
                idx = base + i;
                orders[idx] = new PlayerState();
                // Worked: facing 0 at (100, 100) with the up tile open gives side 1, so the slots
                // sit at x 106 and y 128, 116, 104 and 92. They are 12 px apart, with slot 1 level
                // with the marker plus the 16 px offset.
                orders[idx].posX = (short) (baseX + 12 * dirX4[side] * (i - 1));
                orders[idx].posY = (short) (baseY + 12 * dirY4[side] * (i - 1));
                orders[idx].posX += 6;
                orders[idx].posY += 16;
                orders[idx].facing = facing;
                orders[idx].pathStep = 0;
                orders[idx].kind = unit.kind;
            }
        }
        // keep the formation away from the map border
        for (int i = 0, idx; i < 4; i++) {
            idx = base + i;
            if (orders[idx] != null) {
                // A slot within 25 px of an edge is pushed to 25–28 px from it, with 0–3 random px
                // so soldiers pressed to the same edge do not stack exactly.
                if (orders[idx].posX < 25) {
                    orders[idx].posX = (short) (25 + (random.nextInt() & 0x3));
                } else if (orders[idx].posX > TileMap.width * TileMap.TILE - 25) {
                    orders[idx].posX = (short) (TileMap.width * TileMap.TILE - (random.nextInt() & 0x3) - 25);
                }
                if (orders[idx].posY < 25) {
                    orders[idx].posY = (short) (25 + (random.nextInt() & 0x3));
                } else if (orders[idx].posY > TileMap.height * TileMap.TILE - 25) {
                    orders[idx].posY = (short) (TileMap.height * TileMap.TILE - (random.nextInt() & 0x3) - 25);
                }
            }
        }
        final int g = base >> 2;
        leaders[g] = unit;
        // Shifts the stored marker back one tile plus 1 px against its facing, undoing the shift
        // made before the side test.
        leaders[g].posX -= dirX4[unit.facing] * TileMap.TILE + 1;
        leaders[g].posY -= dirY4[unit.facing] * TileMap.TILE + 1;
        if (!keepTimer) {
            // updateAi moves no slot until gameTime reaches this. That leaves a window for
            // handleInput's hold-back key.
            nextMoveTime[g] = gameTime + 800L;
        }
        // Clears the HUD status icon for the new move.
        unitStatus[g] = -1;
        // buildPath appends and skips tiles already on the path, so the old route must go first.
        // Only soldier 0's route is planned; the others walk the same list through their own
        // pathStep and then head for their own slots.
        paths[g].removeAllElements();
        buildPath(g, units[base].posX, units[base].posY, orders[base].posX, orders[base].posY);
    }

    // greedy tile walk towards the goal, at most 16 steps, never revisiting a tile
    static final void buildPath(final int group, final int fromX, final int fromY, final int toX, final int toY) {
        // Each step looks at the eight neighbours, keeps open tiles not already on the path, and
        // takes the one with the smallest squared tile distance to the goal; on a tie the earlier
        // direction in dirX8 wins. Worked: from tile (2, 2) to (5, 2), stepping right leaves 2² +
        // 0² = 4 and up-right leaves 2² + 1² = 5, so right is taken.
        int tileX = fromX / TileMap.TILE;
        int tileY = fromY / TileMap.TILE;
        int goalX = toX / TileMap.TILE;
        int goalY = toY / TileMap.TILE;
        int curIdx, goalIdx;
        curIdx = tileX + tileY * TileMap.width;
        goalIdx = goalX + goalY * TileMap.width;
        while (curIdx != goalIdx) {
            int bestDist = Integer.MAX_VALUE;
            int bestDir = -1;
            for (int d = 0; d < 8; d++) {
                byte dx = dirX8[d];
                byte dy = dirY8[d];
                int cand;
                if ((cand = tileX + dx + (tileY + dy) * TileMap.width) < 0) {
                    cand = 0;
                } else if (cand >= TileMap.wallMap.length) {
                    cand = TileMap.wallMap.length - 1;
                }
                if (TileMap.wallMap[cand] == 0) {
                    final int ex = goalX - (tileX + dx);
                    final int ey = goalY - (tileY + dy);
                    boolean free = true;
                    for (int k = 0; k < paths[group].size(); k++) {
                        if (((Character) paths[group].elementAt(k)).charValue() == cand) {
                            free = false;
                            break;
                        }
                    }
                    if (ex * ex + ey * ey < bestDist && free) {
                        bestDist = ex * ex + ey * ey;
                        bestDir = d;
                    }
                }
            }
            // With no candidate at all, the walk still steps in direction 0 (right).
            if (bestDir < 0) {
                bestDir = 0;
            } else if (bestDir > dirX8.length) {
                bestDir = dirX8.length - 1;
            }
            final byte dx = dirX8[bestDir];
            final byte dy = dirY8[bestDir];
            tileX = tileX + dx;
            tileY = tileY + dy;
            final int next = tileX + tileY * TileMap.width;
            curIdx = next;
            paths[group].addElement(new Character((char) next));
            // The walk ends at the goal or after the 16th entry, whichever comes first.
            // collectChoices treats a route longer than 13 as out of reach.
            if (paths[group].size() > 15) {
                return;
            }
        }
    }

    /**
     * Tells whether a straight line from the unit's tile to the target tile is open. Both ends are
     * snapped to tile corners, and the walk advances by the tile difference in pixels per step, so
     * it reaches the target after TILE steps. It returns true on entering the target tile and
     * false on leaving the map or meeting a blocking wall. slot selects the lastTarget row. When
     * both points share a tile the loop never runs and the result is false.
     */
    public static final boolean isPathClear(PlayerState unit, int toX, int toY, final int slot, final boolean force) {
        final int targetTileX = toX / TileMap.TILE;
        final int targetTileY = toY / TileMap.TILE;
        final int targetX = targetTileX * TileMap.TILE;
        final int targetY = targetTileY * TileMap.TILE;
        final int ux = unit.posX;
        final int uy = unit.posY;
        final int unitTileX = ux / TileMap.TILE;
        final int unitTileY = uy / TileMap.TILE;
        final int unitX = unitTileX * TileMap.TILE;
        final int unitY = unitTileY * TileMap.TILE;
        final int stepX = (targetX - unitX) / TileMap.TILE;
        final int stepY = (targetY - unitY) / TileMap.TILE;
        int curX = unitX;
        int curY = unitY;
        int curTileX = unitX / TileMap.TILE;
        int curTileY = unitY / TileMap.TILE;
        final int endTileX = targetX / TileMap.TILE;
        final int endTileY = targetY / TileMap.TILE;
        final int fromTileX = curTileX;
        final int fromTileY = curTileY;
        while (curTileX != endTileX || curTileY != endTileY) {
            curX = curX + stepX;
            curY = curY + stepY;
            curTileX = curX / TileMap.TILE;
            curTileY = curY / TileMap.TILE;
            if (curTileX == endTileX && curTileY == endTileY) {
                return true;
            }
            final int idx;
            if ((idx = curTileX + curTileY * TileMap.width) < 0 || idx >= TileMap.wallMap.length) {
                return false;
            }
            if (TileMap.wallMap[idx] != 0) {
                int dx = curTileX - fromTileX;
                int dy = curTileY - fromTileY;
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                // nearby low obstacles can be shot over
                if ((dx <= 2 && dy <= 2) || force) {
                    byte tile = TileMap.tileIndex[idx + TileMap.width * TileMap.height];
                    // A wall within two tiles of the start on both axes is passed when its
                    // second-layer byte (signed) is 30–62 or -1. force passes every wall, so a
                    // forced check fails only by leaving the map or by start and target sharing a
                    // tile.
                    if ((tile > 29 && tile < 63) || tile == -1 || force) {
                        continue;
                    }
                }
                // A blocking wall stores the point one tile past its corner as this slot's
                // muzzle-flash spot.
                lastTarget[slot][0] = (curTileX + 1) * TileMap.TILE;
                lastTarget[slot][1] = (curTileY + 1) * TileMap.TILE;
                return false;
            }
        }
        return false;
    }

    /**
     * Ends firing for squad side and clears its target and flash point.
     */
    static final void releaseSquad(int side) {
        final int other = 1 - side;
        if (targets[side] != null) {
            // A target still alive (above -10) and not also held by the other squad drops from its
            // pinned health 5 or 10 back to 1.
            if (targets[side].health > -10 && (targets[other] == null || targets[other] != targets[side])) {
                targets[side].health = 1;
            }
            targets[side] = null;
        }
        // A foot formation (leader health 0) is re-formed around the same marker without the start
        // delay, which walks the shooters back into their standing slots.
        if (leaders[side] != null && leaders[side].health == 0) {
            orderUnit(leaders[side], side << 2, true);
        }
        // Moving lastSpotTime 1 s ahead delays the next line-of-fire check and enemy update to
        // about 2 s from now, for both squads.
        lastSpotTime = gameTime + 1000L;
        lastTarget[side][0] = lastTarget[side][1] = -1;
    }

    /**
     * Fills choices with up to four nearby entities and numbers places 2, 4, 6, 8, which are the
     * keys used to pick them. In phase 2 it collects live enemies within the view plus 15 px.
     * Otherwise it collects group 2 places and the sitrep and casevac markers: first on screen,
     * then in a second pass with a 15 px margin.
     */
    static final void collectChoices() {
        // Without a loaded level there is nothing to collect.
        if (entities == null) {
            return;
        }
        clearChoices();
        final int side = alphaSide ? 0 : 1;
        int base = side << 2;
        // Mode 1 collects enemies (group 1), mode 2 collects places.
        final int mode = phase == 2 ? 1 : 2;
        int found = 0;
        int top = cameraY;
        int left = cameraX;
        int bottom = cameraY + MenuCanvas.screenHeight;
        int right = cameraX + MenuCanvas.screenWidth;
        // Places get a second pass with a 15 px wider view, and entities taken in the first pass
        // are skipped by the duplicate check. Enemies get one pass that already uses the margin.
        int maxPass = mode == 2 ? 2 : 1;
        PlayerState[] neighbors = new PlayerState[4];
        for (int p = 0; p < maxPass && found < choices.length; p++) {
            if (p == 1 || mode == 1) {
                top = top - 15;
                left = left - 15;
                bottom = bottom + 15;
                right = right + 15;
            }
            for (int e = 0; e < entities.length; e++) {
                if (entities[e] == null) {
                    continue;
                }
                boolean addedAlready = false;
                for (int s = 0; s < found; s++) {
                    if (choices[s] != null && choices[s].equals(entities[e])) {
                        addedAlready = true;
                        break;
                    }
                }
                if (!addedAlready && (entities[e].group == mode
                        || mode == 2 && entities[e].group == 0 && (entities[e].title.equals("sitrep") || entities[e].title.equals("casevac")))
                        && (mode != 1 || entities[e].health > 0) && entities[e].posX > left && entities[e].posY > top
                        && entities[e].posX < right && entities[e].posY < bottom) {
                    if (mode == 2) {
                        // only keep targets whose route is short enough
                        int pathLength = -1;
                        PlayerState leader = leaders[side];
                        // The route length comes from a trial order. The place goes into slot 0,
                        // its first free side is ordered through orderUnit, the path size is read,
                        // and then the path, slots and leader are restored. orderUnit still resets
                        // unitStatus and pushes nextMoveTime 800 ms ahead.
                        orders[base] = entities[e];
                        findFreeNeighbors(neighbors);
                        int i;
                        for (i = 0; i < neighbors.length && neighbors[i] == null; i++) {
                        }
                        // A place with all four sides blocked cannot be stood beside and is left
                        // out.
                        if (i == neighbors.length) {
                            orders[base] = null;
                            continue;
                        }
                        orderUnit(neighbors[i], base, false);
                        if (paths != null) {
                            pathLength = paths[side].size();
                            paths[side].removeAllElements();
                        }
                        leaders[side] = leader;
                        for (int o = base; o < base + 4; o++) {
                            if (orders[o] != null) {
                                orders[o] = null;
                            }
                        }
                        // buildPath stops at 16 entries, so routes of 14 or more steps are dropped
                        // whether or not they reached the goal.
                        if (pathLength > 13 || pathLength == -1) {
                            continue;
                        }
                    }
                    choices[found] = entities[e];
                    // Overwrites a place's kind, so a collected place keeps showing its key number
                    // until it is collected again. An enemy's kind is its pose and stays.
                    if (mode == 2) {
                        choices[found].kind = (byte) ((found + 1) << 1);
                    }
                    choices[found].health = entities[e].health;
                    found = found + 1;
                    if (found >= choices.length) {
                        break;
                    }
                }
            }
        }
        // Target mode starts the cursor on the first enemy even when none was found; handleInput
        // checks choices[0] for that.
        if (phase == 2) {
            choiceIndex = 0;
        }
    }

    /**
     * Maps a unit's pose (kind) and facing to a 20×20 cell in its sheet, four cells per row.
     * soldier selects the soldier tables. Pose 3 (firing) randomly shows as idle about half the
     * time, which gives a flicker.
     */
    static final int getSpriteFrame(final PlayerState unit, boolean soldier) {
        // kind and facing are copied so the random idle swap below does not alter the unit.
        byte kind = unit.kind;
        final byte facing = unit.facing;
        // random.nextInt() is positive for about half of all values.
        if (random.nextInt() > 0 && kind == 3) {
            kind = 0;
        }
        byte base;
        if (soldier) {
            base = soldierFrameBase[kind];
        } else {
            base = enemyFrameBase[kind];
        }
        // An enemy drawn in pose 0 is switched to pose 2 for later frames, while this call still
        // draws pose 0.
        if (!soldier && unit.kind == 0) {
            unit.kind = 2;
        }
        int frame;
        if (kind != 0) {
            if (soldier) {
                // Worked: a soldier in pose 1 facing 2 starts at cell 4 + 4 × 2 = 12 and steps
                // through 12–15. Cell 12 is column 0, row 3 of the sheet, so paintUnits clips the
                // sheet at (0, 60).
                frame = base + soldierFrames[kind] * facing;
            } else {
                frame = base + enemyFrames[kind] * facing;
            }
            if (!paused && currentScreen == -1) {
                if (unit.kind != 5) {
                    // The frame counter follows the clock, changing every 128 ms, and is reduced
                    // modulo the pose's frame count. Pose 5 keeps the value moveUnit sets. A
                    // negative byte from the cast is flipped first, and the counter only advances
                    // while the map is live and unpaused.
                    unit.frame = (byte) (System.currentTimeMillis() >> 7);
                }
                if (unit.frame < 0) {
                    unit.frame = (byte) -unit.frame;
                }
                if (soldier) {
                    unit.frame %= soldierFrames[kind];
                } else {
                    unit.frame %= enemyFrames[kind];
                }
            }
        } else {
            // Idle uses pose 3's cells at two per facing. Facing 0 alternates to its second cell
            // every 256 ms.
            unit.frame = 0;
            byte base2;
            if (soldier) {
                base2 = soldierFrameBase[3];
            } else {
                base2 = enemyFrameBase[3];
            }
            frame = base2 + 2 * facing;
            if (facing == 0 && (System.currentTimeMillis() >> 8 & 1L) != 0L) {
                unit.frame = 1;
            }
        }
        if (soldier && unit.frame >= soldierFrames[kind]) {
            unit.frame = 0;
        } else if (!soldier && unit.frame >= enemyFrames[kind]) {
            unit.frame = 0;
        }
        frame = frame + unit.frame;
        // A unit with negative health always shows cell 3. Any other unit landing on cell 3 is
        // moved to the soldier table's pose-2 cells for its facing, so cell 3 appears only for
        // downed units.
        if (unit.health < 0) {
            frame = 3;
        } else if (frame == 3) {
            frame = soldierFrameBase[2] + facing * 2;
        }
        return frame;
    }

    /**
     * Reduces an offset to one of the four facings by its larger axis; equal axes count as
     * vertical. Worked: (10, -3) gives 0, (3, -5) gives 1, (4, 4) gives 3, and (0, 0) gives 3.
     */
    static final byte directionTo(int dx, int dy) {
        int absX = dx;
        int absY = dy;
        if (absX < 0) {
            absX = -absX;
        }
        if (absY < 0) {
            absY = -absY;
        }
        byte dir;
        if (absX > absY) {
            dir = (byte) ((dx > 0) ? 0 : 2);
        } else {
            dir = (byte) ((dy < 0) ? 1 : 3);
        }
        return dir;
    }

    /**
     * Sets currentScreen and loads that screen's menu lines, title and subtitle. Values outside
     * 0–12, such as -1 for the live map, only reset the titles.
     */
    public static final void loadScreen(int screen) {
        if (screen >= 0 && screen < screenItemCounts.length) {
            currentScreen = screen;
            // The level list is built in code rather than read from a file. Row 0 is labelled
            // strings[20] and row i is strings[8] followed by i, for levelCount rows.
            if (currentScreen == 5) {
                menuLabels = new String[levelCount];
                for (int i = 0; i < menuLabels.length; i++) {
                    if (i == 0) {
                        menuLabels[i] = strings[20];
                    } else {
                        menuLabels[i] = strings[8] + " " + i;
                    }
                }
                title = strings[0];
                subtitle = strings[1];
                return;
            }
            // The menu tune is restarted only when another tune is playing, so moving between menu
            // screens does not restart it.
            if (currentScreen == 0 && !mainMusicPlaying) {
                stopMusic();
                loadMusic("main.mid");
                startMusic(-1);
            }
            // Entering the pause menu (7) runs garbage collection, and entering screen 3 restarts
            // its auto-return timer.
            if (currentScreen == 0 && screenState == 2) {
                preloadMusic(true);
            } else if (currentScreen == 7) {
                System.gc();
            } else if (currentScreen == 3) {
                menuTimer = 0;
            }
            int count = screenItemCounts[screen];
            // menu lines follow the fixed strings in menus.txt
            int index = strings.length;
            for (int i = 0; i < screen; i++) {
                if (i != 6) {
                    index += screenItemCounts[i];
                }
            }
            // Without a saved game (progress 0), the mission menu offers only its first entry.
            if (currentScreen == 4 && progress == 0) {
                count = 1;
            }
            if (count <= 0) {
                return;
            }
            String base = textPath;
            String path;
            // Until a language is chosen, every screen lists the first five lines of lang.txt.
            if (base.equals("/text/")) {
                path = base + "lang.txt";
                index = 0;
                count = 5;
            } else {
                path = base + "menus.txt";
            }
            menuLabels = null;
            System.gc();
            menuLabels = loadStrings(path, index, count);
            title = "";
            subtitle = "";
            // Each screen takes a pair of entries from screenTextIndex.
            final int titleIdx = screenTextIndex[currentScreen * 2];
            final int subtitleIdx = screenTextIndex[currentScreen * 2 + 1];
            if (titleIdx >= 0) {
                title = strings[titleIdx];
            }
            if (subtitleIdx >= 0) {
                subtitle = strings[subtitleIdx];
            }
            // On the defeat screen with a saved mission, the first option gets strings[21]
            // appended and the title becomes strings[22].
            if (screen == 10 && progress == 2 && strings != null) {
                menuLabels[0] = menuLabels[0] + strings[21];
                title = strings[22];
            }
            // The cursor returns to the first item on every screen change.
            menuCursor = 0;
            return;
        }
        title = "";
        subtitle = "";
        if (screen == -1 && screenState == 4) {
            subtitle = strings[14];
        }
    }

    /**
     * Opens /music/<midi> as a MIDI player without starting it; startMusic does that.
     * mainMusicPlaying is set from the name before loading, so loadScreen knows whether the menu
     * tune is current. Failures are only printed.
     */
    static final void loadMusic(final String midi) {
        try {
            final String path;
            GameLoop.mainMusicPlaying = midi.equals("main.mid");
            musicStream = (path = "/music/" + midi).getClass().getResourceAsStream(path);
            GameLoop.player = Manager.createPlayer(GameLoop.musicStream, "audio/midi");
        } catch (Exception err) {
            System.out.println("creating player: " + err.getMessage());
            err.printStackTrace();
        }
        System.gc();
    }

    /**
     * The save record order is: level byte, then 7 fields for each unit, then 7 fields for each
     * entity, then side, both ammo and both grenade counts. Reading must match this order field
     * by field. A null entity is written as -1 markers, and those are read back to null.
     */
    static final synchronized void persistGame(boolean save) {
        // Unit records hold position, facing, health, kind and group. Entity records also keep the
        // active flag, flags and index.
        try {
            // When loading, a missing store makes openRecordStore throw. The RecordStoreException
            // is swallowed and all state stays as it was.
            final RecordStore store = RecordStore.openRecordStore("rec.dat", save);
            final int records = store.getNumRecords();
            if (!save) {
                // Reads the record whose id equals the record count, which with a single record is
                // record 1.
                final ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(records));
                final DataInputStream in = new DataInputStream(byteStream);
                try {
                    saveLevel = in.readByte();
                    // The record stores no counts, so the level loaded first must have the same
                    // numbers of units and entities as when it was saved. Without a loaded level
                    // only the level byte is read or written.
                    if (units != null && entities != null) {
                        for (int i = 0; i < units.length; i++) {
                            units[i].posX = in.readShort();
                            units[i].posY = in.readShort();
                            units[i].facing = in.readByte();
                            units[i].health = in.readByte();
                            units[i].kind = in.readByte();
                            units[i].group = in.readByte();
                        }
                        for (int i = 0; i < entities.length; i++) {
                            // A null entity still consumes its seven fields so later fields stay
                            // aligned.
                            if (entities[i] == null) {
                                in.readShort();
                                in.readShort();
                                in.readBoolean();
                                in.readByte();
                                in.readByte();
                                in.readByte();
                                in.readByte();
                            } else {
                                entities[i].posX = in.readShort();
                                entities[i].posY = in.readShort();
                                entities[i].active = in.readBoolean();
                                entities[i].health = in.readByte();
                                entities[i].kind = in.readByte();
                                entities[i].flags = in.readByte();
                                entities[i].index = in.readByte();
                                // removed entities are stored as -1 markers
                                if (entities[i].posX == -1 && entities[i].posY == -1 && entities[i].kind == -1) {
                                    entities[i] = null;
                                }
                            }
                        }
                        alphaSide = in.readBoolean();
                        ammo[0] = in.readInt();
                        ammo[1] = in.readInt();
                        grenadeCount[0] = in.readByte();
                        grenadeCount[1] = in.readByte();
                    }
                    in.close();
                } catch (Exception err) {
                    err.printStackTrace();
                }
                store.closeRecordStore();
            } else {
                final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                final DataOutputStream out = new DataOutputStream(byteStream);
                try {
                    out.writeByte(saveLevel);
                    if (units != null && entities != null) {
                        for (int i = 0; i < units.length; i++) {
                            out.writeShort(units[i].posX);
                            out.writeShort(units[i].posY);
                            out.writeByte(units[i].facing);
                            out.writeByte(units[i].health);
                            out.writeByte(units[i].kind);
                            out.writeByte(units[i].group);
                        }
                        for (int i = 0; i < entities.length; i++) {
                            if (entities[i] == null) {
                                out.writeShort(-1);
                                out.writeShort(-1);
                                out.writeBoolean(false);
                                out.writeByte(-1);
                                out.writeByte(-1);
                                out.writeByte(-1);
                                out.writeByte(-1);
                            } else {
                                out.writeShort(entities[i].posX);
                                out.writeShort(entities[i].posY);
                                out.writeBoolean(entities[i].active);
                                out.writeByte(entities[i].health);
                                out.writeByte(entities[i].kind);
                                out.writeByte(entities[i].flags);
                                out.writeByte(entities[i].index);
                            }
                        }
                        out.writeBoolean(alphaSide);
                        out.writeInt(ammo[0]);
                        out.writeInt(ammo[1]);
                        out.writeByte(grenadeCount[0]);
                        out.writeByte(grenadeCount[1]);
                    }
                    out.close();
                } catch (Exception err) {
                    err.printStackTrace();
                }
                byte[] record = byteStream.toByteArray();
                // The first save adds the record; later saves overwrite record 1.
                if (records == 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(RECORD_ID_STATE, record, 0, record.length);
                }
                store.closeRecordStore();
            }
        } catch (RecordStoreException err) {}
        System.gc();
    }

    /**
     * The options record stores sound, vibration, progress, levelCount and saveLevel. A level
     * count below 1 read back is raised to 1. On first run the store does not exist and the
     * exception is only printed, leaving the defaults.
     */
    static final synchronized void persistOptions(boolean save) {
        try {
            final RecordStore store = RecordStore.openRecordStore("options.dat", save);
            final int records = store.getNumRecords();
            if (!save) {
                // Like persistGame, options are read from the record whose id equals the record
                // count.
                final ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(records));
                final DataInputStream in = new DataInputStream(byteStream);
                soundOptions[0] = in.readBoolean();
                soundOptions[1] = in.readBoolean();
                progress = in.readByte();
                levelCount = in.readInt();
                if (levelCount <= 0) {
                    levelCount = 1;
                }
                saveLevel = in.readByte();
                in.close();
            } else {
                final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                final DataOutputStream out = new DataOutputStream(byteStream);
                out.writeBoolean(soundOptions[0]);
                out.writeBoolean(soundOptions[1]);
                out.writeByte(progress);
                out.writeInt(levelCount);
                out.writeByte(saveLevel);
                out.close();
                final byte[] record = byteStream.toByteArray();
                if (records == 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(RECORD_ID_OPTIONS, record, 0, record.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Returns lineCount lines of a text resource starting at line startLine (0-based, split on
     * '\n'). In each line '%' becomes a line break and everything from '\r' on is cut. Any
     * failure, such as a missing file or a line past the end, yields an array of nulls.
     */
    public static final String[] loadStrings(String path, int startLine, int lineCount) {
        String[] result = new String[lineCount];
        try {
            InputStream is;
            if ((is = "".getClass().getResourceAsStream(path)) == null) {
                throw new Exception("Input Stream is null in LoadString()");
            }
            // Only the first 3100 bytes of the file are used, and the buffer's full length is
            // decoded whatever the file size.
            byte[] b1 = new byte[3100];
            int len = b1.length;
            is.read(b1, 0, len);
            // prefix a length so the data can be read as a single UTF string
            byte[] b2 = new byte[len + 2];
            b2[0] = (byte) (len >>> 8);
            b2[1] = (byte) len;
            System.arraycopy(b1, 0, b2, 2, len);
            final ByteArrayInputStream byteStream = new ByteArrayInputStream(b2);
            final DataInputStream in = new DataInputStream(byteStream);
            // readUTF decodes the buffer as modified UTF-8, and the first decoded character is
            // then dropped.
            final StringBuffer text = new StringBuffer(in.readUTF());
            text.deleteCharAt(0);
            byteStream.close();
            in.close();
            is.close();
            System.gc();
            // For each wanted line, the scan counts newlines until col reaches it. startPos is the
            // first character after that newline and endPos the next newline.
            for (int i = 0; i < lineCount; i++) {
                int startPos = -1;
                int col = 0;
                int endPos = 0;
                result[i] = result[i] + "\n";
                for (int p = 0; p < text.length(); p++) {
                    if (col == startLine + i && startPos < 0) {
                        startPos = p;
                    } else if (text.charAt(p) == '\n') {
                        col++;
                        if (startPos >= 0) {
                            endPos = p;
                            break;
                        }
                    }
                }
                result[i] = text.toString().substring(startPos, endPos);
                // Deleting the taken text leaves its newline, so the line count is unchanged and
                // the next pass finds line startLine + i + 1.
                text.delete(startPos, endPos);
                result[i] = result[i].replace('%', '\n');
                int cut;
                if ((cut = result[i].indexOf('\r')) >= 0) {
                    result[i] = result[i].substring(0, cut);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
            result = new String[lineCount];
        }
        System.gc();
        // map special characters onto the font's glyph codes
        for (int i = 0; i < result.length && result[i] != null; i++) {
            result[i] = result[i].replace('\u00e4', '\u0084');
            result[i] = result[i].replace('\u00f6', '\u0085');
            result[i] = result[i].replace('\u00fc', '\u0086');
            result[i] = result[i].replace('\u00df', '\u0087');
            result[i] = result[i].replace('\u00e7', '\u0088');
            result[i] = result[i].replace('\u00a1', '\u0089');
            result[i] = result[i].replace('\u00bf', '\u008a');
            result[i] = result[i].replace('\u00f1', '\u008b');
        }
        return result;
    }

    /**
     * Refills the 24 fixed strings from the chosen language's menus.txt, which is why the language
     * screen calls it after changing textPath.
     */
    final static void reloadMenuText() {
        final String path = textPath + "menus.txt";
        strings = loadStrings(path, 0, strings.length);
    }

    /**
     * Steps a soldier toward its current goal. That is the next tile of the squad path while
     * pathStep is inside it, then the soldier's own slot, and otherwise its own spot (a negative
     * pathStep also keeps it still). Each call moves 5 px on every axis still off target, so
     * diagonal moves take 5 px on both.
     */
    static final void moveUnit(final PlayerState unit, int slot) {
        // Walking shows pose 1, except that pose 5 stays and only its frame follows the clock.
        if (unit.kind != 5) {
            unit.kind = 1;
        } else {
            unit.frame = (byte) (System.currentTimeMillis() >> 7);
        }
        int tx;
        int ty;
        final int group = slot >> 2;
        if (unit.pathStep < 0) {
            tx = unit.posX;
            ty = unit.posY;
        } else if (unit.pathStep < paths[group].size()) {
            final char next = ((Character) paths[group].elementAt(unit.pathStep)).charValue();
            // Turns a path entry back into pixels 10 px into its tile: x = index % width × TILE +
            // 10, y = index / width × TILE + 10.
            tx = next % TileMap.width * TileMap.TILE + 10;
            ty = next / TileMap.width * TileMap.TILE + 10;
            final int dx = tx - unit.posX;
            final int dy = ty - unit.posY;
            final int px = tx;
            final int py = ty;
            // Within about 5.5 px (squared distance under 30) the tile counts as reached. pathStep
            // moves on and the soldier turns toward the following tile, and passing the last tile
            // returns without a step this frame.
            if (dx * dx + dy * dy < 30) {
                unit.pathStep++;
                if (unit.pathStep >= paths[group].size()) {
                    return;
                }
                final char current = ((Character) paths[group].elementAt(unit.pathStep)).charValue();
                tx = current % TileMap.width * TileMap.TILE + 10;
                ty = current / TileMap.width * TileMap.TILE + 10;
                unit.facing = directionTo(tx - px, ty - py);
            }
        } else if (orders[slot] != null) {
            tx = orders[slot].posX;
            ty = orders[slot].posY;
            unit.facing = directionTo(tx - unit.posX, ty - unit.posY);
        } else {
            tx = unit.posX;
            ty = unit.posY;
        }
        int dx = tx - unit.posX;
        int dy = ty - unit.posY;
        int dirX = 0;
        int dirY = 0;
        if (dx != 0) {
            dirX = (dx > 0) ? 1 : -1;
        }
        if (dy != 0) {
            dirY = (dy > 0) ? 1 : -1;
        }
        // Worked: at (95, 42) heading for (100, 40), the soldier moves to (100, 37), since each
        // axis steps 5 px by sign alone.
        dx = dirX * 5;
        dy = dirY * 5;
        unit.posX += dx;
        unit.posY += dy;
    }

    /**
     * Plays the loaded player at volume level 70 when music is on. loops -1 sets endless looping,
     * and any other value keeps the player's default loop count. Errors, including having no
     * player, are only printed.
     */
    public static final void startMusic(int loops) {
        try {
            if (soundOptions[0]) {
                if (loops == -1) {
                    GameLoop.player.setLoopCount(loops);
                }
                GameLoop.player.realize();
                VolumeControl volControl = (VolumeControl) GameLoop.player.getControl("VolumeControl");
                volControl.setLevel(70);
                GameLoop.player.start();
            }
        } catch (Exception err) {
            System.out.println("PlayMidi: " + err.getMessage());
        }
    }

    /**
     * Draws enemies and place markers, then active soldiers in order of y, all in map pixels with
     * clips built from cameraX and cameraY.
     */
    public static final void paintUnits(Graphics graphics) {
        if (units == null || soldierImage == null || enemyImage == null) {
            return;
        }
        final int side = alphaSide ? 0 : 1;
        for (int e = 0; e < entities.length; e++) {
            if (entities[e] == null) {
                continue;
            }
            int px = entities[e].posX;
            int py = entities[e].posY;
            if (entities[e].group == 1 && enemyImage != null) {
                int iconY = -1;
                // An enemy within 20 px of the view gets flag bit 0. updateAi runs updateEnemy
                // only for enemies with that bit, so an enemy stays passive until it has been on
                // screen once.
                if (px >= cameraX - 20 && py >= cameraY - 20 && px <= cameraX + MenuCanvas.screenWidth + 20 && py <= cameraY + MenuCanvas.screenHeight + 20) {
                    if ((entities[e].flags & 1) == 0) {
                        entities[e].flags |= 1;
                    }
                    int frame = getSpriteFrame(entities[e], false);
                    // Cells are 20×20, four per row. The clip shows one cell, the sheet is offset
                    // under it, and the unit's position marks the cell's bottom centre.
                    int srcX = (frame & 3) * 20;
                    int srcY = (frame >> 2) * 20;
                    graphics.setClip(entities[e].posX - 10, entities[e].posY - 20, 20, 20);
                    graphics.drawImage(enemyImage, entities[e].posX - 10 - srcX, entities[e].posY - 20 - srcY, Graphics.TOP | Graphics.LEFT);
                    // The icon above an enemy comes from hud.png: row 96 when it is this squad's
                    // target, 82 when its health is above 1, and 110 when it is down, which
                    // overrides the others.
                    if (entities[e].equals(targets[side])) {
                        iconY = 96;
                    } else if (entities[e].health > 1) {
                        iconY = 82;
                    }
                    if (entities[e].health <= 0) {
                        iconY = 110;
                    }
                    if (iconY != -1) {
                        graphics.setClip(entities[e].posX - 8, entities[e].posY - 30, 15, 14);
                        graphics.drawImage(hudImage, entities[e].posX - 8, entities[e].posY - 30 - iconY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (entities[e].group == 0) {
                px = px + 5;
                py = py - 10;
                // off alternates between 0 and 1 every 512 ms, making the markers bob and their
                // shadows pulse.
                final int off = (int) ((gameTime >> 9) & 1L);
                if (entities[e].title.equals("sitrep")) {
                    graphics.setClip(cameraX, cameraY, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    // fillArc draws a full ellipse shadow below the marker in whatever colour is
                    // current.
                    graphics.fillArc(px - off, py + 20, 15 + off, 7 + off, 0, 360);
                    py = py + off;
                    graphics.setClip(px, py, 15, 10);
                    graphics.drawImage(hudImage, px, py - 171, Graphics.TOP | Graphics.LEFT);
                } else if (entities[e].title.equals("casevac")) {
                    graphics.setClip(cameraX, cameraY, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    graphics.fillArc(px - off, py + 25, 15 + off, 7 + off, 0, 360);
                    py = py + off;
                    graphics.setClip(cameraX, cameraY, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    // The casevac marker is drawn in code as a white rounded box with a black
                    // border and a red cross.
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRoundRect(px, py, 15, 15, 4, 4);
                    graphics.setColor(0x000000);
                    graphics.drawRoundRect(px, py, 15, 15, 4, 4);
                    graphics.setColor(0xFF0000);
                    graphics.fillRect(px + 5 + 1, py + 2 + 1, 4, 10);
                    graphics.fillRect(px + 2 + 1, py + 5 + 1, 10, 4);
                }
            }
        }
        // bubble sort by y so nearer soldiers are drawn last
        byte[] sortTbl = new byte[units.length];
        for (int i = 0; i < sortTbl.length; i++) {
            sortTbl[i] = (byte) i;
        }
        int done = 0;
        int swapped = 0;
        while (done == 0) {
            int i = 0;
            swapped = 0;
            // Each pass compares neighbours in sortTbl and swaps when the earlier soldier stands
            // lower. Passes repeat until one makes no swap, so higher soldiers are drawn first.
            while (true) {
                final int curY = units[sortTbl[i]].posY;
                if (i + 1 < sortTbl.length) {
                    if (curY > units[sortTbl[i + 1]].posY) {
                        final byte temp = sortTbl[i];
                        sortTbl[i] = sortTbl[i + 1];
                        sortTbl[i + 1] = temp;
                        swapped = 1;
                    }
                    i = i + 1;
                    if (i < units.length) {
                        continue;
                    }
                }
                break;
            }
            if (swapped == 0) {
                done = 1;
            }
        }
        for (int i = 0; i < units.length; i++) {
            final byte u = sortTbl[i];
            if (units[u].active) {
                int px = units[u].posX;
                int py = units[u].posY;
                // shift the second squad when both leaders stand on the same spot
                if (u >= 4 && leaders[0] != null && leaders[1] != null && leaders[0].posX == leaders[1].posX && leaders[0].posY == leaders[1].posY) {
                    px = px + 3;
                    py = py + 2;
                }
                final int frame = getSpriteFrame(units[u], true);
                final int srcX = (frame & 3) * 20;
                final int srcY = (frame >> 2) * 20;
                graphics.setClip(px - 10, py - 20, 20, 20);
                graphics.drawImage(soldierImage, px - 10 - srcX, py - 20 - srcY, Graphics.TOP | Graphics.LEFT);
                // muzzle flash at the last blocked point while firing
                if (!paused && currentScreen == -1 && units[u].kind == 3 && units[u].frame == 1 && targets[u >> 2] != null) {
                    graphics.setClip(cameraX, cameraY, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    // random.nextInt() & 5 adds 0, 1, 4 or 5 px before the 15 px pull-back, so the
                    // flash jitters around the stored point.
                    final int tx = lastTarget[u >> 2][0] + (random.nextInt() & 5) - 15;
                    final int ty = lastTarget[u >> 2][1] + (random.nextInt() & 5) - 15;
                    // The flash is white or yellow and is either a single dot or a 1 px diagonal.
                    final byte flicker = (byte) (random.nextInt() & 1);
                    if (flicker == 0) {
                        graphics.setColor(0xFFFFFF);
                    } else {
                        graphics.setColor(0xFFFF00);
                    }
                    if (tx != -1 && ty != -1) {
                        graphics.drawLine(tx, ty, tx + flicker, ty + flicker);
                    }
                }
            }
        }
        // The clip is reset to the view so later drawing is not cut to the last sprite.
        graphics.setClip(cameraX, cameraY, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
    }

    /**
     * Draws the screen-space overlay for the first case that applies: the mission-stage banner, a
     * menu box, a briefing, or the in-game HUD. Each case returns early.
     */
    public static final void paintHud(Graphics graphics) {
        if (hudImage == null) {
            return;
        }
        final int side = alphaSide ? 0 : 1;
        if (missionStage != 0) {
            // The banner box is always sized on strings[5]; stage 1 shows strings[4] inside it and
            // stage 2 shows strings[5].
            int w = MenuCanvas.getTextWidth(strings[5], false) + 10;
            MenuCanvas.drawRoundButton(graphics, (MenuCanvas.screenWidth - w) >> 1, (MenuCanvas.screenHeight >> 1) - 10, w, 20, false);
            MenuCanvas.drawText(graphics, missionStage == 1 ? strings[4] : strings[5], MenuCanvas.screenWidth >> 1, (MenuCanvas.screenHeight >> 1) - 5, Graphics.TOP | Graphics.HCENTER, false);
            return;
        }
        // A menu over the map draws its lines in a box at y 50, except screen 2, which draws the
        // option toggles.
        if (currentScreen != -1) {
            graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            MenuCanvas.drawRoundButton(graphics, 0, 50, MenuCanvas.screenWidth - 1, 50, false);
            if (currentScreen != 2) {
                MenuCanvas.drawList(graphics, MenuCanvas.screenWidth >> 1, 60, MenuCanvas.screenWidth, 50, menuLabels, 0, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            MenuCanvas.drawToggles(graphics);
            return;
        }
        if (briefingIndex != -1) {
            // A briefing entity with health -1 shows text only. Otherwise a face panel with the
            // body text sits on top under black letterbox bars an eighth of the screen high.
            boolean hasFace = entities[briefingIndex].health != -1;
            final int yBase;
            if (hasFace) {
                yBase = 5 + faceImage.getHeight() + 4;
            } else {
                yBase = 5;
            }
            final int w = MenuCanvas.screenWidth - 10;
            final int h = MenuCanvas.screenHeight - MenuCanvas.lineHeight - 8 - yBase;
            MenuCanvas.drawRoundButton(graphics, 5, yBase, w, h, false);
            MenuCanvas.drawWrappedText(graphics, briefingTitle, 9, yBase + 4, w - 8, h - 8, 0, false);
            if (hasFace) {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight >> 3);
                graphics.fillRect(0, MenuCanvas.screenHeight - (MenuCanvas.screenHeight >> 3), MenuCanvas.screenWidth, MenuCanvas.screenHeight >> 3);
                MenuCanvas.drawRoundButton(graphics, 5, 5, faceImage.getWidth() + 3, faceImage.getHeight() + 3, false);
                // For 1200 ms after opening, the face box shows random black and white noise, one
                // short diagonal per pixel, before the face image.
                if (gameTime < briefingUntil) {
                    // static noise before the face appears
                    for (int y = 0; y < faceImage.getHeight() - 1; y++) {
                        for (int x = 0; x < faceImage.getWidth() - 1; x++) {
                            graphics.setColor(0x000000);
                            if (random.nextInt() >= 0) {
                                graphics.setColor(0xFFFFFF);
                            }
                            graphics.drawLine(7 + x, 7 + y, 8 + x, 8 + y);
                        }
                    }
                } else {
                    graphics.drawImage(faceImage, 7, 7, Graphics.TOP | Graphics.LEFT);
                }
                int px = 5 + faceImage.getWidth() + 3;
                MenuCanvas.drawRoundButton(graphics, px, 5, w - px + 5, MenuCanvas.getFontHeight(false) + 4, false);
                MenuCanvas.drawText(graphics, strings[8], 13 + faceImage.getWidth() + 14, 8, Graphics.TOP | Graphics.LEFT, false);
                MenuCanvas.drawRoundButton(graphics, px, 5 + MenuCanvas.getFontHeight(false) + 4, w - px + 5, faceImage.getHeight() - MenuCanvas.getFontHeight(false), false);
                MenuCanvas.drawWrappedText(graphics, briefingBody, 13 + faceImage.getWidth(), 8 + MenuCanvas.getFontHeight(false) + 6,
                        w - px + 5, faceImage.getHeight() - MenuCanvas.getFontHeight(false) - 4, Graphics.TOP | Graphics.LEFT, false);
            }
            // With a face, the continue prompt strings[3] sits at the bottom right; without, it
            // goes in the soft-key bar.
            if (hasFace) {
                MenuCanvas.drawText(graphics, strings[3], MenuCanvas.screenWidth - 5, MenuCanvas.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT, true);
                return;
            }
            MenuCanvas.drawSoftKeys(graphics, "", strings[3]);
            return;
        }
        // The status box sits 22 px above the bottom with the ammo row 10 px above it.
        final int yBase = MenuCanvas.screenHeight - 22;
        final int yAux = yBase - 10;
        graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        boolean active = !statusText.equals("");
        // The status frame is drawn only when there is an icon or text to show.
        if (unitStatus[side] != -1 || active) {
            MenuCanvas.drawRoundButton(graphics, 4, yBase, 44, 18, false);
        }
        if (!active) {
            if (unitStatus[side] != 0 && unitStatus[side] != 1) {
                if (unitStatus[side] == 2) {
                    // medic cross
                    graphics.setColor(0x000000);
                    graphics.fillRect(23, yBase + 3, 6, 12);
                    graphics.fillRect(20, yBase + 6, 12, 6);
                }
            } else {
                // Status icons 0 and 1 come from hud.png rows 82 and 96, 14 px apart.
                final int id = unitStatus[side] * 14;
                graphics.setClip(19, yBase + 2, 20, 14);
                graphics.drawImage(hudImage, 19, yBase + 2 - 82 - id, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            }
        } else {
            MenuCanvas.drawWrappedText(graphics, statusText, 28, yBase + 9 - 2, 44, 18, Graphics.HCENTER | Graphics.VCENTER, false);
        }
        MenuCanvas.drawRoundButton(graphics, 4, yAux, 44, yBase - yAux, false);
        graphics.setClip(8, yAux + 2, 15, 7);
        graphics.drawImage(hudImage, 8, yAux + 2 - 64, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        // Worked: 500 ammo shows "5%" and 10000 shows "100%".
        MenuCanvas.drawText(graphics, "" + ammo[side] / 100 + "%", 25, yAux + 2, Graphics.TOP | Graphics.LEFT, false);
        if (grenadeCount[side] > 0) {
            MenuCanvas.drawRoundButton(graphics, 4, yAux - MenuCanvas.getFontHeight(false) - 4, MenuCanvas.getTextWidth("G", false) + 4, MenuCanvas.getFontHeight(false) + 4, false);
            MenuCanvas.drawText(graphics, "G", 7, yAux - 2, Graphics.BOTTOM | Graphics.LEFT, false);
        }
        // The centred label names the commanded squad.
        MenuCanvas.drawRoundButton(graphics, (MenuCanvas.screenWidth >> 1) - 15, 4, 30, MenuCanvas.getFontHeight(false) + 4, false);
        MenuCanvas.drawText(graphics, alphaSide ? "Alpha" : "Bravo", MenuCanvas.screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER, false);
        graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        if ((phase == 0 || phase == 1) && choices != null) {
            final byte[] marks = {0, 14, 32, 46, 64};
            for (int i = 0; i < choices.length; i++) {
                if (choices[i] == null) {
                    continue;
                }
                int posX = choices[i].posX - cameraX;
                int posY = choices[i].posY - cameraY;
                // In phase 0, markers are pinned to the screen edges, so destinations outside the
                // view can still be seen and chosen.
                if (phase == 0) {
                    posX = posX < 0 ? 0 : posX;
                    posX = posX > MenuCanvas.screenWidth - 15 ? MenuCanvas.screenWidth - 15 : posX;
                    posY = posY < 0 ? 0 : posY;
                    posY = posY > MenuCanvas.screenHeight - 15 ? MenuCanvas.screenHeight - 15 : posY;
                }
                int textOffX;
                int textOffY;
                if (phase == 1) {
                    // marks gives the hud.png band of each facing arrow: rows 0–14, 14–32, 32–46
                    // and 46–64, so facing f uses marks[f] up to marks[f + 1].
                    graphics.setClip(posX, posY, 15, marks[choices[i].facing + 1] - marks[choices[i].facing]);
                    graphics.drawImage(hudImage, posX, posY - marks[choices[i].facing], Graphics.TOP | Graphics.LEFT);
                    textOffX = 8;
                    textOffY = 8;
                } else {
                    graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    MenuCanvas.drawRoundButton(graphics, posX + 4, posY + 4, 12, 12, true);
                    textOffX = 10;
                    textOffY = 10;
                }
                graphics.setColor(0x000000);
                graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                // The number drawn is the key that picks this marker, held in kind.
                MenuCanvas.drawText(graphics, "" + choices[i].kind, posX + textOffX, posY + textOffY, Graphics.HCENTER | Graphics.VCENTER, false);
            }
        }
        if (phase == 2 && choices != null) {
            graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            graphics.setColor(0xF84B16);
            // The ring around the current target shows every other 256 ms, centred 7 px above the
            // enemy's feet.
            if (((System.currentTimeMillis() >> 8) & 1L) == 0L) {
                if (choices[choiceIndex] != null) {
                    graphics.drawArc(choices[choiceIndex].posX - cameraX - 12, choices[choiceIndex].posY - cameraY - 12 - 7, 25, 25, 0, 360);
                }
            }
        }
        graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        // The objective icon is clamped to 6 px inside the screen and shifted 7 px left when
        // clamped.
        if (GameLoop.objective != null && GameLoop.objective.active) {
            final int x1 = GameLoop.objective.posX - cameraX;
            final int y1 = GameLoop.objective.posY - cameraY;
            int x3 = x1;
            int y3 = y1;
            x3 = x3 < 0 ? 0 : x3;
            x3 = x3 > MenuCanvas.screenWidth - 6 ? MenuCanvas.screenWidth - 6 : x3;
            y3 = y3 < 0 ? 0 : y3;
            y3 = y3 > MenuCanvas.screenHeight - 6 ? MenuCanvas.screenHeight - 6 : y3;
            int offset = 0;
            if (x1 != x3 || y1 != y3) {
                offset = -7;
            }
            graphics.setClip(x3, y3, 15, 11);
            graphics.drawImage(hudImage, x3 + offset, y3 - 160, Graphics.TOP | Graphics.LEFT);
            int dx = units[side << 2].posX - GameLoop.objective.posX;
            int dy = units[side << 2].posY - GameLoop.objective.posY;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            // Manhattan distance in pixels from soldier 0 of the commanded squad. Worked: a 347 px
            // gap becomes "34:7;".
            final int dist = dx + dy;
            final String temp = "" + dist / 10 + ':' + dist % 10 + ';';
            // When pinned to the left edge, the readout moves right of the icon by its own width
            // plus 10 px. When pinned to the top, it moves 10 px left and 10 px down.
            if (x3 == 0) {
                x3 = MenuCanvas.getTextWidth(temp, false) + 10;
            } else if (y3 == 0) {
                x3 -= 10;
                y3 += 10;
            }
            x3 -= 4;
            // distance drawn with the digit strip, ':' and ';' follow '9' in it
            final int len = temp.length();
            int w = 4;
            for (int i = 0; i < len; i++) {
                // Each glyph is 4 px wide in bn.png at (char - '0') × 4, and the last glyph is
                // drawn 5 px wide. The string is placed so that it ends 4 px left of x3.
                int x = (temp.charAt(i) - '0') << 2;
                if (i == len - 1) {
                    w++;
                }
                graphics.setClip(x3 - (len - i) * 4, y3, w, 5);
                graphics.drawImage(digitImage, x3 - (len - i) * 4 - x, y3, Graphics.TOP | Graphics.LEFT);
            }
        }
        // While flashUntil lies ahead (set when a soldier is hit), the whole screen is filled in
        // the current colour every other 128 ms.
        if (flashUntil > gameTime && ((gameTime >> 7) & 1L) != 0L) {
            graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        }
    }

    /**
     * Empties all four choice slots and the target cursor. choices must already be allocated by
     * changeScreen(4).
     */
    final static void clearChoices() {
        for (int i = 0; i < choices.length; i++) {
            choices[i] = null;
        }
        choiceIndex = -1;
    }

    /**
     * Screens 1 and 3 release the level and load the splash. Screen 2 loads the menu splash and
     * picks the menu from language and pendingOutcome. Screen 4 loads the art and the map saveLevel
     * and allocates the squad arrays. Load errors are ignored, but the title and state are always
     * set.
     */
    public static final void changeScreen(int screen, String newTitle, String newSubtitle) {
        // An exception in any case abandons the rest of that case, but the title, subtitle and
        // state below are still set.
        try {
            switch (screen) {
                case 1:
                case 3:
                    // Level data and per-level arrays are dropped before the splash is decoded, so
                    // both are never held in memory together.
                    if (map != null) {
                        TileMap.tileIndex = null;
                        TileMap.tileAttrs = null;
                        TileMap.tileIndex = null;
                        TileMap.minimap = null;
                        map = null;
                        System.gc();
                    }
                    hudImage = null;
                    digitImage = null;
                    entities = null;
                    units = null;
                    choices = null;
                    leaders = null;
                    orders = null;
                    targets = null;
                    choiceIndex = -1;
                    briefingIndex = -1;
                    briefingTitle = "";
                    briefingBody = "";
                    splashImage = null;
                    System.gc();
                    splashImage = Image.createImage("/art/wings.png");
                    break;
                case 2:
                    splashImage = null;
                    System.gc();
                    splashImage = Image.createImage("/art/s2.png");
                    // Until textPath changes the language list is shown. After that the main menu,
                    // or the result screen matching pendingOutcome, is shown.
                    if (textPath.equals("/text/")) {
                        loadScreen(6);
                    } else if (pendingOutcome == 0) {
                        loadScreen(0);
                    } else if (pendingOutcome == 1) {
                        loadScreen(9);
                    } else if (pendingOutcome == 2) {
                        loadScreen(10);
                    }
                    break;
                case 4:
                    splashImage = null;
                    menuLabels = null;
                    // On the first level load, the tileset is copied into a mutable image and a
                    // 25600-entry tileTable is allocated, after which the image reference is
                    // released.
                    if (TileMap.tileIndex == null) {
                        Image temp = Image.createImage("/art/fsw_tileset.png");
                        tilesetImage = Image.createImage(temp.getWidth(), temp.getHeight());
                        Graphics g = tilesetImage.getGraphics();
                        g.drawImage(temp, 0, 0, Graphics.TOP | Graphics.LEFT);
                        System.gc();
                        TileMap.tileTable = new short[25600];
                        tilesetImage = null;
                    }
                    System.gc();
                    hudImage = Image.createImage("/art/hud.png");
                    if (soldierImage == null) {
                        soldierImage = Image.createImage("/art/soldiers.png");
                    }
                    if (enemyImage == null) {
                        enemyImage = Image.createImage("/art/enemies.png");
                    }
                    digitImage = Image.createImage("/art/bn.png");
                    // The old map is dropped and collected before the new TileMap is built.
                    map = null;
                    System.gc();
                    map = new TileMap(Midlet.world);
                    String path = "/maps/map" + saveLevel + ".fsw";
                    try {
                        // A missing or broken map file is ignored, and the new TileMap keeps
                        // whatever its constructor set.
                        map.loadMap(path);
                    } catch (Exception err) {}
                    // The first level starts both sides at 500 ammo, which shows as 5 %.
                    if (saveLevel == 0) {
                        ammo[1] = ammo[0] = 500;
                    }
                    // Choice, order, leader and target arrays are recreated empty for each level,
                    // so no order or target survives a reload.
                    choices = new PlayerState[4];
                    orders = new PlayerState[8];
                    leaders = new PlayerState[2];
                    targets = new PlayerState[2];
                    currentScreen = -1;
                    break;
                default:
                    break;
            }
        } catch (Exception err) {}
        title = newTitle;
        subtitle = newSubtitle;
        screenState = screen;
    }

    /**
     * When music is on, reads the first 256 bytes of /music.bin and discards them; errors are only
     * printed.
     */
    public static final void preloadMusic(boolean noMulti) {
        if (!soundOptions[0]) {
            return;
        }
        String path = "/music.bin";
        try {
            InputStream is;
            if ((is = path.getClass().getResourceAsStream(path)) == null) {
                throw new Exception("InputStream is null!");
            }
            byte[] buffer = new byte[256];
            is.read(buffer, 0, buffer.length);
            is.close();
            System.gc();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Releases the current player and its stream. Every tune change in this class calls stopMusic,
     * loadMusic and startMusic in that order. With no player the null access is caught and
     * printed, and the stream stays open.
     */
    public static final void stopMusic() {
        try {
            GameLoop.player.deallocate();
            GameLoop.player.close();
            GameLoop.player = null;
            GameLoop.musicStream.close();
        } catch (Exception err) {
            System.out.println("MIDI stop: " + err.getMessage());
        }
    }

    /**
     * "stage" finishes the level. It plays the success tune, unlocks the next level (at most 6
     * entries), stores progress 1 and sets pendingOutcome 1, so handleInput goes back to the menu
     * and tick shows screen 9.
     */
    static final void onTrigger(String s) {
        if (s.equals("stage")) {
            stopMusic();
            loadMusic("success.mid");
            startMusic(1);
            // Clearing level L makes entries up to L + 1 available. Worked: finishing level 2
            // raises levelCount to 4, and the count is capped at 6.
            if (GameLoop.saveLevel + 2 > levelCount) {
                levelCount = GameLoop.saveLevel + 2;
            }
            if (levelCount > 6) {
                levelCount = 6;
            }
            GameLoop.progress = 1;
            persistOptions(true);
            pendingOutcome = 1;
            return;
        }
        // Every entity whose title matches flips its active flag, so triggering the same name
        // again switches it back.
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] == null) {
                continue;
            }
            if (entities[i].title == null) {
                continue;
            }
            if (entities[i].title.equals(s) && !entities[i].title.equals("")) {
                entities[i].active = !entities[i].active;
                // A matching group 3 entity becomes the tracked objective. When the flip turns it
                // off, its label fires in turn, which chains one objective to the next.
                if (entities[i].group == 3) {
                    GameLoop.objective = entities[i];
                    if (!entities[i].active) {
                        onTrigger(entities[i].label);
                    }
                } else if (entities[i].group == 0 && entities[i].title.equals("grenades") && entities[i].active) {
                    grenadeCount[0] = 1;
                    grenadeCount[1] = 1;
                }
            }
        }
    }

    /**
     * Runs one frame of logic for the current top-level state, then discards the key.
     */
    public static final void tick() {
        // Key codes -1 and -4 are read as select and back by the menus.
        selectPressed = keyCode == -1;
        backPressed = keyCode == -4;
        switch (screenState) {
            case 1:
                // Repainting and flushing before the blocking screen change keeps the current
                // screen on display while the next loads.
                Midlet.canvas.repaint();
                Midlet.canvas.serviceRepaints();
                changeScreen(2, strings[0], strings[2]);
                // After a mission ends, the result screen replaces whatever changeScreen picked,
                // and the outcome is consumed.
                if (pendingOutcome != 0) {
                    if (pendingOutcome == 1) {
                        loadScreen(9);
                    } else {
                        loadScreen(10);
                    }
                    pendingOutcome = 0;
                }
                break;
            case 2:
                updateMenu();
                break;
            case 3:
                Midlet.canvas.repaint();
                Midlet.canvas.serviceRepaints();
                changeScreen(4, "", strings[14]);
                // Continuing a saved mission loads the saved units and entities over the fresh
                // level.
                if (missionStage == 1) {
                    persistGame(false);
                    System.out.println("inGame saveGame present, loading saved stage..");
                }
                stopMusic();
                loadMusic("mission.mid");
                startMusic(1);
                break;
            case 4:
                if (currentScreen == -1) {
                    handleInput();
                } else {
                    updateMenu();
                }
                break;
            default:
                break;
        }
        // A key press counts for one tick only.
        keyCode = 0;
        backPressed = false;
        selectPressed = false;
    }

    static final void updateEnemy(final PlayerState enemy) {
        // hit by a grenade
        if ((enemy.flags & 0x20) != 0) {
            // The hit shakes the view, vibrates for 1 s, writes 39 into the second map layer under
            // the enemy, and sets health -10, which removes it from play.
            shakeTimer = 64;
            if (soundOptions[1]) {
                try {
                    display.vibrate(1000);
                } catch (Exception err) {}
            }
            int tileX = enemy.posX / TileMap.TILE;
            int tileY = enemy.posY / TileMap.TILE;
            TileMap.tileIndex[tileX + tileY * TileMap.width + TileMap.width * TileMap.height] = 39;
            enemy.health = -10;
            // The grenade belongs to the squad whose count is -1. That squad's grenade is used up
            // (0) and it stops firing.
            int slot = grenadeCount[0] == -1 ? 0 : 1;
            grenadeCount[slot] = 0;
            releaseSquad(slot);
            return;
        }
        // Health 10 marks an enemy pinned by fire, so it only shows pose 2 and takes no other
        // action.
        if (enemy.health == 10) {
            enemy.kind = 2;
            return;
        }
        boolean inRange = false;
        // Only enemies already seen on screen react.
        if ((enemy.flags & 1) != 0) {
            boolean flagged = false;
            // A squad is in range when its soldier 1 is within 160 px of the enemy on both axes.
            for (int i = 0; i < 2; i++) {
                final short pivotX = units[(i << 2) + 1].posX;
                final short pivotY = units[(i << 2) + 1].posY;
                int dx = pivotX - enemy.posX;
                int dy = pivotY - enemy.posY;
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                if (dx < 160 && dy < 160) {
                    inRange = true;
                    // Flag bits 1–2 record which squad the enemy spotted (2 for squad 0, 4 for
                    // squad 1). An enemy already spotting a squad skips the whole update about
                    // half the time.
                    boolean spotted = (enemy.flags & 6) != 0;
                    if (random.nextInt() > 0 && spotted) {
                        return;
                    }
                    int j;
                    // j is 2 for squad 0 and 6 for squad 1, so the line check aims at the rear
                    // soldier, 3 or 7.
                    if ((j = 2 << i) != 2) {
                        j = 6;
                    }
                    // A clear line sets that squad's bit alone, clearing the other, and later
                    // squads in this call leave the bits as they are. A blocked line only adds the
                    // bit.
                    if (isPathClear(enemy, units[j + 1].posX, units[j + 1].posY, j >> 2, false)) {
                        if (!flagged) {
                            enemy.flags &= 0xF9;
                            enemy.flags |= i + 1 << 1;
                            flagged = true;
                        }
                    } else if (!flagged) {
                        enemy.flags |= i + 1 << 1;
                    }
                    // The enemy then turns toward units[i] along its larger axis, as directionTo
                    // does.
                    enemy.index = -1;
                    final int offX = units[i].posX - enemy.posX;
                    final int offY = units[i].posY - enemy.posY;
                    int absX = offX;
                    int absY = offY;
                    if (absX < 0) {
                        absX = -absX;
                    }
                    if (absY < 0) {
                        absY = -absY;
                    }
                    if (absX > absY) {
                        enemy.facing = (byte) (offX > 0 ? 0 : 2);
                    } else {
                        enemy.facing = (byte) (offY < 0 ? 1 : 3);
                    }
                }
            }
            // An enemy out of range of both squads loses its spotting bits.
            if (!inRange) {
                enemy.flags &= 0xF9;
            }
        }
    }

    /**
     * While the minimap is shown (TileMap.minimapShown, toggled with the '*' key), the whole
     * simulation stands still.
     */
    static final void updateAi() {
        if (TileMap.minimapShown) {
            return;
        }
        for (int i = 0; i < units.length; i++) {
            final int g = i >> 2;
            final int first = g << 2;
            if (targets[g] != null && i >= first + 4) {
                break;
            }
            // Walking and firing poses are reset each frame, so they only show while moveUnit or
            // the firing block below sets them again. Leaders and truck formations rest in pose 2,
            // the others in pose 0.
            if (units[i].kind == 1 || units[i].kind == 3) {
                units[i].kind = 0;
                if (i == 0 || i == 4 || leaders[g] != null && leaders[g].health != 0) {
                    units[i].kind = 2;
                }
            }
            // Once the cutscene after soldier 3 or 7 went down has run 1 s more, the soldier in
            // front takes pose 5 at frame 0 and the fallen soldier is hidden.
            if ((i == 3 || i == 7) && units[i].health < 0 && gameTime > cutsceneUntil + 1000L) {
                units[i - 1].kind = 5;
                units[i - 1].frame = 0;
                units[i].active = false;
            }
        }
        anyUnitMoved = false;
        boolean[] moving = {false, false};
        int[] arrived = {0, 0};
        for (int i = 0; i < orders.length; i++) {
            final int g = i >> 2;
            final int first = g << 2;
            // A slot starts moving only after the squad's start delay has passed.
            if (orders[i] != null && orders[i].active && nextMoveTime[g] <= gameTime) {
                int dx;
                if ((dx = orders[i].posX - units[i].posX) < 0) {
                    dx = -dx;
                }
                int dy;
                if ((dy = orders[i].posY - units[i].posY) < 0) {
                    dy = -dy;
                }
                // A slot is done when its soldier is within 7 px on both axes or has health 0 or
                // less.
                if (dx <= 7 && dy <= 7 || units[i].health <= 0) {
                    orders[i].active = false;
                    units[i].facing = orders[i].facing;
                    // Truck slots (health 1) leave the soldier in pose 2, others in pose 0.
                    units[i].kind = orders[i].health != 0 ? (byte) 2 : (byte) 0;
                    units[i].pathStep = 0;
                    units[i].flags = -1;
                    units[i].index = -1;
                    // Counts finished slots of the squad, capped at 4.
                    for (int k = first; k < first + 4; k++) {
                        if ((orders[k] == null || !orders[k].active) && arrived[g] < 4) {
                            arrived[g]++;
                        }
                    }
                    // With two slots done, the rear slots lose the hold handleInput may have set
                    // (flags 1), so soldiers 2 and 3 start walking. flags -1 also makes the camera
                    // follow soldier 2.
                    if (arrived[g] >= 2 && orders[first + 2] != null) {
                        orders[first + 2].flags = -1;
                        orders[first + 3].flags = -1;
                    }
                    // With all four slots done the move is complete. A casevac heals the squad and
                    // refills ammo to 10000. A sitrep ends the mission: it saves both records,
                    // sets progress 2 (a saved mission exists) and returns early.
                    if (arrived[g] >= 4) {
                        unitStatus[g] = 0;
                        if (orders[i].title != null && orders[i].title.equals("casevac")) {
                            unitStatus[g] = 2;
                            stopMusic();
                            loadMusic("medic.mid");
                            startMusic(1);
                            ammo[g] = 10000;
                            for (int k = first; k < first + 4; k++) {
                                units[k].health = 2;
                                units[k].active = true;
                                units[k].pathStep = 0;
                            }
                        } else if (orders[i].title != null && orders[i].title.equals("sitrep")) {
                            missionStage = 2;
                            briefingShown = false;
                            subtitle = strings[3];
                            for (int k = 0; k < entities.length; k++) {
                                if (entities[k] != null && entities[k].title != null && entities[k].title.equals(orders[i].title)) {
                                    entities[k] = null;
                                    break;
                                }
                            }
                            progress = 2;
                            persistOptions(true);
                            persistGame(true);
                            clearChoices();
                            return;
                        }
                        // Unless # was pressed, the squad cannot take a new move order for 1 s.
                        if (withdrawn[g] == 0) {
                            nextOrderTime[g] = gameTime + 1000L;
                        }
                        withdrawn[g] = 0;
                        if (targets[g] == null) {
                            fullSquadFire[g] = false;
                        }
                        // Soldiers snap onto their slots with up to 1 px of jitter and the slots
                        // are cleared, which is what lets key 0 and the hold check work again.
                        for (int k = first; k < first + 4; k++) {
                            if (orders[k] != null) {
                                units[k].posX = (short) (orders[k].posX + (random.nextInt() & 1));
                                units[k].posY = (short) (orders[k].posY + (random.nextInt() & 1) - 1);
                                units[k].facing = orders[k].facing;
                                units[k].kind = orders[k].health != 0 ? (byte) 2 : (byte) 0;
                                orders[k] = null;
                            }
                        }
                        statusText = "";
                        return;
                    }
                    // An arrived soldier takes no further step, so its pathStep stays 0 and the
                    // soldier behind it does not wait for it.
                    continue;
                }
                moving[g] = true;
                // A slot with flags above 0 is held and its soldier does not walk.
                if (orders[i].flags <= 0) {
                    int lx = units[i].posX - orders[first].posX;
                    int ly = units[i].posY - orders[first].posY;
                    if (lx < 0) {
                        lx = -lx;
                    }
                    if (ly < 0) {
                        ly = -ly;
                    }
                    if ((lx <= 7 && ly <= 7 || orders[i].pathStep == 0) && orders[i] != null && i != 4) {
                        orders[i].pathStep = 0;
                    }
                    // wait while the soldier in front is still walking close by
                    boolean canMove = true;
                    // Soldier 4 leads squad 1, so like soldier 0 it never waits for the one before
                    // it.
                    if (i > 0 && i != 4) {
                        int fx = units[i - 1].posX - units[i].posX;
                        int fy = units[i - 1].posY - units[i].posY;
                        if (fx < 0) {
                            fx = -fx;
                        }
                        if (fy < 0) {
                            fy = -fy;
                        }
                        if (fx < 20 && fy < 20 && units[i - 1].pathStep != 0) {
                            canMove = false;
                        }
                    }
                    // A soldier walks only while slot 3 of its squad exists and soldier 3's
                    // pathStep is not negative, or while the squad has a target.
                    if (canMove && (units[first + 3].pathStep >= 0 && orders[first + 3] != null || targets[g] != null)) {
                        moveUnit(units[i], i);
                    }
                }
            }
        }
        for (int g = 0; g < 2; g++) {
            // A squad that is not moving and has a target turns toward it and fires. Only the
            // first two soldiers fire, unless the full-squad flag brings in all four, and the
            // fourth only while its health is not negative.
            if (!moving[g] && targets[g] != null) {
                byte dir = directionTo(targets[g].posX - units[g << 2].posX, targets[g].posY - units[g << 2].posY);
                for (int k = 0; k < 4 && (k < 2 || fullSquadFire[g]); k++) {
                    units[(g << 2) + k].facing = dir;
                    if (k < 2 || units[(g << 2) + 3].health >= 0) {
                        units[(g << 2) + k].kind = 3;
                    }
                }
                boolean checked = false;
                // Once per second the line of fire is checked. A blocked shot pins the target:
                // health becomes 10 with the full-squad flag, otherwise 5. A clear shot with health
                // above 0 sets health to 1.
                if (targets[g] != null && gameTime > lastSpotTime + 1000L) {
                    if (!isPathClear(units[g << 2], targets[g].posX, targets[g].posY, g, false)) {
                        if (targets[g].health > 0 && targets[g].health != 10) {
                            targets[g].health = (byte) (fullSquadFire[g] ? 10 : 5);
                        }
                    } else if (targets[g].health > 0) {
                        targets[g].health = 1;
                    }
                    checked = true;
                }
                // firing costs ammunition, more with the full squad
                final int cost = (int) (frameDelta / 10L);
                // Worked: a 50 ms frame costs 5, and the full squad adds 5 × 3 >> 2 = 3 more.
                // 10000 ammo therefore lasts 2000 frames (100 s), or 1250 frames with the full
                // squad.
                ammo[g] -= cost;
                if (!fullSquadFire[g]) {
                    statusText = strings[11];
                } else {
                    ammo[g] -= cost * 3 >> 2;
                    statusText = strings[12];
                }
                if (ammo[g] <= 0) {
                    ammo[g] = 0;
                    statusText = strings[13];
                    releaseSquad(g);
                } else if (targets[g].health < 5 && checked) {
                    targets[g].health = -10;
                    targets[g].kind = 4;
                    releaseSquad(g);
                    stopMusic();
                    loadMusic("enemyD.mid");
                    startMusic(1);
                }
            }
        }
        final int side = alphaSide ? 0 : 1;
        final int base = side << 2;
        boolean aiTick = false;
        // aiTick is true at most once a second, and it also clears the stage-1 banner.
        if (gameTime > lastSpotTime + 1000L) {
            aiTick = true;
            lastSpotTime = gameTime;
            if (missionStage == 1) {
                missionStage = 0;
            }
        }
        // Stays true when no enemy above health -10 is met below, which lets the objective chain
        // advance.
        boolean allEnemiesDown = true;
        for (int i = 0; i < entities.length; i++) {
            PlayerState ent;
            if ((ent = entities[i]) != null && ent.active && ent.group != 2 && ent.group != 0) {
                // A briefing opens over three frames once no squad holds a move slot. First it is
                // flagged and repainted. Next its head and body lines (kind and health index lines
                // of pack0.txt) are loaded. Last it is shown, deactivated and its face image
                // loaded.
                if (ent.group == 5) {
                    boolean ordersDone = true;
                    for (int k = 0; k < orders.length; k++) {
                        if (orders[k] != null) {
                            ordersDone = false;
                        }
                    }
                    // While the pause menu is open, the rest of the AI stops for this frame.
                    if (currentScreen == 7) {
                        return;
                    }
                    if (briefingTitle.equals("") && !briefingShown && ordersDone) {
                        briefingShown = true;
                        Midlet.canvas.repaint();
                        Midlet.canvas.serviceRepaints();
                        return;
                    }
                    if (briefingShown && ordersDone) {
                        shakeTimer = 0;
                        String[] head = loadStrings(textPath + "pack0.txt", ent.kind, 1);
                        String[] body = {""};
                        if (ent.health >= 0) {
                            body = loadStrings(textPath + "pack0.txt", ent.health, 1);
                        }
                        briefingTitle = head[0];
                        briefingBody = body[0];
                        briefingShown = false;
                        return;
                    }
                    if (ordersDone && !briefingShown) {
                        briefingIndex = i;
                        subtitle = "";
                        briefingUntil = gameTime + 1200L;
                        clearChoices();
                        phase = -1;
                        entities[i].active = false;
                        if (entities[i].health >= 0) {
                            try {
                                if (faceImage == null) {
                                    faceImage = Image.createImage("/art/face.png");
                                }
                            } catch (Exception err) {}
                        }
                    }
                    continue;
                }
                // A trigger zone fires its label once the commanded squad's soldier 0 is within
                // flags tiles of it on both axes, then switches off.
                if (ent.group == 6) {
                    int dx = units[base].posX - ent.posX;
                    int dy = units[base].posY - ent.posY;
                    if (dx < 0) {
                        dx = -dx;
                    }
                    if (dy < 0) {
                        dy = -dy;
                    }
                    final int tilesX = dx / TileMap.TILE;
                    final int tilesY = dy / TileMap.TILE;
                    if (tilesX <= ent.flags && tilesY <= ent.flags) {
                        onTrigger(ent.label);
                        ent.active = false;
                    }
                } else if (ent.group == 1 && ent.health > -10) {
                    allEnemiesDown = false;
                    // Seen enemies are updated once per second.
                    if (aiTick && (ent.flags & 1) != 0) {
                        updateEnemy(ent);
                    }
                    if ((ent.flags & 6) != 0) {
                        int t;
                        // t is 2 when bit value 2 is set (squad 0) and 6 otherwise. The enemy
                        // faces soldier t and shoots at soldier t + 1.
                        if ((t = ent.flags & 6) != 2) {
                            t = 6;
                        }
                        final int ddx = units[t].posX - ent.posX;
                        final int ddy = units[t].posY - ent.posY;
                        int absX = ddx;
                        int absY = ddy;
                        if (absX < 0) {
                            absX = -absX;
                        }
                        if (absY < 0) {
                            absY = -absY;
                        }
                        if (absX > absY) {
                            ent.facing = (byte) (ddx > 0 ? 0 : 2);
                        } else {
                            ent.facing = (byte) (ddy < 0 ? 1 : 3);
                        }
                        // Enemies only fire on the once-per-second tick, and only more than 7 s
                        // after the last cutscene started. They do not fire while pinned (health
                        // 10) or while the targeted squad has its full-squad flag set.
                        if (aiTick && gameTime - cutsceneUntil > 7000L && ent.health != 10 && !fullSquadFire[t >> 2]) {
                            ent.kind = 3;
                            if (isPathClear(ent, units[t + 1].posX, units[t + 1].posY, t >> 2, false)) {
                                // A hit flashes the screen for 1 s, puts the rear soldier at
                                // health -1, vibrates, plays the trooper tune and centres the
                                // camera on the enemy for 2 s.
                                flashUntil = gameTime + 1000L;
                                // When a rear soldier (3 or 7) is already down with health -1 and
                                // another hit lands, pendingOutcome 2 is set. handleInput then
                                // leaves the mission and tick opens screen 10.
                                if (units[3].health == -1 || units[7].health == -1) {
                                    pendingOutcome = 2;
                                }
                                units[t + 1].health = -1;
                                try {
                                    if (soundOptions[1]) {
                                        display.vibrate(500);
                                    }
                                } catch (Exception err) {
                                    System.out.println("Exception calling vibrate ");
                                    err.printStackTrace();
                                }
                                stopMusic();
                                loadMusic("troopD.mid");
                                startMusic(1);
                                cutsceneX = ent.posX - (MenuCanvas.screenWidth >> 1);
                                cutsceneY = ent.posY - (MenuCanvas.screenHeight >> 1);
                                cutsceneUntil = gameTime + 2000L;
                            }
                        } else if (ent.health == 10 || fullSquadFire[t >> 2]) {
                            ent.kind = 2;
                        }
                    }
                }
            }
        }
        // The objective is the last group 3 entity whose title was triggered. When its kind is
        // 0 and no live enemy is left, its label fires every tick until the chain changes it.
        if (objective != null) {
            if (objective.kind == 0 && allEnemiesDown) {
                onTrigger(objective.label);
            }
        }
    }

    /**
     * Phase -1 is idle. Phase 0 picks a destination marker, phase 1 picks the facing arrow, and
     * phase 2 picks a target. The negative key codes are this device's arrow keys.
     */
    static final void handleInput() {
        // During the stage-2 banner only the back key is handled.
        if (keyCode != -4 && missionStage == 2) {
            return;
        }
        if (paused || currentScreen != -1) {
            return;
        }
        // A finished or lost mission unloads on the next live frame.
        if (pendingOutcome != 0) {
            changeScreen(1, "", "");
            return;
        }
        final int side = alphaSide ? 0 : 1;
        final int base = side * 4;
        switch (phase) {
            case -1:
                // While a briefing shows, only back closes it. Its label fires and the briefing
                // entity is removed.
                if (briefingIndex != -1) {
                    if (keyCode == -4) {
                        onTrigger(entities[briefingIndex].label);
                        entities[briefingIndex] = null;
                        briefingIndex = -1;
                        briefingTitle = "";
                        briefingBody = "";
                        subtitle = strings[14];
                        try {
                            if (soldierImage == null) {
                                soldierImage = Image.createImage("/art/soldiers.png");
                            }
                            return;
                        } catch (IOException err) {
                            return;
                        }
                    }
                    return;
                }
                // Key 5 starts a move order once the squad's order delay has passed. It drops the
                // old route, slots and target and collects destination markers.
                if (keyCode == Canvas.KEY_NUM5) {
                    if (nextOrderTime[side] < gameTime) {
                        phase = 0;
                        if (paths[side].size() > 0) {
                            unitStatus[side] = -1;
                            statusText = "";
                        }
                        paths[side].removeAllElements();
                        for (int i = base; i < base + 4; i++) {
                            orders[i] = null;
                            units[i].pathStep = 0;
                            units[i].flags = -1;
                            units[i].index = -1;
                        }
                        collectChoices();
                        targets[side] = null;
                    }
                    break;
                }
                // Key 0 enters target mode only while the squad has no move pending. With no enemy
                // in reach it vibrates and stays idle.
                if (keyCode == Canvas.KEY_NUM0) {
                    if (orders[base] == null) {
                        releaseSquad(side);
                        phase = 2;
                        collectChoices();
                        if (choices[0] == null) {
                            try {
                                if (soundOptions[1]) {
                                    display.vibrate(500);
                                }
                            } catch (Exception err) {}
                            phase = -1;
                            clearChoices();
                        }
                    }
                    break;
                }
                // orders[base].kind is the facing marker's key (6, 2, 4 or 8). Pressing it again
                // before the 800 ms start delay ends holds soldiers 2 and 3 back (flags 1) until
                // two slots are done.
                if (orders[base] != null && keyCode - Canvas.KEY_NUM0 == orders[base].kind
                        && (nextMoveTime[side] > gameTime && orders[base + 2] != null && orders[base + 3] != null)) {
                    statusText = strings[10];
                    orders[base + 2].flags = 1;
                    orders[base + 3].flags = 1;
                }
                break;
            case 0:
                if (keyCode == Canvas.KEY_NUM5) {
                    phase = -1;
                    clearChoices();
                    return;
                }
                for (int i = 0; i < choices.length; i++) {
                    if (choices[i] != null && keyCode - Canvas.KEY_NUM0 == choices[i].kind) {
                        // The chosen place goes into slot 0, inactive, and choices is refilled
                        // with the facing markers around it.
                        orders[base] = choices[i];
                        orders[base].active = false;
                        phase = 1;
                        findFreeNeighbors(choices);
                        panY = 0;
                        panX = 0;
                        break;
                    }
                }
                break;
            case 1:
                if (keyCode == Canvas.KEY_NUM5) {
                    phase = -1;
                    clearChoices();
                    return;
                }
                for (int i = 0; i < choices.length; i++) {
                    if (choices[i] != null && keyCode - Canvas.KEY_NUM0 == choices[i].kind) {
                        // The chosen facing marker becomes the squad's formation and route.
                        orderUnit(choices[i], base, false);
                        statusText = strings[9];
                        phase = -1;
                        panY = 0;
                        panX = 0;
                        break;
                    }
                }
                break;
            case 2:
                if (keyCode == Canvas.KEY_NUM0) {
                    phase = -1;
                    clearChoices();
                } else if (keyCode == -60 || keyCode == -62) {
                    // -60 or -62 moves the cursor forward, wrapping to 0 at the end or at an empty
                    // slot.
                    choiceIndex = choiceIndex + 1;
                    if (choiceIndex >= choices.length || choices[choiceIndex] == null) {
                        choiceIndex = 0;
                    }
                } else if (keyCode == -59 || keyCode == -61) {
                    // -59 or -61 moves back; from 0 it wraps to the last filled slot.
                    choiceIndex = choiceIndex - 1;
                    if (choiceIndex < 0) {
                        choiceIndex = choices.length - 1;
                        while (choices[choiceIndex] == null && choiceIndex > 0) {
                            choiceIndex -= 1;
                        }
                    }
                } else if (keyCode == Canvas.KEY_NUM1) {
                    // Key 1 fires with two soldiers and key 3 with the full squad; with no ammo
                    // the squad only vibrates and shows strings[13].
                    if (ammo[side] > 0) {
                        targets[side] = choices[choiceIndex];
                        fullSquadFire[side] = false;
                        assignSquad(leaders[side], targets[side], base);
                        phase = -1;
                        clearChoices();
                        for (int i = 0; i < 4; i++) {
                            units[base + i].frame = (byte) (random.nextInt() & 1);
                        }
                    } else {
                        statusText = strings[13];
                        try {
                            if (soundOptions[1]) {
                                display.vibrate(500);
                            }
                        } catch (Exception err) {}
                    }
                    // Clearing keyCode keeps the key-1 squad switch below from firing on the same
                    // press.
                    keyCode = 0;
                    panY = 0;
                    panX = 0;
                } else if (keyCode == Canvas.KEY_NUM3) {
                    if (ammo[side] > 0) {
                        targets[side] = choices[choiceIndex];
                        fullSquadFire[side] = true;
                        assignSquad(leaders[side], targets[side], base);
                        phase = -1;
                        clearChoices();
                        for (int i = 0; i < 4; i++) {
                            units[base + i].frame = (byte) (random.nextInt() & 1);
                        }
                    } else {
                        statusText = strings[13];
                        try {
                            if (soundOptions[1]) {
                                display.vibrate(500);
                            }
                        } catch (Exception err) {}
                    }
                    keyCode = 0;
                    panY = 0;
                    panX = 0;
                } else if (keyCode == Canvas.KEY_NUM5) {
                    if (grenadeCount[side] == 0) {
                        try {
                            if (soundOptions[1]) {
                                display.vibrate(500);
                            }
                        } catch (Exception err) {}
                    } else if (isPathClear(units[base], choices[choiceIndex].posX, choices[choiceIndex].posY, side, true)) {
                        // A grenade needs a forced line, which fails only by leaving the map or by
                        // sharing a tile with the target.
                        assignSquad(leaders[side], targets[side], base);
                        // Bit 0x20 marks the hit. updateEnemy resolves it on the next
                        // once-per-second tick, about 1.1 s later since lastSpotTime moves only
                        // 100 ms ahead.
                        choices[choiceIndex].flags |= 0x20;
                        grenadeCount[side] = -1;
                        lastSpotTime = gameTime + 100L;
                        stopMusic();
                        loadMusic("enemyD.mid");
                        startMusic(1);
                    } else if (soundOptions[1]) {
                        try {
                            display.vibrate(500);
                        } catch (Exception err) {}
                    }
                    keyCode = 0;
                    panY = 0;
                    panX = 0;
                    phase = -1;
                    clearChoices();
                }
                break;
            default:
                break;
        }
        // Star toggles the minimap once 2.5 s have passed since lastMenuTime. Closing it releases
        // the minimap and reloads any released sprite sheets.
        if (keyCode == Canvas.KEY_STAR && gameTime > lastMenuTime + 2500L) {
            TileMap.minimapShown = !TileMap.minimapShown;
            if (TileMap.minimapShown) {
                System.gc();
                TileMap.buildMinimap();
            } else {
                TileMap.minimap = null;
                System.gc();
                try {
                    if (soldierImage == null) {
                        soldierImage = Image.createImage("/art/soldiers.png");
                    }
                    if (enemyImage == null) {
                        enemyImage = Image.createImage("/art/enemies.png");
                    }
                } catch (IOException err) {}
            }
        } else if (keyCode == Canvas.KEY_NUM1) {
            // Key 1 switches the commanded squad and drops any half-made order.
            alphaSide = !alphaSide;
            clearChoices();
            phase = -1;
            panY = 0;
            panX = 0;
            statusText = "";
        } else if (keyCode == Canvas.KEY_POUND) {
            // # stops firing and marks the squad withdrawn.
            releaseSquad(side);
            withdrawn[side] = 1;
        }
        // Back ends the stage-2 banner, or opens the pause menu when no briefing is pending.
        if (keyCode == -4 && !TileMap.minimapShown) {
            if (missionStage == 2) {
                missionStage = 0;
                subtitle = strings[14];
            } else if (!briefingShown && briefingTitle.equals("")) {
                loadScreen(7);
            }
        }
        final int panStepX = MenuCanvas.screenWidth >> 1;
        final int panStepY = MenuCanvas.screenHeight >> 1;
        boolean panned = false;
        // Panning works only outside cutscenes. -61/-62 pan left/right and -59/-60 up/down, one
        // half-screen per press.
        if (cutsceneUntil < gameTime) {
            if (keyCode == -61 && panX > -1) {
                panX = panX - 1;
                panned = true;
            } else if (keyCode == -62 && panX < 1) {
                panX = panX + 1;
                panned = true;
            } else if (keyCode == -59 && panY > -1) {
                panY = panY - 1;
                panned = true;
            } else if (keyCode == -60 && panY < 1) {
                panY = panY + 1;
                panned = true;
            }
        } else {
            panY = 0;
            panX = 0;
        }
        // The AI runs after input, so orders given this frame act at once.
        updateAi();
        short ux = units[base].posX;
        short uy = units[base].posY;
        // Once the rear pair is released, the camera follows soldier 2 instead of soldier 0.
        if (orders[base + 2] != null && orders[base + 2].flags == -1) {
            ux = units[base + 2].posX;
            uy = units[base + 2].posY;
        }
        // look ahead in the leader's direction, further right after an order
        int rx = (MenuCanvas.screenWidth >> 1) - 20;
        int ry = (MenuCanvas.screenHeight >> 1) - 20;
        // Worked: with a 176 × 208 screen the look-ahead is 68 px sideways or 84 px vertically.
        // During the second after an arrival it is 156 or 188 px.
        if (nextOrderTime != null && nextOrderTime[side] > gameTime) {
            rx += MenuCanvas.screenWidth >> 1;
            ry += MenuCanvas.screenHeight >> 1;
        }
        int goX = ux - (MenuCanvas.screenWidth >> 1);
        int goY = uy - (MenuCanvas.screenHeight >> 1);
        byte facing = 0;
        if (leaders[side] != null) {
            facing = leaders[side].facing;
        }
        if (facing == 0) {
            goX = goX + rx;
        } else if (facing == 1) {
            goY = goY - ry;
        } else if (facing == 2) {
            goX = goX - rx;
        } else if (facing == 3) {
            goY = goY + ry;
        }
        // Pan offsets apply only while idle or picking a destination.
        if (phase == -1 || phase == 0) {
            goX = goX + panX * panStepX;
            goY = goY + panY * panStepY;
        }
        // In phase 0 a pan collects markers as if the camera were already at its goal, then
        // restores the camera so the eased move still runs.
        if (panned && phase == 0) {
            final int savedX = cameraX;
            final int savedY = cameraY;
            cameraX = goX;
            cameraY = goY;
            clearChoices();
            collectChoices();
            cameraX = savedX;
            cameraY = savedY;
        }
        // A running cutscene overrides the goal and blocks new move orders until 500 ms after it
        // ends.
        if (cutsceneX != -1 && cutsceneUntil > gameTime) {
            goX = cutsceneX;
            goY = cutsceneY;
            if (nextOrderTime != null) {
                nextOrderTime[side] = cutsceneUntil + 500L;
            }
        }
        // While picking a facing the camera eases onto the destination, and while targeting onto
        // the current target.
        if (phase == 1) {
            if (orders[base] != null) {
                cameraX += (orders[base].posX - MenuCanvas.screenWidth / 2 - cameraX) >> 1;
                cameraY += (orders[base].posY - MenuCanvas.screenHeight / 2 - cameraY) >> 1;
            }
        } else if (phase == 2) {
            if (choiceIndex >= 0 && choiceIndex < choices.length && choices[choiceIndex] != null) {
                cameraX += (choices[choiceIndex].posX - MenuCanvas.screenWidth / 2 - cameraX) >> 1;
                cameraY += (choices[choiceIndex].posY - MenuCanvas.screenHeight / 2 - cameraY) >> 1;
            }
        } else {
            // Each frame the camera covers half the remaining gap. Worked: a 100 px gap shrinks to
            // 50, 25, 13 and so on.
            cameraX += (goX - cameraX) >> 1;
            cameraY += (goY - cameraY) >> 1;
        }
        // Clamped so the view stays inside the map.
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraX = cameraX + MenuCanvas.screenWidth > TileMap.width * TileMap.TILE ? TileMap.width * TileMap.TILE - MenuCanvas.screenWidth : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;
        cameraY = cameraY + MenuCanvas.screenHeight > TileMap.height * TileMap.TILE ? TileMap.height * TileMap.TILE - MenuCanvas.screenHeight : cameraY;
        keyCode = 0;
    }

    /**
     * Handles one key on the current menu screen and loads the new screen when it changed.
     */
    final static void updateMenu() {
        if (keyCode == -60) {
            menuCursor = menuCursor + 1;
        } else if (keyCode == -59) {
            menuCursor = menuCursor - 1;
        }
        // While paused outside the language screen, select resumes and nothing else is handled.
        if (paused && currentScreen != 6) {
            if (selectPressed) {
                paused = false;
                if (currentScreen != 6) {
                    preloadMusic(true);
                }
            }
            return;
        }
        // prevScreen lets loadScreen run only when the screen actually changed.
        final int prevScreen = currentScreen;
        switch (currentScreen) {
            // Main menu: back opens the exit prompt (12), and select goes to screen 4, 1, 2 or 3
            // for rows 0–3.
            case 0:
                if (backPressed) {
                    currentScreen = 12;
                }
                if (selectPressed) {
                    switch (menuCursor) {
                        case 0:
                            currentScreen = 4;
                            break;
                        case 1:
                            currentScreen = 1;
                            break;
                        case 2:
                            currentScreen = 2;
                            break;
                        case 3:
                            currentScreen = 3;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                // Screen 3 returns by itself after 351 ticks, about 17.5 s at 50 ms, and select
                // opens screen 11. It then falls through to the shared back handling.
                menuTimer = menuTimer + 2;
                if (menuTimer > 700) {
                    currentScreen = 0;
                }
                if (selectPressed) {
                    currentScreen = 11;
                }
                // falls through
            case 1:
            case 11:
                if (backPressed) {
                    currentScreen = 0;
                }
                break;
            case 2:
                // Select toggles the option under the cursor. Toggling music on the main menus
                // restarts the menu tune.
                if (selectPressed) {
                    soundOptions[menuCursor] = !soundOptions[menuCursor];
                    if (menuCursor == 0 && screenState == 2) {
                        stopMusic();
                        loadMusic("main.mid");
                        startMusic(1);
                    }
                    break;
                }
                // Back stores the options, then returns to the main menu, or to the pause menu
                // when in game.
                if (backPressed) {
                    persistOptions(true);
                    if (screenState == 2) {
                        currentScreen = 0;
                        break;
                    }
                    currentScreen = 7;
                }
                break;
            case 4:
                // Row 0 starts a new game, asking first (8) when progress exists. Row 1 continues:
                // the level list after a cleared level, or the saved mission.
                if (selectPressed) {
                    if (menuCursor == 0) {
                        if (progress != 0) {
                            currentScreen = 8;
                            break;
                        }
                        currentScreen = 5;
                        break;
                    }
                    if (menuCursor == 1) {
                        if (progress == 1) {
                            currentScreen = 5;
                            break;
                        }
                        if (progress == 2) {
                            missionStage = 1;
                            persistOptions(false);
                            changeScreen(3, "", "");
                        }
                    }
                    break;
                }
                if (backPressed) {
                    currentScreen = 0;
                }
                break;
            case 5:
                if (selectPressed) {
                    // The level list row is the level number loaded as /maps/map<row>.fsw.
                    saveLevel = menuCursor;
                    changeScreen(3, "", "");
                    break;
                }
                if (backPressed) {
                    currentScreen = 4;
                }
                break;
            case 6:
                if (selectPressed) {
                    // Row n picks folder "/text/lang" + (n + 1) + "/" and reloads the fixed
                    // strings.
                    textPath = textPath + "lang" + (menuCursor + 1) + "/";
                    reloadMenuText();
                    currentScreen = 0;
                }
                break;
            case 7:
                // Pause menu rows: resume (reloading the soldier sheet if it was released),
                // options, and quit to the splash.
                if (selectPressed) {
                    switch (menuCursor) {
                        case 0:
                            currentScreen = -1;
                            menuLabels = null;
                            paused = false;
                            System.gc();
                            try {
                                if (soldierImage == null) {
                                    soldierImage = Image.createImage("/art/soldiers.png");
                                }
                            } catch (Exception err) {}
                            break;
                        case 1:
                            currentScreen = 2;
                            break;
                        case 2:
                            clearChoices();
                            changeScreen(1, "", "");
                            keyCode = 0;
                            currentScreen = -1;
                            menuLabels = null;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 8:
                // Confirming a new game resets progress and the level list and stores them.
                if (selectPressed) {
                    progress = 0;
                    levelCount = 1;
                    persistOptions(true);
                    currentScreen = 5;
                    break;
                }
                if (backPressed) {
                    currentScreen = 4;
                }
                break;
            case 9:
            // On result screens, back goes to the level list and records a cleared level. Select
            // on the defeat screen continues the saved mission when one exists.
            case 10:
                if (backPressed) {
                    currentScreen = 5;
                    progress = 1;
                    persistOptions(true);
                    preloadMusic(true);
                    break;
                }
                if (progress == 2 && selectPressed && currentScreen == 10) {
                    missionStage = 1;
                    persistOptions(false);
                    changeScreen(3, "", "");
                    panY = 0;
                    panX = 0;
                }
                break;
            case 12:
                if (selectPressed) {
                    // Confirming exit destroys the MIDlet.
                    midlet.destroyApp(true);
                    break;
                }
                if (backPressed) {
                    currentScreen = 0;
                }
                break;
            default:
                break;
        }
        if (prevScreen != currentScreen) {
            loadScreen(currentScreen);
        }
    }

    /**
     * Runs one frame: advance the clock, update, repaint, wait out the 50 ms, and queue the next
     * frame.
     */
    public final void run() {
        // frameDelta is the time since the previous frame; the first frame after startLoop sees
        // almost none.
        final long frameStart = System.currentTimeMillis();
        frameDelta = frameStart - gameTime;
        gameTime += frameDelta;
        // While paused or while a menu covers the map, every pending deadline (cutscene end, next
        // squad move, menu cooldown) is pushed back by the frame's delta, so timers do not run out
        // behind a menu. A 50 ms frame behind a menu moves gameTime and each of these deadlines by
        // 50 ms.
        if (paused || currentScreen != -1) {
            cutsceneUntil += frameDelta;
            nextMoveTime[0] += frameDelta;
            nextMoveTime[1] += frameDelta;
            lastMenuTime += frameDelta;
        }
        tick();
        // During a briefing whose noise has ended, only the face box is repainted.
        if (briefingIndex != -1 && gameTime > briefingUntil && faceImage != null) {
            Midlet.canvas.repaint(5, 5, faceImage.getWidth() + 3, faceImage.getHeight() + 3);
        } else {
            Midlet.canvas.repaint();
        }
        Midlet.canvas.serviceRepaints();
        // Frames are paced at 50 ms, the frame time the per-frame timers and speeds count on.
        try {
            Thread.sleep(Math.max(0L, frameStart + 50L - System.currentTimeMillis()));
        } catch (InterruptedException err) {}
        // callSerially queues the next frame on the display's event thread, so each frame
        // schedules the one after it.
        midlet.display.callSerially(this);
    }

    /**
     * Sets gameTime first so the first frameDelta stays small, then runs the first frame on a new
     * thread.
     */
    public final void startLoop() {
        gameTime = System.currentTimeMillis();
        thread = new Thread(this);
        thread.start();
    }

    final void stopLoop() {
        thread = null;
    }
}
