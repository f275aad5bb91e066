/*
 * Checks the intro, the main menu and its screens through the Host helpers, each test starting
 * from a fresh launch at the intro. Values are read from the world, GameData and Player fields and
 * from the music clip GameData keeps, not from the screen; the exit test also relaunches the game
 * to read what was stored.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1, 2, 14, 15 and 16: the intro, the main menu and its screens. */
public class MenuTest extends Host {

    @Before
    public void setUp() throws Exception {
        start();
    }

    /**
     * The clip GameData holds as its current music; tests read its path and playing flag.
     */
    static Object music() throws Exception {
        return stat("GameData", "musicClip");
    }

    @Test
    public void introShowsPressAnyKeyPlaysThemeThenAKeyOpensTheMenu() throws Exception {
        assertEquals(INTRO, state());
        assertEquals("/Aztecs_-_Theme_Music.mmf", get(music(), "path"));
        assertEquals(1, num(music(), "playing"));
        // '7' arrives as its character code, so a digit key, not only FIRE, leaves the intro.
        tap('7');
        waitFor(() -> state() == MENU, 3000);
        assertEquals(0, num(world(), "menuIndex"));
    }

    @Test
    public void menuWrapsAtBothEndsAndFireOrSoftKeySelects() throws Exception {
        toMenu();
        // UP from index 0 wraps to 6, the last entry, and DOWN from 6 wraps back to 0.
        tap(UP);
        assertEquals(6, num(world(), "menuIndex"));
        tap(DOWN);
        assertEquals(0, num(world(), "menuIndex"));
        // Two DOWNs reach index 2, and SOFT selects it as FIRE would, opening the TEXT screen.
        tap(DOWN);
        tap(DOWN);
        tap(SOFT);
        assertEquals(TEXT, state());
    }

    @Test
    public void helpPagesAboutShowsVersionHighScoresShowsTheTable() throws Exception {
        menuSelect(2);
        assertEquals(TEXT, state());
        assertTrue(((String) get(world(), "messageText")).startsWith("Walk with 4 and 6"));
        // textPageEnd is set only once the first page is laid out, hence the wait; below the text
        // length it shows the help spans more pages, and DOWN moves textPos to that page end.
        waitFor(() -> num(world(), "textPageEnd") > 0, 2000);
        int pageEnd = num(world(), "textPageEnd");
        assertTrue(pageEnd < ((String) get(world(), "messageText")).length());
        tap(DOWN);
        assertEquals(pageEnd, num(world(), "textPos"));
        tap(FIRE);
        assertEquals(MENU, state());

        menuSelect(3);
        String about = (String) get(world(), "messageText");
        assertTrue(about, about.startsWith("AZTECS\nVersion 1.0.0\n"));
        tap(SOFT);

        menuSelect(4);
        assertEquals(INFO, state());
        // Names and scores are separate newline-joined strings, infoText and messageText, in the
        // same rank order.
        assertEquals("ACE\nBLAZE\nCOMET\nDASH\nEMBER\n", get(world(), "infoText"));
        assertEquals("500\n387\n274\n161\n48\n", get(world(), "messageText"));
        tap(FIRE);
        assertEquals(MENU, state());
    }

    @Test
    public void optionsToggleSoundFxAndMusic() throws Exception {
        // Options has its own index from 0: the first row toggles sound effects, the second
        // toggles music and stops or replays the clip at once, the third returns with menuMode
        // back to 0.
        menuSelect(5);
        assertEquals(0, num(world(), "menuIndex"));
        tap(FIRE);
        assertEquals(0, num("GameData", "sfxEnabled"));
        tap(DOWN);
        tap(FIRE);
        assertEquals(0, num("GameData", "musicEnabled"));
        assertEquals(0, num(music(), "playing"));
        tap(FIRE);
        assertEquals(1, num("GameData", "musicEnabled"));
        assertEquals(1, num(music(), "playing"));
        tap(DOWN);
        tap(FIRE);
        assertEquals(MENU, state());
        assertEquals(0, num(world(), "menuMode"));
    }

    @Test
    public void exitSavesTheSettingsEndsTheMidletAndTheNextStartRestoresThem() throws Exception {
        // Turns both sound effects and music off before returning and exiting, so the zeros read
        // after restart come from the relaunched game.
        menuSelect(5);
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        menuSelect(6);
        waitFor(() -> !gameRunning(), 3000);
        restart();
        assertEquals(0, num("GameData", "sfxEnabled"));
        assertEquals(0, num("GameData", "musicEnabled"));
    }

    @Test
    public void continueWithNoSaveStartsANewGame() throws Exception {
        // Continue lands on stage 1 with three lives at x 42, the same start as a new game.
        menuSelect(0);
        waitFor(() -> state() == PLAYING, 5000);
        assertEquals(1, num("GameCanvas", "levelStage"));
        assertEquals(3, num("Player", "lives"));
        assertEquals(42, num(player(), "posX"));
    }
}
