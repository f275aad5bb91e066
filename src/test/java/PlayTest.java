/*
 * Plays level 1 and 2 in the running game through key presses and direct field writes, each test
 * beginning from a new game at level 1. Movement tests hold and tap keys and read the player's
 * position, facing and action; the others put the player at fixed x positions with place or
 * walkTo, fire at objects found by their mover type, and check score, energy, lives and level
 * fields. Several tests go on to level 2 through the exit at 682 with takeExit.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3 to 8: level 1 and 2 in play, and the rules they rest on. */
public class PlayTest extends Host {

    @Before
    public void setUp() throws Exception {
        start();
        newGame();
    }

    @Test
    public void newGameLoadsLevelOneWithThePlayerAtItsStartAndSavesProgress() throws Exception {
        assertEquals(1, num("GameCanvas", "levelStage"));
        assertEquals(42, num(player(), "posX"));
        assertEquals(140, num(player(), "posY"));
        assertEquals(3, num("Player", "lives"));
        assertEquals(num("Player", "maxEnergy"), num(player(), "energy"));
        assertEquals(0, num(player(), "level"));
        // The gamedata record store exists right after the new game has begun.
        assertTrue(Arrays.asList(MIDletBridge.getRecordStoreManager().listRecordStores()).contains("gamedata"));
    }

    @Test
    public void walkTurnJumpCrouchAndCrawlWhileWallsStopAndFloorsHold() throws Exception {
        // Holding RIGHT 600 ms moves the player past 50 from 42; LEFT for 3 s then stops him near
        // 40, within 4, facing -1.
        hold(RIGHT, 600);
        int x = num(player(), "posX");
        assertTrue(x > 50);
        waitFor(() -> num(player(), "action") == 0, 1000);
        hold(LEFT, 3000);
        assertEquals(-1, num(player(), "facing"));
        assertEquals(40, num(player(), "posX"), 4);
        // '3' starts a jump that lifts posY below 100 and lands back on 140, carrying him past 70;
        // UP gives the same rise and landing.
        tap('3');
        waitFor(() -> num(player(), "posY") < 100, 2000);
        waitFor(() -> num(player(), "posY") == 140 && num(player(), "action") == 0, 3000);
        assertTrue(num(player(), "posX") > 70);
        tap(UP);
        waitFor(() -> num(player(), "posY") < 100, 2000);
        waitFor(() -> num(player(), "posY") == 140 && num(player(), "action") == 0, 3000);
        // DOWN held gives action 10 and frame height 18; RIGHT while in that pose gives action 12.
        press(DOWN);
        waitFor(() -> num(player(), "action") == 10, 2000);
        assertEquals(18, num(player(), "frameHeight"));
        release(DOWN);
        press(RIGHT);
        waitFor(() -> num(player(), "action") == 12, 2000);
        release(RIGHT);
    }

    @Test
    public void landingOnlyOnAFloorRowAndAStepOnlyByJumping() throws Exception {
        // From 312 a walk stays at posY 140 and below 340; only the '3' jump ends at posY 120 with
        // x at least 330.
        walkTo(312);
        hold(RIGHT, 1000);
        assertEquals(140, num(player(), "posY"));
        assertTrue(num(player(), "posX") < 340);
        tap('3');
        waitFor(() -> num(player(), "posY") == 120 && num(player(), "action") == 0, 4000);
        assertTrue(num(player(), "posX") >= 330);
    }

    @Test
    public void crawlingIsTheOnlyWayUnderTheLowCeiling() throws Exception {
        // Standing, the player cannot pass 384 from 376; with DOWN held to action 10 the same
        // RIGHT key carries him past 420 within 8 s.
        place(376);
        hold(RIGHT, 800);
        assertTrue(num(player(), "posX") < 384);
        press(DOWN);
        waitFor(() -> num(player(), "action") == 10, 2000);
        press(RIGHT);
        waitFor(() -> num(player(), "posX") > 420, 8000);
        release(RIGHT);
        release(DOWN);
    }

