import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * Main MIDlet class – entry point for FSW
 */

public class Midlet extends MIDlet {
    Display display;
    static GameLoop world;
    static MenuCanvas canvas;

    public Midlet() {
        world  = new GameLoop(this);
        canvas = new MenuCanvas(this);
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void pauseApp() {
        if (world != null) {
            world.stopLoop();
        }
    }

    public final void startApp() {
        // Display setup, the splash and the loop's start run only on the first start; later
        // resumes keep the current screen and the loop that still runs.
        if (display == null) {
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
        } else {
            return;
        }

        // Read the version string from the application descriptor
        GameLoop.versionText = getAppProperty("MIDlet-Version");
        if (GameLoop.versionText == null) {
            GameLoop.versionText = "v 1.0.0";
        } else {
            GameLoop.versionText = "v " + GameLoop.versionText;
        }

        // Show splash screens (3 images, ~3 seconds each)
        try {
            GameLoop.splashImage = null;
            String path;
            for (int i = 0; i < 3; i++) {
                // Splash images are /art/s0.png to /art/s2.png.
                path = "/art/s" + i + ".png";
                GameLoop.splashImage = Image.createImage(path);
                canvas.repaint();
                canvas.serviceRepaints();
                GameLoop.lastMenuTime = System.currentTimeMillis() + 3000;
                // Busy-wait for 3 seconds; this blocks startApp for the whole splash sequence.
                while (System.currentTimeMillis() - GameLoop.lastMenuTime < 0)
                    ;
                GameLoop.splashImage = null;
                System.gc();
            }
            GameLoop.changeScreen(1, "", "");
        } catch (Exception e) {
        }

        world.startLoop();
    }
}
