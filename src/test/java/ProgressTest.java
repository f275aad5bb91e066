/*
 * Tests level progress, bosses, endings, game over, high scores, Continue and Pause, each from a
 * new game at level 1. skipTo writes levelStage as n - 1 and opens the exit, so the exit at x
 * leads to level n without playing the levels between; killBoss pins the player beside a boss with
 * high energy while striking. Saved data is checked through the gamedata record store and through
 * restart, which relaunches the game with the same stores.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 9 to 13: level progress, the bosses and the ending, game over and high scores, Continue and Pause. */
public class ProgressTest extends Host {

    @Before
    public void setUp() throws Exception {
        start();
        newGame();
    }

    /** Goes from the exit at x on to level n, as if the levels between were played. */
    static void skipTo(int n, int x) throws Exception {
        // The byte cast is needed because Field.set will not narrow an Integer into a byte field;
        // n - 1 makes takeExit, which waits for the stage to change, land on n.
        setStat("GameCanvas", "levelStage", (byte) (n - 1));
        setStat("GameCanvas", "exitOpen", true);
        takeExit(x);
    }

    /** Draws the weapon out of the boss's reach, then strikes it until it dies, the player's energy kept up. */
    static void killBoss(int type) throws Exception {
        Object boss = mover(type);
        // Each pass sets energy 5000, posX 20 left of the boss and facing 1; the loop ends when
        // the boss is inactive, the state leaves PLAYING, or 30 s pass, and then the boss must be
        // inactive.
        tapUntil('0', () -> num(player(), "kind") == 1);
        long end = System.currentTimeMillis() + 30000;
        while (num(boss, "active") == 1 && state() == PLAYING && System.currentTimeMillis() < end) {
            set(player(), "energy", (short) 5000);
            set(player(), "posX", num(boss, "posX") - 20);
            set(player(), "facing", (byte) 1);
            tap(FIRE);
        }
        assertEquals(0, num(boss, "active"));
    }

    static String message() throws Exception {
        return (String) get(world(), "messageText");
    }

    static void takeGold() throws Exception {
        // Takes the five items from 100 to 180 in steps of 20; the target count is computed before
        // placing, so each fire waits for exactly one more bar.
        for (int x = 100; x <= 180; x += 20) {
            int gold = num("Player", "goldBars") + 1;
            place(x);
            fireUntil(() -> num("Player", "goldBars") == gold);
        }
    }

    @Test
    public void theExitShowsTheStatsAndAKeyLoadsTheNextLevelWhichIsSavedAndFiveGoldGiveALife() throws Exception {
        takeGold();
        touchExit(682);
        waitFor(() -> message().contains("Lives: 4"), 3000);
        // Five gold give a fourth life; the stats show score 281 and a time in minutes and
        // two-digit seconds.
        assertTrue(message(), message().matches("Level complete\nLives: 4\nScore: 281\nTime: 0:\\d\\d"));
        tap(FIRE);
        waitFor(() -> state() == PLAYING, 3000);
        assertEquals(2, num("GameCanvas", "levelStage"));
        byte[] save = RecordStore.openRecordStore("gamedata", false).getRecord(1);
        // Record 1 of gamedata holds the stage, 2, in its last byte and the lives, 4, in its
        // first.
        assertEquals(2, save[save.length - 1]);
        assertEquals(4, save[0]);
    }

    @Test
    public void levelsThreeAndSevenOpenTheirExitWithTheBossAndTheSkullPicksTheNextLevelWhichFlashesItsTitle() throws Exception {
        skipTo(3, 682);
        // At 402 two FIREs leave the game in PLAYING; after the type 10 mover dies and the weapon
        // is put away, the exit at 402 leads to stage 5 with flashTimer 0.
        place(402);
        tap(FIRE);
        tap(FIRE);
        assertEquals(PLAYING, state());
        killBoss(10);
        tapUntil('0', () -> num(player(), "kind") == 0);
        takeExit(402);
        assertEquals(5, num("GameCanvas", "levelStage"));
        assertEquals(0, num(world(), "flashTimer"));

        // Level 7 with its item at 120 taken leads, after the type 11 mover dies, to stage 8 with
        // flashTimer running.
        skipTo(7, 202);
        place(120);
        fireUntil(() -> num("Player", "skulls") == 1);
        killBoss(11);
        tapUntil('0', () -> num(player(), "kind") == 0);
        takeExit(402);
        assertEquals(8, num("GameCanvas", "levelStage"));
        assertTrue(num(world(), "flashTimer") > 0);
    }