    @Test
    public void fireTakesEachCollectibleWithItsEffectAndReadsTheSign() throws Exception {
        // At 82 FIRE opens scrolling text instead of taking an item, and a second FIRE closes it.
        place(82);
        tap(FIRE);
        assertTrue((Boolean) get(world(), "textScrolling"));
        assertTrue(((String) get(world(), "messageText")).startsWith("Press 5 to pick"));
        tap(FIRE);
        assertFalse((Boolean) get(world(), "textScrolling"));

        place(100);
        // At 100 score becomes 33 with one gold bar; energy is set to 100 first so the item at 200
        // shows as 150.
        fireUntil(() -> num("Player", "score") == 33 && num("Player", "goldBars") == 1);
        set(player(), "energy", (short) 100);
        place(200);
        fireUntil(() -> num(player(), "energy") == 150);
        place(220);
        // At 220 weapon level 1 with max stamina 285, at 240 a fourth life, at 320 max energy 285
        // with energy filled to it.
        fireUntil(() -> num(player(), "level") == 1 && num("Player", "maxStamina") == 285);
        place(240);
        fireUntil(() -> num("Player", "lives") == 4);
        place(320);
        fireUntil(() -> num("Player", "maxEnergy") == 285 && num(player(), "energy") == 285);
    }

    @Test
    public void theSwitchShowsItsGateOpeningAndTheCameraReturns() throws Exception {
        place(298);
        // The type 31 mover is 60 high before FIRE at 298.
        Object gate = mover(31);
        assertEquals(60, num(gate, "frameHeight"));
        tap(FIRE);
        int far = 0;
        long end = System.currentTimeMillis() + 8000;
        // Samples cameraX at least once, then until comboCount is back to 0, within 8 s; the
        // furthest camera must pass 500, the mover's height drop to 0, and the camera come back
        // below 300.
        while (System.currentTimeMillis() < end && (far == 0 || num(world(), "comboCount") != 0)) {
            far = Math.max(far, num("GameCanvas", "cameraX"));
            Thread.sleep(20);
        }
        assertTrue(far > 500);
        assertEquals(0, num(gate, "frameHeight"));
        assertTrue(num("GameCanvas", "cameraX") < 300);
    }

    @Test
    public void fireGrabsTheBlockWhichIsPushedAndPulled() throws Exception {
        place(700);
        // cameraRight past 740 puts the block in view before the player walks into it, and FIRE
        // turns his kind to 3.
        waitFor(() -> num("GameCanvas", "cameraRight") > 740, 6000);
        hold(RIGHT, 600);
        tap(FIRE);
        assertEquals(3, num(player(), "kind"));
        Object block = mover(6);
        hold(RIGHT, 600);
        // Pushing moves the type 6 mover past 720, and walking LEFT pulls it back below where the
        // push left it.
        assertTrue(num(block, "posX") > 720);
        int pushed = num(block, "posX");
        hold(LEFT, 600);
        assertTrue(num(block, "posX") < pushed);
    }

    @Test
    public void theWeaponStrikesAndBreaksTheWallAndTheLevelledWeaponFiresTheBeam() throws Exception {
        place(220);
        fireUntil(() -> num(player(), "level") == 1);
        // '0' is tapped until kind is 1 and action 9; the first beam reaches 5 segments and the
        // companion is 50 wide.
        tapUntil('0', () -> num(player(), "kind") == 1 && num(player(), "action") == 9);
        assertEquals(5, beamReach());
        assertEquals(50, num(get(player(), "companion"), "frameWidth"));
        place(526);
        // Stamina must refill to its max before the second beam, which reaches only 4 at 526; FIRE
        // then takes out the type 43 mover for 10 points.
        waitFor(() -> num(player(), "stamina") == num("Player", "maxStamina") && num(player(), "action") == 9, 25000);
        Object wall = mover(43);
        int score = num("Player", "score");
        assertEquals(4, beamReach());
        fireUntil(() -> num(wall, "active") == 0);
        assertEquals(score + 10, num("Player", "score"));
    }

    /** Fires the beam with 7 and waits for it to go; gives the most segments it grew to. */
    static int beamReach() throws Exception {
        Object beam = get(player(), "companion");
        tap('7');
        assertEquals(0, num(player(), "stamina"));
        int reach = 0;
        while (num(beam, "spawned") == 1) {
            reach = Math.max(reach, num(beam, "waitTimer"));
            Thread.sleep(10);
        }
        return reach;
    }

