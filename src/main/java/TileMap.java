/*
 * Loads a binary map resource into static tile arrays and, from them, builds a per-tile wall-flag
 * map, a small minimap image and the on-screen tile drawing, all through static fields shared with
 * GameLoop and MenuCanvas. loadMap has to run first: it sets width, height, tileIndex and
 * tileAttrs, fills GameLoop's units and entities, calls buildWallMap, places the camera and resets
 * game state. drawTiles draws only once tileTable is set, and paints the two tile layers around a
 * call to GameLoop.paintUnits. drawMap builds the minimap lazily on its first call and draws it
 * with team, entity and objective markers on later calls.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Tilemap: reads binary tilemap data from resources, builds the wall map
 * and the minimap, and renders using fixed 20x20 tiles.
 */
public final class TileMap {

    // ---- Tilemap data ----
    static int width;           // Columns
    static int height;          // Rows
    /**
     * Tile (x, y) of layer L sits at x + y * width + L * width * height, with all of layer 0
     * stored before layer 1; tileAttrs uses the same layout.
     */
    static byte[] tileIndex;    // Tile indices, two layers of width * height each
    static byte[] tileAttrs;    // Attributes: 0=centre,1=top,2=top-left,3=left,4=bot-left,5=bot,6=bot-right,7=right,8=top-right
    static short[] tileTable;   // Must be set before tiles are drawn
    /**
     * Holds width * height entries, one per map cell, and both layers merge into the same entry.
     */
    static byte[] wallMap;      // Per-tile wall flags: bit0=N, bit1=NW, bit2=W, bit3=SW, bit4=S, bit5=SE, bit6=E, bit7=NE

    // ---- Fixed tile size ----
    static final int TILE = 20;

    // ---- Visible tile count (derived from screen size) ----
    static int viewCols;
    static int viewRows;

    // ---- Minimap (created lazily) ----
    static Image minimap;

    static boolean minimapShown = false;

    /**
     * Keeps no instance state: every field is static, so all instances share one map.
     */
    public TileMap(GameLoop gl) {
    }