    @Test
    public void killingTheLastBossStartsTheEndingThenGameOverAndTheNameEntry() throws Exception {
        skipTo(11, 682);
        // The type 12 mover's death brings state BOSS with the end music and text; once the text
        // scrolls, DOWN is tapped until the state moves on to NAME_ENTRY.
        killBoss(12);
        waitFor(() -> state() == BOSS, 3000);
        assertEquals("/Aztecs_-_End_Game.mmf", get(stat("GameData", "musicClip"), "path"));
        assertTrue(message().startsWith("The high priest falls"));
        waitFor(() -> num(world(), "textScrolling") == 1, 10000);
        tapUntil(DOWN, () -> state() != BOSS);
        waitFor(() -> state() == NAME_ENTRY, 4000);
    }

    @Test
    public void losingTheLastLifeOnTheFinalLevelStartsTheOtherEnding() throws Exception {
        skipTo(11, 682);
        // One life left and the player 20 left of the type 12 mover; the state reaches BOSS with
        // the "You fall" text.
        setStat("Player", "lives", (byte) 1);
        place(num(mover(12), "posX") - 20);
        waitFor(() -> state() == BOSS, 20000);
        assertTrue(message().startsWith("You fall"));
        waitFor(() -> num(world(), "textScrolling") == 1, 10000);
    }

    @Test
    public void gameOverWithARankingScoreEntersANameWhichTheTableKeepsAfterARestart() throws Exception {
        // Five gold bars with one life make the death at 542 a ranking score of 165.
        takeGold();
        setStat("Player", "lives", (byte) 1);
        place(542);
        waitFor(() -> state() == NAME_ENTRY, 8000);
        // These taps and SOFT enter the name shown as "BA9  ", ranked fourth between 274 and 161,
        // pushing the last row off; the table then survives exit and restart.
        for (int key : new int[] {UP, RIGHT, UP, UP, FIRE, DOWN, LEFT, DOWN}) {
            tap(key);
        }
        tap(SOFT);
        assertEquals(INFO, state());
        String names = "ACE\nBLAZE\nCOMET\nBA9  \nDASH\n";
        assertEquals(names, get(world(), "infoText"));
        assertEquals("500\n387\n274\n165\n161\n", message());
        tap(FIRE);
        menuSelect(6);
        waitFor(() -> !gameRunning(), 3000);
        restart();
        menuSelect(4);
        assertEquals(names, get(world(), "infoText"));
    }

    @Test
    public void gameOverWithAScoreThatDoesNotRankShowsTheTable() throws Exception {
        // Without gold the score does not rank, so the game goes straight to INFO with the table
        // unchanged.
        setStat("Player", "lives", (byte) 1);
        place(542);
        waitFor(() -> state() == INFO, 8000);
        assertEquals("500\n387\n274\n161\n48\n", message());
    }

    @Test
    public void continueResumesTheSavedLevelWithItsLivesScoreEnergyWeaponLevelAndSkullCount() throws Exception {
        // Builds a weapon level of 1, four lives and energy 100, takes the level 3 item at 120,
        // then reaches stage 5; SOFT pauses, entry 7 exits, and Continue must restore stage,
        // lives, score, energy and level, with skulls back at 0.
        place(220);
        fireUntil(() -> num(player(), "level") == 1);
        place(240);
        fireUntil(() -> num("Player", "lives") == 4);
        set(player(), "energy", (short) 100);
        skipTo(3, 682);
        place(120);
        fireUntil(() -> num("Player", "skulls") == 1);
        skipTo(5, 402);
        int score = num("Player", "score");
        int energy = num(player(), "energy");
        tap(SOFT);
        menuSelect(7);
        waitFor(() -> !gameRunning(), 3000);
        restart();
        menuSelect(0);
        waitFor(() -> state() == PLAYING, 5000);
        assertEquals(5, num("GameCanvas", "levelStage"));
        assertEquals(4, num("Player", "lives"));
        assertEquals(score, num("Player", "score"));
        assertEquals(energy, num(player(), "energy"));
        assertEquals(1, num(player(), "level"));
        assertEquals(0, num("Player", "skulls"));
    }

    @Test
    public void theSoftKeyPausesResumeGoesOnWithTheClockAndHidingTheGamePausesToo() throws Exception {
        Thread.sleep(1000);
        tap(SOFT);
        assertEquals(MENU, state());
        assertEquals(1, num(world(), "menuMode"));
        Thread.sleep(2000);
        tap(FIRE);
        assertEquals(PLAYING, state());
        // totalTime is used as a start time: now minus it must lie between 1000 and 2500 ms, so
        // the 2 s on the pause menu did not count.
        long clock = System.currentTimeMillis() - (Long) stat("Player", "totalTime");
        assertTrue("" + clock, clock >= 1000 && clock < 2500);
        // Hiding the app through pauseApp also leaves the state at MENU.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(MENU, state());
    }
}