    @Test
    public void enemiesMoveShootHurtAndDieWithTheirScoreAndDrop() throws Exception {
        Object walker = mover(5);
        // The type 5 mover must turn left and pass below 690, facing -1 on animation 1, before the
        // test goes to level 2, where mover finds that level's objects.
        waitFor(() -> num(walker, "direction") == -1 && num(walker, "posX") < 690, 5000);
        assertEquals(-1, num(walker, "facing"));
        assertEquals(1, num(walker, "animation"));
        takeExit(682);
        Object chaser = mover(5);
        Object spider = mover(4);
        int cx = num(chaser, "posX");
        Thread.sleep(1500);
        // On level 2 the type 5 mover's x falls within 1.5 s, and the type 4 mover's y changes
        // once the player is at 420.
        assertTrue(num(chaser, "posX") < cx);
        place(420);
        int sy = num(spider, "posY");
        Thread.sleep(1000);
        assertNotEquals(sy, num(spider, "posY"));
        tapUntil('0', () -> num(player(), "kind") == 1 && num(player(), "action") == 9);
        int score = num("Player", "score");
        // Keeps the player 20 left of the chaser and strikes until it is inactive or his energy is
        // 0; the kill gives 40, a type 5 mover still remains, and the newest fixed object has type
        // 13.
        while (num(chaser, "active") == 1 && num(player(), "energy") > 0) {
            set(player(), "posX", num(chaser, "posX") - 20);
            tap(FIRE);
        }
        assertEquals(score + 40, num("Player", "score"));
        assertNotNull(mover(5));
        Object[] fixed = (Object[]) stat("TileMap", "fixedObjects");
        assertEquals(13, num(fixed[num("TileMap", "fixedCount") - 1], "type"));

        place(800);
        int energy = num(player(), "energy");
        // From 800, waits for an active pooled shot of type 28, skipping null slots, then for the
        // player's energy to fall while he is still past 800.
        waitFor(() -> {
            for (Object shot : (Object[]) stat("EnemyAI", "pool")) {
                if (shot != null && num(shot, "active") == 1 && num(shot, "type") == 28) {
                    return true;
                }
            }
            return false;
        }, 6000);
        waitFor(() -> num(player(), "energy") < energy && num(player(), "posX") > 800, 4000);
    }

    @Test
    public void deadlyTileKillsAndThePlayerRespawnsAtTheLastCheckpointUntilNoLivesAreLeftAndANewGameStartsAfresh() throws Exception {
        // Level 1 and the max energy item come first, then standing at 282 sets startX to 280,
        // where respawns place him.
        place(220);
        fireUntil(() -> num(player(), "level") == 1);
        place(320);
        fireUntil(() -> num("Player", "maxEnergy") == 285);
        place(282);
        waitFor(() -> num(player(), "startX") == 280, 2000);
        // Each pass drops the player at 542 until action 8 and one life less; while lives remain
        // he is back at 280, 140.
        for (int lives = 2; lives >= 0; lives--) {
            place(542);
            waitFor(() -> num(player(), "action") == 8, 2000);
            int left = lives;
            waitFor(() -> num("Player", "lives") == left, 4000);
            if (lives > 0) {
                assertEquals(280, num(player(), "posX"));
                assertEquals(140, num(player(), "posY"));
            }
        }
        // After the last life the INFO screen comes, and a new game starts again at 250 energy and
        // stamina, without the 285 boosts.
        waitFor(() -> state() == INFO, 8000);
        tap(FIRE);
        newGame();
        assertEquals(250, num("Player", "maxEnergy"));
        assertEquals(250, num("Player", "maxStamina"));
        assertEquals(250, num(player(), "energy"));
    }

    @Test
    public void theFallingPlatformSinksUnderThePlayerAndGoesAndTheLongFallKills() throws Exception {
        // On level 2 the type 7 mover's y grows once the player is at 162, it goes inactive, and
        // he then reaches action 8 and drops from 3 lives to 2.
        takeExit(682);
        Object platform = mover(7);
        int y = num(platform, "posY");
        place(162);
        waitFor(() -> num(platform, "posY") > y, 3000);
        waitFor(() -> num(platform, "active") == 0, 3000);
        waitFor(() -> num(player(), "action") == 8, 3000);
        waitFor(() -> num("Player", "lives") == 2, 4000);
    }
}