    /**
     * Builds the wall map from tile attributes.
     * Each byte holds the obstruction directions for one tile.
     */
    public final void buildWallMap() {
        // Without loaded tiles the existing wall map is left untouched.
        if (tileIndex == null || tileAttrs == null) return;

        // The old array is released and collection is requested before the new allocation, so both
        // arrays need not be held at once.
        wallMap = null;
        System.gc();
        wallMap = new byte[width * height];

        // Both layers OR their flags into the same cell, so an edge from either layer blocks
        // movement.
        for (int floor = 0; floor < 2; floor++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // slot is the layer-0 offset and also the wallMap index; the layer offset is
                    // added only when reading tiles.
                    int slot = x + y * width;
                    int tile = tileIndex[slot + floor * (width * height)];

                    // Map border — fully blocked
                    if (y == 0 || y == height - 1 || x == 0 || x == width - 1) {
                        // Border cells are fully blocked and skipped. Every cell that reaches the
                        // switch is therefore interior, so the neighbour writes such as slot -
                        // width - 1 stay inside the array.
                        wallMap[slot] = 127;
                        continue;
                    }

                    // No obstruction for these tile types
                    if (tile <= 10 || tile == 63 || tile == 39 || tile == 52
                        || tile == 53 || tile == 56 || isBlocked((byte) tile, true))
                        continue;

                    // The attribute names the blocked edge. The matching bit is set on this cell,
                    // and the opposite bit is set on the neighbour across that edge, so the wall
                    // blocks from both sides. Example: attribute 1 on cell (5,5) sets N (0x01)
                    // there and S (0x10) on cell (5,4). Attributes outside 0-8 add nothing.
                    switch (tileAttrs[slot + floor * (width * height)]) {
                        case 0:
                            // Centre — fully blocked
                            wallMap[slot] = 127;
                            break;
                        case 1:
                            // Top
                            wallMap[slot] |= 0x01;
                            wallMap[slot - width] |= 0x10;
                            break;
                        case 2:
                            // Top-left
                            wallMap[slot] |= 0x02;
                            // A corner sets NW here, SE on the diagonal cell, NE on the left cell
                            // and SW on the cell above.
                            wallMap[slot - width - 1] |= 0x20;
                            wallMap[slot - 1] |= 0x80;
                            wallMap[slot - width] |= 0x08;
                            break;
                        case 3:
                            // Left
                            wallMap[slot] |= 0x04;
                            wallMap[slot - 1] |= 0x40;
                            break;
                        case 4:
                            // Bottom-left
                            wallMap[slot] |= 0x08;
                            wallMap[slot - 1 + width] |= 0x80;
                            wallMap[slot - 1] |= 0x20;
                            wallMap[slot + width] |= 0x02;
                            break;
                        case 5:
                            // Bottom
                            wallMap[slot] |= 0x10;
                            wallMap[slot + width] |= 0x01;
                            break;
                        case 6:
                            // Bottom-right
                            wallMap[slot] |= 0x20;
                            wallMap[slot + width + 1] |= 0x02;
                            wallMap[slot + 1] |= 0x08;
                            wallMap[slot + width] |= 0x80;
                            break;
                        case 7:
                            // Right
                            wallMap[slot] |= 0x40;
                            wallMap[slot + 1] |= 0x04;
                            break;
                        case 8:
                            // Top-right
                            wallMap[slot] |= 0x80;
                            wallMap[slot - width + 1] |= 0x08;
                            wallMap[slot - width] |= 0x20;
                            wallMap[slot + 1] |= 0x02;
                            break;
                    }
                }
            }
        }

        // Prints a progress line to the console.
        System.out.print("done\n");
    }

    // ---- Minimap ----

    public static final void buildMinimap() {
        minimap = null;
        System.gc();
        // Three pixels per tile, so a 40x30 map gives a 120x90 image.
        minimap = Image.createImage(width * 3, height * 3);
        int[] colours = {-3886203, -13080517, -7437193, -2041909};
        Graphics g = minimap.getGraphics();

        for (int floor = 0; floor < 2; floor++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int tile = tileIndex[x + y * width + floor * (width * height)];
                    // 0 means "draw nothing", which leaves the pixel as it was. Black can never be
                    // painted this way.
                    int colour = 0x000000;
                    // On layer 0 every tile gets a colour. Ids <= 8 and id 10 take colours[0], id
                    // 9 takes colours[1], ids 11-29 take colours[3], and 63 or anything else above
                    // 29 keeps colours[2]. On layer 1 only ids 26, 63 and 11-29 paint over layer
                    // 0; 26 hits the colours[1] test before the range test.
                    if (floor == 0) {
                        colour = colours[2];
                        if (tile > 8 && tile != 10) {
                            if (tile == 9)
                                colour = colours[1];
                            else if (tile == 63)
                                colour = colours[2];
                            else if (tile > 10 && tile <= 29)
                                colour = colours[3];
                        } else {
                            colour = colours[0];
                        }
                    } else {
                        if (tile == 26)   colour = colours[1];
                        else if (tile == 63)   colour = colours[2];
                        else if (tile > 10 && tile <= 29) colour = colours[3];
                    }
                    if (colour != 0x000000) {
                        g.setColor(colour);
                        g.fillRect(x * 3, y * 3, 3, 3);
                    }
                }
            }
        }
    }

    /**
     * Loads a tilemap from a binary resource file.
     */
    public final void loadMap(String path) throws Exception {
        GameLoop.preloadMusic(false);

        // path.getClass() is String's class, so an absolute path such as "/maps/x.bin" resolves
        // from the root of the application's resources.
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));

        // Stream layout: a width byte, a height byte, width * height * 2 pairs of (tile id,
        // attribute), an unsigned 16-bit entity count, then one record per entity. readByte is
        // signed, so a dimension above 127 reads as negative and is rejected.
        width  = in.readByte();
        height = in.readByte();
        if (width < 0 || height < 0) {
            throw new Exception("FSWMap.ImportMap() -> Invalid dimensions! (" + width + ", " + height + ")");
        }

        // Read tile data
        tileIndex = null;
        tileAttrs = null;
        System.gc();
        // Two layers of width * height cells each.
        tileIndex = new byte[width * height * 2];
        tileAttrs = new byte[width * height * 2];
        // Ids and attributes are interleaved in the stream, one pair per cell.
        for (int i = 0; i < tileIndex.length; i++) {
            tileIndex[i] = in.readByte();
            tileAttrs[i] = in.readByte();
        }

        // Initialize player units
        GameLoop.units = null;
        // Eight fresh units on every load: slots 0-3 belong to alpha and 4-7 to bravo.
        GameLoop.units = new PlayerState[8];
        for (int i = 0; i < GameLoop.units.length; i++) {
            GameLoop.units[i] = new PlayerState();
        }

        // Read entities
        int entCount = in.readChar();
        GameLoop.entities = new PlayerState[entCount];
        GameLoop.grenadeCount[0] = 0;
        GameLoop.grenadeCount[1] = 0;
        for (int i = 0; i < entCount; i++) {
            GameLoop.entities[i] = new PlayerState();
            GameLoop.entities[i].group = in.readByte();
            // Entity positions are stored as tile coordinates and converted to pixels, e.g. tile 5
            // becomes 100.
            GameLoop.entities[i].posX = (short) (in.readByte() * TILE);
            GameLoop.entities[i].posY = (short) (in.readByte() * TILE);

            // The group byte selects which fields follow in the record; group 2 carries only a
            // health byte.
            switch (GameLoop.entities[i].group) {
                case 0: {
                    // Marker records use one string as both title and label.
                    GameLoop.entities[i].title = GameLoop.entities[i].label = in.readUTF();
                    GameLoop.entities[i].active = (in.readByte() != 0);
                    if (GameLoop.entities[i].label.equals("alpha") || GameLoop.entities[i].label.equals("bravo")) {
                        // Alpha owns units 0-3 and bravo owns units 4-7, so baseUnit >> 2 gives
                        // team index 0 or 1 for ammo.
                        int baseUnit = (GameLoop.entities[i].label.compareTo("alpha") == 0) ? 0 : 4;
                        for (int j = 0; j < 4; j++) {
                            // Units fan out to the left of the marker, offset by 32, 24, 16 and 8
                            // pixels, and odd slots sit 5 pixels lower. Example: a marker at
                            // (100,40) gives (132,40), (124,45), (116,40), (108,45).
                            GameLoop.units[baseUnit + j].posX = (short) (GameLoop.entities[i].posX + 8 * (4 - j));
                            GameLoop.units[baseUnit + j].posY = (short) (GameLoop.entities[i].posY + (j & 1) * 5);
                            GameLoop.units[baseUnit + j].health = 2;
                            GameLoop.units[baseUnit + j].kind = 0;
                            // Odd slots get kind 2 and even slots keep kind 0. Only slots 2 and 3
                            // receive a facing (2 and 3).
                            if ((j & 1) != 0)
                                GameLoop.units[baseUnit + j].kind = 2;
                            if (j > 1)
                                GameLoop.units[baseUnit + j].facing = (byte) j;
                        }
                        GameLoop.ammo[baseUnit >> 2] = 10000;
                    } else if (GameLoop.entities[i].label.equals("casevac") || GameLoop.entities[i].label.equals("sitrep")) {
                        GameLoop.entities[i].health = 1;
                        GameLoop.entities[i].facing = 1;
                        GameLoop.entities[i].kind = 0;
                    } else if (GameLoop.entities[i].label.equals("grenades") && GameLoop.entities[i].active) {
                        // An active grenades marker gives both teams a count of 1; otherwise both
                        // stay 0.
                        GameLoop.grenadeCount[1] = 1;
                        GameLoop.grenadeCount[0] = 1;
                    }
                    break;
                }
                case 1: {
                    GameLoop.entities[i].label = in.readUTF();
                    GameLoop.entities[i].title = in.readUTF();
                    GameLoop.entities[i].facing = in.readByte();
                    // This byte is consumed so the following fields stay aligned.
                    in.readByte(); // skipped
                    GameLoop.entities[i].flags |= 0x10;
                    GameLoop.entities[i].kind = 2;
                    GameLoop.entities[i].active = (in.readByte() != 0);
                    GameLoop.entities[i].health = 1;
                    // Offset the position within its tile
                    GameLoop.entities[i].posX += TILE / 2;
                    GameLoop.entities[i].posY += TILE * 3 / 4;
                    break;
                }
                case 2:
                    GameLoop.entities[i].health = in.readByte();
                    break;
                case 3:
                    GameLoop.entities[i].label = in.readUTF();
                    GameLoop.entities[i].kind = in.readByte();
                    GameLoop.entities[i].title = in.readUTF();
                    GameLoop.entities[i].active = (in.readByte() != 0);
                    // When several group-3 records are active, the last one read becomes the
                    // objective.
                    if (GameLoop.entities[i].active)
                        GameLoop.objective = GameLoop.entities[i];
                    break;
                case 4:
                    GameLoop.entities[i].kind = in.readByte();
                    GameLoop.entities[i].title = in.readUTF();
                    GameLoop.entities[i].active = (in.readByte() != 0);
                    break;
                case 5:
                    GameLoop.entities[i].label = in.readUTF();
                    GameLoop.entities[i].title = in.readUTF();
                    GameLoop.entities[i].kind = in.readByte();
                    GameLoop.entities[i].health  = in.readByte();
                    GameLoop.entities[i].active = (in.readByte() != 0);
                    break;
                case 6:
                    GameLoop.entities[i].label = in.readUTF();
                    GameLoop.entities[i].title = in.readUTF();
                    GameLoop.entities[i].flags = in.readByte();
                    GameLoop.entities[i].active = (in.readByte() != 0);
                    break;
            }
        }
        in.close();
        System.gc();

        // Set camera to first member of alpha team
        int cameraSlot = 0;
        if (GameLoop.units[0] == null)
            cameraSlot = 4;
        // Puts the top-left of the view 60 pixels up and left of the unit, e.g. a unit at (132,40)
        // gives camera (72,-20). drawTiles clamps negative tile starts to 0.
        GameLoop.cameraX = GameLoop.units[cameraSlot].posX - 60;
        GameLoop.cameraY = GameLoop.units[cameraSlot].posY - 60;

        // Compute visible tiles based on screen size
        viewCols = MenuCanvas.screenWidth / TILE;
        viewRows = MenuCanvas.screenHeight / TILE;

        // Build the wall map from the tile attributes
        buildWallMap();

        // Reset game state
        GameLoop.lastSpotTime    = 0L;
        GameLoop.phase           = -1;
        GameLoop.pendingOutcome  = 0;
        GameLoop.lastMenuTime    = System.currentTimeMillis();
        // -1 marks that neither team has a remembered target.
        GameLoop.lastTarget[0][0] = -1;
        GameLoop.lastTarget[0][1] = -1;
        GameLoop.lastTarget[1][0] = -1;
        GameLoop.lastTarget[1][1] = -1;
        GameLoop.statusText      = "";
    }

    // ---- Tile collision helpers ----

    /** Returns true for tile indices in the blocking set. */
    public static final boolean isBlocked(byte tile, boolean countHalfWalls) {
        // 35, 37, 38 and 40-43 always count
        // 45 and 48-51 count only when countHalfWalls is true
        return tile == 0x23             // 35
            || tile == 0x25             // 37
            || tile == 0x26             // 38
            || (tile >= 0x28 && tile <= 0x2B)   // 40-43
            || ((tile == 0x2D || (tile >= 0x30 && tile <= 0x33)) && countHalfWalls);
    }

    // ---- Tile Rendering ----

    /**
     * Renders the visible portion of the tilemap to the screen.
     * Draws tiles in two passes (non-blocked, then blocked on top),
     * with unit sprites rendered between them.
     */
    public static final void drawTiles(Graphics g) {
        // Nothing is drawn until a map is loaded and tileTable has been assigned.
        if (tileAttrs == null || tileIndex == null || tileTable == null) return;

        // layers 0 and 1; reaching 2 draws the units and repeats layer 1 for blocking tiles
        int layer = 0;
        boolean overlayPass = false; // false = non-blocked first, true = blocked on top

        // Determine visible tile range from camera position
        int startY = GameLoop.cameraY / TILE;
        int startX = GameLoop.cameraX / TILE;
        int endX   = startX + viewCols;
        int endY   = startY + viewRows;

        // Add 2-tile buffer for partially visible tiles, clamp to map bounds
        endX += 2;
        endY += 2;
        if (startY < 0)     startY = 0;
        if (startX < 0)     startX = 0;
        if (endX > width)   endX = width;
        if (endY > height)  endY = height;

        int px, py, atlasX, atlasY;

        int slot = 0;
        int mapStride = width * height;

        // Layers run in the order 0 and 1 for non-blocking tiles. When layer reaches 2, units are
        // painted, layer is reset to 1 and blocking tiles are drawn, so they overlap the sprites;
        // then the method returns.
        for (; layer < 3; layer++) {
            // After ground layers, draw units/objects and set up overlay pass
            if (layer == 2) {
                GameLoop.paintUnits(g);
                layer = 1;
                overlayPass = true;
            }

            for (int ty = startY; ty < endY; ty++) {
                for (int tx = startX; tx < endX; tx++) {
                    slot = tx + ty * width + layer * mapStride;
                    byte tileId = tileIndex[slot];
                    // -1 marks an empty cell. A tile is drawn only in the pass that matches
                    // isBlocked without half walls, so half-wall ids are drawn in the ground pass
                    // beneath the units.
                    if (tileId == -1 || overlayPass != isBlocked(tileId, false))
                        continue;

                    // Map pixel position of the tile and its source in the tileset
                    px = tx * TILE;
                    py = ty * TILE;
                    // The tileset is eight tiles wide: id 19 maps to column 3, row 2, i.e. atlas
                    // (60,40).
                    atlasX = (tileId & 7) * TILE;
                    atlasY = (tileId >> 3) * TILE;

                    // Shift the tile by half a cell according to its attribute
                    switch (tileAttrs[slot]) {
                        case 1: py -= 10; break;
                        case 2: py -= 10; px -= 10; break;
                        case 3: px -= 10; break;
                        case 4: py += 10; px -= 10; break;
                        case 5: py += 10; break;
                        case 6: px += 10; py += 10; break;
                        case 7: px += 10; break;
                        case 8: px += 10; py -= 10; break;
                    }

                    // Draw tile
                    if (GameLoop.tilesetImage == null) {
                        try {
                            GameLoop.tilesetImage = Image.createImage("/art/fsw_tileset.png");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Clipping to one cell and drawing the whole atlas shifted by (atlasX, atlasY)
                    // shows only the chosen tile. Example: atlas (60,40) at px 100 draws the image
                    // at x 40.
                    g.setClip(px, py, TILE, TILE);
                    g.drawImage(GameLoop.tilesetImage, px - atlasX, py - atlasY,
                        Graphics.LEFT | Graphics.TOP);
                }
            }

            // The overlay pass is the last one
            if (overlayPass)
                return;
        }
    }

    // ---- Minimap Rendering ----

    public static final void drawMap(Graphics g) {
        // Clears the whole screen to black before drawing the map.
        g.setColor(0);
        g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);

        // The first call draws a message, builds the image and returns; the minimap appears on the
        // next call.
        if (minimap == null) {
            MenuCanvas.drawText(g, GameLoop.strings[19], MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP, true);
            buildMinimap();
            return;
        }

        MenuCanvas.drawText(g, GameLoop.strings[18], MenuCanvas.screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP, true);
        MenuCanvas.drawText(g, GameLoop.strings[7], MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight - 5, Graphics.HCENTER | Graphics.BOTTOM, true);
        // Anchored at the screen centre, which matches the offsets below: (screen size - map size
        // * 3) / 2.
        g.drawImage(minimap, MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

        if (GameLoop.units != null && GameLoop.hudImage != null) {
            // Draw player position arrows for both teams
            int tx, ty, px, py;
            for (int team = 0; team < 2; team++) {
                // Unit 0 leads team 0 and unit 4 leads team 1. Pixel position becomes tile, then
                // tile * 3 plus the centring offset; with screen width 176 and width 40 that
                // offset is (176 - 120) >> 1 = 28, since >> binds looser than -.
                tx = (GameLoop.units[team * 4].posX / TILE);
                ty = (GameLoop.units[team * 4].posY / TILE);
                px = tx * 3 + (MenuCanvas.screenWidth - width * 3 >> 1);
                py = ty * 3 + (MenuCanvas.screenHeight - height * 3 >> 1);
                // The 15x12 clip sits just above the position. The image is drawn 136 + team * 12
                // pixels up, so row 124 of the HUD image shows for team 0 and row 136 for team 1.
                g.setClip(px - 8, py - 12, 15, 12);
                g.drawImage(GameLoop.hudImage, px - 8, py - 124 - team * 12 - 12,
                    Graphics.TOP | Graphics.LEFT);
            }

            // Draw markers for flagged group-1 entities
            g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            for (int e = 0; e < GameLoop.entities.length; e++) {
                // Only group-1 entities with flag bit 0 set and non-negative health get a marker.
                if (GameLoop.entities[e] == null || GameLoop.entities[e].group != 1
                    || (GameLoop.entities[e].flags & 1) == 0 || GameLoop.entities[e].health < 0)
                    continue;

                tx = (GameLoop.entities[e].posX / TILE);
                ty = (GameLoop.entities[e].posY / TILE);
                px = tx * 3 + (MenuCanvas.screenWidth - width * 3 >> 1);
                py = ty * 3 + (MenuCanvas.screenHeight - height * 3 >> 1);
                g.setClip(px, py, 15, 10);
                // Shows the HUD image starting at row 148 inside the 15x10 clip.
                g.drawImage(GameLoop.hudImage, px, py - 148, Graphics.TOP | Graphics.LEFT);
            }

            // Blink the objective
            if (GameLoop.objective != null) {
                tx = (GameLoop.objective.posX / TILE);
                ty = (GameLoop.objective.posY / TILE);
                px = tx * 3 + (MenuCanvas.screenWidth - width * 3) / 2;
                py = ty * 3 + (MenuCanvas.screenHeight - height * 3) / 2;
                g.setColor(0xC0);
                g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                // Bit 8 of the millisecond clock flips every 256 ms, so the ring shows for 256 ms
                // and then hides for 256 ms.
                if ((System.currentTimeMillis() >> 8 & 1L) != 0L)
                    g.drawArc(px, py, 3, 3, 0, 360);
            }

            // Draw other entities
            for (int e = 0; e < GameLoop.entities.length; e++) {
                // Entities without a label are skipped; only "sitrep" and "casevac" labels draw
                // anything below.
                if (GameLoop.entities[e] == null || GameLoop.entities[e].label == null) continue;

                tx = (GameLoop.entities[e].posX / TILE);
                ty = (GameLoop.entities[e].posY / TILE);
                px = tx * 3 + (MenuCanvas.screenWidth - width * 3) / 2;
                py = ty * 3 + (MenuCanvas.screenHeight - height * 3) / 2;
                if (GameLoop.entities[e].label.equals("sitrep")) {
                    g.setClip(px, py, 15, 10);
                    // Shows the HUD image starting at row 171 inside the 15x10 clip.
                    g.drawImage(GameLoop.hudImage, px, py - 171, Graphics.TOP | Graphics.LEFT);
                } else if (GameLoop.entities[e].label.equals("casevac")) {
                    // The casevac marker is a white square with a black outline and a red cross;
                    // drawRect with size 6 covers 7x7 pixels, one more than the fill.
                    g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    g.setColor(0xFFFFFF);
                    g.fillRect(px, py, 6, 6);
                    g.setColor(0);
                    g.drawRect(px, py, 6, 6);
                    g.setColor(0xFF0000);
                    g.drawLine(px + 3, py + 2, px + 3, py + 4);
                    g.drawLine(px + 2, py + 3, px + 4, py + 3);
                }
            }
        }
    }
}
