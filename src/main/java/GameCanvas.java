/*
 * The canvas runs the whole game as a state machine keyed on `state`. `run()` requests a repaint,
 * queues itself again through `callSerially` and advances the world one tick for the current
 * state, while `paint()` draws that state and `keyPressed()` turns keys into state changes or into
 * `Player.pendingCommand` values. Camera, stage, exit and player data sit in static fields that
 * `TileMap`, `Player` and `EnemyAI` share. The loading, transition, game-over and level-end states
 * wait for `paint()` to set `painted` before doing slow work, so their screen appears first. Text
 * paging is split: `paint()` records where the drawn page stopped in `textPageEnd`, and the key
 * handlers move `textPos` on from there.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable{

    /**
     * Set true by the constructor and by `restart()`; both `paint()` and `run()` skip all their
     * work while it is false.
     */
    public static boolean started = false;
    /**
     * Cleared by every key press and set by every release. While playing, `run()` reads it each
     * tick: a released key drops the pending command and puts the player into one of its resting
     * states.
     */
    boolean keyUp = false;

    private static short baseOffset = 5;

    //menu state
    public final byte[] mainMenuItems = {3, 1, 6, 5, 4, 11, 7};

    /**
     * Each byte is used twice: as the string id passed to `GameData.getString` when the menu is
     * drawn, and as the action id that `keyPressed` compares against. The pause list is the main
     * list with entry 2 placed in front.
     */
    public byte[] pauseMenuItems = {2, 3, 1, 6, 5, 4, 11, 7};

    /**
     * Entries 12 and 13 flip the sound-effect and music flags; entry 16 returns to the list
     * recorded in `savedMenu`.
     */
    public  byte[] optionsMenuItems = {12, 13, 16};
    /**
     * The list shown and navigated in the menu state. It is assigned when the intro ends, by the
     * start, continue, options and back actions, and after a score is entered or the level-end
     * screen finishes.
     */
    public  byte[] currentMenu;
    /**
     * 0 marks the main list and 1 the pause list. Opening options copies it into `savedMenu`, so
     * entry 16 can return to the matching list.
     */
    public  byte menuMode = 0;

    //text display layout
    private static int headerY = 46;
    /**
     * Vertical inset for the in-game text box, and for the flashing message, which is drawn this
     * far above the middle of the view.
     */
    private static int pad = 5;
    /**
     * The largest number of wrapped lines drawn on one text page; the in-game box uses one fewer
     * line during the ending.
     */
    private static byte lineCount = 5;
    /**
     * The `menuMode` value recorded when options were opened; entry 16 reads it to pick the main
     * list (0) or the pause list.
     */
    public  byte savedMenu = 0;

    //options layout
    private static short listY = 54;

    //menu layout
    private short itemSpacing = 14;
    /**
     * The menu draws `mid` rows above and below the selection. With three visible items,
     * `visibleItems/2` is 1, the same as the value used for short menus, so three rows are drawn
     * either way.
     */
    private byte visibleItems = 3;

    /**
     * Flipped between 0 and 1 on every menu paint. It shifts both arrows one pixel toward the text
     * and back, which makes them twitch.
     */
    byte cursorBlink = 0;

    //name entry
    public static byte selectedCol = 0;

    /**
     * One index into `GameData.charset` per name column; five columns give a five-character name.
     * `selectedCol` picks the column that up and down change.
     */
    public static byte[] nameChars = {1, 0, 0, 0, 0};

    /** current state of menu screen (selected option) **/
    public byte menuIndex = 0;
    /**
     * Values compared against `state`. They are plain instance fields, so no switch can use them,
     * and every dispatch is a chain of equality tests.
     */
    public  byte STATE_PLAYING = 0;
    public  byte STATE_INTRO = 1;
    public  byte STATE_MENU = 2;
    public  byte STATE_TRANSITION = 3;
    public  byte STATE_LOADING = 4;
    public  byte STATE_INFO = 5;
    public  byte STATE_TEXT = 6;
    public  byte STATE_NAME_ENTRY = 7;
    public  byte STATE_GAME_OVER = 8;
    public  byte STATE_LEVEL_END = 9;
    public  byte STATE_ENDING = 10;

    /**
     * Set to 40 when stage 4 or 8 is entered. Each playing paint decrements it and shows the
     * message only when `flashTimer % 4` is 0 or 1, so the message blinks on two frames out of
     * four for 40 frames.
     */
    public byte flashTimer = 0;

    /**
     * Handshake between `paint()` and `run()`. `paint()` sets it after drawing the loading,
     * transition, game-over or level-end screen, and `run()` waits for it before loading or
     * advancing. Code that enters those states clears it so the new screen is drawn first.
     */
    boolean painted = false;
    /**
     * Intro sequence: 0 loads images, 1 loads data and creates the player, the count then runs up
     * to 3 and stops, a key press sets 5, and `run()` then switches to the menu.
     */
    public byte introStep = 0;
    byte savedSpriteState = 0;
    /** current game state ***/    
    public byte state  = 0;
    /**
     * Set to 1 when play must start over from stage 1 and cleared after a level is loaded.
     */
    public static byte resetFlag = 0;
    public static byte loadError = 0;

    /**
     * True while the stats screen after reaching the exit is shown; any key in the transition
     * state clears it and lets `run()` resume play.
     */
    private boolean exitHit;
    /**
     * Cleared when the exit is reached and set by `advanceLevel()`, so the transition state
     * advances the stage exactly once however many ticks it lasts.
     */
    private boolean transitioning;

    /** Canvas dimensions **/
    public static int screenWidth;
    /**
     * Height of the map viewport, which is `canvasHeight` minus `originY`.
     */
    public static int viewHeight;


    /** View port for displaying the map **/
    public static int cameraX;
    public static int cameraY;
    public static int cameraRight;
    /**
     * Visible map rectangle in world pixels. `moveCamera` keeps the right and bottom values equal
     * to the left and top plus the view size, clamped to the map.
     */
    public static int cameraBottom;

    //follow like offsets
    public static int cameraLeadX; 
    /**
     * Horizontal lead used by `moveCamera`. Facing left, the camera aims at `posX - cameraLeadX`;
     * facing right, at `posX - cameraOffsetX`. For a 176-pixel screen these are 110 and 44, so
     * about two thirds of the view lies ahead of the player either way. `cameraOffsetY` keeps the
     * player at mid-height.
     */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * Screen row where the map viewport begins; the constructor sets it to 0, so the map starts at
     * the top of the canvas.
     */
    public static int originY;

    /**
     * Camera cutscene counter. 0 is idle. 1 to 10 is a delay. Above 10 the camera pans to the
     * target and counts up while it stands still; at 15 the targets animate, and at 25 the count
     * becomes -1. While negative, the camera pans back to the player until it stops, which resets
     * the count to 0.
     */
    public byte comboCount = 0;
    /**
     * World point the cutscene camera aims at: first the target mover, then the player position
     * captured at count 25.
     */
    public static int lastTargetX;
    public static int lastTargetY;
    /**
     * Mover type whose sprites start their animation when the cutscene counter reaches 15.
     */
    int pendingTargetId;
    /**
     * Camera position from before this tick's move. The cutscene compares against it to tell when
     * the camera has stopped.
     */
    public static int prevCameraX;
    public static int prevCameraY;

    /** intial level to start */
    public static byte levelStage = 1;
    boolean idleFlag = false;
    /**
     * When true, the exit pickup ends the level. It is set by defeating a mover of type 10 to 12,
     * or by touching the exit on stages other than 3, 7 and 11.
     */
    public static boolean exitOpen;

    /** general drawing variables **/
    public static int canvasWidth;
    /**
     * `canvasHeight` is fixed at 128 whatever the device height is; all screens lay out against
     * it.
     */
    public static int canvasHeight;

    //quick reference to standard font
    public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Vertical step between wrapped text lines: font height plus 4 pixels of spacing.
     */
    public static int lineHeight = font.getHeight() + 4;

    /**
     * Index in `messageText` where the current page starts.
     */
    private static int textPos;
    /**
     * Index where the last drawn page stopped, as returned by `drawWrappedText`. It equals the
     * text length once the page reached the end, which is how key handlers detect the last page.
     */
    private static int textPageEnd;
    public static int idleFrames;
    /**
     * The single player, created at intro step 1. Every playing tick and the paint code
     * dereference it.
     */
    public static Player player;

    /**
     * During play, `paint()` sets this to the last in-range mover that the player faces, draws its
     * health bar and clears it again each frame. In the ending state it holds the type 12 mover
     * that keeps being updated.
     */
    public static Sprite focusSprite;
    /**
     * The pickup whose message is open; its animation goes back to 0 when the text box closes.
     */
    public static Sprite selectedSprite;
    /**
     * True while a text box covers play. `run()` then freezes everything except pickups, and fire
     * or down keys page the text instead of moving.
     */
    private boolean textScrolling = false;
    /**
     * Set together with `textScrolling` when a message opens. In the ending state it stops a new
     * box from opening while one is shown.
     */
    private boolean hasPendingText = false;
    private boolean pendingFlag = false;

    /**
     * Text paged by `drawMessage` and `drawTextBox`; it must only be replaced through
     * `setMessage`, which resets the paging indices.
     */
    String messageText;

    /**
     * Names column of the high-score screen, drawn beside `messageText`, which holds the scores.
     */
    String infoText;

    /**
     * Lays out screen and camera from the canvas width, enters the intro and calls `run()` once
     * directly. `run()` re-queues itself through `callSerially`, so this single call starts the
     * loop.
     */
    public GameCanvas() {
        originY = 0;
        screenWidth = canvasWidth = getWidth();
        canvasHeight = 128;

        viewHeight = canvasHeight - originY;
        cameraX = 0;
        cameraY = originY;
        cameraRight = cameraX + screenWidth;
        cameraBottom = cameraY + viewHeight;
        // For a 176-pixel screen: `cameraLeadX` = 88 + 22 = 110 and `cameraOffsetX` = 44; with the
        // fixed height of 128, `cameraOffsetY` = 64.
        cameraLeadX = (screenWidth >> 1) + (screenWidth >> 3);
        cameraOffsetX = (screenWidth >> 2);
        cameraOffsetY = viewHeight >> 1;

        started = true;
        state = STATE_INTRO;
        introStep = 0;
        run();
    }

    /**
     * Returns to the intro sequence and starts `Game.gameThread`.
     */
    public void restart() {
        started = true;
        state = STATE_INTRO;
        introStep = 0;

        Game.gameThread.start();
    }

    /**
     * Starts a new game: stage 1, exit closed, fresh player state and the camera placed at the
     * player's start. The game is then saved at stage 1.
     */
    public void loadLevel() {
        levelStage = 1;
        exitOpen = false;
        // `TileMap.loadLevel` is given this canvas and the stage; its boolean result is ignored
        // here because stage 1 is expected to exist.
        TileMap.loadLevel(this, levelStage);
        player.resetState();
        resetFlag = 0;
        // The camera first jumps to the start coordinates and then takes one eased step toward the
        // player. `prevCamera` is aligned so no cutscene sees a false movement.
        cameraX = player.startX;
        cameraY = player.baseY;
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        // With a step of 12, the camera moves at most 12 pixels per axis, or snaps when it is
        // within 12 of its aim.
        moveCamera(player.posX, player.posY, (byte) 12);
        // A failed save is ignored, so a new game still starts without storage.
        try{
            GameData.saveGame(player, levelStage);
        } catch (Exception ex) {
            //ignore
        }

    }

    /**
     * Moves to the next stage after the exit, converting five gold bars into a life, choosing the
     * next stage, reloading, saving and re-centring the camera. It ends by setting
     * `transitioning`, so the transition state calls it only once.
     */
    private void advanceLevel(){
        // Five or more bars give one life and reset the count to 0; any surplus above five is
        // dropped.
        if(Player.goldBars >= 5){
            Player.lives += 1;
            Player.goldBars = 0;
        }
        
        // Stages 3 and 7 branch: with at least one skull play goes on to the next stage, otherwise
        // one stage is skipped. From stage 3 with no skulls the next stage is 5; with skulls it is
        // 4.
        switch(levelStage){
            case 3:
            case 7:                
                if(Player.skulls > 0){
                    levelStage += 1;
                } else {
                    levelStage += 2;
                }
                break;
            default:
                levelStage += 1;
        }

        // `loadLevel` returning false means the stage does not exist. Lives are zeroed and stage 1
        // is reloaded, so the next playing tick in `run()` shows the level-end screen.
        if(!TileMap.loadLevel(this, levelStage)){
            //no further level: start again from the first stage
            Player.lives = 0;
            resetFlag = 1;
            levelStage = 1;
            TileMap.loadLevel(this, levelStage);
        }
        // Entering stage 4 or 8 starts the blinking message drawn by `paint()` for 40 frames.
        if((levelStage == 4) || (levelStage == 8)){
            flashTimer = 40;
        }

        // Skulls reset at stages 1, 5 and 9, so the check at stage 3 counts only skulls from
        // stages 1 to 3, and the check at 7 only those from stages 5 to 7.
        if(levelStage == 1 || levelStage == 5 || levelStage == 9){
            Player.skulls = 0;
        }
        try{
            GameData.saveGame(player, levelStage);
        } catch (Exception ex) {
            //ignore
        }
        
        cameraX = player.startX;
        cameraY = player.baseY;
        moveCamera(player.posX, player.posY, (byte) 12);
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        // Drops any command held from the previous stage, so the player does not move on arrival.
        Player.pendingCommand = -1;        
        exitOpen = false;
        // Marks the advance done; the transition state now only waits for a key that clears
        // `exitHit`.
        transitioning = true;
    }

    /**
     * Sets up the final scene: it adds a pickup of type 30 at the player, places it 80 pixels to
     * one side, shows one of two closing texts, plays the ending music and enters the ending
     * state, where `run()` walks that pickup back toward the player.
     */
    private void startEnding(){
        byte index = TileMap.addObject((byte) 3, (byte) 30, GameData.loadLevelImage((byte) 30), player.posX, player.posY, (byte)0, (byte)-1, (short)0, (short)0, (short)0);
        TileMap.pickups[index].spawned = true;
        // With no lives left, the pickup is placed on the far side of the first type 12 mover
        // found, which is turned to face it. Example: mover at x 100 and player at x 150 put the
        // pickup at 230, heading left, with the mover facing right.
        if (Player.lives == 0){
            setMessage(GameData.getString((short)40));
            for (short m = 0; m < TileMap.moverCount; m++) {
                if (TileMap.movers[m].type == 12) {
                    if (TileMap.movers[m].posX <= player.posX){
                        TileMap.pickups[index].posX += 80;
                        Sprite.setAnimation(TileMap.pickups[index], (byte) 1, true, (byte)-1);
                        TileMap.pickups[index].direction = -1;
                        Sprite.setAnimation(TileMap.movers[m], (byte) 0, true, (byte)-1);
                        TileMap.movers[m].direction = 1;
                        TileMap.movers[m].facing = 1;
                    } else {
                        TileMap.pickups[index].posX -= 80;
                        Sprite.setAnimation(TileMap.pickups[index], (byte) 0, true, (byte)-1);
                        Sprite.setAnimation(TileMap.movers[m], (byte) 1, true, (byte)-1);
                        TileMap.movers[m].direction = -1;
                        TileMap.movers[m].facing = -1;
                    }
                // Only the first type 12 mover is arranged.
                break;
                }
            }

        } else {
            // With lives left, the pickup is placed 80 pixels in front of the player, and the
            // player is set to state 0.
            setMessage(GameData.getString((short)39));
            if(player.facing == -1){
                TileMap.pickups[index].posX -= 80;
                Sprite.setAnimation(TileMap.pickups[index], (byte) 0, true, (byte)-1);
                Sprite.setAnimation(TileMap.pickups[index], (byte) 0, true, (byte)-1);
            } else {
                TileMap.pickups[index].posX += 80;
                Sprite.setAnimation(TileMap.pickups[index], (byte) 1, true, (byte)-1);
                TileMap.pickups[index].direction = -1;
                Sprite.setAnimation(TileMap.pickups[index], (byte) 1, true, (byte)-1);
            }
            // Puts the player into state 0 for the ending scene.
            player.setState((byte) 0);
        }

        // The state change takes effect on the next tick; `run()` then takes the ending branch and
        // stops updating play.
        GameData.playMusic((byte) 16);
        state = STATE_ENDING;
    }

    //display pause menu
    public void pause(boolean startSFX){

            // While playing, `totalTime` holds the start timestamp; subtracting it from now turns
            // it into elapsed milliseconds. Resuming repeats the subtraction, which gives a start
            // shifted by the time spent paused. Example: start 1000, pause at 5000 gives 4000;
            // resume at 9000 gives 5000, so the 4 seconds paused are not counted.
            if(state == STATE_PLAYING){
                if(player != null){
                    Player.totalTime = System.currentTimeMillis() - Player.totalTime;
                }
            }
            // Any open text box is dropped, so resuming does not bring back a stale box.
            textScrolling = false;
            hasPendingText = false;
            if(startSFX){
                GameData.playMusic((byte) 19);
            }
            // The menu always opens on its first entry and in pause mode; `currentMenu` itself is
            // left as it was.
            state = STATE_MENU;
            menuIndex = 0;
            menuMode = 1;
    }    

    /**
     * Maps a key to an action for the current state. In play, it sets `Player.pendingCommand` for
     * the player's update to consume; in the menu, text, name-entry, transition, ending and intro
     * states, it changes those screens' own fields.
     */
    public void keyPressed(int keyCode) {
        keyUp = false;//suppose stick is pressed (will be changed in keyReleased())


        // Codes -7, -8 and -255 stay raw so the switches below match them directly. Other negative
        // codes become game actions through `getGameAction`. The game-action constants are small
        // numbers, and the `KEY_NUM` codes are the character codes 48 to 57, so both can share one
        // switch.
        if (keyCode < 0 && keyCode != -8 && keyCode != -7 && keyCode != -255) {
                keyCode = getGameAction(keyCode);
        }

        if(state == STATE_PLAYING){
            //ignore input while the camera shows a triggered target
            if(comboCount != 0){
                return;
            }

            // Input is also ignored while the player's cooldown lock is set.
            if(player.cooldownLock){
                return;
            }

            switch (keyCode) {
                case -255:
                case Canvas.FIRE:                    
                case Canvas.KEY_NUM5:
                    // Fire first tries the fixed objects. Every active, spawned, not-done object
                    // that overlaps the player is recorded and passed to `player.pickUp()`, unless
                    // the player kind is 1 or 3 or the action is 22 or 6.
                    if(player.kind != 1 && player.kind != 3 && player.action != 22 && player.action != 6){
                        for (short i3 = 0; i3 < TileMap.fixedCount; i3++) {
                                if (TileMap.fixedObjects[i3].active) {
                                    if (TileMap.fixedObjects[i3].spawned && !TileMap.fixedObjects[i3].done) {
                                        if (collides(player, TileMap.fixedObjects[i3])) {
                                            player.pendingPickup = true;
                                            player.pickupIndex = i3;
                                            player.pickUp();
                                        }
                                    }
                                }
                        }
                    }
                    // If nothing was picked up, fire either opens the message of an overlapped
                    // pickup or, with a box already open, turns its page.
                    if (!player.pendingPickup && player.kind != 1 && player.kind != 3 && player.action != 22 && player.action != 6) {
                        if (!textScrolling) {
                            // `paused` is cleared here and set again whenever the player overlaps
                            // a pickup other than type 42. Below, it decides whether fire also
                            // becomes an attack command.
                            player.paused = false;
                            for (short i = 0; i < TileMap.pickupCount; i++) {
                                    if (TileMap.pickups[i].active) {
                                        if (TileMap.pickups[i].spawned) {
                                            if (collides(player, TileMap.pickups[i])) {
                                            if (TileMap.pickups[i].type != 42) {
                                                player.paused = true;
                                                // A type 22 pickup works once: `done` blocks
                                                // repeats. It looks for active movers whose type
                                                // equals the pickup's state and starts the camera
                                                // cutscene toward them. When several match, the last
                                                // one supplies the target position.
                                                if (TileMap.pickups[i].type == 22 && !TileMap.pickups[i].done) {
                                                    GameData.playSfx((byte) 15);
                                                    Sprite.setAnimation(TileMap.pickups[i], (byte) 1, true, (byte) -1);
                                                    TileMap.pickups[i].done = true;
                                                    for (int i2 = 0; i2 < TileMap.moverCount; i2++) {
                                                        if (TileMap.movers[i2].type == TileMap.pickups[i].state) {
                                                            if (TileMap.movers[i2].active) {
                                                                if (TileMap.pickups[i].type == 22) {
                                                                    comboCount = 1;
                                                                    pendingTargetId = TileMap.pickups[i].state;
                                                                    lastTargetX = TileMap.movers[i2].posX;
                                                                    lastTargetY = TileMap.movers[i2].posY;
                                                                } else {
                                                                    Sprite.setAnimation(TileMap.movers[i2], (byte) 1, true, (byte) 1);
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else if (TileMap.pickups[i].state == 127) {
                                                    // State 127 marks the exit. On stages 3, 7 and 11 it
                                                    // opens only after `damageSprite` has set
                                                    // `exitOpen`. Reaching it turns `totalTime` into
                                                    // elapsed time for the stats screen, adds 116 points
                                                    // and enters the transition state.
                                                    GameData.playSfx((byte) 17);
                                                    if ((levelStage != 3) && (levelStage != 7) && (levelStage != 11)) {
                                                        exitOpen = true;
                                                    }
                                                    if (exitOpen) {
                                                        Player.totalTime = System.currentTimeMillis() - Player.totalTime;
                                                        Player.score += 116;
                                                        state = STATE_TRANSITION;
                                                        exitHit = true;
                                                        transitioning = false;
                                                    }
                                                } else if (TileMap.pickups[i].type == 19 && TileMap.pickups[i].state >= 29 && TileMap.pickups[i].state <= 38) {
                                                    // A type 19 pickup with state 29 to 38 shows the
                                                    // string with that id, and the box stays open until
                                                    // it is paged through.
                                                    GameData.playSfx((byte) 14);
                                                    selectedSprite = TileMap.pickups[i];
                                                    Sprite.setAnimation(TileMap.pickups[i], (byte) 1, true, (byte) -1);
                                                    setMessage(GameData.getString((short) TileMap.pickups[i].state));
                                                    hasPendingText = textScrolling = true;
                                                }
                                            }
                                            }
                                        }
                                    }
                            }
                        } else {
                            // The page closes when the last draw showed nothing new or reached the
                            // end of the text; otherwise the next page starts where the last one
                            // stopped. Example: a 200-character text whose first page ends at 90
                            // goes to page 90; if that page ends at 200, the next press closes it.
                            if ((textPos == textPageEnd) || (textPageEnd == messageText.length())) {
                                Sprite.setAnimation(selectedSprite, (byte) 0, true, (byte) -1);
                                textScrolling = false;
                                hasPendingText = false;
                            } else {
                                textPos = textPageEnd;
                            }
                        }
                    }
                    // Fire becomes attack command 4 only when nothing was picked up and no pickup
                    // is overlapped. Player kind 1 always gets it.
                    if((!player.pendingPickup && !player.paused) || player.kind == 1){
                        Player.pendingCommand = 4;
                    } else {
                        Player.pendingCommand = -1;
                    }
                    break;
                case Canvas.KEY_NUM7:
                    //fire companion
                    player.fireCompanion();
                    break;
                // Commands set for the player's own update: right 0, left 1, up 2, down 3, fire 4,
                // key 1 gives 5, key 3 gives 6, key 0 gives 7. Key 7 instead calls `fireCompanion`
                // directly.
                case Canvas.KEY_NUM0:
                    Player.pendingCommand = 7;
                    break;
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    Player.pendingCommand = 1;
                    break;
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    // While a text box is open, down pages it like fire does; otherwise it is
                    // command 3.
                    if (textScrolling) {
                        if ((textPos == textPageEnd) || (textPageEnd == messageText.length())) {
                            Sprite.setAnimation(selectedSprite, (byte) 0, true, (byte) -1);
                            textScrolling = false;
                            hasPendingText = false;
                        } else {
                            textPos = textPageEnd;
                        }
                    } else {
                        Player.pendingCommand = 3;
                    }
                    break;
                case Canvas.KEY_NUM3:
                    Player.pendingCommand = 6;
                    break;
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    Player.pendingCommand = 0;
                    break;
                case Canvas.KEY_NUM1:
                    Player.pendingCommand = 5;
                    break;
                case -8:
                case -7:
                    // -7 and -8 open the pause menu during play and start its music.
                    pause(true);
                    break;
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    Player.pendingCommand = 2;
                    break;
            }
            //otherwise, system menu
        } else if (state == STATE_MENU) {
            // The confirm keys act on the selected entry's id, so the same branches serve the
            // main, pause and options lists.
            switch (keyCode) {
                case -255:
                case -8:
                case -7:
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    // Entry 1 starts a new game. Showing the loading screen lets `run()` call
                    // `loadLevel` once it is painted; later pauses then use the pause list.
                    if (currentMenu[menuIndex] == 1) {
                        GameData.stopSounds();
                        GameData.playSfx((byte) 18);
                        state = STATE_LOADING;
                        currentMenu = pauseMenuItems;
                    } else if (currentMenu[menuIndex] == 3){
                        // Entry 3 continues. The game-over state makes `run()` load the saved
                        // stage after the screen is painted.
                        GameData.stopSounds();
                        GameData.playSfx((byte) 18);
                        state = STATE_GAME_OVER;
                        painted = false;
                        currentMenu = pauseMenuItems;
                    } else if(currentMenu[menuIndex] == 2){
                        // Entry 2 resumes only with lives left, and not at stage 11 once the exit
                        // is open; otherwise the level-end screen follows.
                        if (Player.lives > 0 && (!exitOpen || levelStage != 11)){
                            state = STATE_PLAYING;
                            // Second half of the `totalTime` toggle started in `pause()`: elapsed
                            // time becomes a start timestamp again.
                            Player.totalTime = System.currentTimeMillis() - Player.totalTime;
                            GameData.stopSounds();
                        } else {
                            state = STATE_LEVEL_END;
                            painted = false;
                        }
                    } else   if(currentMenu[menuIndex] == 7){
                        GameData.stopSounds();
                        // Entry 7 stops sound and quits through `Game.instance`.
                        Game.instance.quit();
                    } else if(currentMenu[menuIndex] == 11){
                        // Entry 11 opens options and records the current mode so that entry 16
                        // returns to the list it came from.
                        savedMenu = menuMode;
                        currentMenu = optionsMenuItems;
                        menuIndex = 0;
                    } else if(currentMenu[menuIndex] == 16){
                        // Entry 16 goes back to the main or pause list, according to `savedMenu`.
                        if(savedMenu == 0){
                            currentMenu = mainMenuItems;
                            menuMode = 0;
                        } else {
                            currentMenu = pauseMenuItems;
                            menuMode = 1;
                        }
                        menuIndex = 0;
                    } else if(currentMenu[menuIndex] == 12){
                        // Entries 12 and 13 flip their flag in place; the menu redraw appends one
                        // of two suffix strings to show the new value.
                        GameData.sfxEnabled = !GameData.sfxEnabled;
                    } else if(currentMenu[menuIndex] == 13){
                        GameData.musicEnabled = !GameData.musicEnabled;
                        // Turning music off stops all sounds; turning it on restarts the menu
                        // music.
                        if(!GameData.musicEnabled){
                            //toggle off sfx
                            GameData.stopSounds();
                        } else {
                            //toggle on sfx                        
                            GameData.playMusic((byte) 19);
                        }
                    } else if(currentMenu[menuIndex] == 6){
                        // Entry 6 opens a one-string text screen.
                        setMessage(GameData.getString((short) 28));
                        state = STATE_TEXT;
                    } else if(currentMenu[menuIndex] == 5){
                        // Entry 5 joins several strings and `GameData.version` with newlines;
                        // `drawWrappedText` starts a new line at each newline.
                        setMessage(GameData.getString((short) 0) + "\n" + 
                                   GameData.getString((short) 41) + GameData.version + "\n" + 
                                   GameData.getString((short) 25) + "\n" + 
                                   GameData.getString((short) 27) + "\n" + 
                                   GameData.getString((short) 26));
                        state = STATE_TEXT;
                    } else if(currentMenu[menuIndex] == 4){
                        // Entry 4 shows the score table: scores in `messageText` and names in
                        // `infoText`, drawn as two columns.
                        setMessage(GameData.getScoresText());
                        infoText = GameData.getNamesText();
                        state = STATE_INFO;
                    }
                    break;
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    // Down wraps from the last entry to the first; with seven entries, index 6
                    // goes to 0.
                    menuIndex++;
                    if (menuIndex > currentMenu.length - 1) {
                            menuIndex = 0;
                    }
                    break;
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    // `menuIndex` is a byte and may go to -1 here before it is wrapped to the last
                    // entry.
                    menuIndex--;
                    if (menuIndex < 0) {
                            menuIndex = (byte)(currentMenu.length - 1);
                    }
                    break;
            }
            //otherwise, text screens
        } else if ((state == STATE_TEXT) || (state == STATE_INFO)) {
            // Confirm keys go back to the menu. Down, 6 and 8 page the text, and after the last
            // page they start again at the first.
            switch (keyCode) {
                case -255:
                case -8:
                case -7:
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    state = STATE_MENU;
                    break;
                case Canvas.DOWN:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                    if ((textPos == textPageEnd) || (textPageEnd == messageText.length())) {
                            textPos = 0;
                    } else {
                        textPos = textPageEnd;
                    }
                    break;
            }
        } else if (state == STATE_NAME_ENTRY) {
            switch (keyCode) {
                case -255:
                case -8:
                case -7: {
                //save high score and name        
                String name = "";
                // Builds the name from the chosen characters, turning each `_` into a space.
                // Characters A, B, _, _, _ give "AB" followed by three spaces.
                for(byte c=0;c<nameChars.length;c++){
                    if(GameData.charset[nameChars[c]] == '_'){
                        name = name + " ";
                    } else {
                        name = name + GameData.charset[nameChars[c]];
                    }
                }
                // The score is stored under that name, the table is shown, and the menu is set
                // back to the main list for when that screen is left.
                GameData.addScore(Player.score, name);
                setMessage(GameData.getScoresText());
                infoText = GameData.getNamesText();
                state = STATE_INFO;                
                currentMenu = mainMenuItems;
                menuMode = 0;
                break;
                }
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    // Fire and right step to the next column, wrapping from the fifth column to
                    // the first.
                    selectedCol++;
                    if(selectedCol > nameChars.length - 1){
                        selectedCol = 0;
                    }
                    break;
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    selectedCol--;
                    if(selectedCol < 0){
                        selectedCol = (byte)(nameChars.length - 1);
                    }
                    break;
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    // Up and down cycle the character of the selected column through the whole
                    // charset, wrapping at both ends.
                    nameChars[selectedCol]++;
                    if(nameChars[selectedCol] > GameData.charset.length - 1){
                        nameChars[selectedCol] = 0;
                    }
                    break;
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    nameChars[selectedCol]--;
                    if(nameChars[selectedCol] < 0){
                        nameChars[selectedCol] = (byte)(GameData.charset.length - 1);
                    }
                    break;
            }  
        } else if (state == STATE_TRANSITION) {
            // Any key in the transition state clears `exitHit`; `run()` then goes back to play
            // once the stage has advanced.
            exitHit = false;
        } else if(state == STATE_ENDING){
            // In the ending, keys 0, down, -8 and -7 page the closing text; after the last page,
            // the level-end screen follows.
            if(((keyCode == Canvas.KEY_NUM0) || (keyCode == Canvas.DOWN) || (keyCode == -8) || (keyCode == -7)) && textScrolling){
                if ((textPos == textPageEnd) || (textPageEnd == messageText.length())) {
                    state = STATE_LEVEL_END;
                    painted = false;
                    textScrolling = false;
                    hasPendingText = false;
                } else {
                    textPos = textPageEnd;
                }
            }
        } else if(state == STATE_INTRO){
            // Only step 3 waits for a key. It jumps to 5, and the next tick of `run()` opens the
            // main menu.
            if(introStep == 3){
                introStep = 5;
            }
        }
    }

    /**
     * Only records the release; `run()` acts on it during its next tick.
     */
    public void keyReleased(int keyCode) {
        keyUp = true;
    }
    
    /**
     * Draws the current state. It is synchronized, as `run()` is, so a frame never shows a tick
     * half applied.
     */
    public synchronized void paint(Graphics g) {        
        
        g.setFont(font);

        if (started) {            
            if (state == STATE_PLAYING) {                
                // The clip is reset before drawing because `drawSprite` and `drawHud` narrow it
                // and do not always restore it first.
                g.setClip(0, 0, canvasWidth, canvasHeight);
                //render map
                TileMap.render(g);

                g.setColor(0);

                //render fixed object
                for (short i = 0; i < TileMap.fixedCount; i++) {
                    if (TileMap.fixedObjects[i].active) {
                        if (TileMap.fixedObjects[i].spawned) {
                            drawSprite(g, TileMap.fixedObjects[i]);
                        }
                    }
                }

                //render pickup
                for (short i = 0; i < TileMap.pickupCount; i++) {
                    if (TileMap.pickups[i].active) {
                        if (TileMap.pickups[i].spawned) {
                            if (TileMap.pickups[i].type != 20 && TileMap.pickups[i].type != 42) {
                                drawSprite(g, TileMap.pickups[i]);
                            }
                        }
                    }
                }

                //render enemy
                Sprite attacker;
                // Layers are drawn in order (map, fixed objects, pickups, movers, effects, player,
                // projectiles, companion, HUD, health bar, text box, flashing message), so later
                // layers cover earlier ones.
                for (short i = 0; i < TileMap.moverCount; i++) {
                    if (TileMap.movers[i].active) {
                        if (TileMap.movers[i].spawned) {
                            attacker = TileMap.movers[i];
                            drawSprite(g, TileMap.movers[i]);
                            //focus sprite is used by drawHealthBar()
                            if (collidesWithin(player, attacker, (short) 80)) {
                                // A mover becomes the health-bar target when it is within 80
                                // pixels horizontally, the player faces it and its type is 1 to 4
                                // or 10 to 12. The last such mover in the array wins.
                                if (((player.posX <= attacker.posX) && (player.facing == 1)) || ((player.posX > attacker.posX) && (player.facing == -1))) {
                                    if (((attacker.type >= 1) && (attacker.type <= 4)) || ((attacker.type >= 10) && (attacker.type <= 12))) {
                                        focusSprite = attacker;
                                    }
                                }
                            }
                        }
                    }
                }

                // Effects are drawn after movers so they appear on top of them.
                for (short i = 0; i < TileMap.effectCount; i++) {
                    if (TileMap.effects[i].active) {
                        if (TileMap.effects[i].spawned) {
                            drawSprite(g, TileMap.effects[i]);
                        }
                    }
                }

                if(player.spawned){
                    drawSprite(g, player);
                }

                // The projectile pool may hold null slots, which are skipped.
                for (int i1 = 0; i1 < EnemyAI.pool.length; i1++) {
                    if ((EnemyAI.pool[i1] != null) && (EnemyAI.pool[i1].active)) {
                        if (EnemyAI.pool[i1].spawned) {
                            drawSprite(g, EnemyAI.pool[i1]);
                        }
                    }
                }

                //render companion
                if (player.companion.active && player.companion.spawned) {
                    // The companion is drawn here; `drawSprite` also draws it from within an
                    // enemy's draw on that enemy's attack frames.
                    drawSprite(g, player.companion);
                }

                // The HUD is drawn after the world so the bars are never covered by sprites.
                drawHud(g);

                // The target is cleared after drawing, so a mover that leaves range loses its bar
                // on the next frame.
                if(focusSprite != null){
                    drawHealthBar(g, focusSprite);
                    focusSprite = null;
                }

                // The box is drawn during paint so that `textPageEnd` holds the real page end when
                // the next key arrives.
                if(textScrolling){
                    textPageEnd = drawTextBox(g, textPos, 0, lineCount);
                }

                if(flashTimer > 0){                    
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(8684676);
                    // With a start of 40: 40 % 4 = 0 shows the message, 39 and 38 hide it, 37
                    // shows it, and so on.
                    if((flashTimer % 4) <= 1){
                        drawWrappedText(g, GameData.getString((short) 19), 0, 2, screenWidth - 14, screenWidth >> 1, (viewHeight >> 1) - pad, 1);
                    }
                    flashTimer--;
                }
            } else if (state == STATE_INTRO) {
                // The intro draws the bordered background, with the intro image below the logo and
                // one of two texts at y 82.
                drawBackground(g);
                g.drawImage(GameData.introImage, (canvasWidth >> 1) - (GameData.introImage.getWidth() >> 1), GameData.logoImage.getHeight() + 5, Graphics.TOP | Graphics.LEFT);
                g.setColor(8684676);
                // Before step 3, string 18 is shown; from step 3, when a key is awaited, the
                // wrapped string 43 replaces it.
                if(introStep < 3){
                    g.drawString(GameData.getString((short) 18), canvasWidth >> 1, 82, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawWrappedText(g, GameData.getString((short) 43), 0, 2, screenWidth - 14, screenWidth >> 1, 82, 1);
                }
            } else if (state == STATE_MENU) {
                //draw menu
                drawBackground(g);
                
                //render menu item
                short itemHeight = 0;
                short selectedWidth = 0;
                byte offset;
                int ci;
                byte mid = 0;
                // Number of rows drawn above and below the selection; with `visibleItems` at 3 it
                // is 1 for any list length.
                mid = (byte)((currentMenu.length > 4)?(visibleItems/2):1);
                
                // Rows outside the list wrap to the other end. With seven entries and index 0,
                // rows -1, 0 and 1 show entries 6, 0 and 1, and the selection is always in the
                // middle row.
                for (byte row = (byte) (menuIndex - mid); row <= (byte) (menuIndex + mid); row++) {

                    if (row < 0) {
                        ci = row;
                        offset = (byte)(currentMenu.length + ci);
                    } else if (row > currentMenu.length - 1) {
                        ci = row;
                        offset = (byte) (ci - currentMenu.length);
                    } else {
                        offset = row;
                    }
                    
                    String nameStr = GameData.getString((short)currentMenu[offset]);
                    if(currentMenu[offset] == 12){
                        if(GameData.sfxEnabled){
                            nameStr = GameData.getString((short)currentMenu[offset]) + GameData.getString((short) 14);
                        } else {
                            nameStr = GameData.getString((short)currentMenu[offset]) + GameData.getString((short) 15);
                        }
                    } else if(currentMenu[offset] == 13){
                        if(GameData.musicEnabled){
                            nameStr = GameData.getString((short)currentMenu[offset]) + GameData.getString((short) 14);
                        } else {
                            nameStr = GameData.getString((short)currentMenu[offset]) + GameData.getString((short) 15);
                        }
                    }
                    // The selected entry gets a shadow one pixel right and down, and its width is
                    // kept for placing the arrows.
                    if (offset == menuIndex) {
                        selectedWidth = (short)font.stringWidth(nameStr);
                        g.setColor(0);
                        g.drawString(nameStr, (canvasWidth >> 1) + 1, listY + itemHeight + 1, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (offset == menuIndex) {
                        g.setColor(10658466);
                    } else {
                        g.setColor(8684676);
                    }
                    g.drawString(nameStr, canvasWidth >> 1, listY + itemHeight, Graphics.TOP | Graphics.HCENTER);
                    // Rows are `itemSpacing` pixels apart below `listY`.
                    itemHeight += itemSpacing;
                }

                // The arrows sit 8 pixels outside the selected text on the middle row. For a
                // 176-pixel canvas and a 40-pixel label, `offX` is 88 - 20 - 8 = 60 and the right
                // arrow is at 112, each shifted one pixel inward when `cursorBlink` is 1.
                short offX = (short) ((canvasWidth >> 1) - (selectedWidth >> 1) - 8);
                g.setColor(10658466);
                g.drawChar('>', offX + cursorBlink, listY + itemSpacing * mid, Graphics.TOP|Graphics.LEFT);
                g.drawChar('<', (short) (offX + (selectedWidth + 12)) - cursorBlink, listY + itemSpacing * mid, Graphics.TOP|Graphics.LEFT);
                //toggle blink
                if(cursorBlink == 0){
                    // The toggle happens once per menu paint, so the arrow twitch follows the
                    // frame rate.
                    cursorBlink = 1;
                } else {
                    cursorBlink = 0;
                }

                g.setColor(8684676);
                short textWidth = (short) font.stringWidth(GameData.getString((short) 17));
                // The hint label is right-aligned 4 pixels from the right edge and sits just above
                // the bottom edge.
                g.drawString(GameData.getString((short) 17), canvasWidth - textWidth - 4, canvasHeight - font.getHeight() - 2, Graphics.TOP|Graphics.LEFT);

            } else if ((state == STATE_LOADING) || (state == STATE_TRANSITION) || (state == STATE_GAME_OVER) || (state == STATE_LEVEL_END)) {
                // One branch serves four waiting states: stats after the exit, a level-end
                // message, and a centred string 18 for loading, game over and between stages.
                if(state == STATE_TRANSITION && exitHit){
                    drawBackground(g);
                    drawStats(g);
                } else if(state == STATE_LEVEL_END){
                    g.setColor(0);
                    g.drawString(GameData.getString((short) 21), (canvasWidth >> 1) + 1, (canvasHeight >> 1) - 30 + 1, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(8684676);
                    g.drawString(GameData.getString((short) 21), canvasWidth >> 1, (canvasHeight >> 1) - 30, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawBackground(g);
                    g.setColor(0);
                    g.drawString(GameData.getString((short) 18), (canvasWidth >> 1) + 1, (canvasHeight >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
                    if(state == STATE_TRANSITION){
                        g.setColor(8684676);
                    } else {
                        g.setColor(10658466);
                    }
                    g.drawString(GameData.getString((short) 18), canvasWidth >> 1, canvasHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                }
                // Tells `run()` the waiting screen is on display, so the slow step can start.
                painted = true;
            } else if (state == STATE_TEXT) {
                drawBackground(g);
                g.setColor(0);
                // The text is drawn twice for a shadow; only the second call's result is kept as
                // the page end.
                drawMessage(g, textPos, (canvasWidth >> 1) + 1, headerY + 1);
                g.setColor(8684676);
                textPageEnd = drawMessage(g, textPos, canvasWidth >> 1, headerY);

                g.setColor(8684676);
                short textWidth = (short) font.stringWidth(GameData.getString((short) 16));
                g.drawString(GameData.getString((short) 16), canvasWidth - textWidth - 4, canvasHeight - font.getHeight() - 2, Graphics.TOP|Graphics.LEFT);

            } else if (state == STATE_INFO) {
                drawBackground(g);

                g.setColor(0);
                g.drawString(GameData.getString((short) 4), (canvasWidth >> 1) + 1, headerY + 1, Graphics.TOP | Graphics.HCENTER);
                // Names at x 20 and scores at x 60 are drawn first one pixel lower right as a
                // shadow, then in place with their colours.
                drawWrappedTextAt(g, infoText, 0, 21, headerY + itemSpacing + 4);
                drawWrappedTextAt(g, messageText, 0, 61, headerY + itemSpacing + 4);

                g.setColor(10658466);
                g.drawString(GameData.getString((short) 4), canvasWidth >> 1, headerY, Graphics.TOP | Graphics.HCENTER);
                drawWrappedTextAt(g, infoText, 0, 20, headerY + itemSpacing + 3);
                drawWrappedTextAt(g, messageText, 0, 60, headerY + itemSpacing + 3);

                g.setColor(8684676);
                short textWidth = (short) font.stringWidth(GameData.getString((short) 16));
                g.drawString(GameData.getString((short) 16), canvasWidth - textWidth - 4, canvasHeight - font.getHeight() - 2, Graphics.TOP|Graphics.LEFT);

            } else if (state == STATE_NAME_ENTRY) {
                drawBackground(g);

                g.setColor(0);
                g.drawString(GameData.getString((short) 4), (canvasWidth >> 1) + 1, headerY + 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(GameData.getString((short) 9), 10, headerY + itemSpacing + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(String.valueOf(Player.score), (canvasWidth >> 1) + 25, headerY + itemSpacing + 1, Graphics.TOP | Graphics.LEFT);

                g.drawString(GameData.getString((short) 8), (canvasWidth >> 1) + 1, headerY + 2 * itemSpacing + 1, Graphics.TOP | Graphics.HCENTER);

                g.setColor(10658466);
                g.drawString(GameData.getString((short) 4), canvasWidth >> 1, headerY, Graphics.TOP | Graphics.HCENTER);
                g.drawString(GameData.getString((short) 9), 10, headerY + itemSpacing, Graphics.TOP | Graphics.LEFT);
                g.drawString(String.valueOf(Player.score), (canvasWidth >> 1) + 24, headerY + itemSpacing, Graphics.TOP | Graphics.LEFT);

                g.drawString(GameData.getString((short) 8), canvasWidth >> 1, headerY + 2 * itemSpacing, Graphics.TOP | Graphics.HCENTER);

                // The five characters are drawn 9 pixels apart starting 15 pixels left of centre,
                // so the middle one falls 3 pixels right of centre; the selected column gets its
                // own colour.
                short px = (short)((canvasWidth >> 1) - 15);
                for(byte b=0;b<nameChars.length;b++){

                    g.setColor(0);
                    g.drawChar(GameData.charset[nameChars[b]], px + 1, headerY + 3 * itemSpacing + 4 + 1, Graphics.TOP | Graphics.HCENTER);
                    if(b == selectedCol){
                        g.setColor(16777215);
                    } else {
                        g.setColor(8684676);
                    }
                    g.drawChar(GameData.charset[nameChars[b]], px, headerY + 3 * itemSpacing + 4, Graphics.TOP | Graphics.HCENTER);
                    px += 9;
                }

                g.setColor(8684676);
                short textWidth = (short) font.stringWidth(GameData.getString((short) 42));
                g.drawString(GameData.getString((short) 42), canvasWidth - textWidth - 4, canvasHeight - font.getHeight() - 2, Graphics.TOP|Graphics.LEFT);

            } else if (state == STATE_ENDING) {
                //draw normal play                
                TileMap.render(g);

                //render pickup
                for (short i = 0; i < TileMap.pickupCount; i++) {
                    // The ending draws every active, spawned pickup, including types 20 and 42,
                    // which play mode skips.
                    if (TileMap.pickups[i].active) {
                        if (TileMap.pickups[i].spawned) {
                            drawSprite(g, TileMap.pickups[i]);
                        }
                    }
                }

                // Movers are drawn only while the exit is closed, and without checking `spawned`.
                if(!exitOpen){
                    for (short i = 0; i < TileMap.moverCount; i++) {
                        if (TileMap.movers[i].active) {
                            drawSprite(g, TileMap.movers[i]);
                        }
                    }
                }

                // The player is drawn over pickups and movers.
                drawSprite(g, player);

                // The ending text box is one line shorter than the one used in play.
                if(textScrolling){
                    textPageEnd = drawTextBox(g, textPos, 0, (byte)(lineCount - 1));
                }
            }
        }

    }

    /**
     * Replaces only the first '$' in the template. "Lives: $" with "3" gives "Lives: 3". The
     * template must contain '$', since `indexOf` would otherwise give -1 and `substring(0, -1)`
     * throws.
     */
    private String replacePlaceholder(String msg, String rep){
        int z = msg.indexOf('$');
        return msg.substring(0, z) + rep + msg.substring(z+1, msg.length());
    }

    /**
     * Fills the canvas, draws four nested rectangles as a border and centres the logo 5 pixels
     * from the top; the menu, text, score and waiting screens all start from it.
     */
    private void drawBackground(Graphics g){
        //draw menu border
        
        g.setColor(3355443);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.drawRect(0, 0, canvasWidth - 2, canvasHeight - 2);
        g.setColor(8355711);
        g.drawRect(1, 1, canvasWidth - 3, canvasHeight - 3);
        g.setColor(0);
        g.drawRect(2, 2, canvasWidth - 5, canvasHeight - 5);
        g.setColor(2500134);
        g.drawRect(3, 3, canvasWidth - 7, canvasHeight - 7);
        g.drawImage(GameData.logoImage, (canvasWidth >> 1) - (GameData.logoImage.getWidth() >> 1), 5, Graphics.TOP | Graphics.LEFT);
    }

    private void drawHud(Graphics g){
        //health bar
        g.setClip(0, 0, Sprite.frameValue(34, 0, 2), Sprite.frameValue(34, 0, 3));
        // Entry 34 of the sprite table gives the icon's place on sheet `levelImages[2]`. The clip
        // is the frame's size at the origin, and the sheet is shifted so that frame falls inside
        // the clip.
        g.drawImage(GameData.levelImages[2], 0, -Sprite.frameValue(34, 0, 1) + Sprite.frameValue(34, 0, 3), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(15382016);
        // One pixel of bar per 10 energy: a maximum of 300 gives a 30-pixel bar, with the current
        // energy filled over it from the left.
        g.drawRect(18, 2, Player.maxEnergy / 10 + 1, 4);
        g.setColor(6697728);
        g.fillRect(19, 3, Player.maxEnergy / 10, 3);
        g.setColor(15742722);
        g.fillRect(19, 3, player.energy / 10, 3);

        //stamina bar
        if(player.level > 0){
            // The stamina bar is drawn below the energy bar only once the player's level is above
            // 0.
            g.setColor(15382016);
            g.drawRect(18, 8, Player.maxStamina / 10 + 1, 4);
            g.setColor(874121);
            g.fillRect(19, 9, Player.maxStamina / 10, 3);
            g.setColor(5486331);
            g.fillRect(19, 9, player.stamina / 10, 3);
        }

        g.setColor(15382016);
        // The counter shows lives minus one and only when that is positive. Values under 10 get a
        // leading space so one and two digits take the same width.
        if(Player.lives - 1 > 0){
            if(Player.lives - 1 < 10){
                g.drawString(" " + (Player.lives - 1), 2, 18, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("" + (Player.lives - 1), 2, 18, Graphics.TOP | Graphics.LEFT);
            }            
        }
    }

    /**
     * Types 3 and 4 get a plain bar. Types 1, 2 and 10 to 12 get a portrait from the sheet plus a
     * bar. The bar is right-aligned 18 pixels from the right edge and empties from its left end.
     */
    private void drawHealthBar(Graphics g, Sprite focusSprite){
        if (focusSprite.type != 1 && focusSprite.type != 2 && (focusSprite.type < 10 || focusSprite.type > 12)) {
            if ((focusSprite.type == 3) || (focusSprite.type == 4)){
                // One pixel per 10 energy: a full energy of 200 gives a 20-pixel bar starting at
                // `screenWidth - 38`.
                int width = focusSprite.fullEnergy / 10;
                int barX = screenWidth - 18 - width;
                int barY = 3;
                g.setColor(15382016);
                g.drawRect(barX - 1, barY - 1, width + 1, 4);
                g.setColor(6697728);
                g.fillRect(barX, barY, width, 3);
                g.setColor(15742722);
                g.fillRect(barX + width - focusSprite.energy / 10, barY, focusSprite.energy / 10, 3);
            }
        } else {
            // Types 1 and 10 share portrait entry 35, types 2 and 11 share 36, and type 12 uses
            // 37.
            int index = 0;
            if((focusSprite.type == 1) || (focusSprite.type == 10)){
                index = 35;
            } else if((focusSprite.type == 2) || (focusSprite.type == 11)){
                index = 36;
            } else if(focusSprite.type == 12){
                index = 37;
            }
            g.setClip(screenWidth - Sprite.frameValue(index, 0, 3), 0, Sprite.frameValue(index, 0, 2), Sprite.frameValue(index, 0, 3));
            g.drawImage(GameData.levelImages[2], screenWidth - Sprite.frameValue(index, 0, 2) - Sprite.frameValue(index, 0, 0), -Sprite.frameValue(index, 0, 1) + Sprite.frameValue(index, 0, 3), Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, canvasWidth, canvasHeight);
            int width = focusSprite.fullEnergy/10;
            int filled = focusSprite.energy/10;
            int barX = screenWidth - 18 - width;
            //keep the bar clear of the left hud
            if(barX < 54){
                // The bar may not start left of x 54, so the overflow is taken from both the width
                // and the filled part. With a 176-pixel screen and a full energy of 1200, the
                // width is 120 and `barX` is 38, so both lose 16 and the bar starts at 54. A
                // negative filled width makes `fillRect` draw nothing.
                width -= 54 - barX;
                filled -= 54 - barX;
                barX = 54;
            }
            int barY = 3;
            g.setColor(15382016);
            g.drawRect(barX - 1, barY - 1, width + 1, 4);
            g.setColor(6697728);
            g.fillRect(barX, barY, width, 3);
            g.setColor(15742722);
            g.fillRect(barX + width - filled, barY, filled, 3);
        }
    }

    /**
     * Builds the stats text from string 20 and three templates for lives, score and time, stores
     * it through `setMessage` and draws it centred with a shadow.
     */
    private void drawStats(Graphics g){
        String t = GameData.getString((short) 20);
        t = t + "\n" + replacePlaceholder(GameData.getString((short) 22), Integer.toString(Player.lives));
        t = t + "\n" + replacePlaceholder(GameData.getString((short) 24), Integer.toString(Player.score));
        // `totalTime` holds elapsed milliseconds here, because the exit already converted it, and
        // the absolute value keeps the seconds non-negative.
        int seconds = Math.abs((int) (Player.totalTime / 1000L));
        // 125000 ms gives 125 s, shown as "2:05". Anything above 3599 seconds is shown as "59:59".
        if (seconds <= 3599) {
            int minutes = seconds / 60;
            int rest = seconds - minutes * 60;
            String time = minutes + ":" + (rest < 10 ? "0" + rest : "" + rest);
            t = t + "\n" + replacePlaceholder(GameData.getString((short) 23), time);
        } else {
            t = t + "\n" + replacePlaceholder(GameData.getString((short) 23), "59:59");
        }
        // `setMessage` also resets the paging indices, so both draws start at 0.
        setMessage(t);
        g.setColor(0);
        drawMessage(g, 0, (canvasWidth >> 1) + 1, headerY + 1);
        g.setColor(8684676);
        drawMessage(g, 0, canvasWidth >> 1, headerY);
    }

    /**
     * Draws a filled box at `y` with the arrow image centred on its bottom edge, then wraps
     * `messageText` inside it left-aligned. It returns where the page stopped.
     */
    private int drawTextBox(Graphics g, int pos, int y, byte bottomOff){

        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);        
        // If the font height is 11, `lineHeight` is 15, and five lines give a box 86 pixels tall.
        int height = lineHeight * bottomOff + 11;
        g.fillRect(0, y, screenWidth, height);
        g.setColor(8684676);
        g.drawImage(GameData.arrowImage, (screenWidth >> 1) - (GameData.arrowImage.getWidth()>>1), y + height - (GameData.arrowImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        // Lines start 3 pixels from the left and `pad` pixels below the box top, and wrap 10
        // pixels short of the screen width.
        return drawWrappedText(g, messageText, pos, bottomOff, screenWidth - 10, 3, y + pad, 4);
    }
    
    /**
     * Draws `text` from `pos`, wrapping at the last space before the pixel width and breaking at
     * newlines, for at most `maxLines` lines. It returns the index where the next page should
     * start, or the text length if everything was drawn. `mode` is the horizontal anchor combined
     * with TOP: 1 centres on `x` and 4 aligns left.
     */
    private int drawWrappedText(Graphics g, String text, int pos, int maxLines, int width, int x, int y, int mode){
        
        int line = 0;
        int lastPos = pos;
        int end = pos;
        int currentWidth = 0;
        int i = pos;
        // Widths add up one character at a time. `end` remembers the latest space, so a wrap
        // breaks between words.
        while((i < text.length()) && (line < maxLines)){
            char s = text.charAt(i);
            currentWidth += font.charWidth(s);
            if(s == ' '){
                end = i;
            }
            // When the running width reaches the limit, the line up to the last space is drawn,
            // and scanning restarts just after that space. The characters after it are measured
            // again for the next line.
            if(currentWidth >= width){
                //wrap at the last space
                g.drawString(text.substring(lastPos, end), x, y, Graphics.TOP | mode);                
                y += lineHeight;
                // Skipping the space means the next line does not begin with a blank.
                end++;
                lastPos = end;
                i = end;
                line++;
                currentWidth = 0;
                continue;
            }
            // A newline ends the line at once and is not drawn itself.
            if(s == '\n'){
                g.drawString(text.substring(lastPos, i), x, y, Graphics.TOP | mode);                
                y += lineHeight;
                i++;
                lastPos = i;
                end = i;
                line++;
                currentWidth = 0;
                continue;
            }
            i++;
        }

        // The last partial line is drawn only when the scan reached the end of the text within the
        // line limit. `lastPos` then equals the length, which is how callers spot the last page.
        if((i == text.length()) && (lastPos < i)){
            g.drawString(text.substring(lastPos, i), x, y, Graphics.TOP | mode);
            lastPos = i;
        }
        // When lines ran out, this is the start of the first undrawn line; the key handlers use it
        // as the next page start.
        return lastPos;
    }

    /**
     * Left-aligned wrapping of any text to `lineCount` lines, 14 pixels narrower than the screen;
     * the score columns use it.
     */
    private int drawWrappedTextAt(Graphics g, String text, int pos, int x, int y){
        return drawWrappedText(g, text, pos, lineCount, screenWidth - 14, x, y, 4);
    }
    
    /**
     * Centres `messageText` on `x` using the same width and line limit as `drawWrappedTextAt`.
     */
    private int drawMessage(Graphics g, int pos, int x, int y){
        return drawWrappedText(g, messageText, pos, lineCount, screenWidth - 14, x, y, 1);
    }

    /**
     * Every message change resets both indices to 0, so paging always starts at the first page and
     * the last-page test does not see stale values.
     */
    private void setMessage(String message){
        messageText = message;
        textPageEnd = 0;
        textPos = 0;
    }

    /**
     * Converts a sprite to screen coordinates, applies per-type nudges and draws its frame clipped
     * from its image. Some types are drawn as bars, lines or repeated segments instead. It can
     * also add the companion, the melee strike or an enemy's weapon.
     */
    private void drawSprite(Graphics g, Sprite s){
        // `posX` is treated as the sprite's left edge and `posY` as its bottom. Field 4 of the
        // frame entry is an extra horizontal offset for that frame.
        int sx = s.posX - cameraX + Sprite.frameValue(s.type, s.frameId, 4);
        int sy = s.posY - 2 - cameraY + originY;

        // Small per-type position nudges. Types 6, 23, 43 and 31 to 33 only move down 2 pixels;
        // the others listed move by their own amounts, and type 7 also by its frame height minus
        // 2.
        if (s.type != 6 && s.type != 23 && s.type != 43 && (s.type < 31 || s.type > 33)) {
            if ((s.type >= 19) && (s.type < 23)){
                sy += 3;
            } else if (s.type == 7){
                sy += Sprite.frameValue(s.type, s.frameId, 3) - 2;
            } else if(s.type == 8){
                sx++;
                sy -= 5;
            } else if(s.type == 9){
                sx -= 6;
                sy -= 5;
            } else if(s.type == 5){
                sy++;
            }
        } else {
            sy += 2;
        }

        // The clip starts at the sprite's screen position with the frame's width and height; the
        // code below trims it to the screen.
        int clipX = sx;
        int clipY = sy;
        int clipWidth = Sprite.frameValue(s.type, s.frameId, 2);
        int clipHeight = Sprite.frameValue(s.type, s.frameId, 3);        

        if(s.type == 24){

            // Type 24 is drawn as up to three nested vertical bars whose length comes from
            // `extent`; `damageSprite` sets `extent` to the defeated mover's height. Frame 0 draws
            // half the length, offset upward.
            if(s.frameId == 0){
                g.setColor(20928);
                g.fillRect(sx + (s.frameWidth >> 1), sy - (s.extent >> 2), 1, s.extent >> 1);
            } else if(s.frameId == 1){
                g.setColor(5215743);
                g.fillRect(sx + (s.frameWidth >> 1) - 1, sy - (s.extent >> 1), 4, s.extent);
                g.setColor(20928);
                g.fillRect(sx + (s.frameWidth >> 1), sy - (s.extent >> 1), 2, s.extent);
            } else if(s.frameId == 2){
                g.setColor(9288703);
                g.fillRect(sx + (s.frameWidth >> 1) - 2, sy - (s.extent >> 1), 5, s.extent);
                g.setColor(5215743);
                g.fillRect(sx + (s.frameWidth >> 1) - 1, sy - (s.extent >> 1), 4, s.extent);
                g.setColor(20928);
                g.fillRect(sx + (s.frameWidth >> 1), sy - (s.extent >> 1), 2, s.extent);
            }

        } else if ((s.type >= 16) && (s.type <= 18)){
            // Types 16 to 18 first draw frame 2 of their entry from sheet `levelImages[2]`, 8
            // pixels higher. Once the sprite is done, the normal frame is clipped to nothing so
            // only that frame shows.
            g.setClip(clipX - Sprite.frameValue(s.type, s.frameId, 4), clipY - 8, Sprite.frameValue(s.type, 2, 2), Sprite.frameValue(s.type, 2, 3));
            g.drawImage(GameData.levelImages[2], sx - Sprite.frameValue(s.type, 2, 0) - Sprite.frameValue(s.type, s.frameId, 4), sy + Sprite.frameValue(s.type, 2, 1) + 2*Sprite.frameValue(s.type, 2, 3) + 1, Graphics.BOTTOM | Graphics.LEFT);

            g.setClip(0, 0, canvasWidth, canvasHeight);
            clipY -= 8;
            sy = clipY;
            if(s.done){
                clipHeight = 0;
                clipWidth = 0;
            }
        } else if (s.type == 4) {
            // Type 4 also gets a line from its `baseY`, in screen space, up to above the sprite.
            g.setColor(4875366);
            g.drawLine(sx + (s.frameWidth >> 1) - Sprite.frameValue(s.type, s.frameId, 4), s.baseY - cameraY, sx + (s.frameWidth >> 1) - Sprite.frameValue(s.type, s.frameId, 4), sy - s.frameHeight);
        }

        if(s.type == 25 && s.countdown != -1){
            //draw the body as repeated segments, then the end piece
            int sa = 10;
            s.frameIndex = 0;
            s.frameId = Sprite.frames[s.type][s.animation][s.frameIndex];
            int start = 0;
            int end = s.waitTimer;
            // Facing left skips segment 0; facing right stops one segment early, leaving room for
            // the end piece.
            if(s.direction == -1){
                start = 1;
            } else {
                end -=1;
            }
            for (int i = start; i <= end; i++) {
                g.setClip(clipX + (sa * i), clipY - clipHeight, sa, clipHeight);
                g.drawImage(s.image, sx - Sprite.frameValue(s.type, s.frameId, 0) + (sa * i), sy + (s.image.getHeight() - Sprite.frameValue(s.type, s.frameId, 1)), Graphics.BOTTOM | Graphics.LEFT);
            }

            s.frameIndex = 1;
            s.frameId = Sprite.frames[s.type][s.animation][s.frameIndex];
            // Facing right with more than one segment, the end piece goes after the last segment;
            // otherwise it sits at the sprite's origin.
            if ((s.direction == 1) && (s.waitTimer > 1)) {
                g.setClip(clipX + (sa * s.waitTimer), clipY - clipHeight, clipWidth, clipHeight);
                g.drawImage(s.image, sx - Sprite.frameValue(s.type, s.frameId, 0) + (sa * s.waitTimer), sy + (s.image.getHeight() - Sprite.frameValue(s.type, s.frameId, 1)), Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.setClip(clipX, clipY - clipHeight, clipWidth, clipHeight);
                    g.drawImage(s.image, sx - Sprite.frameValue(s.type, s.frameId, 0), sy + (s.image.getHeight() - Sprite.frameValue(s.type, s.frameId, 1)), Graphics.BOTTOM | Graphics.LEFT);
            }
            
            g.setClip(0, 0, canvasWidth, canvasHeight);
        } else {
            //keep the clip inside the screen
            if(clipX < 0){
                // The clip is trimmed at the left edge. With `sx` at -5 and width 20, the clip
                // becomes x 0 with width 15.
                clipWidth += clipX;
                clipX = 0;
            }

            // If the frame would reach above the top, the clip height is limited to the rows
            // between 0 and the bottom edge.
            if(clipY - clipHeight < 0){
                clipHeight = clipY;
            }

            if(sx + clipWidth > canvasWidth){
                clipWidth = (short)(canvasWidth - sx);
            }

            // A sprite whose bottom lies below the canvas loses the rows beyond it, and its clip
            // bottom is pinned to the canvas height.
            if(sy > canvasHeight){
                clipHeight -= (short)(sy - canvasHeight);
                clipY = canvasHeight;
            }

            g.setClip(clipX, clipY - clipHeight, clipWidth, clipHeight);
            // With a BOTTOM anchor at `sy + imageHeight - field1`, row `field1` of the sheet falls
            // on screen row `sy`, and the clip of `clipHeight` rows ending at `sy` shows the rows
            // just above it.
            g.drawImage(s.image, sx - Sprite.frameValue(s.type, s.frameId, 0), sy + (s.image.getHeight() - Sprite.frameValue(s.type, s.frameId, 1)), Graphics.BOTTOM | Graphics.LEFT);
            
            g.setClip(0, 0, canvasWidth, canvasHeight);
        }
        //draw companion for every frame used
        if ((s.type >= 1 && s.type < 3) || ((s.type >= 10) && (s.type <= 11))){
            // Types 1, 2, 10 and 11 with state bit 2 move the shared companion sprite onto
            // themselves on frames 2 and 6, pick its animation and offset from the current
            // animation 4 to 7, and draw it through a recursive call.
            if((s.state & 2) == 2 && (s.frameId == 2 || s.frameId == 6)) {
                //alway render companion in the same frame
                player.companion.posX = s.posX;
                player.companion.posY = s.posY;
                player.companion.done = false;
                player.companion.active = true;
                player.companion.countdown = -1;                
                // Each attack animation has its own companion frame and offset; animation 4 on
                // frame 2, for example, places it 23 pixels right and 11 pixels up.
                if ((s.animation == 4) && (s.frameId == 2)) {                    
                    Sprite.setAnimation(player.companion, (byte) 6, true, (byte) -1);
                    player.companion.posX += 23;
                    player.companion.posY -= 11;
                }
                if ((s.animation == 5) && (s.frameId == 6)) {                    
                    Sprite.setAnimation(player.companion, (byte) 7, true, (byte) -1);
                    player.companion.posX -= (9 + 4);
                    player.companion.posY -= 11;
                }
                if ((s.animation == 6) && (s.frameId == 2)) {                    
                    Sprite.setAnimation(player.companion, (byte) 4, true, (byte) -1);
                    player.companion.posX += (9 + 4);
                    player.companion.posY -= (9 - 6);
                }
                if ((s.animation == 7) && (s.frameId == 6)) {                    
                    Sprite.setAnimation(player.companion, (byte) 5, true, (byte) -1);
                    player.companion.posX -= (9 - 1);
                    player.companion.posY -= (9 - 6);
                }                
                drawSprite(g, player.companion);
            }
        }

        //if it is a melee player, render the strike
        if(s.equals(player) && ((Player) s).kind == 1){
            // The melee player's strike is drawn only during action 16, on the animation and frame
            // pairs listed below. Each pair picks a base of 0, 3, 6 or 9 and shifts the strike's
            // anchor.
            int offset = -1;
            if(player.action == 16){
                if((s.animation == 14) && (s.frameId == 30)){
                    offset = 0;
                    sx += 16;
                    sy -= 3;
                }
                if((s.animation == 15) && (s.frameId == 72)){
                    offset = 3;
                    sx -= 5;
                    sy -= 3;
                }
                if((s.animation == 12) && (s.frameId == 30)){
                    offset = 6;
                    sx += (9+17);
                    sy -= (14-3);
                }
                if((s.animation == 13) && (s.frameId == 72)){
                    offset = 9;
                    sx -= 5;
                    sy -= (14-3);
                }

                if (offset > -1) {
                    // The player's level picks the strike frame within the group: animation 12 on
                    // frame 30 at level 2 uses frame 6 + 2 = 8 of entry 25.
                    byte frame = (byte) (offset + ((Player) s).level);
                    int stripX = sx;
                    int stripY = sy - Sprite.frameValue(25, frame, 3);
                    int imageX = sx - Sprite.frameValue(25, frame, 0);
                    int imageY = sy - Sprite.frameValue(25, frame, 1);
                    short stripWidth = Sprite.frameValue(25, frame, 2);
                    int stripHeight = Sprite.frameValue(25, frame, 3);
                    // The strike clip is trimmed only at the right and bottom edges, then drawn
                    // from sheet `levelImages[1]`.
                    if(imageX + stripWidth > canvasWidth){
                        stripWidth = (short)(canvasWidth - imageX);
                    }

                    if(imageY > canvasHeight){
                        stripHeight -= (short)(imageY - canvasHeight);
                        stripY = canvasHeight;
                    }
                    g.setClip(stripX, stripY, stripWidth, stripHeight);

                    g.drawImage(GameData.levelImages[1], imageX, imageY, Graphics.TOP | Graphics.LEFT);
                    
                    g.setClip(0, 0, canvasWidth, canvasHeight);

                }
            }
            //render weapon
        } else if ((s.type == 1) || (s.type == 2) || (s.type == 10) || (s.type == 11)){
            // Types 1, 2, 10 and 11 draw a weapon from sheet `levelImages[15]` using table entries
            // 38 to 41, and `TileMap.animFrames` rows 0 to 3.
            int i = 0;

            if (s.type == 1) {
                i = 38;
            }  else if (s.type == 2) {
                i = 39;
            }  else if (s.type == 10) {
                i = 40;
            } else if (s.type == 11) {
                i = 41;
            }


            byte frame = s.frameId;

            // Each `animFrames` row holds an x,y offset pair per frame: frame 3 reads entries 6
            // and 7. The y value is subtracted, so positive values lift the weapon.
            sx = s.posX - cameraX + TileMap.animFrames[i - 38][frame * 2] + Sprite.frameValue(s.type, frame, 4);
            sy = s.posY - 2 - cameraY + originY - TileMap.animFrames[i - 38][frame * 2 + 1];

            clipX = sx;
            clipY = sy;
            clipWidth = Sprite.frameValue(i, frame, 2);
            clipHeight = Sprite.frameValue(i, frame, 3);

            if(sx + clipWidth > canvasWidth){
                clipWidth = (short)(canvasWidth - sx);
            }

            if(sy > canvasHeight){
                clipHeight -= (short)(sy - canvasHeight);
                clipY = canvasHeight;
            }

            // The weapon clip is trimmed only at the right and bottom edges before drawing.
            g.setClip(clipX, clipY - clipHeight, clipWidth, clipHeight);

            g.drawImage(GameData.levelImages[15], sx - Sprite.frameValue(i, frame, 0), sy + (GameData.levelImages[15].getHeight() - Sprite.frameValue(i, frame, 1)), Graphics.BOTTOM | Graphics.LEFT);            
            g.setClip(0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * Plain overlap test with no extra margin.
     */
    public static boolean collides(Sprite a, Sprite b){
        return collidesWithin(a, b, (short)0);
    }

    /**
     * Boxes run from `posX` to `posX + frameWidth` and from `posY - frameHeight` to `posY`. Only
     * `b` is widened, by `margin` on both horizontal sides; the vertical test is unchanged. The
     * tests are strict, so boxes that merely touch do not count. Example: `a` at x 100 with width
     * 20 and `b` at x 130 need a margin above 10.
     */
    public static boolean collidesWithin(Sprite a, Sprite b, short margin){
        return ((b.posX + b.frameWidth + margin) > a.posX) &&
               ((b.posY) > (a.posY - a.frameHeight)) &&
               ((b.posX - margin) < (a.posX + a.frameWidth)) &&
               ((b.posY - b.frameHeight) < a.posY);
    }

    /**
     * An object counts as in view when `posX` is at least `left`, `posX - frameWidth` is at most
     * `right`, `posY` is at least `top` and `posY - frameHeight` is at most `bottom`. Callers
     * widen the camera rectangle by 80 pixels so objects wake before they appear.
     */
    public boolean isInView(Sprite object, int left, int top, int right, int bottom) {
        return object.posX >= left && object.posX - object.frameWidth <= right && object.posY >= top && object.posY - object.frameHeight <= bottom;
    }
    
    /**
     * Moves the camera at most `s` pixels per axis toward the destination minus the
     * facing-dependent offset, snapping once it is within `s`. It then clamps to the map and
     * recomputes the right and bottom edges.
     */
    private void moveCamera(int destX, int destY, byte s) {
    
        //new camera movement based on follow speed
        if(player.facing == -1){
            // Example with `s` = 12 and the aim at 156: from `cameraX` 0 the camera goes to 12,
            // 24, ..., 144, and then snaps to 156 because 144 is within 12 of it.
            if (cameraX > destX - cameraLeadX + s) {
                cameraX -= s;
            } else if (cameraX < destX - cameraLeadX - s) {
                cameraX += s;
            } else {
                cameraX = destX - cameraLeadX;
            }
        } else {
            if (cameraX < destX - cameraOffsetX - s) {
                cameraX += s;
            } else if (cameraX > destX - cameraOffsetX + s) {
                cameraX -= s;
            } else {
                cameraX = destX - cameraOffsetX;
            }
        }
        
        // The vertical aim keeps the destination `cameraOffsetY` pixels below the camera top.
        if (cameraY > destY - cameraOffsetY + s) {
            cameraY -= s;
        } else if (cameraY < destY - cameraOffsetY - s) {
            cameraY += s;
        } else {
            cameraY = destY - cameraOffsetY;
        }

        // The left clamp runs before the right one, and the right clamp moves `cameraX` back so
        // the view ends at the map's right edge.
        if (cameraX < 0) {
            cameraX = 0;
        }
        cameraRight = cameraX + screenWidth;

        if (cameraRight > TileMap.mapWidth) {
            cameraRight = TileMap.mapWidth;
            cameraX = cameraRight - screenWidth;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }
        cameraBottom = cameraY + viewHeight;
        // The same clamping applies vertically with `viewHeight` and the map height.
        if (cameraBottom > TileMap.mapHeight) {
            cameraBottom = TileMap.mapHeight;
            cameraY = cameraBottom - viewHeight;
        }
    }

    /**
    * Called when the Displayable object is hidden: stops the sound and
    * pauses the game unless the intro or the name entry is shown.
    **/
    public void hideNotify() {
        // During the intro only the sound stops; name entry keeps its screen, and every other
        // state goes to the pause menu without starting music.
        if(state != STATE_INTRO){
            GameData.stopSounds();
            if(state != STATE_NAME_ENTRY){
                pause(false);
            }
        }
    }

    /**
     * Interruptions and other exceptions during the sleep are ignored; the tick simply continues.
     */
    private void sleep(int amount){
        try {
            Thread.sleep(amount);
        } catch (Exception ex) {
        }
    }

    /**
     * Applies damage to a mover. `i` must be the mover's index in `TileMap.movers`, since defeat
     * deactivates that slot. Sprites whose energy is -1 are left untouched.
     */
    public void damageSprite(Sprite attacker, int i, short damage){

        if(attacker.energy != -1){

            // Types 1 to 3 and 10 to 12 that are not of kind 4 get a knockback as well as the
            // damage, unless they are already knocked back (kind 5).
            if ((((attacker.type >= 1) && (attacker.type <= 3)) || ((attacker.type >= 10) && (attacker.type <= 12))) && attacker.kind != 4) {
                attacker.energy -= damage;
                if (attacker.kind != 5) {
                    //remember the current behaviour and get knocked back
                    attacker.timer = attacker.direction;
                    // `timer`, `stage`, `layer`, `group` and `phase` keep `direction`, `facing`,
                    // `health`, `kind` and `behavior`. `run()` restores them when `pauseTimer`
                    // runs out.
                    attacker.stage = attacker.facing;
                    attacker.layer = attacker.health;
                    attacker.group = attacker.kind;
                    attacker.phase = attacker.behavior;
                    // The knockback direction points away from the player, and the mover turns to
                    // face the player.
                    if (attacker.posX > player.posX) {
                        attacker.direction = 1;
                        attacker.facing = -1;
                    } else {
                        attacker.direction = -1;
                        attacker.facing = 1;
                    }
                    attacker.behavior = 0;
                    // Types 3 and 12 keep their current animation; the others get knockback
                    // animation 8 or 9 by facing.
                    if (attacker.type != 3 && attacker.type != 12) {
                        if (attacker.facing == 1) {
                            Sprite.setAnimation(attacker, (byte) 8, true, (byte) -1);
                        } else {
                            Sprite.setAnimation(attacker, (byte) 9, true, (byte) -1);
                        }
                    }
                    // Four ticks of knockback, during which `run()` pushes the mover 4 pixels per
                    // tick.
                    attacker.pauseTimer = 4;
                    attacker.kind = 5;
                }
            } else {
                attacker.energy -= damage;
            }

            // A defeat adds the mover's points. Types 10 to 12 open the exit, which stages 3, 7
            // and 11 require.
            if (attacker.energy <= 0) {
                Player.score += attacker.points;
                
                if ((attacker.type >= 10) && (attacker.type <= 12)) {
                    exitOpen = true;
                    GameData.playSfx((byte) 7);
                } else if (attacker.type != 43) {
                    if (attacker.type == 1 || attacker.type == 2) {
                        GameData.playSfx((byte) 7);
                    } else if (attacker.type == 3 || attacker.type == 4) {
                        GameData.playSfx((byte) 6);
                    }
                }
                
                // A drop type from 13 to 18 spawns a fixed object at the mover's position with
                // state 127.
                if ((attacker.dropType >= 13) && (attacker.dropType < 19)) {
                    byte dropIndex = TileMap.addObject((byte) 2, attacker.dropType, (byte)2, attacker.posX, attacker.posY, (byte) (0), (byte) (127), (short) (0), (short) (0), (short) (0));
                    Sprite.setAnimation(TileMap.fixedObjects[dropIndex], (byte) 0, true, (byte) -1);
                    TileMap.fixedObjects[dropIndex].spawned = true;
                }
                
                TileMap.movers[i].active = false;
                // Every defeated mover except type 43 leaves a type 24 effect at half its height,
                // with `extent` sized to its height; `drawSprite` draws it as bars.
                if (attacker.type != 43) {
                    byte b = TileMap.addObject((byte) 4, (byte) 24, (byte) 1, attacker.posX, attacker.posY - (attacker.frameHeight >> 1), (byte) 100, (byte) 0, (short) (0), (short) (0), (short) (0));
                    Sprite.setAnimation(TileMap.effects[b], (byte) 0, true, (byte) -1);
                    TileMap.effects[b].extent = attacker.frameHeight;
                    TileMap.effects[b].spawned = true;
                }
            } else {
                // A surviving hit plays a sound unless the mover is kind 4; type 43 gets a
                // different sound from the rest.
                if (attacker.kind != 4) {
                    if (attacker.type == 43) {
                        GameData.playSfx((byte) 8);
                    } else {
                        GameData.playSfx((byte) 11);
                    }
                }
            }
        }
        
    }

    /**
     * One game tick. It asks for a repaint, queues itself again with `callSerially` so ticks keep
     * following paints on the event thread, and then updates the current state. The sleeps inside
     * each branch set the pace.
     */
    public synchronized void run() {
        repaint();

        Game.display.callSerially(this);

        // With no key held, the command is cleared and the player is put into a resting state
        // chosen by kind and action. Actions 10, 11 and 12 always go to state 10.
        if ((keyUp == true) && (state == STATE_PLAYING)) {
            idleFrames = 0;
            Player.pendingCommand = -1;
            if (player.action != 11 && player.action != 12 && player.action != 10) {
                if (player.kind == 1) {
                    if (player.action != 16 && !player.cooldownLock) {
                        player.setState((byte) 9);
                    }
                } else if (player.kind == 3) {
                    player.setState((byte) 4);
                } else {
                    if (player.action != 3 && player.action != 5 && player.action != 7 && player.action != 8 && player.action != 6 && player.action != 0 && player.action != 22) {
                        player.setState((byte) 0);
                    }
                }
            } else {
                player.setState((byte) 10);
            }
        }

        // Any exception from the tick stops the sound and sends the game back to the start of the
        // intro.
        try {

        if (started) {
            
            if (state == STATE_PLAYING) {
                // About 60 ms per playing tick, plus the update work.
                sleep(60);

                // While a text box is open, only pickups are updated (see the else branch below),
                // so the world freezes around the message.
                if (!textScrolling) {

                    if (player.enabled) {
                        player.update();
                    }
                    // `update` runs only when the player is enabled, but `tick` runs every frame.
                    player.tick();

                    if (player.companion.spawned) {
                        EnemyAI.update(player.companion);
                    }

                    // Recorded before any camera move this tick; the cutscene compares against it
                    // to detect that the camera has stopped.
                    prevCameraX = cameraX;
                    prevCameraY = cameraY;

                    // Ten ticks of delay: the count goes from 1 to 11 before panning starts.
                    if ((comboCount >= 1) && (comboCount <= 10)) {
                        comboCount++;
                    }

                    // Once the camera arrives, the count rises by one each still tick. Four such
                    // ticks reach 15, which starts the target movers' animation and a sound. Ten
                    // more reach 25, which aims the camera back at the player and sets -1.
                    if (comboCount > 10) {
                        moveCamera(lastTargetX, lastTargetY, (byte) 12);
                        if ((cameraX == prevCameraX) && (cameraY == prevCameraY)) {
                            comboCount++;
                        }
                        if (comboCount == 15) {
                            for (int i = 0; i < TileMap.moverCount; i++) {
                                if (TileMap.movers[i].type == pendingTargetId) {
                                    Sprite.setAnimation(TileMap.movers[i], (byte) 1, true, (byte) 1);
                                }
                            }
                            GameData.playSfx((byte) 10);
                        }
                        if (comboCount == 25) {
                            lastTargetX = player.posX;
                            lastTargetY = player.posY;
                            comboCount = -1;
                        }
                    } else if (comboCount < 0) {
                        // Pans back to the player's captured position; the cutscene ends, and
                        // input returns, when the camera stops moving.
                        moveCamera(lastTargetX, lastTargetY, (byte) 12);
                        if ((cameraX == prevCameraX) && (cameraY == prevCameraY)) {
                            comboCount = 0;
                        }
                    } else {
                        //center on character
                        moveCamera(player.posX, player.posY, (byte) 12);
                    }


                    //update movers
                    Sprite mover;
                    // Mover update: cull by view, run type-specific behaviour, handle knockback
                    // and engagement, then let `EnemyAI.update` move the mover and report whether
                    // it is still enabled.
                    for (short i = 0; i < TileMap.moverCount; i++) {

                        mover = TileMap.movers[i];

                        if (mover.active) {

                            // Movers more than 80 pixels outside the camera are hidden and drop
                            // back to kind 0, so they reconsider the player when seen again. Type
                            // 5 stays spawned wherever it is.
                            if (!isInView(mover, cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80) && mover.type != 5) {
                                mover.spawned = false;
                                mover.kind = 0;
                            } else {
                                mover.spawned = true;
                                
                                // Type 7 ends when its `waitTimer` reaches 0.
                                if((mover.type == 7) && (mover.waitTimer == 0)){
                                    TileMap.movers[i].active = false;
                                }

                                // Type 43's animation follows its energy in quarters. With a full
                                // energy of 100: at most 25 gives animation 3, at most 50 gives 2,
                                // at most 75 gives 1; above that it is left unchanged.
                                if(mover.type == 43){
                                    if (mover.energy <= mover.fullEnergy/4){
                                        Sprite.setAnimation(mover, (byte) 3, true, (byte) -1);
                                    } else if (mover.energy <= (mover.fullEnergy/4)*2){
                                        Sprite.setAnimation(mover, (byte) 2, true, (byte) -1);
                                    } else if (mover.energy <= (mover.fullEnergy/4)*3){
                                        Sprite.setAnimation(mover, (byte) 1, true, (byte) -1);
                                    }
                                }

                                // Types 8 and 9 with state bit 16 fire pattern 16 whenever their
                                // cooldown is 0.
                                if (((mover.type == 8) || (mover.type == 9)) && ((mover.state & 0x10) == 16) && mover.cooldown == 0) {
                                    EnemyAI.fire(mover, (byte) 16);
                                }
                                
                                // Types 1 to 3 and 10 to 12 run the knockback, engagement and
                                // attack logic below.
                                if (mover.type >= 1 && mover.type <= 3 || ((mover.type >= 10) && (mover.type <= 12))) {
                                    if (mover.kind == 5) {
                                        //knocked back
                                        if (mover.direction == 1) {
                                            mover.moveTo(mover.posX + 4, mover.posY);
                                        } else {
                                            mover.moveTo(mover.posX - 4, mover.posY);
                                        }
                                        // The knockback push is undone when `EnemyAI.canMove`
                                        // rejects the new position, so movers are not pushed into
                                        // walls.
                                        if (!EnemyAI.canMove(mover.posX, mover.posY, mover.frameWidth, mover.frameHeight, (byte) 4, mover.direction)) {
                                            if (mover.direction == -1) {
                                                mover.moveTo(mover.posX + 4, mover.posY);
                                            } else if (mover.direction == 1) {
                                                mover.moveTo(mover.posX - 4, mover.posY);
                                            }
                                        }
                                        // When `pauseTimer` runs out, the fields saved by
                                        // `damageSprite` are restored and the mover resumes its
                                        // previous behaviour.
                                        mover.pauseTimer -= 1;
                                        if (mover.pauseTimer <= 0) {
                                            mover.direction = mover.timer;
                                            mover.facing = mover.stage;
                                            mover.kind = mover.group;
                                            mover.health = mover.layer;
                                            mover.behavior = mover.phase;
                                        }
                                    }

                                    // Type 12 fires pattern 32 whenever it is cooled down, not
                                    // knocked back and not in animations 4 to 7. Type 3 fires
                                    // pattern 8 when it has state bit 8. Other types use the
                                    // engagement logic.
                                    if(mover.type == 12){
                                        if ((mover.animation < 4 || mover.animation > 7) && mover.kind != 5 && mover.cooldown == 0) {
                                            EnemyAI.fire(mover, (byte) 32);
                                        }
                                    } else if (mover.type == 3) {
                                        if ((mover.state & 8) == 8 && mover.cooldown == 0) {
                                            EnemyAI.fire(mover, (byte) 8);
                                        }
                                    } else {

                                        //see if we need to turn to attack player
                                        if (mover.kind == 0) {
                                            // Kind 0 is unengaged. The mover turns toward the
                                            // player, and engages (kind 1) if the player is within
                                            // 80 pixels to either side and inside the band of the
                                            // mover's height.
                                            if (player.posX < mover.posX) {
                                                mover.facing = -1;
                                                mover.direction = -1;
                                            } else {
                                                mover.facing = 1;
                                                mover.direction = 1;
                                            }
                                            if (mover.facing == 1) {
                                                Sprite.setAnimation(mover, (byte) 2, true, (byte) -1);
                                            } else {
                                                Sprite.setAnimation(mover, (byte) 3, true, (byte) -1);
                                            }
                                            mover.behavior = 0;
                                            // The view window spans from 80 pixels left of the
                                            // mover to 80 pixels beyond its right edge, vertically
                                            // just the mover's own height.
                                            if (isInView(player, mover.posX - 80, mover.posY - mover.frameHeight,
                                                    mover.posX + mover.frameWidth + 80, mover.posY)) {
                                                if ((mover.facing == -1) && (player.posX < mover.posX)) {
                                                    mover.kind = 1;
                                                    Sprite.setAnimation(mover, (byte) 1, true, (byte) -1);
                                                } else if ((mover.facing == 1) && (player.posX > mover.posX)) {
                                                    mover.kind = 1;
                                                    Sprite.setAnimation(mover, (byte) 0, true, (byte) -1);
                                                }
                                            } else if (mover.behavior == 0) {
                                                if (player.posX < mover.posX) {
                                                    mover.facing = -1;
                                                    mover.direction = -1;
                                                } else {
                                                    mover.facing = 1;
                                                    mover.direction = 1;
                                                }
                                            } else if ((mover.facing == -1) && (player.posX > mover.posX)) {
                                                mover.kind = 0;
                                                mover.direction = -1;
                                                if (mover.animation != 1) {
                                                    Sprite.setAnimation(mover, (byte) 1, true, (byte) -1);
                                                }
                                            } else if ((mover.facing == 1) && (player.posX <= mover.posX)) {
                                                mover.kind = 0;
                                                mover.direction = 1;
                                                if (mover.animation != 0) {
                                                    Sprite.setAnimation(mover, (byte) 0, true, (byte) -1);
                                                }
                                            }
                                        }

                                        //turn to attack
                                        if (mover.kind == 1 && (mover.animation < 4 || mover.animation > 7 || mover.type == 12 && mover.animation > 1)) {
                                            //randomly turn to face player
                                            if (mover.behavior == 2) {
                                                // `Math.abs(nextInt()) % 100` lies in 0 to 99, and
                                                // passing needs more than 50 plus the stage. At
                                                // stage 1 that is 52 to 99, 48 chances in 100; each
                                                // later stage lowers it by one.
                                                if (Math.abs(GameData.random.nextInt()) % 100 > 50 + levelStage) {
                                                    if (player.posX < mover.posX) {
                                                        mover.facing = -1;
                                                        mover.direction = -1;
                                                    } else {
                                                        mover.facing = 1;
                                                        mover.direction = 1;
                                                    }
                                                }
                                                if (mover.animation != 1 && mover.facing == -1) {
                                                    Sprite.setAnimation(mover, (byte) 1, true, (byte) -1);
                                                } else if (mover.animation != 0 && mover.facing == 1) {
                                                    Sprite.setAnimation(mover, (byte) 0, true, (byte) -1);
                                                }
                                            }

                                            // When the player leaves the window, the mover
                                            // disengages. With values 61 to 99 (39 in 100) it
                                            // wanders with behaviour 2; otherwise it turns toward
                                            // the player and walks.
                                            if (!isInView(player, mover.posX - 80, mover.posY - mover.frameHeight,
                                                    mover.posX + mover.frameWidth + 80, mover.posY)) {
                                                //lost sight of player
                                                if (mover.facing == -1) {
                                                    mover.kind = 0;
                                                    mover.direction = -1;
                                                    if (mover.animation != 1) {
                                                        Sprite.setAnimation(mover, (byte) 1, true, (byte) -1);
                                                    }
                                                } else if (mover.facing == 1) {
                                                    mover.kind = 0;
                                                    mover.direction = 1;
                                                    if (mover.animation != 0) {
                                                        Sprite.setAnimation(mover, (byte) 0, true, (byte) -1);
                                                    }
                                                }
                                                if (Math.abs(GameData.random.nextInt()) % 100 > 60) {
                                                    mover.behavior = 2;
                                                } else {
                                                    //turn to attack player
                                                    if (player.posX < mover.posX) {
                                                        mover.facing = -1;
                                                        mover.direction = -1;
                                                    } else {
                                                        mover.facing = 1;
                                                        mover.direction = 1;
                                                    }
                                                    if (mover.facing == 1) {
                                                        Sprite.setAnimation(mover, (byte) 2, true, (byte) -1);
                                                    } else {
                                                        Sprite.setAnimation(mover, (byte) 3, true, (byte) -1);
                                                    }
                                                    mover.behavior = 0;
                                                }
                                            } else {

                                                // At least 40 pixels from the player, the
                                                // stage-scaled roll switches the mover to its
                                                // walking animation.
                                                if (Math.abs(player.posX - mover.posX) >= 40
                                                        && Math.abs(GameData.random.nextInt()) % 100 > 50 + levelStage) {
                                                    if (mover.facing == 1) {
                                                        Sprite.setAnimation(mover, (byte) 2, true, (byte) -1);
                                                    } else {
                                                        Sprite.setAnimation(mover, (byte) 3, true, (byte) -1);
                                                    }
                                                    mover.behavior = 0;
                                                }

                                                //randomly turn around
                                                if (mover.behavior == 0) {
                                                    // With behaviour 0, the same roll decides between
                                                    // wandering (behaviour 2) and walking on; any other
                                                    // behaviour becomes 2.
                                                    if (Math.abs(GameData.random.nextInt()) % 100 > 50 + levelStage) {
                                                        mover.behavior = 2;
                                                        if (mover.animation != 1 && mover.facing == -1) {
                                                            Sprite.setAnimation(mover, (byte) 1, true, (byte) -1);
                                                        } else if (mover.animation != 0 && mover.facing == 1) {
                                                            Sprite.setAnimation(mover, (byte) 0, true, (byte) -1);
                                                        }
                                                    } else {
                                                        if (mover.facing == 1) {
                                                            Sprite.setAnimation(mover, (byte) 2, true, (byte) -1);
                                                        } else {
                                                            Sprite.setAnimation(mover, (byte) 3, true, (byte) -1);
                                                        }
                                                        mover.behavior = 0;
                                                    }
                                                } else {
                                                    mover.behavior = 2;
                                                    if (mover.animation != 1 && mover.facing == -1) {
                                                        Sprite.setAnimation(mover, (byte) 1, true, (byte) -1);
                                                    } else if (mover.animation != 0 && mover.facing == 1) {
                                                        Sprite.setAnimation(mover, (byte) 0, true, (byte) -1);
                                                    }
                                                }

                                                // Attacks run only while the mover is not done. `d`
                                                // is 1 when the player is left of or level with the
                                                // mover, so `d != facing` means the mover faces the
                                                // player.
                                                if (!mover.done) {
                                                    if ((mover.state & 2) == 2) {
                                                        int d = 1;
                                                        if (player.posX > mover.posX) {
                                                            d = -1;
                                                        }
                                                        // Within a 40-pixel margin, a melee attack fires on
                                                        // rolls above 92 plus the stage: 6 in 100 at stage
                                                        // 1, and none from stage 7 on. Direct overlap below
                                                        // always attacks.
                                                        if((collidesWithin(player, mover, (short) 40)) && (d != mover.facing) && (Math.abs(GameData.random.nextInt()) % 100 > 92 + levelStage)){
                                                            EnemyAI.fire(mover, (byte) 2);
                                                            mover.behavior = 0;
                                                        }

                                                        // Overlap while facing the player always triggers
                                                        // the melee attack.
                                                        if((collidesWithin(player, mover, (short) 0)) && (d != mover.facing)){
                                                            EnemyAI.fire(mover, (byte) 2);
                                                            mover.behavior = 0;
                                                        }
                                                    }
                                                    // State bit 4 attacks in melee on overlap and
                                                    // otherwise fires ranged pattern 4 once cooled down.
                                                    // Without bit 4, bit 8 fires pattern 8.
                                                    if ((mover.state & 4) == 4) {
                                                        int d = 1;
                                                        if (player.posX > mover.posX) {
                                                            d = -1;
                                                        }
                                                        if((collidesWithin(player, mover, (short) 0)) && (d != mover.facing)){
                                                            EnemyAI.fire(mover, (byte) 2);
                                                            mover.behavior = 0;
                                                        } else {
                                                            if (mover.animation != 1 && mover.facing == -1) {
                                                                Sprite.setAnimation(mover, (byte) 1, true, (byte) -1);
                                                            } else if (mover.animation != 0 && mover.facing == 1) {
                                                                Sprite.setAnimation(mover, (byte) 0, true, (byte) -1);
                                                            }
                                                            if (mover.cooldown == 0) {
                                                                EnemyAI.fire(mover, (byte) 4);
                                                            }
                                                        }
                                                    } else if ((mover.state & 8) == 8 && mover.cooldown == 0) {
                                                        EnemyAI.fire(mover, (byte) 8);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    //turn back after hitting an obstacle
                                    if (mover.enabled && (mover.animation >= 4) && (mover.animation <= 7)) {
                                        // Animations 4 to 7 are turned into a new heading and an
                                        // engaged walk: type 12 switches to behaviour 6 facing its
                                        // direction, and the others reverse direction and wander.
                                        if(mover.type == 12){
                                            mover.behavior = 6;
                                            mover.facing = mover.direction;
                                        } else {
                                            mover.direction *= -1;
                                            mover.behavior = 2;
                                        }

                                        if (mover.facing == -1) {
                                            mover.kind = 1;
                                            Sprite.setAnimation(mover, (byte) 1, true, (byte) -1);
                                        } else if (mover.facing == 1) {
                                            mover.kind = 1;
                                            Sprite.setAnimation(mover, (byte) 0, true, (byte) -1);
                                        }
                                    }
                                }

                                //update enemy
                                mover.enabled = EnemyAI.update(mover);
                            }
                        }
                    }

                    //update enemy pooled projectile
                    for (int i = 0; i < EnemyAI.pool.length; i++) {
                        // Pooled projectiles move every tick without view culling; null slots are
                        // skipped.
                        if (!(EnemyAI.pool[i] == null) && EnemyAI.pool[i].active) {
                            EnemyAI.update(EnemyAI.pool[i]);
                        }
                    }

                    //update fixed objects
                    for (short i1 = 0; i1 < TileMap.fixedCount; i1++) {

                        // Fixed objects wake within 80 pixels of the camera and sleep outside it.
                        if (TileMap.fixedObjects[i1].active) {
                            if (isInView(TileMap.fixedObjects[i1], cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)) {
                                TileMap.fixedObjects[i1].spawned = true;
                                EnemyAI.update(TileMap.fixedObjects[i1]);
                            } else {
                                TileMap.fixedObjects[i1].spawned = false;
                            }
                        }
                    }

                    //update pickups
                    Sprite a;
                    for (short i3 = 0; i3 < TileMap.pickupCount; i3++) {
                        a = TileMap.pickups[i3];
                        if (a.active) {
                            // Pickups are culled and updated the same way as fixed objects.
                            if (isInView(a, cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)) {
                                a.spawned = true;
                                EnemyAI.update(a);
                            } else {
                                a.spawned = false;
                            }
                        }
                    }

                    //update effects
                    for (short i1 = 0; i1 < TileMap.effectCount; i1++) {

                        // Effects are not culled by view. They are retired once their update
                        // clears `spawned`, which frees the slot.
                        if (TileMap.effects[i1].active) {
                            EnemyAI.update(TileMap.effects[i1]);
                            if (!TileMap.effects[i1].spawned) {
                                TileMap.effects[i1].active = false;
                            }
                        }
                    }

                    //update spawns
                    for (short i1 = 0; i1 < TileMap.pickupCount; i1++) {
                        if (TileMap.pickups[i1].active) {
                            if (TileMap.pickups[i1].spawned) {
                                // Pickups with state 126 are respawn points, recorded when the
                                // blocked player overlaps one and stands exactly on the ground row
                                // of the tile under its centre.
                                if (TileMap.pickups[i1].state == 126) {
                                    if (player.isBlocked()) {
                                        short tile = TileMap.cellIndex(player.posX + (player.frameWidth >> 1), player.posY);
                                        //see if spawn point is a ground tile
                                        if (collides(player, TileMap.pickups[i1]) && Math.abs(TileMap.indexToY(tile) - player.posY) == 0) {
                                            // The checkpoint becomes the new start; `loadLevel`
                                            // and the game-over branch place the camera there.
                                            player.startX = TileMap.pickups[i1].posX;
                                            player.baseY = TileMap.pickups[i1].posY;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    int attackWithin;
                    for (short i1 = 0; i1 < TileMap.moverCount; i1++) {

                        mover = TileMap.movers[i1];

                        //update collision with player
                        attackWithin = 0;
                        // The melee player's striking frames 30 and 72 widen the contact test by
                        // 10 pixels, so strikes land slightly beyond touching range.
                        if(player.kind == 1 && ((player.frameId == 30) || (player.frameId == 72))) {
                            attackWithin = 10;
                        }
                        
                        // Contact damage is applied only while `player.countdown` is 0 and the
                        // action is not 8.
                        if (mover.active && mover.spawned && collidesWithin(player, mover, (short)attackWithin)) {
                            if ((player.countdown == 0)
                                    && player.action != 8) {
                                short current = player.energy;
                            	// State 1 gives full contact damage. Odd states above 1 give a
                            	// tenth of it each tick. Attacking with state bit 2 on frames 2 or
                            	// 6 hits ten times harder, except against the melee player.
                            	// Example with damage 5: 5, 0 (integer division) and 50. Types 43
                            	// and 6 to 9 never deal contact damage, and none is dealt while
                            	// the player is on frame 30 or 72.
                            	if(mover.state == 1){
                                    if(mover.type != 43 && mover.type != 6 && mover.type != 7 && mover.type != 8 && mover.type != 9 && player.frameId != 30 && player.frameId != 72){
                                        player.energy -= mover.damage;
                                    }

                            	} else if ((mover.state & 1) == 1 && mover.state > 1){
                                    if(mover.type != 43 && mover.type != 6 && mover.type != 7 && mover.type != 8 && mover.type != 9 && player.frameId != 30 && player.frameId != 72){
                                        player.energy -= mover.damage / 10;
                                    }
                                } else if ((mover.state & 2) == 2 && ((mover.frameId == 2) || (mover.frameId == 6)) && player.action != 15 && player.action != 22) {
                                    // A melee hit is reduced for the melee player (kind 1) and
                                    // ignored during actions 15 and 22.
                                    if(player.kind != 1){
                                        player.energy -= mover.damage * 10;
                                    } else {
                                        player.energy -= mover.damage;
                                    }
                                    
                                    // Types 3 and 4 hit without knocking the player back.
                                    if((mover.type != 3) && (mover.type != 4)){
                                        player.knockBack(mover.posX, mover.direction, false, (byte) 4);
                            	    }
                                }
                                
                                // A type 7 mover touched while its `waitTimer` is exactly 35 has
                                // that value moved to 36.
                                if(mover.type == 7 && mover.waitTimer == 35){
                                    mover.waitTimer += 1;
                                }

                                // At zero energy, contact from most movers in state 0 or 1 only
                                // marks the player hurt. Types 3, 4 and 5, or higher states, set
                                // player state 8 and play a sound directly.
                                if (player.energy <= 0) {
                                    if (mover.type != 3 && mover.type != 4 && mover.type != 5
                                            && ((mover.state & 1) != 1 || mover.state <= 1)
                                            && mover.state <= 1){
                                        player.hurt = true;
                                    } else {
                                        player.setState((byte) 8);
                                        GameData.playSfx((byte) 9);
                                    }
                                } else {
                                    player.hurt = false;
                                }
                                
                                // The hurt sound plays only if energy actually dropped this tick.
                                if (current > player.energy) {
                                    GameData.playSfx((byte) 11);
                                }
                            }

                            //melee player strikes enemies in the direction it faces
                            if(player.kind == 1 && ((player.frameId == 30) || (player.frameId == 72))) {
                                // The strike damages only movers on the side the player faces,
                                // using `bonusTimer` as the damage.
                                if(((player.facing == 1) && (player.posX <= mover.posX)) || ((player.facing == -1) && (player.posX >= mover.posX))){                                    
                                    damageSprite(mover, i1, player.bonusTimer);
                                }
                            }
                        }

                        //companion collision with enemy
                        if(mover.active && mover.spawned && player.companion.spawned && player.companion.active){
                            // The companion hits for twice the player's `bonusTimer`, and its
                            // `range` is reset from its `waitTimer`.
                            if(collides(player.companion, mover)){
                                player.companion.range = (short)player.companion.waitTimer;
                                damageSprite(mover, i1, (short)(player.bonusTimer * 2));
                            }
                        }
                    }

                    //update pool collisions with player
                    for (int i = 0; i < EnemyAI.pool.length; i++) {
                        // Projectiles hit only while the player's `countdown` is 0 and the action
                        // is not 8. Action 15 cuts the damage to a third and the knockback from 4
                        // to 2.
                        if (!(EnemyAI.pool[i] == null) && EnemyAI.pool[i].active && player.action != 8 && player.countdown == 0) {
                            if (collides(player, EnemyAI.pool[i])) {
                                byte impact = 4;
                                if(player.action == 15){
                                    player.energy -= EnemyAI.pool[i].damage/3;
                                    impact /= 2;
                                } else {
                                    player.energy -= EnemyAI.pool[i].damage;
                                }
                                GameData.playSfx((byte) 11);
                                player.knockBack(EnemyAI.pool[i].posX, EnemyAI.pool[i].direction, true, impact);
                                if (player.energy <= 0) {
                                    player.hurt = true;
                                } else {
                                    player.hurt = false;
                                }
                                // A projectile that hits is hidden and deactivated, freeing its
                                // pool slot.
                                Sprite projectile = EnemyAI.pool[i];
                                EnemyAI.pool[i].spawned = false;
                                projectile.active = false;
                            }
                        }
                    }
                } else {
                    // While a text box is open, only pickups update, which lets the selected
                    // pickup animate.
                    for (short i5 = 0; i5 < TileMap.pickupCount; i5++) {
                        if (TileMap.pickups[i5].active) {
                            if (isInView(TileMap.pickups[i5], cameraX - 80, cameraY - 80, cameraRight + 80, cameraBottom + 80)) {
                                TileMap.pickups[i5].spawned = true;
                                EnemyAI.update(TileMap.pickups[i5]);
                            } else {
                                TileMap.pickups[i5].spawned = false;
                            }
                        }
                    }
                }

                // No lives left ends the game: on stage 11 with the ending scene, otherwise with
                // the level-end screen. An open exit on stage 11 also starts the ending.
                if(Player.lives == 0){
                    if(levelStage == 11){
                        startEnding();
                    } else {
                        state = STATE_LEVEL_END;
                        painted = false;
                    }
                } else {
                    if(exitOpen && (levelStage == 11)){
                        startEnding();
                    }
                }

            } else if (state == STATE_ENDING) {
                // The ending keeps the first type 12 mover updating until the exit opens, and
                // walks the ending pickup toward the player.
                sleep(60);
                if (!exitOpen) { 
                    // `focusSprite` is found once; the last type 12 mover in the array is kept for
                    // later ticks.
                    if(focusSprite == null){
                        for (short i5 = 0; i5 < TileMap.moverCount; i5++) {
                            Sprite mover = TileMap.movers[i5];
                            if(mover.type == 12){
                                focusSprite = mover;
                            }
                        }
                    }
                    EnemyAI.update(focusSprite);
                }

                //update pickups
                for (short i3 = 0; i3 < TileMap.pickupCount; i3++) {
                    Sprite a = TileMap.pickups[i3];
                    if(a.type == 30){
                        // The type 30 pickup moves by its speed each tick until it overlaps the
                        // player within half its width. The text box then opens if the kept mover
                        // is within 40 pixels of the player or the exit is open, and the camera
                        // shifts 10 pixels right and 50 pixels up.
                        if (collidesWithin(a, player, (short)(byte)(a.frameWidth >> 1))) {
                            if (focusSprite != null && collidesWithin(focusSprite, player, (short)40)){
                                if (!hasPendingText && !textScrolling) {
                                    textScrolling = true;
                                    moveCamera(player.posX + 10, player.posY - 50, (byte) 12);
                                }
                            } else if (exitOpen && !hasPendingText && !textScrolling) {
                                textScrolling = true;
                                moveCamera(player.posX + 10, player.posY - 50, (byte) 12);
                            }
                        } else {
                            // Direction 1 moves right and any other value moves left.
                            a.posX += (a.direction == 1)?(int)a.speed:-a.speed;
                        }
                    }  else {
                        EnemyAI.update(a);
                    }
                }
            } else if (state == STATE_INTRO) {

                // Step 0 loads the two intro images. A failure to load them reaches the outer
                // catch, which restarts the intro.
                if(introStep == 0){                    
                    GameData.introImage = Image.createImage("/intro.png");
                    GameData.logoImage = Image.createImage("/logo.png");
                } else if(introStep == 1){
                    // Step 1 loads high scores, tile data, images and sounds, and creates the
                    // player. A failure here is ignored and the intro carries on.
                    try {
                        GameData.initHighScores("tsbase", (byte)5);
                        TileMap.loadTileInfo();
                        TileMap.loadTileShapes();
                        
                        GameData.loadImages();
                        GameData.loadSoundPaths();
                        player = new Player((byte)0);
                    } catch (Exception ex) {
                    }
                } else if (introStep == 5) {
                    // Step 5 frees the intro image and opens the main menu.
                    GameData.introImage = null;
                    currentMenu = mainMenuItems;
                    menuMode = 0;
                    state = STATE_MENU;
                }

                // The count runs by itself only up to 3; a key press then sets it to 5.
                if(introStep < 3){
                    introStep++;
                }

                // The menu music starts on the tick that reaches step 2 and keeps playing into the
                // menu.
                if(introStep == 2){
                    GameData.playMusic((byte) 19);
                }

                if(introStep >= 2){
                    sleep(20);
                }
            } else if (state == STATE_MENU) {
                // The menu only redraws, about every 20 ms.
                sleep(20);
            } else if (state == STATE_LOADING) {

                // The level loads only after the loading screen has been painted. The timer then
                // starts from now, ready for the `pause()` toggle.
                if(painted){
                    sleep(100);
                    loadLevel();
                    state = STATE_PLAYING;
                    Player.totalTime = System.currentTimeMillis();
                }

            } else if (state == STATE_TRANSITION) {
                // The stage advances once, after the stats are on screen; `transitioning` prevents
                // repeats until the next exit.
                if(painted && !transitioning){
                    advanceLevel();
                    sleep(500);
                }
                // Play resumes only after a key clears `exitHit`, and the time for the new stage
                // starts at that moment.
                if(!exitHit){
                    state = STATE_PLAYING;
                    Player.totalTime = System.currentTimeMillis();
                    GameData.playSfx((byte) 18);
                }
            } else if (state == STATE_GAME_OVER) {

                // Continue: after the screen shows, the saved stage is loaded. A result of -1, or
                // any failure, starts a new game at stage 1 instead.
                if(painted){

                    sleep(100);

                    //continue from the saved level if there is one
                    try{
                        // `levelStage` takes the value returned by `loadGame`, and -1 means no
                        // saved stage.
                        levelStage = GameData.loadGame(player);
                        if(levelStage == -1){
                            loadLevel();
                        } else {
                            TileMap.loadLevel(this, levelStage);
                        }                        
                    } catch (Exception ex) {
                        loadLevel();
                    }

                    // The camera is rebuilt from the player's start, 10 pixels further right, and
                    // the exit is closed again.
                    resetFlag = 0;
                    cameraX = player.startX;
                    cameraY = player.baseY;
                    moveCamera(player.posX + 10, player.posY, (byte) 12);
                    prevCameraX = cameraX;
                    prevCameraY = cameraY;
                    state = STATE_PLAYING;
                    Player.totalTime = System.currentTimeMillis();
                    exitOpen = false;
                }

            } else if (state == STATE_LEVEL_END && painted) {

                // After one second, a score that ranks goes to name entry; otherwise the table is
                // shown. Either way the next game starts at stage 1 from the main menu.
                sleep(1000);               
                if(GameData.getScoreRank(Player.score) != -1){
                    //enter a name for the new high score
                    state = STATE_NAME_ENTRY;
                    selectedCol = 0;
                } else {
                    setMessage(GameData.getScoresText());
                    infoText = GameData.getNamesText();
                    state = STATE_INFO;
                }
                    
                // `painted` stays true here, but the state has changed, so this branch runs only
                // once.
                menuMode = 0;
                currentMenu = mainMenuItems;
                levelStage = 1;
                resetFlag = 1;

                GameData.playMusic((byte) 19);
            }
        }

        } catch (Exception ex) {
            // Recovery also runs inside a try, so a failure while stopping sounds cannot escape
            // the tick.
            try {
                GameData.stopSounds();
                //restart from the intro
                state = STATE_INTRO;
                introStep = 0;
            } catch (Exception ignored) {
                //ignore
            }
        }
    }
}
