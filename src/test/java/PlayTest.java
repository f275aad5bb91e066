import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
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

    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void newGameLoadsLevelOneWithThePlayerAtItsStartAndSavesProgress() throws Exception {
        assertEquals(1, num("GameCanvas", "levelStage"));
        assertEquals(42, num(player(), "posX"));
        assertEquals(140, num(player(), "posY"));
        assertEquals(3, num("Player", "lives"));
        assertEquals(num("Player", "maxEnergy"), num(player(), "width"));
        assertEquals(0, num(player(), "level"));
        assertTrue(Arrays.asList(MIDletBridge.getRecordStoreManager().listRecordStores()).contains("gamedata"));
    }

    @Test
    public void walkTurnJumpCrouchAndCrawlWhileWallsStopAndFloorsHold() throws Exception {
        hold(RIGHT, 600);
        int x = num(player(), "posX");
        assertTrue(x > 50);
        waitFor(() -> num(player(), "action") == 0, 1000);
        hold(LEFT, 3000);
        assertEquals(-1, num(player(), "facing"));
        assertEquals(40, num(player(), "posX"), 4);
        tap('3');
        waitFor(() -> num(player(), "posY") < 100, 2000);
        waitFor(() -> num(player(), "posY") == 140 && num(player(), "action") == 0, 3000);
        assertTrue(num(player(), "posX") > 70);
        tap(UP);
        waitFor(() -> num(player(), "posY") < 100, 2000);
        waitFor(() -> num(player(), "posY") == 140 && num(player(), "action") == 0, 3000);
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
        place(82);
        tap(FIRE);
        assertTrue((Boolean) get(world(), "textScrolling"));
        assertTrue(((String) get(world(), "messageText")).startsWith("Press 5 to pick"));
        tap(FIRE);
        assertFalse((Boolean) get(world(), "textScrolling"));

        place(100);
        fireUntil(() -> num("Player", "score") == 33 && num("Player", "hits") == 1);
        set(player(), "width", (short) 100);
        place(200);
        fireUntil(() -> num(player(), "width") == 150);
        place(220);
        fireUntil(() -> num(player(), "level") == 1 && num("Player", "maxStamina") == 285);
        place(240);
        fireUntil(() -> num("Player", "lives") == 4);
        place(260);
        fireUntil(() -> num("Player", "maxEnergy") == 285 && num(player(), "width") == 285);
    }

    @Test
    public void theSwitchShowsItsGateOpeningAndTheCameraReturns() throws Exception {
        place(298);
        Object gate = mover(31);
        assertEquals(60, num(gate, "frameHeight"));
        tap(FIRE);
        int far = 0;
        long end = System.currentTimeMillis() + 8000;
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
        place(464);
        hold(RIGHT, 600);
        tap(FIRE);
        assertEquals(3, num(player(), "kind"));
        Object block = mover(6);
        hold(RIGHT, 600);
        assertTrue(num(block, "posX") > 480);
        int pushed = num(block, "posX");
        hold(LEFT, 600);
        assertTrue(num(block, "posX") < pushed);
    }
}
