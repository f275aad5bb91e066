/*
 * Drives a MIDlet named Game inside MicroEmulator's headless host for JUnit tests. start boots it
 * and waits for its intro, press and release feed key events through the emulator's display, and
 * reflection helpers read and write the game's fields. Every class lookup goes through the class
 * loader of the currently running MIDlet, so the values read are those of the game instance inside
 * the emulator. waitFor polls a Check until it holds or a deadline passes, and the higher-level
 * steps (toMenu, menuSelect, walkTo, takeExit, newGame) combine taps with such waits. Subclasses
 * call start in their setup, and stop runs after every test.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Game in MicroEmulator's headless host, presses its keys the way the
 * phone does, and reads the game's own state through the emulator's class loader.
 */
public class Host {
    /**
     * Key codes handed to the display unchanged; tests send number keys as char literals such as
     * '3', which widen to their character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -7;
    /**
     * Compared against the game world's state field through state(), so they must match the game's
     * own numbering for the waits below to end.
     */
    public static final int PLAYING = 0, INTRO = 1, MENU = 2, TRANSITION = 3, INFO = 5, TEXT = 6,
            NAME_ENTRY = 7, LEVEL_END = 9, BOSS = 10;

    /**
     * Condition polled by waitFor and tapUntil; it may throw, for example before the game's
     * statics are set, and waitFor treats that as not yet true until its deadline.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Boots the headless host on the compiled classes, with the manifest as the descriptor
     * properties and Game as the MIDlet class, then blocks up to 10 s until the intro is at step
     * 3, so every test begins from the same point.
     */
    public static void start() throws Exception {
        String classes = "target/classes";
        Headless.main(new String[] {"--appclasspath", classes, "--propertiesjad",
                classes + "/META-INF/MANIFEST.MF", "Game"});
        waitIntro();
    }

