/*
 * Runs the game as a MIDlet: the constructor loads text and settings and builds the GameCanvas
 * with a thread around it, startApp shows and restarts the canvas, and quit saves settings before
 * shutting down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
    public static Display display;
    public static Game instance;
    public static GameCanvas world;
    public static Thread gameThread;

    public Game() {
        instance = this;
        display = Display.getDisplay(this);
        try {
            GameData.loadStrings();
            GameData.loadSettings();
        } catch (Exception exception) {
        }
        world = new GameCanvas();
        gameThread = new Thread(world);
    }

    public void startApp() {
        try {
            display.setCurrent(world);
            world.restart();
        } catch (Exception exception) {
            // If showing or restarting fails, strings are reloaded and the canvas is shown in its
            // intro state.
            try {
                GameData.loadStrings();
                world.state = world.STATE_INTRO;
                world.introStep = 0;
                display.setCurrent(world);
            } catch (Exception exception1) {
            }
        }
    }

    public void pauseApp() {
        world.hideNotify();
    }

    public void destroyApp(boolean flag) {
        GameCanvas.started = false;
        GameData.stopSounds();
        try {
            // Sleeps 200 ms after clearing started, before dropping the thread reference.
            Thread.sleep(200L);
        } catch (Exception exception) {
        }
        gameThread = null;
        System.gc();
    }

    public void quit() {
        try {
            GameData.saveSettings();
        } catch (Exception exception) {
        }
        destroyApp(false);
        notifyDestroyed();
    }
}
