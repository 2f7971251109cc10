/*
 * Calls the game's own loadStrings and loadScreen through Host, then checks three things. Lines
 * split at carriage returns and percent breaks. Every language pack has 42 filled menu lines. Each
 * screen number loads its labels from its own line of the English menus, and the failure screen
 * changes once progress marks a save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text reader and the language packs, read through the game's own loadStrings. */
public class TextTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
    }

    static String[] load(String path, int start, int count) throws Exception {
        // loadStrings returns count entries read from path, starting at line start.
        return (String[]) Host.call("loadStrings", path, start, count);
    }

    @Test
    public void linesAreCutAtTheCarriageReturnAndPercentBreaks() throws Exception {
        // The second line holds a percent break and comes back as two lines joined by a newline.
        assertArrayEquals(new String[] {"one", "two\nlines", "three"}, load("/text/crlf.txt", 0, 3));
        assertArrayEquals(new String[] {"two\nlines", "three"}, load("/text/crlf.txt", 1, 2));
        // a missing file or line gives empty entries
        assertArrayEquals(new String[2], load("/text/crlf.txt", 3, 2));
    }

    @Test
    public void everyPackHoldsAllMenuLinesInItsLanguage() throws Exception {
        String[] play = {"Play", "Spielen", "Jouer", "Gioca", "Jugar"};
        for (int n = 1; n <= 5; n++) {
            String[] lines = load("/text/lang" + n + "/menus.txt", 0, 42);
            for (int i = 0; i < lines.length; i++) {
                // Each line must be non-empty and must not keep a carriage return.
                assertFalse("lang" + n + " line " + i, lines[i].length() == 0 || lines[i].indexOf('\r') >= 0);
            }
            assertEquals(play[n - 1], lines[24]);
        }
    }

    @Test
    public void eachScreenStartsAtItsLineOfMenus() throws Exception {
        // Points the game at the English pack and rereads the menu text before the screens are
        // loaded.
        Host.set("textPath", "/text/lang1/");
        Host.call("reloadMenuText");
        // The row index is the screen number; the null rows 5 and 6 are skipped.
        String[][] expected = {{"Play", "Help", "Options", "About"}, {"Lead Alpha"}, {"Music", "Vibration"},
                {"A squad tactics"}, {"New game"}, null, null, {"Resume", "Options", "Quit"}, {"Start a new game?"},
                {"Mission complete!"}, {"Mission failed."}, {"Thanks for playing."}, {"Exit the game?"}};
        for (int s = 0; s < expected.length; s++) {
            if (expected[s] == null) {
                continue;
            }
            Host.call("loadScreen", s);
            String[] labels = (String[]) Host.get("menuLabels");
            assertEquals("screen " + s, expected[s].length, labels.length);
            for (int i = 0; i < labels.length; i++) {
                // startsWith lets a label run past its expected start, for example "A squad
                // tactics" followed by more text.
                assertEquals("screen " + s, true, labels[i].startsWith(expected[s][i]));
            }
        }
        // with a saved mission the failure text offers to load it
        Host.set("progress", (byte) 2);
        Host.call("loadScreen", 10);
        assertEquals("Mission failed.\nLoad the last sitrep?", ((String[]) Host.get("menuLabels"))[0]);
        assertEquals("Load", Host.get("title"));
    }
}