    /** Starts the MIDlet again in the same emulator, with the same record stores. */
    public static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Same wait as start, so the relaunched game is at its intro before the test goes on; the
        // record stores carry over, which lets tests check saved settings and scores.
        waitIntro();
    }

    @After
    public void stop() throws Exception {
        // Destroys the game only while Game is the current MIDlet; after a test that exits the
        // game and waits for gameRunning to turn false, nothing more is done.
        if (MIDletBridge.getCurrentMIDlet() != null && gameRunning()) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    static boolean gameRunning() {
        // Throws NullPointerException when no MIDlet is current; inside waitFor that exception
        // only means the check is retried.
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Game");
    }

    static void waitIntro() throws Exception {
        // The && chain short-circuits, so num is never called on a null world while the game is
        // still loading.
        waitFor(() -> gameRunning() && stat("Game", "world") != null && num(world(), "introStep") == 3, 10000);
    }

    public static Object world() throws Exception {
        return stat("Game", "world");
    }

    public static Object player() throws Exception {
        return stat("GameCanvas", "player");
    }

    public static int state() throws Exception {
        return num(world(), "state");
    }

    /**
     * Searches k and then each superclass for a declared field, making it accessible so private
     * fields can be read; the lowest class that declares the name wins, and if none does, the
     * NoSuchFieldException from the top of the chain is rethrown.
     */
    static Field field(Class<?> k, String name) throws Exception {
        while (true) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                k = k.getSuperclass();
                if (k == null) {
                    throw e;
                }
            }
        }
    }

    public static Class<?> game(String name) throws Exception {
        // Initializes the class through the running MIDlet's loader, so statics read are the
        // game's; this needs a current MIDlet, otherwise the getClass call fails.
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    public static Object stat(String cls, String name) throws Exception {
        return field(game(cls), name).get(null);
    }

    public static void setStat(String cls, String name, Object value) throws Exception {
        field(game(cls), name).set(null, value);
    }

    public static Object get(Object o, String name) throws Exception {
        // Looks up from the object's runtime class upward, so fields inherited from a game
        // superclass are found as well.
        return field(o.getClass(), name).get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    public static int num(Object o, String name) throws Exception {
        // A String first argument names a class holding a static field, anything else is the
        // object holding an instance field.
        Object v = o instanceof String ? stat((String) o, name) : get(o, name);
        // Booleans become 1 or 0 and any Number is cut to an int, so bytes, shorts and flags
        // compare as ints; a true playing flag reads 1, and any other type fails the cast.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /**
     * Press and release are separate so a key can be held across a wait, as walkTo does.
     */
    public static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /**
     * Holds for 150 ms and pauses 150 ms after, giving the game time to see the press and act
     * before the next key or check.
     */
    public static void tap(int key) throws Exception {
        press(key);
        Thread.sleep(150);
        release(key);
        Thread.sleep(150);
    }

    public static void hold(int key, long ms) throws Exception {
        press(key);
        Thread.sleep(ms);
        release(key);
        Thread.sleep(150);
    }

    /**
     * Polls every 20 ms and runs the check at least once even with ms 0; an exception is swallowed
     * while time remains and rethrown after the deadline, and a false result past the deadline
     * fails with "timed out".
     */
    public static void waitFor(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** From the intro's press-any-key to the main menu. */
    public static void toMenu() throws Exception {
        // Leaves the game alone unless the intro is showing, so callers already on the menu can
        // call it too.
        if (state() == INTRO) {
            tap(FIRE);
            waitFor(() -> state() == MENU, 3000);
        }
    }

    public static void menuSelect(int index) throws Exception {
        toMenu();
        // menuIndex is read again after each tap until it equals index, so the number of DOWN taps
        // depends on where the cursor started.
        while (num(world(), "menuIndex") != index) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** Taps the key, again if the tap fell on the end of an idle loop, until the check holds. */
    public static void tapUntil(int key, Check check) throws Exception {
        // Checks before each tap, so no key is sent once the condition holds; at most four taps
        // with 300 ms extra wait each, then the final assert.
        for (int i = 0; i < 4 && !check.ok(); i++) {
            tap(key);
            Thread.sleep(300);
        }
        assertTrue(check.ok());
    }

    public static void fireUntil(Check check) throws Exception {
        tapUntil(FIRE, check);
    }

    /** Holds LEFT or RIGHT until the player reaches x. */
    public static void walkTo(int x) throws Exception {
        // Direction is fixed from the start; x equal to posX picks LEFT, and the wait then passes
        // at once.
        int key = x > num(player(), "posX") ? RIGHT : LEFT;
        press(key);
        // Passes once x is reached or passed, so the player may overshoot by what he moves before
        // the release.
        waitFor(() -> key == RIGHT ? num(player(), "posX") >= x : num(player(), "posX") <= x, 15000);
        release(key);
        Thread.sleep(200);
    }

    /** Sets the player's x, keeping his y, and gives the camera time to follow. */
    public static void place(int x) throws Exception {
        set(player(), "posX", x);
        Thread.sleep(400);
    }

    public static Object mover(int type) throws Exception {
        // Only the first moverCount entries are scanned, and the first mover of that type is
        // returned whatever its active flag, or null if none.
        Object[] movers = (Object[]) stat("TileMap", "movers");
        for (int i = 0; i < num("TileMap", "moverCount"); i++) {
            if (num(movers[i], "type") == type) {
                return movers[i];
            }
        }
        return null;
    }

    /** Touches the exit sign at x, which opens the stats screen. */
    public static void touchExit(int x) throws Exception {
        place(x);
        // For the sign at 682 this waits for cameraRight above 702, so the sign is in view before
        // FIRE is tried.
        waitFor(() -> num("GameCanvas", "cameraRight") > x + 20, 6000);
        fireUntil(() -> state() == TRANSITION);
    }

    /** Touches the exit sign at x, and from the stats screen goes on to the next level. */
    public static void takeExit(int x) throws Exception {
        // The stage is read before touching the sign; its change is taken as the game having moved
        // on, after which 300 ms and FIRE leave the stats screen.
        int stage = num("GameCanvas", "levelStage");
        touchExit(x);
        waitFor(() -> num("GameCanvas", "levelStage") != stage, 3000);
        Thread.sleep(300);
        tap(FIRE);
        waitFor(() -> state() == PLAYING, 3000);
    }

    public static void newGame() throws Exception {
        // Menu entry 1; ready once state is PLAYING and the player's action is 0.
        menuSelect(1);
        waitFor(() -> state() == PLAYING && num(player(), "action") == 0, 5000);
    }
}
