/*
 * Runs the game's screens as one state machine. The canvas paint callback calls paintState, which
 * switches on the static gameState and draws one screen per frame; each screen then polls the key
 * queue and may move gameState on. Key presses become bit-flag actions in a three-slot ring
 * buffer, and during play (state 4) they also go straight to the player. In play, sceneManager
 * does the updating and rendering, while the camera fields here, in fixed point with 10 fractional
 * bits, follow the player or a set target. Chapter and menu setup run on worker threads while
 * state 17 draws a progress bar, and progress moves through numbered ByteUtil slots: slot 0 feeds
 * chapterIndex, slot 6 feeds totalScore, and slots 2 and 4 give a respawn position.
 */
package unnamed;

import com.sinaflying.engine.GameMIDlet;

/**
 * Every coordinate in this class assumes a 176 by 220 pixel canvas. The constructor asks for
 * full-screen mode, and no method reads getWidth or getHeight, so all panels, clips and centring
 * use those two numbers directly.
 */
public final class GameScreen extends javax.microedition.lcdui.Canvas
{
    /**
     * Camera top-left in fixed point: the pixel value shifted left by 10, so 1024 is one pixel.
     * After clampCamera it always holds whole pixels between 0 and the map size less the view.
     */
    public int cameraX;
    public int cameraY;
    /**
     * The view size in the camera's fixed point: 176 << 10 = 180224 and 220 << 10 = 225280. It is
     * passed to Actor2.centerX and centerY whenever the camera target is taken from the player.
     */
    public int viewWidthFixed;
    public int viewHeightFixed;
    /**
     * Per-frame easing step that updateCamera adds to the camera. It is zeroed at the start of
     * every easing frame and by centerCameraOnPlayer, so a step chosen on one frame is never
     * applied on a later one.
     */
    private int scrollDeltaX;
    private int scrollDeltaY;
    /**
     * Where the camera eases towards, in the same fixed point as cameraX. isCameraAtTarget
     * compares only its whole-pixel part.
     */
    private int targetCameraX;
    private int targetCameraY;
    /**
     * When false, updateCamera overwrites the target with the player's centre every frame, so
     * setCameraTarget only sticks while this is true.
     */
    public boolean cameraTracking;
    /**
     * Step of the boot sequence in drawLogoStage, from 0 to 4. It only moves forward, one step per
     * elapsed stage.
     */
    private int logoStage;
    /**
     * Action flag of the most recent key press, cleared on release. It is separate from the queue
     * that the screens poll, so clearing one does not clear the other.
     */
    public int keyAction;
    /**
     * Counts paint calls. It is incremented before anything is drawn, so it also counts frames
     * whose drawing throws.
     */
    public int frameCounter;
    /**
     * True only while paintState runs inside paint.
     */
    private boolean painting;
    public GameMIDlet midlet;
    public ObjectPool sceneManager;
    /**
     * Millisecond timestamps used by drawLogoStage. stageStartMillis is taken again at each stage
     * change, so each logo is measured from the frame on which it first appeared.
     */
    private long nowMillis;
    private long stageStartMillis;
    /**
     * The four boot images. Stage 0 loads all of them, and each is set to null when its stage ends
     * so the image can be collected.
     */
    private static javax.microedition.lcdui.Image[] logoImages = new javax.microedition.lcdui.Image[4];
    /**
     * Ring buffer of pending key actions that every screen reads through pollKey. Head is the next
     * slot to read and tail the next slot to write; head equal to tail means empty. Being static,
     * it is shared by all instances.
     */
    private static int keyQueueHead = 0;
    private static int keyQueueTail = 0;
    private static int[] keyQueue = new int[3];
    /**
     * True while a shake runs. updateCamera then nudges the camera instead of easing it towards
     * the target.
     */
    private boolean shaking;
    /**
     * Remaining shake nudges. startShake sets it to 4, and the X and Y branches count it down
     * together.
     */
    private int shakeStepsLeft;
    public boolean shakingX;
    public boolean shakingY;
    /**
     * Menu labels indexed by menuCursor. drawMainMenu draws only indexes 0 to 7, so entry 8 is
     * never shown. openGameMenu and loadChapterScene switch to an in-play layout: entry 0 blank,
     * and entries 1 to 4 holding what 0 to 3 held. drawGameOver and drawContinueScreen restore
     * this layout. The selection switch branches on inMenu to match whichever layout is current.
     */
    public static final String[] menuItems = {
        "\u8fd4\u56de\u6e38\u620f",
        "\u65b0\u6e38\u620f",
        "\u8f7d\u5165\u6e38\u620f",
        "\u58f0\u97f3\u8bbe\u7f6e",
        "\u8fd4\u56de\u6e38\u620f",
        "\u5e2e\u52a9",
        "\u5173\u4e8e",
        "\u9000\u51fa",
        "\u58f0\u97f3 \u5173"
    };
    /**
     * Current chapter, counted from 0. It is static so the loader thread and the static
     * advanceChapter see the same value. Slot 0 of the save holds the chapter index a load resumes
     * at.
     */
    public static int chapterIndex = 0;
    /**
     * Cleared at the start of enterScene and set once the scene has been entered.
     */
    private boolean loadFinished;
    /**
     * True once any scene has been built. enterScene then either restarts the existing
     * sceneManager or disposes it, instead of simply creating one.
     */
    private boolean levelLoaded;
    /**
     * Selected menu entry. The up and down handling keeps it between menuTopIndex and 7, with no
     * wrap-around.
     */
    private int menuCursor;
    /**
     * Lowest menu entry that is drawn and selectable. startNewSession sets it to 1.
     */
    private int menuTopIndex;
    /**
     * Text for the paged screens. ByteUtil.loadText loads it from /res/string.bin and fills
     * textParams with its layout numbers at the same time.
     */
    public static String pageText;
    /**
     * Page offset passed to ByteUtil.drawPaged. Each page key adds textParams[1], and a page that
     * drawPaged reports as the end sends it back to 0.
     */
    private int textScrollOffset;
    /**
     * Chooses the rating line on the result screen: 0 to 3 pick a specific line, anything higher
     * uses the last one. It is reset to 0 on a new game and incremented each time the taunt
     * of drawBossTaunt is confirmed.
     */
    private int ratingIndex;
    /**
     * True when the menu belongs to a game in progress, set by openGameMenu and loadChapterScene.
     * drawMainMenu then treats entry 1 as resume and shifts the other actions down one entry, to
     * match the shifted labels.
     */
    private boolean inMenu;
    private int textScrollY;
    /**
     * Total score at the moment the last result screen was confirmed. The next result screen shows
     * totalScore minus this value as the chapter's own score.
     */
    private int lastLevelScore;
    /**
     * Set by openSoundPrompt at boot and cleared on the first frame drawMainMenu runs. While it is
     * set, the sound prompt leaves out its panel and drawLoading leaves out the title art and
     * portrait.
     */
    public static boolean splashPending;
    /**
     * Tells drawSoundPrompt where to go after an answer: back to the menu when true, on to the
     * title screen when false.
     */
    private boolean soundPromptFromMenu;
    /**
     * Set by the sound prompt. True loads the sound bank, false closes it.
     */
    public static boolean soundEnabled;
    /**
     * Counters for drawTransition. transitionTimer counts up while the bars close, then sits at -1
     * while transitionStep counts down as they open.
     */
    private static int transitionTimer;
    private static int transitionStep;
    /**
     * Teleport destination and direction saved by startTransition. They are applied only when the
     * wipe has covered the screen.
     */
    private static int pendingTargetX;
    private static int pendingTargetY;
    private static int pendingDirection;
    /**
     * Current screen number, dispatched by paintState. It is static so that static helpers such as
     * startTransition, and the loader threads, can change screens.
     */
    public static int gameState;
    /**
     * Set by startTransition and cleared on the first frame that drawTransition draws.
     */
    public static boolean transitionPending;
    /**
     * Dialogue script for the current scene. ByteUtil.getLine picks entry dialogueIndex from it,
     * and getSpeaker, getFrame and getBody split that entry into the speaker, frame and body
     * fields below.
     */
    public static String dialogueList;
    public static String currentLine;
    public static String speakerName;
    public static int speakerFrame;
    public static int dialogueIndex;
    public static String dialogueBody;
    /**
     * When true, drawChapterTitle calls advanceChapter before drawing, so the card shows the new
     * chapter number.
     */
    public static boolean advanceChapterPending;
    /**
     * Five layout numbers filled by ByteUtil.loadText. Element 0 is compared with element 1 to
     * decide whether a next-page key is shown. Element 1 is also the step added per page, and
     * elements 1 to 4 are passed to drawPaged.
     */
    public static int[] textParams;
    /**
     * Reveal position passed to drawWrappedText. Each confirm on an unfinished line adds 2, and it
     * goes back to 0 when the next line is loaded.
     */
    private int textRevealOffset;
    /**
     * Offset of the menu's moving sprites. It bounces between 0 and 80 by bounceStep, which is ±4
     * normally and ±8 after a cursor move until the next reversal.
     */
    private int bounceOffset;
    private int bounceStep;
    /**
     * Highlight animation for the selected menu entry. blinkColor walks through four colour
     * values, blinkCounter times how long each is held, and the parity of blinkPhase decides
     * whether the middle two colours step up or down.
     */
    private int blinkCounter;
    private int blinkColor = 7536772;
    private int blinkPhase;
    /**
     * Full-screen backdrop, entry 0 of img.bin. Screens that hand over to another often set it to
     * null, and every screen that draws it reloads it first when it is null, printing a message if
     * loading throws.
     */
    private javax.microedition.lcdui.Image background;
    private javax.microedition.lcdui.Image captionImage;
    private javax.microedition.lcdui.Image titleImage;
    /**
     * Resource that ByteUtil.loadDialogue reads, together with chapterIndex, to fetch a chapter's
     * script.
     */
    public static String dialogueResourcePath;
    /**
     * Chooses the text in drawTutorial: true selects the chapter 0 or chapter 2 text, false the
     * other text.
     */
    public static boolean isMoveTutorial;
    /**
     * Strip of 176 by 20 pixels (3520 shorts) in 4444 ARGB. drawPixelBuffer stamps it down the
     * screen in 20-row chunks.
     */
    private static short[] pixelBuffer = new short[3520];
    /**
     * Progress marker written while a scene loads (10 to 14) and during each play frame (30 to
     * 32), recording how far those steps got.
     */
    public static int debugStep;

    /**
     * Points the camera at a fixed position given in the camera's fixed point. Later updateCamera
     * calls ease towards it, and isCameraAtTarget reports when the camera has arrived.
     */
    public final void setCameraTarget(int targetX, int targetY)
    {
        targetCameraX = targetX;
        targetCameraY = targetY;
        cameraTracking = true;
    }

    /**
     * From the next updateCamera call the target is taken from the player's centre again.
     */
    public final void stopCameraTracking()
    {
        cameraTracking = false;
    }

    /**
     * Canvas paint callback. It counts the frame, sets the font to system face, plain style and
     * small size (0, 0, 8) so text metrics are the same on every screen, then draws the current
     * state.
     */
    public final void paint(javax.microedition.lcdui.Graphics graphics)
    {
        frameCounter++;
        graphics.setFont(javax.microedition.lcdui.Font.getFont(0, 0, 8));
        painting = true;
        paintState(graphics);
        painting = false;
    }

    /**
     * Puts the camera on the player's centre at once, with no easing, and clears any pending
     * scroll step. Exceptions, such as a missing player, are only printed, leaving the camera
     * partly set.
     */
    public final void centerCameraOnPlayer()
    {
        try
        {
            Actor2 player = sceneManager.player;
            cameraTracking = false;
            // cameraTracking is cleared first, so later updateCamera calls keep aiming at the
            // player.
            cameraX = player.centerX(viewWidthFixed);
            cameraY = player.centerY(viewHeightFixed);
            // Zeroing the step stops a leftover scroll delta from being added on the next easing
            // frame.
            scrollDeltaY = 0;
            scrollDeltaX = 0;
            // Drops any fraction and keeps the view inside the map.
            clampCamera();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Advances the camera by one frame. It aims at the player unless a fixed target is set, then
     * either nudges the camera for a shake or eases it towards the target, and finally clamps it
     * to the map. With cameraTracking false it reads sceneManager.player, so a null player throws
     * NullPointerException.
     */
    public final void updateCamera()
    {
        Actor2 player = sceneManager.player;

        {
            if(!cameraTracking)
            {
                targetCameraX = player.centerX(viewWidthFixed);
                targetCameraY = player.centerY(viewHeightFixed);
            }

            // While shaking, the target is ignored. Each call moves the camera 4 pixels (4096) on
            // each active axis: minus when the count is even, plus when it is odd. With only Y
            // active, the counts 4, 3, 2, 1 give -4, +4, -4 and +4 pixels, a net of zero, and the
            // shake ends on the fourth frame.
            if(shaking)
            {
                // Y is handled before X. With both axes active they share shakeStepsLeft, so X
                // sees the count already reduced by Y on the same frame.
                if(shakingY)
                {
                    int offset = -4096;
                    if(shakeStepsLeft % 2 > 0)
                    {
                        offset = 4096;
                    }
                    cameraY += offset;
                    shakeStepsLeft--;
                    if(shakeStepsLeft < 1)
                    {
                        shakingY = false;
                        if(!shakingX)
                        {
                            shaking = false;
                        }
                    }
                }

                // With both axes started from 4: frame one moves Y by -4 and X by +4; frame two
                // does the same and X stops at count 0; frame three moves Y by -4 more. Y ends 12
                // pixels lower in value and X 8 higher, until easing resumes on the next frame.
                if(shakingX)
                {
                    int offset = -4096;
                    if(shakeStepsLeft % 2 > 0)
                    {
                        offset = 4096;
                    }
                    cameraX += offset;
                    shakeStepsLeft--;
                    if(shakeStepsLeft < 1)
                    {
                        shakingX = false;
                        if(!shakingY)
                        {
                            shaking = false;
                        }
                    }
                }
            }
            else
            {
                // Easing never overshoots. Each axis moves by a fixed step while it is more than
                // one step from the target, and snaps onto the target once within a step.
                // Horizontal steps are 10 pixels (10240), vertical steps 25 pixels (10240 * 5 / 2
                // = 25600).
                scrollDeltaY = 0;
                scrollDeltaX = 0;

                if(cameraX < targetCameraX)
                {
                    int dist = targetCameraX - cameraX;
                    // Example for a target 25 pixels to the right (25600): the first frame steps
                    // to 10240, the second to 20480, and on the third the remaining 5120 is within
                    // a step, so cameraX is set straight to 25600 and the delta stays 0.
                    if(dist > 10240)
                    {
                        scrollDeltaX = 10240;
                    }
                    else
                    {
                        cameraX = targetCameraX;
                    }
                }
                else if(cameraX > targetCameraX)
                {
                    int dist = cameraX - targetCameraX;
                    if(dist > 10240)
                    {
                        scrollDeltaX = -10240;
                    }
                    else
                    {
                        cameraX = targetCameraX;
                    }
                }

                if(cameraY < targetCameraY)
                {
                    int dist = targetCameraY - cameraY;
                    if(dist > 10240 * 5 / 2)
                    {
                        scrollDeltaY = 10240 * 5 / 2;
                    }
                    else
                    {
                        cameraY = targetCameraY;
                    }
                }
                else if(cameraY > targetCameraY)
                {
                    int dist = cameraY - targetCameraY;
                    if(dist > 10240 * 5 / 2)
                    {
                        scrollDeltaY = -10240 * 5 / 2;
                    }
                    else
                    {
                        cameraY = targetCameraY;
                    }
                }

                // The deltas are added only after both axes are decided. An axis that snapped this
                // frame has a delta of zero here.
                cameraX += scrollDeltaX;
                cameraY += scrollDeltaY;
            }

            // Clamping also runs after a shake, so a shake at the map edge is cut off on the
            // clamped side. Any fractional position left over from the target is dropped here.
            clampCamera();
        }
    }

    /**
     * Starts a four-nudge shake on the chosen axes and restarts any shake already running. With
     * both flags false, shaking is set but neither axis branch runs to clear it, so easing stays
     * off until another startShake call.
     */
    public final void startShake(boolean shakeX, boolean shakeY)
    {
        shakingX = shakeX;
        shakingY = shakeY;
        shaking = true;
        shakeStepsLeft = 4;
    }

    /**
     * Converts to whole pixels (>> 10 drops the fraction), limits x to 0 through mapWidth - 177
     * and y to 0 through mapHeight - 221, then converts back. Example: a 400-pixel-wide map allows
     * x up to 223, so a camera at 250.5 pixels becomes 223 << 10 = 228352. The lower bound is
     * applied last, so a map narrower than the view pins x at 0.
     */
    private void clampCamera()
    {
        int pixelX = cameraX >> 10;
        int pixelY = cameraY >> 10;
        int clampedX = Math.max(Math.min(pixelX, sceneManager.getMapWidth() - 176 - 1), 0);
        int clampedY = Math.max(Math.min(pixelY, sceneManager.getMapHeight() - 220 - 1), 0);
        cameraX = clampedX << 10;
        cameraY = clampedY << 10;
    }

    /**
     * Compares whole-pixel positions, with the target clamped exactly as the camera is. A target
     * past the map edge therefore counts as reached once the camera rests against that edge, and
     * differences under one pixel are ignored.
     */
    public final boolean isCameraAtTarget()
    {
        int pixelX = cameraX >> 10;
        int pixelY = cameraY >> 10;
        int targetPixelX = targetCameraX >> 10;
        int targetPixelY = targetCameraY >> 10;
        int clampedTargetX = Math.max(Math.min(targetPixelX, sceneManager.getMapWidth() - 176 - 1), 0);
        int clampedTargetY = Math.max(Math.min(targetPixelY, sceneManager.getMapHeight() - 220 - 1), 0);
        return pixelX == clampedTargetX && pixelY == clampedTargetY;
    }

    /**
     * Boot sequence for state 0. Stage 0 opens the save store and loads the images. Stages 1 to 3
     * each show one screen until more than 1000 ms have passed, which is checked only when a frame
     * is painted. Stage 4 hands over to the sound prompt.
     */
    public final void drawLogoStage(javax.microedition.lcdui.Graphics graphics)
    {
        // Resets the clip so the whole-screen fills and centred images are not cut off.
        graphics.setClip(0, 0, 176, 220);

        if(logoStage == 0)
        {
            // Opening the store here runs before the menu and load screens read any ByteUtil slot.
            openSaveStore();
            for(int i = 0; i < 4; i++)
            {
                logoImages[i] = ByteUtil.loadImage("/res/logo.bin", i);
            }
            // Stage 0 only loads and draws nothing; the first image appears on the next paint.
            logoStage++;
            stageStartMillis = System.currentTimeMillis();
        }
        else if(logoStage == 1)
        {
            // Centred by hand: (176 - width) / 2 with a TOP | LEFT anchor, so a 100-pixel-wide
            // image lands at x 38. This stage does not clear the screen before drawing.
            graphics.drawImage(logoImages[0], (176 - logoImages[0].getWidth()) / 2,
                               (220 - logoImages[0].getHeight()) / 2,
                               javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            nowMillis = System.currentTimeMillis();
            if(nowMillis - stageStartMillis > 1000L)
            {
                logoStage++;
                stageStartMillis = System.currentTimeMillis();
                // Each image is released when its stage ends, and later stages never read that
                // index again.
                logoImages[0] = null;
            }
        }
        else if(logoStage == 2)
        {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 220);

            // Image 2 is centred on a white fill, image 1 sits at the fixed point 15,15, and the
            // caption string is centred at x 88, imgH + 105 pixels from the top, so its height
            // follows image 2.
            int imgW = logoImages[2].getWidth();
            int imgH = logoImages[2].getHeight();
            graphics.drawImage(logoImages[2], (176 - imgW) / 2, (220 - imgH) / 2,
                               javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);

            // This colour applies to the drawString below; drawImage does not use it.
            graphics.setColor(155, 166, 173);
            graphics.drawImage(logoImages[1], 15, 15,
                               javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            graphics.drawString("\u84dd\u6d77\u4e92\u52a8\u4ee3\u7406\u53d1\u884c", 88, imgH + 105,
                                javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);

            nowMillis = System.currentTimeMillis();
            if(nowMillis - stageStartMillis > 1000L)
            {
                logoStage++;
                stageStartMillis = System.currentTimeMillis();
                logoImages[1] = null;
                logoImages[2] = null;
            }
        }
        else if(logoStage == 3)
        {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 220);
            graphics.drawImage(logoImages[3], (176 - logoImages[3].getWidth()) / 2,
                               (220 - logoImages[3].getHeight()) / 2,
                               javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);

            nowMillis = System.currentTimeMillis();
            // stageStartMillis is not taken again here because stage 4 does not time anything.
            if(nowMillis - stageStartMillis > 1000L)
            {
                logoStage++;
                logoImages[3] = null;
            }
        }
        else if(logoStage == 4)
        {
            // openSoundPrompt switches gameState to 23 on the first stage 4 frame, so
            // drawLogoStage is not called again.
            openSoundPrompt();
        }
    }

    /**
     * Maps a raw key code to one bit-flag action; unmapped codes give 0. Codes 48 to 57 are the
     * standard digit keys '0' to '9', 42 is '*' and 35 is '#'. Several negative and small codes
     * share an action with a digit: -2, 6 and 56 ('8') all give 8, and -5 and 53 ('5') give 16,
     * which most screens accept as confirm along with 262144 from -6.
     */
    public final int keyCodeToAction(int keyCode)
    {
        int action = 0;
        switch(keyCode)
        {
        case -2:
        case 6:
        case 56:
            action = 8;
            break;
        case -3:
        case 2:
        case 52:
            action = 1;
            break;
        case 5:
        case 54:
        case -4:
            action = 2;
            break;
        case -1:
        case 1:
        case 50:
            action = 4;
            break;
        case 53:
        case -5:
            action = 16;
            break;
        case 57:
            action = 8192;
            break;
        case 42:
            action = 16384;
            break;
        case 35:
            action = 32768;
            break;
        case 55:
            action = 2048;
            break;
        case 49:
            action = 64;
            break;
        case 51:
            action = 256;
            break;
        case 48:
            action = 32;
            break;
        case -6:
            action = 262144;
            break;
        case -7:
            action = 524288;
            break;
        default:
            break;
        }
        return action;
    }

    public final void keyPressed(int keyCode)
    {
        keyAction = keyCodeToAction(keyCode);

        // 524288 (key code -7) asks for the pause menu, but openGameMenu acts only in state 4. It
        // then clears the queue, so the queueKey call below puts this action alone into an empty
        // queue; the menu ignores it because it reacts only to 4, 8, 16 and 262144.
        if(keyAction == 524288)
        {
            openGameMenu();
        }

        // Unmapped keys are queued as 0, which a pollKey caller cannot tell apart from an empty
        // queue.
        queueKey(keyAction);
    }

    /**
     * Only the held-action field is cleared. Presses already queued stay until they are polled or
     * clearInput runs.
     */
    public final void keyReleased(int keyCode)
    {
        keyAction = 0;
    }

    /**
     * Empties the queue by making head equal tail. The old slot values remain and are overwritten
     * by later presses.
     */
    public final void clearInput()
    {
        keyAction = 0;
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    /**
     * Writes at tail and advances it, wrapping at 3. If tail then equals head, the queue was full,
     * so head moves on and the oldest action is dropped; at most two actions wait unread. Example
     * from empty: pushing a, b and c leaves tail at 0, equal to head, so head moves to 1 and the
     * next polls return b and then c.
     */
    public final void queueKey(int key)
    {
        keyQueue[keyQueueTail] = key;
        keyQueueTail++;
        if(keyQueueTail >= 3)
        {
            keyQueueTail = 0;
        }
        if(keyQueueTail == keyQueueHead)
        {
            keyQueueHead++;
            if(keyQueueHead >= 3)
            {
                keyQueueHead = 0;
            }
        }

        // while playing, the key also goes straight to the player
        if(gameState == 4)
        {
            Actor2 playerActor = sceneManager.player;
            if(playerActor != null)
            {
                // The cast assumes sceneManager.player is always a Player2 while gameState is 4;
                // another type would throw ClassCastException from inside the key callback.
                Player2 player = (Player2) playerActor;
                player.pushInput(key);
            }
        }
    }

    /**
     * Returns 0 when the queue is empty; otherwise returns the oldest action and advances head
     * with the same wrap at 3.
     */
    public final int pollKey()
    {
        if(keyQueueTail == keyQueueHead)
        {
            return 0;
        }

        int key = keyQueue[keyQueueHead];
        keyQueueHead++;
        if(keyQueueHead == 3)
        {
            keyQueueHead = 0;
        }
        return key;
    }

    public final void resetKeyAction()
    {
        keyAction = 0;
    }

    /**
     * Called by the platform when the canvas is hidden. During play this pauses into the menu and
     * stops the music.
     */
    public final void hideNotify()
    {
        pauseGame();
    }

    /**
     * Music resumes whenever the canvas is shown again, in any state, not only during play.
     */
    public final void showNotify()
    {
        resumeAudio();
    }

    /**
     * Sets up the canvas: full-screen mode, the view size in camera fixed point, the backdrop,
     * caption and title images from img.bin, the dialogue path and the textParams array. It starts
     * in state 0, so the first paint runs the boot sequence. The Viewport is created with the
     * screen size, and no reference to it is kept here.
     */
    public GameScreen(GameMIDlet midlet)
    {
        setFullScreenMode(true);
        this.midlet = midlet;
        painting = false;

        new Viewport(176, 220);
        viewWidthFixed = 176 << 10;
        viewHeightFixed = 220 << 10;
        background = ByteUtil.loadImage("/res/img.bin", 0);
        captionImage = ByteUtil.loadImage("/res/img.bin", 1);
        titleImage = ByteUtil.loadImage("/res/img.bin", 2);
        dialogueResourcePath = "/res/dialoge.bin";
        textParams = new int[5];
        gameState = 0;
    }

    /**
     * Menu screen, state 2. It draws the backdrop, the title and a translucent panel, lists
     * entries menuTopIndex to 7 with the selected one highlighted in a cycling colour, and
     * animates the side sprites. It then handles at most one queued action: 4 moves the cursor up,
     * 8 moves it down, and 16 or 262144 runs the selected entry.
     */
    private void drawMainMenu(javax.microedition.lcdui.Graphics graphics)
    {
        // The first menu frame ends boot mode, so later sound prompts and loading screens draw
        // their full panels.
        if(splashPending)
        {
            splashPending = false;
        }

        if(background == null)
        {
            try
            {
                background = ByteUtil.loadImage("/res/img.bin", 0);
            }
            catch(Exception exception)
            {
                System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
            }
        }
        // An anchor of 0 is treated as TOP | LEFT. If the reload above failed, background is still
        // null, drawImage throws NullPointerException and paintState catches it, so nothing after
        // this point is drawn that frame.
        graphics.drawImage(background, 0, 0, 0);

        if(titleImage == null)
        {
            try
            {
                titleImage = ByteUtil.loadImage("/res/img.bin", 2);
            }
            catch(Exception exception)
            {
                System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
            }
        }
        graphics.drawImage(titleImage, 13, 3, 0);

        // translucent panel behind the menu entries
        graphics.setClip(48, 71, 83, 134);
        fillPixelBuffer(515, 12);
        // drawPixelBuffer covers the full screen height, and the clip set just before limits it to
        // the panel at 48,71, 83 by 134 pixels.
        drawPixelBuffer(graphics, 220, 1114146, 1);

        // The clip must be reset before the entries are drawn, or labels outside the panel would
        // be cut off.
        graphics.setClip(0, 0, 176, 220);

        // Entries sit 16 pixels apart starting at y 65, so entry i is drawn at 65 + 16 i: entry 1
        // at 81, entry 7 at 177. The loop stops at 7 whatever the length of menuItems.
        for(int i = menuTopIndex; i < 8; i++)
        {
            if(i == menuCursor)
            {
                // cycles the highlight colour of the selected entry
                switch(blinkColor)
                {
                // Starting from the first colour with blinkPhase 0, the sequence runs first,
                // second, first, and from then on goes up through second, third and fourth and
                // back down. Each colour is held 2 frames and the fourth is held 4. Leaving the
                // first or fourth colour adds one to blinkPhase; an even phase sends the second
                // and third colours up, an odd phase sends them down.
                case 7536772:
                    blinkCounter++;
                    if(blinkCounter % 2 == 0)
                    {
                        blinkCounter = 0;
                        blinkColor = 9896073;
                        blinkPhase++;
                    }
                    break;
                case 9896073:
                    if(blinkPhase % 2 == 0)
                    {
                        blinkCounter++;
                        if(blinkCounter % 2 == 0)
                        {
                            blinkCounter = 0;
                            blinkColor = 12321470;
                        }
                    }
                    else
                    {
                        blinkCounter++;
                        if(blinkCounter % 2 == 0)
                        {
                            blinkCounter = 0;
                            blinkColor = 7536772;
                        }
                    }
                    break;
                case 12321470:
                    if(blinkPhase % 2 == 0)
                    {
                        blinkCounter++;
                        if(blinkCounter % 2 == 0)
                        {
                            blinkCounter = 0;
                            blinkColor = 14690755;
                        }
                    }
                    else
                    {
                        blinkCounter++;
                        if(blinkCounter % 2 == 0)
                        {
                            blinkCounter = 0;
                            blinkColor = 9896073;
                        }
                    }
                    break;
                case 14690755:
                    blinkCounter++;
                    if(blinkCounter % 4 == 0)
                    {
                        blinkCounter = 0;
                        blinkColor = 12321470;
                        blinkPhase++;
                    }
                    break;
                default:
                    break;
                }

                graphics.setColor(blinkColor);
                // The bar starts 2 pixels above the entry's y and spans its 16-pixel row.
                graphics.fillRect(46, 65 + i * 16 - 2, 83, 16);

                ByteUtil.drawText(graphics, menuItems[i], 88, 65 + i * 16, 17, 15360, 16580429);
            }
            else
            {
                ByteUtil.drawText(graphics, menuItems[i], 88, 65 + i * 16, 17, 2294093, 43520);
            }
        }

        // frame lines for menu
        graphics.setClip(63, 69, 50, 4);
        // Each edge is four one-pixel lines in four colours, drawn under a clip of exactly that
        // band. The bottom band repeats the colours in reverse order, so the two edges mirror each
        // other. The same pattern frames every panel in this class.
        graphics.setColor(18432);
        graphics.fillRect(63, 69, 50, 1);
        graphics.setColor(7460390);
        graphics.fillRect(63, 70, 50, 1);
        graphics.setColor(36864);
        graphics.fillRect(63, 71, 50, 1);
        graphics.setColor(3211336);
        graphics.fillRect(63, 72, 50, 1);
        graphics.setClip(63, 201, 50, 4);
        graphics.setColor(18432);
        graphics.fillRect(63, 204, 50, 1);
        graphics.setColor(7460390);
        graphics.fillRect(63, 203, 50, 1);
        graphics.setColor(36864);
        graphics.fillRect(63, 202, 50, 1);
        graphics.setColor(3211336);
        graphics.fillRect(63, 201, 50, 1);
        graphics.setClip(46, 93, 3, 114);
        graphics.setColor(36095);
        // Each side rail is three one-pixel columns: the outer two in one colour and the middle
        // one white (16777215).
        graphics.fillRect(46, 93, 1, 114);
        graphics.setColor(16777215);
        graphics.fillRect(47, 93, 1, 114);
        graphics.setColor(36095);
        graphics.fillRect(48, 93, 1, 114);
        graphics.setClip(127, 93, 3, 114);
        graphics.setColor(36095);
        graphics.fillRect(127, 93, 1, 114);
        graphics.setColor(16777215);
        graphics.fillRect(128, 93, 1, 114);
        graphics.setColor(36095);
        graphics.fillRect(129, 93, 1, 114);

        // animated bounce
        if(bounceOffset < 80 && bounceOffset >= 0)
        {
            // The range test uses the offset from before the step, so a step of 8 from 76 draws
            // the sprites once at 84. The next frame is out of range: the step turns to -4 and
            // nothing is drawn, so the sprites vanish for one frame at each end.
            bounceOffset += bounceStep;
            // The left pair starts at y 86 and 98 and moves down with the offset; the right pair
            // starts at 166 and 178 and moves up, so the two sides travel in opposite directions.
            ObjectPool.spriteSheet.drawSprite(graphics, 42, 86 + bounceOffset, 28);
            ObjectPool.spriteSheet.drawSprite(graphics, 45, 98 + bounceOffset, 29);
            ObjectPool.spriteSheet.drawSprite(graphics, 123, 166 - bounceOffset, 28);
            ObjectPool.spriteSheet.drawSprite(graphics, 126, 178 - bounceOffset, 29);
        }
        else if(bounceOffset >= 80)
        {
            // A reversal always sets the step back to 4 in size, ending the faster speed set by a
            // cursor move.
            bounceStep = -4;
            bounceOffset += bounceStep;
        }
        else if(bounceOffset < 0)
        {
            bounceStep = 4;
            bounceOffset += bounceStep;
        }

        // The corners and bars reuse sprite numbers 1 and 18 with bit 15 (32768) and/or bit 14
        // (16384) added, giving 32769, 49153, 16385 and 16402.
        ObjectPool.spriteSheet.drawSprite(graphics, 44, 67, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 44, 187, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 113, 67, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 113, 187, 16385);
        ObjectPool.spriteSheet.drawSprite(graphics, 45, 86, 18);
        ObjectPool.spriteSheet.drawSprite(graphics, 126, 86, 18);
        ObjectPool.spriteSheet.drawSprite(graphics, 45, 180, 16402);
        ObjectPool.spriteSheet.drawSprite(graphics, 126, 180, 16402);

        // Only one action is used per frame. Since the queue holds up to two, a quick double press
        // is handled over two frames.
        int action = pollKey();
        if(action == 4)
        {
            // A cursor move keeps the bounce direction but raises the speed to 8 until the next
            // reversal.
            if(bounceStep < 0)
            {
                bounceStep = -8;
            }
            else
            {
                bounceStep = 8;
            }
            // The cursor stops at menuTopIndex and at 7 rather than wrapping.
            menuCursor--;
            if(menuCursor < menuTopIndex)
            {
                menuCursor = menuTopIndex;
            }
        }
        else if(action == 8)
        {
            if(bounceStep < 0)
            {
                bounceStep = -8;
            }
            else
            {
                bounceStep = 8;
            }
            menuCursor++;
            if(menuCursor >= 8)
            {
                menuCursor = 7;
            }
        }
        else if(action == 16 || action == 262144)
        {
            // The queue is cleared before acting, so the confirming press cannot also be read by
            // the next screen.
            clearInput();
            switch(menuCursor)
            {
            // Resumes play directly; the scene is left exactly as it was.
            case 0:
                gameState = 4;
                break;
            // Out of play this is the new-game entry; in play (inMenu) it resumes. A score above 0
            // in slot 6 counts as an existing save and leads to the overwrite question (state 29).
            // Otherwise score, player and boss state are reset and the story intro (state 18)
            // opens with text 4 at chapter 0.
            case 1:
                if(inMenu)
                {
                    gameState = 4;
                }
                else if(ByteUtil.readSlot(6) > 0)
                {
                    gameState = 29;
                }
                else
                {
                    Actor2.totalScore = 0;
                    Player2.draining = false;
                    Player2.boostActive = false;
                    BossEnemy.shotCount = 0;
                    ratingIndex = 0;
                    gameState = 18;
                    // loadText refills textParams for this text, so the page offset restarts at 0
                    // with it.
                    pageText = ByteUtil.loadText("/res/string.bin", 4, textParams);
                    textScrollOffset = 0;
                    // Dropping the backdrop makes the next screen load it again.
                    background = null;
                    chapterIndex = 0;
                }
                break;
            case 2:
                // In play, entry 2 is the new-game entry. It has the same save check as entry 1
                // out of play, and also resets the scene's event counters and releases the camera.
                if(inMenu)
                {
                    if(ByteUtil.readSlot(6) > 0)
                    {
                        gameState = 29;
                    }
                    else
                    {
                        BossEnemy.shotCount = 0;
                        sceneManager.eventStep = 0;
                        Actor2.totalScore = 0;
                        Player2.draining = false;
                        Player2.boostActive = false;
                        ratingIndex = 0;
                        gameState = 18;
                        pageText = ByteUtil.loadText("/res/string.bin", 4, textParams);
                        textScrollOffset = 0;
                        background = null;
                        chapterIndex = 0;
                        stopCameraTracking();
                    }
                }
                else
                {
                    // Load: loadProgress is reset and the store read again. If slot 6 holds a
                    // score, the scene counters are reset, chapterIndex and totalScore are taken
                    // from slots 0 and 6, and the chapter card (state 15) opens. With no save,
                    // state 26 says so.
                    ObjectPool.loadProgress = 0;
                    background = null;
                    ByteUtil.reload();
                    if(ByteUtil.readSlot(6) > 0)
                    {
                        BossEnemy.shotCount = 0;
                        if(sceneManager != null)
                        {
                            sceneManager.eventStep = 0;
                            sceneManager.eventTimer = 0;
                            sceneManager.waveIndex = 0;
                            sceneManager.waveTimer = 0;
                            sceneManager.spawnCount = 0;
                            sceneManager.spawnTimer = 0;
                        }
                        stopCameraTracking();
                        chapterIndex = ByteUtil.readSlot(0);
                        Actor2.totalScore = ByteUtil.readSlot(6);
                        gameState = 15;
                    }
                    else
                    {
                        gameState = 26;
                    }
                }
                break;
            case 3:
                // In play, entry 3 is load, with the same steps as entry 2 out of play; out of
                // play it is the sound prompt.
                if(inMenu)
                {
                    ObjectPool.loadProgress = 0;
                    background = null;
                    ByteUtil.reload();
                    if(ByteUtil.readSlot(6) > 0)
                    {
                        BossEnemy.shotCount = 0;
                        if(sceneManager != null)
                        {
                            sceneManager.eventStep = 0;
                            sceneManager.eventTimer = 0;
                            sceneManager.waveIndex = 0;
                            sceneManager.waveTimer = 0;
                            sceneManager.spawnCount = 0;
                            sceneManager.spawnTimer = 0;
                        }
                        stopCameraTracking();
                        chapterIndex = ByteUtil.readSlot(0);
                        Actor2.totalScore = ByteUtil.readSlot(6);
                        gameState = 15;
                    }
                    else
                    {
                        gameState = 26;
                    }
                }
                else
                {
                    // soundPromptFromMenu makes the prompt come back to the menu instead of going
                    // on to the title screen.
                    soundPromptFromMenu = true;
                    gameState = 23;
                }
                break;
            case 4:
                // In play, entry 4 is the sound prompt. Out of play its label is the same string
                // as entry 0's, and it starts a new game exactly as entry 1 does.
                if(inMenu)
                {
                    soundPromptFromMenu = true;
                    gameState = 23;
                }
                else if(ByteUtil.readSlot(6) > 0)
                {
                    gameState = 29;
                }
                else
                {
                    Actor2.totalScore = 0;
                    Player2.draining = false;
                    Player2.boostActive = false;
                    BossEnemy.shotCount = 0;
                    ratingIndex = 0;
                    gameState = 18;
                    pageText = ByteUtil.loadText("/res/string.bin", 4, textParams);
                    textScrollOffset = 0;
                    background = null;
                    chapterIndex = 0;
                }
                break;
            case 5:
                // Help and about open the paged text screens 9 and 10 with texts 0 and 1;
                // drawTextScene draws both.
                pageText = ByteUtil.loadText("/res/string.bin", 0, textParams);
                background = null;
                textScrollOffset = 0;
                gameState = 9;
                break;
            case 6:
                pageText = ByteUtil.loadText("/res/string.bin", 1, textParams);
                background = null;
                textScrollOffset = 0;
                gameState = 10;
                break;
            case 7:
                background = null;
                // notifyDestroyed tells the platform the MIDlet has ended; nothing is saved first.
                midlet.notifyDestroyed();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Worker-thread body started from the title screen while state 17 shows the loading screen. It
     * sets up the out-of-play menu, and startNewSession switches to state 2 when it is done.
     */
    private void openMenuFromTitle()
    {
        inMenu = false;
        startNewSession();
    }

    /**
     * Resets the boss shot count, the scene's event counters, the camera and the player flags;
     * drawContinueScreen uses it before a revive or a return to the menu. healthBarWidth goes back
     * to 68 whenever a player exists.
     */
    private void clearSession()
    {
        BossEnemy.shotCount = 0;
        if(sceneManager != null)
        {
            sceneManager.eventStep = 0;
            sceneManager.eventTimer = 0;
            sceneManager.waveIndex = 0;
            sceneManager.waveTimer = 0;
            sceneManager.spawnCount = 0;
            sceneManager.spawnTimer = 0;
        }
        stopCameraTracking();
        if(sceneManager.player != null)
        {
            Player2.healthBarWidth = 68;
            Player2.draining = false;
            Player2.boostActive = false;
        }
    }

    /**
     * Worker-thread body that starts a chapter. It frees the menu images, resets player and boss
     * state and switches the menu to its in-play layout. It then zeroes checkpoint slots 2 and 4,
     * so a revive before any new checkpoint restarts the chapter, and builds the scene with
     * enterScene, which sets gameState to 4 when it finishes.
     */
    private void loadChapterScene()
    {
        background = null;
        titleImage = null;
        captionImage = null;
        Player2.canUse = false;
        Player2.boostActive = false;
        Player2.draining = false;
        BossEnemy.shotCount = 0;
        inMenu = true;
        menuItems[0] = "";
        menuItems[1] = "\u8fd4\u56de\u6e38\u620f";
        menuItems[2] = "\u65b0\u6e38\u620f";
        menuItems[3] = "\u8f7d\u5165\u6e38\u620f";
        menuItems[4] = "\u58f0\u97f3\u8bbe\u7f6e";
        menuItems[5] = "\u5e2e\u52a9";
        menuItems[6] = "\u5173\u4e8e";
        menuItems[7] = "\u9000\u51fa";
        menuItems[8] = "\u58f0\u97f3 \u5173";
        Player3.flagTaken = false;
        stopCameraTracking();
        ByteUtil.writeSlot(2, 0);
        ByteUtil.writeSlot(4, 0);
        enterScene(chapterIndex);
    }

    /**
     * Paged help or about text, states 9 and 10. It draws the framed panel, shows the next-page
     * key only when textParams[0] exceeds textParams[1], turns pages on 262144 and returns to the
     * menu on 524288.
     */
    private void drawTextScene(javax.microedition.lcdui.Graphics graphics)
    {
        if(background == null)
        {
            try
            {
                background = ByteUtil.loadImage("/res/img.bin", 0);
            }
            catch(Exception exception)
            {
                System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
            }
        }
        graphics.drawImage(background, 0, 0, 0);

        boolean hasMore = textParams[0] > textParams[1];
        ByteUtil.drawPageBackKeys(graphics, 176, 220, hasMore, true);

        graphics.setClip(12, 13, 151, 173);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);
        // mirrored edges
        graphics.setClip(27, 12, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 12, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 13, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 14, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 15, 122, 1);
        graphics.setClip(10, 30, 4, 148);
        graphics.setColor(18432);
        graphics.fillRect(10, 30, 1, 148);
        graphics.setColor(7460390);
        graphics.fillRect(11, 30, 1, 148);
        graphics.setColor(36864);
        graphics.fillRect(12, 30, 1, 148);
        graphics.setColor(3211336);
        graphics.fillRect(13, 30, 1, 148);
        graphics.setClip(27, 184, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 184, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 185, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 186, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 187, 122, 1);
        graphics.setClip(162, 30, 4, 148);
        graphics.setColor(18432);
        graphics.fillRect(165, 30, 1, 148);
        graphics.setColor(7460390);
        graphics.fillRect(164, 30, 1, 148);
        graphics.setColor(36864);
        graphics.fillRect(163, 30, 1, 148);
        graphics.setColor(3211336);
        graphics.fillRect(162, 30, 1, 148);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 10, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 10, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 170, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 170, 16385);
        graphics.setColor(135, 112, 83);
        graphics.setClip(0, 0, 176, 220);

        // When drawPaged returns true, the page key sends the offset back to 0; otherwise it adds
        // the step textParams[1]. Example: with a step of 8, offsets run 0, 8, 16 and back to 0 if
        // the page at 16 returns true.
        boolean end = ByteUtil.drawPaged(graphics, pageText, textScrollOffset,
                                         textParams[1], textParams[2], textParams[3], textParams[4], 20);

        int action = pollKey();
        if(action == 262144)
        {
            if(end)
            {
                textScrollOffset = 0;
            }
            else
            {
                textScrollOffset += textParams[1];
            }
            clearInput();
        }
        else if(action == 524288)
        {
            // Leaving resets the bounce, so the menu animation starts again from offset 0 with
            // step 4.
            textScrollOffset = 0;
            gameState = 2;
            bounceOffset = 0;
            bounceStep = 4;
            pageText = null;
            clearInput();
        }
    }

    /**
     * Chapter-start dialogue, state 14, drawn over the backdrop. drawChapterTitle sends only
     * chapters 0, 3 and 4 here, and those are the only chapters with a drawing case. Each confirm
     * either moves the reveal on by 2 or, once drawWrappedText reports the line complete, loads
     * the next line. After the last line the chapter is built on a worker thread.
     */
    private void drawPreLevelDialogue(javax.microedition.lcdui.Graphics graphics)
    {
        boolean done = false;
        if(background == null)
        {
            try
            {
                background = ByteUtil.loadImage("/res/img.bin", 0);
            }
            catch(Exception exception)
            {
                System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
            }
        }
        graphics.drawImage(background, 0, 0, 0);

        graphics.setClip(12, 98, 151, 85);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);

        // face-plate
        graphics.setColor(7536822);
        // The name plate is a filled rectangle with its four corner pixels painted black (colour
        // 0).
        graphics.fillRect(26, 106, 58, 16);
        graphics.setColor(0);
        graphics.fillRect(26, 106, 1, 1);
        graphics.fillRect(83, 106, 1, 1);
        graphics.fillRect(26, 121, 1, 1);
        graphics.fillRect(83, 121, 1, 1);

        graphics.setClip(27, 98, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 98, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 99, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 100, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 101, 122, 1);
        graphics.setClip(10, 116, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(10, 116, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(11, 116, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(12, 116, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(13, 116, 1, 52);
        graphics.setClip(27, 182, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 182, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 183, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 184, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 185, 122, 1);
        graphics.setClip(162, 116, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(165, 116, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(164, 116, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(163, 116, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(162, 116, 1, 52);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 96, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 96, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 168, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 168, 16385);
        ObjectPool.spriteSheet.drawSprite(graphics, 134, 166, 17);

        // The three cases differ only in which speakers get a portrait; the name and body are
        // drawn for every speaker. A speaker is recognised by exact string comparison of
        // speakerName with a fixed name.
        switch(chapterIndex)
        {
        case 0:
        {
            graphics.setClip(12, 98, 151, 85);
            // Body lines are spaced by the font height plus 2 and start one such line below the
            // name at y 108.
            int lineHeight = graphics.getFont().getHeight() + 2;
            ByteUtil.drawText(graphics, speakerName, 31, 108, 20, 15360, 16580429);
            done = ByteUtil.drawWrappedText(graphics, dialogueBody, textRevealOffset,
                                            2, 17, 108 + lineHeight, 150, lineHeight, true, 15360, 16580429);
            if(speakerName.compareTo("\u591a\u7eb3\u6cf0\u7f57") == 0)
            {
                // Animation 33 is loaded before get is called and is drawn with the frame number
                // taken from the script line.
                Animation.load(33, 0);
                Animation portrait = Animation.get(33);
                portrait.draw(graphics, 48, 98, speakerFrame, 0, 0);
                ObjectPool.spriteSheet.drawSprite(graphics, 68, 91, 13);
            }
            break;
        }
        case 3:
        {
            graphics.setClip(12, 98, 151, 85);
            int lineHeight = graphics.getFont().getHeight() + 2;
            ByteUtil.drawText(graphics, speakerName, 31, 108, 20, 15360, 16580429);
            done = ByteUtil.drawWrappedText(graphics, dialogueBody, textRevealOffset,
                                            2, 17, 108 + lineHeight, 150, lineHeight, true, 15360, 16580429);
            if(speakerName.compareTo("\u591a\u7eb3\u6cf0\u7f57") == 0)
            {
                Animation.load(33, 0);
                Animation portrait = Animation.get(33);
                portrait.draw(graphics, 48, 98, speakerFrame, 0, 0);
                ObjectPool.spriteSheet.drawSprite(graphics, 68, 91, 13);
            }
            if(speakerName.compareTo("\u6765\u6602\u90a3\u591a") == 0)
            {
                Animation.load(34, 0);
                Animation portrait = Animation.get(34);
                // The second portrait stands on the right at x 118, and its frame is passed with
                // the sign bit (0x80000000) set on top of the script's frame number.
                portrait.draw(graphics, 118, 98, (speakerFrame | 0x80000000), 0, 0);
                ObjectPool.spriteSheet.drawSprite(graphics, 99, 91, 32781);
            }
            break;
        }
        case 4:
        {
            graphics.setClip(12, 98, 151, 85);
            int lineHeight = graphics.getFont().getHeight() + 2;
            ByteUtil.drawText(graphics, speakerName, 31, 108, 20, 15360, 16580429);
            done = ByteUtil.drawWrappedText(graphics, dialogueBody, textRevealOffset,
                                            2, 17, 108 + lineHeight, 150, lineHeight, true, 15360, 16580429);
            if(speakerName.compareTo("\u591a\u7eb3\u6cf0\u7f57") == 0)
            {
                Animation.load(33, 0);
                Animation portrait = Animation.get(33);
                portrait.draw(graphics, 48, 98, speakerFrame, 0, 0);
                ObjectPool.spriteSheet.drawSprite(graphics, 68, 91, 13);
            }
            if(speakerName.compareTo("\u65af\u666e\u6797\u7279") == 0)
            {
                ObjectPool.sceneSprite.drawSprite(graphics, 84, 35, 32768);
                ObjectPool.spriteSheet.drawSprite(graphics, 99, 91, 32781);
            }
            break;
        }
        default:
            break;
        }

        int action = pollKey();
        if(action == 16 || action == 262144)
        {
            // done comes from this frame's drawWrappedText call, so a confirm on an unfinished
            // line only adds 2 to the reveal position.
            if(done)
            {
                textRevealOffset = 0;
                dialogueIndex++;
                currentLine = ByteUtil.getLine(dialogueList, dialogueIndex);

                if(chapterIndex != 4)
                {
                    if(currentLine != null)
                    {
                        speakerName = ByteUtil.getSpeaker(currentLine);
                        speakerFrame = ByteUtil.getFrame(currentLine);
                        dialogueBody = ByteUtil.getBody(currentLine);
                        // Returning keeps the loading steps below from running while lines remain.
                        return;
                    }
                }
                else if(dialogueIndex < 3 && currentLine != null)
                {
                    speakerName = ByteUtil.getSpeaker(currentLine);
                    speakerFrame = ByteUtil.getFrame(currentLine);
                    dialogueBody = ByteUtil.getBody(currentLine);
                    return;
                }

                dialogueList = null;
                currentLine = null;
                speakerName = null;
                dialogueBody = null;
                if(chapterIndex == 4)
                {
                    // Setting Player3.stage to 1 selects the stage 1 block of drawDialogueScene.
                    Player3.stage = 1;
                }
                ObjectPool.loadProgress = 0;
                // State 17 shows the progress bar while the thread builds the scene; enterScene
                // sets gameState to 4 from that thread when it is done.
                gameState = 17;
                Thread thread = new Thread() {
                    public final void run()
                    {
                        loadChapterScene();
                    }
                };
                thread.start();
            }
            else
            {
                textRevealOffset += 2;
            }
        }

        // press-5-to-continue banner, alternating via frame counter
        if(GameMIDlet.frameCount % 5 == 1)
        {
            // On one frame in five the sprite is drawn one pixel lower (190 + 1), so it bobs.
            ObjectPool.spriteSheet.drawSprite(graphics, 5, 190 + GameMIDlet.frameCount % 5, 2);
        }
        else
        {
            ObjectPool.spriteSheet.drawSprite(graphics, 5, 190, 2);
        }

        graphics.setClip(0, 0, 176, 220);
        // The caption is drawn on three frames out of every five, so it blinks.
        if(GameMIDlet.frameCount % 5 == 0 || GameMIDlet.frameCount % 5 == 1 || GameMIDlet.frameCount % 5 == 2)
        {
            ByteUtil.drawText(graphics, "\u63095\u952e\u7ee7\u7eed", 88, 218, 33, 15360, 16580429);
        }
    }

    /**
     * Chapter card, state 15, showing chapterIndex + 1, so index 0 shows 1. On confirm, chapters
     * 0, 3 and 4 load their script and go to the dialogue screen (state 14). Other chapters open
     * the story intro (state 18) with their own text, and its skip key then builds the chapter.
     */
    private void drawChapterTitle(javax.microedition.lcdui.Graphics graphics)
    {
        if(advanceChapterPending)
        {
            // A pending advance is applied before drawing, so the card already shows the new
            // chapter number.
            advanceChapter();
        }

        if(background == null)
        {
            try
            {
                background = ByteUtil.loadImage("/res/img.bin", 0);
            }
            catch(Exception exception)
            {
                System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
            }
        }
        graphics.drawImage(background, 0, 0, 0);

        graphics.setClip(12, 89, 151, 30);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);

        graphics.setClip(27, 88, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 88, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 89, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 90, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 91, 122, 1);
        graphics.setClip(27, 118, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 118, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 119, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 120, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 121, 122, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 86, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 104, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 86, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 104, 16385);

        graphics.setClip(0, 0, 176, 220);
        ByteUtil.drawText(graphics, "\u7b2c " + (chapterIndex + 1) + " \u7ae0", 88, 98, 17, 15360, 16580429);

        if(GameMIDlet.frameCount % 5 == 0 || GameMIDlet.frameCount % 5 == 1 || GameMIDlet.frameCount % 5 == 2)
        {
            ByteUtil.drawText(graphics, "\u63095\u952e\u7ee7\u7eed", 88, 218, 33, 15360, 16580429);
        }

        int action = pollKey();
        if(action == 16 || action == 262144)
        {
            if(chapterIndex == 0 || chapterIndex == 3 || chapterIndex == 4)
            {
                dialogueIndex = 0;
                dialogueList = ByteUtil.loadDialogue(dialogueResourcePath, chapterIndex);
                // The first line is split at once, so drawPreLevelDialogue has a speaker, frame
                // and body on its first frame.
                currentLine = ByteUtil.getLine(dialogueList, dialogueIndex);
                speakerName = ByteUtil.getSpeaker(currentLine);
                speakerFrame = ByteUtil.getFrame(currentLine);
                dialogueBody = ByteUtil.getBody(currentLine);
                gameState = 14;
            }
            else
            {
                if(chapterIndex == 7)
                {
                    // Chapter 7 sets Player3.stage to 2, which selects the last block of
                    // drawDialogueScene.
                    Player3.stage = 2;
                }
                ObjectPool.loadProgress = 0;
                gameState = 18;
                // Chapters 1, 2, 5, 6 and 7 use texts 3, 5, 6, 7 and 8. Any other index keeps
                // whatever pageText and textParams already hold.
                switch(chapterIndex)
                {
                case 1:
                    pageText = ByteUtil.loadText("/res/string.bin", 3, textParams);
                    textScrollOffset = 0;
                    break;
                case 2:
                    pageText = ByteUtil.loadText("/res/string.bin", 5, textParams);
                    textScrollOffset = 0;
                    break;
                case 5:
                    pageText = ByteUtil.loadText("/res/string.bin", 6, textParams);
                    textScrollOffset = 0;
                    break;
                case 6:
                    pageText = ByteUtil.loadText("/res/string.bin", 7, textParams);
                    textScrollOffset = 0;
                    break;
                case 7:
                    pageText = ByteUtil.loadText("/res/string.bin", 8, textParams);
                    textScrollOffset = 0;
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Yes/no sound question, state 23, used both at boot and from the menu. 262144 turns sound on
     * and 524288 turns it off; any other action leaves the prompt showing.
     */
    private void drawSoundPrompt(javax.microedition.lcdui.Graphics graphics)
    {
        // The fill is 400 rows tall, past the 220-pixel screen height.
        ByteUtil.drawFill(graphics, 0, 0, 176, 400, 0);

        ByteUtil.drawYesNoKeys(graphics, 176, 220, true, true);
        graphics.setColor(16580429);

        // During boot (splashPending) the panel is left out, and only the question and the keys
        // are drawn.
        if(!splashPending)
        {
            graphics.setClip(12, 89, 151, 30);
            // 8242 does not fit in 12 bits, so with alpha 12 the packed value is 0xE032. The
            // colour's top bits raise the alpha nibble to 14, so this panel is more opaque than
            // the 515 panels elsewhere.
            fillPixelBuffer(8242, 12);
            drawPixelBuffer(graphics, 220, 3479370, 1);

            graphics.setClip(27, 88, 122, 4);
            graphics.setColor(18432);
            graphics.fillRect(27, 88, 122, 1);
            graphics.setColor(7460390);
            graphics.fillRect(27, 89, 122, 1);
            graphics.setColor(36864);
            graphics.fillRect(27, 90, 122, 1);
            graphics.setColor(3211336);
            graphics.fillRect(27, 91, 122, 1);
            graphics.setClip(27, 118, 122, 4);
            graphics.setColor(3211336);
            graphics.fillRect(27, 118, 122, 1);
            graphics.setColor(36864);
            graphics.fillRect(27, 119, 122, 1);
            graphics.setColor(7460390);
            graphics.fillRect(27, 120, 122, 1);
            graphics.setColor(18432);
            graphics.fillRect(27, 121, 122, 1);
            ObjectPool.spriteSheet.drawSprite(graphics, 8, 86, 32769);
            ObjectPool.spriteSheet.drawSprite(graphics, 8, 104, 49153);
            ObjectPool.spriteSheet.drawSprite(graphics, 149, 86, 1);
            ObjectPool.spriteSheet.drawSprite(graphics, 149, 104, 16385);
        }

        graphics.setClip(0, 0, 176, 220);
        ByteUtil.drawText(graphics, "\u662f\u5426\u5f00\u542f\u97f3\u6548", 88, 98, 17, 15360, 16580429);

        int action = pollKey();
        boolean changed = false;
        switch(action)
        {
        case 262144:
            soundEnabled = true;
            changed = true;
            break;
        case 524288:
            soundEnabled = false;
            changed = true;
            break;
        default:
            break;
        }

        // The sound bank is loaded or closed once per answer, never on frames without one.
        if(changed)
        {
            if(soundEnabled)
            {
                ByteUtil.loadSounds(10, "/res/sound.bin");
            }
            else
            {
                ByteUtil.closeSounds(10);
            }

            if(soundPromptFromMenu)
            {
                soundPromptFromMenu = false;
                gameState = 2;
                bounceOffset = 0;
                bounceStep = 4;
            }
            else
            {
                // At boot, music 0 starts only if sound was turned on, and the title screen (state
                // 24) follows either way.
                if(soundEnabled)
                {
                    ByteUtil.playMusic(0, -1);
                }
                gameState = 24;
            }
            clearInput();
        }
    }

    /**
     * Taunt overlay, state 7, drawn over the scene, which is rendered but not updated. Confirming
     * moves on to the continue screen (state 25).
     */
    private void drawBossTaunt(javax.microedition.lcdui.Graphics graphics)
    {
        sceneManager.render(graphics);

        if(GameMIDlet.frameCount % 5 == 1)
        {
            ObjectPool.spriteSheet.drawSprite(graphics, 5, 190 + GameMIDlet.frameCount % 5, 2);
        }
        else
        {
            ObjectPool.spriteSheet.drawSprite(graphics, 5, 190, 2);
        }

        ObjectPool.bannerSprite.drawSprite(graphics, 49, 22, 0);

        graphics.setClip(12, 98, 151, 85);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);

        graphics.setClip(27, 98, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 98, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 99, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 100, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 101, 122, 1);
        graphics.setClip(10, 116, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(10, 116, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(11, 116, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(12, 116, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(13, 116, 1, 52);
        graphics.setClip(27, 182, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 182, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 183, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 184, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 185, 122, 1);
        graphics.setClip(162, 116, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(165, 116, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(164, 116, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(163, 116, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(162, 116, 1, 52);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 96, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 96, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 168, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 168, 16385);

        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16580429);
        // Both lines are moved up by textScrollY. The first is centred on x 88; the second starts
        // at x 23.
        ByteUtil.drawText(graphics, "\u54c8\u54c8\u54c8\uff0c\u8fd8\u591f\u80c6\u6765\u6311\u6218\u6211",
                          88, 108 - textScrollY, 17, 15360, 16580429);
        ByteUtil.drawText(graphics, "\u4e48\uff1f\u4f60\u5dee\u5f97\u592a\u8fdc\u4e86\uff01",
                          23, 124 - textScrollY, 0, 15360, 16580429);

        int action = pollKey();
        if(action == 16 || action == 262144)
        {
            // one step down the result screen's rating for each defeat
            ratingIndex++;
            gameState = 25;
        }
    }

    // every pixel is one 4444 ARGB short: alpha in the top nibble, colour below
    public final void fillPixelBuffer(int color, int alpha)
    {
        // Example: colour 515 (0x203) with alpha 12 packs to 0xC203. The cast to short keeps those
        // 16 bits even though the int value 49667 is above Short.MAX_VALUE. A colour wider than 12
        // bits spills into the alpha nibble.
        int packed = (alpha << 12) | color;
        for(int i = 0; i < pixelBuffer.length; i++)
        {
            pixelBuffer[i] = (short) packed;
        }
    }

    /**
     * Stamps the 176 by 20 strip down the screen using Nokia DirectGraphics in
     * TYPE_USHORT_4444_ARGB format (4444) with transparency on. Each chunk reads the buffer from
     * offset 0, so every 20-row block repeats the same pixels. Callers set a clip first, which
     * limits the fill to their panel. A height of 220 gives 11 full chunks.
     */
    public final void drawPixelBuffer(javax.microedition.lcdui.Graphics graphics, int height, int color, int alpha)
    {
        com.nokia.mid.ui.DirectGraphics dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(graphics);
        int rowChunk = 20;

        for(int y = 0; y < height; y = y + 20)
        {
            // Shortens the last chunk when height is not a multiple of 20; for example, height 50
            // draws 20, 20 and then 10 rows.
            if(y + rowChunk > height)
            {
                rowChunk = height - y;
            }
            dg.drawPixels(pixelBuffer, true, 0, 176, 0, y, 176, rowChunk, 0, 4444);
        }
    }

    /**
     * Called from openMenuFromTitle once the title is dismissed. It clears the object pool and
     * opens the menu with entry 1 selected.
     */
    private void startNewSession()
    {
        clearInput();
        // Pooled objects are reset so the menu starts without a live scene.
        ObjectPool.resetAll();
        stopCameraTracking();
        chapterIndex = 0;
        // Clearing levelLoaded makes the next enterScene create a scene instead of restarting the
        // old one.
        levelLoaded = false;
        menuTopIndex = 1;
        menuCursor = 1;
        gameState = 2;
        bounceOffset = 0;
        bounceStep = 4;
    }

    /**
     * Builds or reuses the scene for sceneIndex, enters it and switches to play; it runs on a
     * loader thread. If a scene exists with the same stage id it is stopped and entered again;
     * otherwise the old one is disposed and ObjectPool.create makes a new one. An exception
     * outside the enter call is printed and leaves gameState unchanged, so the loading screen
     * stays up.
     */
    private void enterScene(int sceneIndex)
    {
        loadFinished = false;
        try
        {
            if(levelLoaded)
            {
                if(ObjectPool.currentStageId == sceneIndex)
                {
                    sceneManager.stop();
                }
                else
                {
                    // markUnused and StagePool.releaseAll run before the new scene is created, and
                    // releaseUnused and StagePool.loadAll after it, so create sits between each
                    // pair.
                    Animation.markUnused();
                    StagePool.releaseAll();
                    sceneManager.dispose();
                    sceneManager = ObjectPool.create(this, sceneIndex);
                    debugStep = 10;
                    Animation.releaseUnused();
                    StagePool.loadAll();
                    debugStep = 11;
                }
            }
            else
            {
                sceneManager = ObjectPool.create(this, sceneIndex);
            }

            // A failure inside enter is printed but still counts as loaded, so play starts with
            // whatever the scene had set up.
            try
            {
                debugStep = 12;
                sceneManager.enter();
                debugStep = 13;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }

            levelLoaded = true;
            loadFinished = true;

            if(loadFinished)
            {
                gameState = 4;
                // Only the held-key field is cleared; presses queued during loading stay in the
                // queue.
                resetKeyAction();
                debugStep = 14;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Opens the pause menu, but only from play (state 4). It switches the labels to the in-play
     * layout with entry 0 blank, resets the bounce and empties the queue. menuCursor keeps its
     * previous value.
     */
    public final void openGameMenu()
    {
        if(gameState == 4)
        {
            inMenu = true;
            menuItems[0] = "";
            menuItems[1] = "\u8fd4\u56de\u6e38\u620f";
            menuItems[2] = "\u65b0\u6e38\u620f";
            menuItems[3] = "\u8f7d\u5165\u6e38\u620f";
            menuItems[4] = "\u58f0\u97f3\u8bbe\u7f6e";
            menuItems[5] = "\u5e2e\u52a9";
            menuItems[6] = "\u5173\u4e8e";
            menuItems[7] = "\u9000\u51fa";
            menuItems[8] = "\u58f0\u97f3 \u5173";
            gameState = 2;
            bounceOffset = 0;
            bounceStep = 4;
            clearInput();
        }
    }

    /**
     * Boot route into the sound prompt; splashPending marks the prompt as part of boot.
     */
    public final void openSoundPrompt()
    {
        gameState = 23;
        splashPending = true;
    }

    public final void openSaveStore()
    {
        // Opens store 12 and reads its slots. drawLogoStage calls this in stage 0.
        ByteUtil.openStore(12);
        ByteUtil.reload();
    }

    /**
     * Sends one frame to the screen for gameState; values without a case draw nothing. Any
     * exception from a screen is printed with the state and swallowed, so paint returns normally
     * and the next frame tries again.
     */
    public final void paintState(javax.microedition.lcdui.Graphics graphics)
    {
        try
        {
            switch(gameState)
            {
            case 0:
                drawLogoStage(graphics);
                break;

            case 2:
                drawMainMenu(graphics);
                break;

            case 4:
                // In play the scene is updated and then rendered once per paint, so game speed
                // follows the paint rate.
                debugStep = 30;
                sceneManager.update();
                debugStep = 31;
                sceneManager.render(graphics);
                debugStep = 32;
                break;

            case 7:
                drawBossTaunt(graphics);
                break;

            case 9:
            case 10:
                drawTextScene(graphics);
                break;

            case 13:
                drawGameOver(graphics);
                break;

            case 14:
                drawPreLevelDialogue(graphics);
                break;

            case 15:
                drawChapterTitle(graphics);
                break;

            case 16:
                drawTransition(graphics);
                break;

            case 17:
                drawLoading(graphics);
                break;

            case 18:
                drawStoryIntro(graphics);
                break;

            case 19:
                drawNeedCard(graphics);
                break;

            case 20:
                drawDialogueScene(graphics);
                break;

            case 21:
                drawLevelResult(graphics);
                break;

            case 22:
                drawTutorial(graphics);
                break;

            case 23:
                drawSoundPrompt(graphics);
                break;

            case 24:
                drawTitleScreen(graphics);
                break;

            case 25:
                drawContinueScreen(graphics);
                break;

            case 26:
                drawNoSaveScreen(graphics);
                break;

            case 28:
                drawCautionScreen(graphics);
                break;

            case 29:
                drawOverwriteConfirm(graphics);
                break;

            case 30:
                drawStoryText(graphics);
                break;

            default:
                break;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("Exception: painting err: _state = " + gameState + "  info = " + exception);
        }
    }

    /**
     * Paged story text, state 30, drawn in the same framed panel as the help screens. 262144 turns
     * pages; 524288 goes on to the level result (state 21) instead of the menu.
     */
    private void drawStoryText(javax.microedition.lcdui.Graphics graphics)
    {
        if(background == null)
        {
            try
            {
                background = ByteUtil.loadImage("/res/img.bin", 0);
            }
            catch(Exception exception)
            {
                System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
            }
        }
        graphics.drawImage(background, 0, 0, 0);

        boolean hasMore = textParams[0] > textParams[1];
        ByteUtil.drawPageBackKeys(graphics, 176, 220, hasMore, true);

        graphics.setClip(12, 13, 151, 173);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);

        graphics.setClip(27, 12, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 12, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 13, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 14, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 15, 122, 1);
        graphics.setClip(10, 30, 4, 148);
        graphics.setColor(18432);
        graphics.fillRect(10, 30, 1, 148);
        graphics.setColor(7460390);
        graphics.fillRect(11, 30, 1, 148);
        graphics.setColor(36864);
        graphics.fillRect(12, 30, 1, 148);
        graphics.setColor(3211336);
        graphics.fillRect(13, 30, 1, 148);
        graphics.setClip(27, 184, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 184, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 185, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 186, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 187, 122, 1);
        graphics.setClip(162, 30, 4, 148);
        graphics.setColor(18432);
        graphics.fillRect(165, 30, 1, 148);
        graphics.setColor(7460390);
        graphics.fillRect(164, 30, 1, 148);
        graphics.setColor(36864);
        graphics.fillRect(163, 30, 1, 148);
        graphics.setColor(3211336);
        graphics.fillRect(162, 30, 1, 148);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 10, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 10, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 170, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 170, 16385);

        graphics.setColor(135, 112, 83);
        graphics.setClip(0, 0, 176, 220);

        boolean end = ByteUtil.drawPaged(graphics, pageText, textScrollOffset,
                                         textParams[1], textParams[2], textParams[3], textParams[4], 20);
        int action = pollKey();
        if(action == 262144)
        {
            if(end)
            {
                textScrollOffset = 0;
            }
            else
            {
                textScrollOffset += textParams[1];
            }
            clearInput();
        }
        else if(action == 524288)
        {
            pageText = null;
            gameState = 21;
            clearInput();
        }
    }

    /**
     * Asks before a new game replaces a save (state 29). 524288 goes back to the menu. 262144
     * resets score, rating, player and scene counters and opens the story intro from chapter 0.
     * Nothing is written to the store here, so slot 6 keeps the old score until drawLevelResult
     * writes it again.
     */
    private void drawOverwriteConfirm(javax.microedition.lcdui.Graphics graphics)
    {
        if(background == null)
        {
            try
            {
                background = ByteUtil.loadImage("/res/img.bin", 0);
            }
            catch(Exception exception)
            {
                System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
            }
        }
        graphics.drawImage(background, 0, 0, 0);

        ByteUtil.drawYesNoKeys(graphics, 176, 220, true, true);

        graphics.setClip(12, 89, 151, 30);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);
        graphics.setClip(27, 88, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 88, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 89, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 90, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 91, 122, 1);
        graphics.setClip(27, 118, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 118, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 119, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 120, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 121, 122, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 86, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 104, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 86, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 104, 16385);

        graphics.setClip(0, 0, 176, 220);
        ByteUtil.drawText(graphics, "\u662f\u5426\u8986\u76d6\u5b58\u6863", 88, 98, 17, 15360, 16580429);

        int action = pollKey();
        switch(action)
        {
        case 524288:
            gameState = 2;
            bounceOffset = 0;
            bounceStep = 4;
            break;
        case 262144:
            // overwrite: restart fresh
            Actor2.totalScore = 0;
            ratingIndex = 0;
            gameState = 18;
            pageText = ByteUtil.loadText("/res/string.bin", 4, textParams);
            textScrollOffset = 0;
            background = null;
            chapterIndex = 0;
            Player2.draining = false;
            Player2.boostActive = false;
            BossEnemy.shotCount = 0;
            if(sceneManager != null)
            {
                sceneManager.eventStep = 0;
                sceneManager.eventTimer = 0;
                sceneManager.waveIndex = 0;
                sceneManager.waveTimer = 0;
                sceneManager.spawnCount = 0;
                sceneManager.spawnTimer = 0;
            }
            stopCameraTracking();
            break;
        default:
            break;
        }
    }

    /**
     * Screen wipe, state 16, started by startTransition. Four bars close in from the edges over
     * the rendered scene, the player is teleported while the screen is covered, then the bars open
     * and play resumes. No colour is set here, so the bars use whatever colour render left on the
     * Graphics.
     */
    private void drawTransition(javax.microedition.lcdui.Graphics graphics)
    {
        transitionPending = false;

        sceneManager.render(graphics);
        graphics.setClip(0, 0, 176, 220);
        // The cast requires the scene's player to be a Player2; it is used only on the frame the
        // screen becomes covered.
        Player2 player = (Player2) sceneManager.player;

        int side = 0;
        if(transitionTimer >= 0)
        {
            // The timer is increased before drawing, so the first frame shows bars of 11 and 8
            // pixels. At timer 10 the top and bottom bars reach 110 each and cover the 220 rows,
            // while the side bars reach 80 each, 160 of the 176 columns; at 11 every pixel is
            // covered and this phase ends.
            transitionTimer++;
            graphics.fillRect(0, 0, 176, transitionTimer * 11);
            graphics.fillRect(0, 0, transitionTimer * 8, 220);
            graphics.fillRect(0, 220 - transitionTimer * 11, 176, transitionTimer * 11);
            graphics.fillRect(176 - transitionTimer * 8, 0, transitionTimer * 8, 220);

            if(transitionTimer > 10)
            {
                // A timer of -1 switches to the opening branch on the next frame. The teleport
                // happens on this fully covered frame.
                transitionTimer = -1;
                transitionStep = 11;
                player.setState(35);
                player.teleportTo(pendingTargetX, pendingTargetY, pendingDirection);
            }
        }
        else
        {
            // Opening mirrors closing, starting from step 11: the first opening frame draws step
            // 10, and step 0 draws nothing and hands back to play (state 4), so opening takes 11
            // frames.
            transitionStep--;
            graphics.fillRect(0, 0, 176, transitionStep * 11);
            graphics.fillRect(0, 0, transitionStep * 8, 220);
            graphics.fillRect(0, 220 - transitionStep * 11, 176, transitionStep * 11);
            graphics.fillRect(176 - transitionStep * 8, 0, transitionStep * 8, 220);

            if(transitionStep < 1)
            {
                transitionStep = 0;
                gameState = 4;
            }
        }
    }

    /**
     * Warning overlay, state 28, with the portrait. The scene is rendered but not updated, so play
     * stays frozen until confirm returns to state 4.
     */
    private void drawCautionScreen(javax.microedition.lcdui.Graphics graphics)
    {
        sceneManager.render(graphics);
        graphics.setClip(12, 98, 151, 85);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);

        graphics.setClip(27, 98, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 98, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 99, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 100, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 101, 122, 1);
        graphics.setClip(10, 116, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(10, 116, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(11, 116, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(12, 116, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(13, 116, 1, 52);
        graphics.setClip(27, 182, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 182, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 183, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 184, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 185, 122, 1);
        graphics.setClip(162, 116, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(165, 116, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(164, 116, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(163, 116, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(162, 116, 1, 52);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 96, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 96, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 168, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 168, 16385);
        Animation.load(33, 0);
        Animation portrait = Animation.get(33);
        portrait.draw(graphics, 88, 98, 0, 0, 0);

        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16580429);
        ByteUtil.drawText(graphics, "\u6ce8\u610f\uff0c\u6709\u57cb\u4f0f", 88, 128, 17, 15360, 16580429);

        int action = pollKey();
        if(action == 16 || action == 262144)
        {
            gameState = 4;
        }
    }

    /**
     * Ending screen, state 13, reached from the final result. Confirming restores the out-of-play
     * menu layout and returns to the menu.
     */
    private void drawGameOver(javax.microedition.lcdui.Graphics graphics)
    {
        if(background == null)
        {
            try
            {
                background = ByteUtil.loadImage("/res/img.bin", 0);
            }
            catch(Exception exception)
            {
                System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
            }
        }
        graphics.drawImage(background, 0, 0, 0);

        // The panel uses the same four-line frame as the other screens, placed here between y 60
        // and 107.
        graphics.setClip(12, 61, 151, 45);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);

        graphics.setClip(27, 60, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 60, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 61, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 62, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 63, 122, 1);
        graphics.setClip(10, 78, 4, 15);
        graphics.setColor(18432);
        graphics.fillRect(10, 78, 1, 15);
        graphics.setColor(7460390);
        graphics.fillRect(11, 78, 1, 15);
        graphics.setColor(36864);
        graphics.fillRect(12, 78, 1, 15);
        graphics.setColor(3211336);
        graphics.fillRect(13, 78, 1, 15);
        graphics.setClip(27, 104, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 104, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 105, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 106, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 107, 122, 1);
        graphics.setClip(162, 78, 4, 15);
        graphics.setColor(18432);
        graphics.fillRect(165, 78, 1, 15);
        graphics.setColor(7460390);
        graphics.fillRect(164, 78, 1, 15);
        graphics.setColor(36864);
        graphics.fillRect(163, 78, 1, 15);
        graphics.setColor(3211336);
        graphics.fillRect(162, 78, 1, 15);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 58, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 90, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 58, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 90, 16385);

        graphics.setClip(0, 0, 176, 220);
        ByteUtil.drawText(graphics, "\u795d\u60a8\u6109\u5feb", 88, 86, 17, 15360, 16580429);
        ByteUtil.drawText(graphics, "\u6e38\u620f\u7ed3\u675f", 88, 70, 17, 15360, 16580429);
        ByteUtil.drawText(graphics, "\u63095\u952e\u8fd4\u56de", 88, 218, 33, 15360, 16580429);

        int action = pollKey();
        if(action == 16 || action == 262144)
        {
            // Clearing inMenu puts the menu's selection switch back into the out-of-play meanings
            // that match the labels restored below.
            inMenu = false;
            menuItems[0] = "\u8fd4\u56de\u6e38\u620f";
            menuItems[1] = "\u65b0\u6e38\u620f";
            menuItems[2] = "\u8f7d\u5165\u6e38\u620f";
            menuItems[3] = "\u58f0\u97f3\u8bbe\u7f6e";
            menuItems[4] = "\u8fd4\u56de\u6e38\u620f";
            menuItems[5] = "\u5e2e\u52a9";
            menuItems[6] = "\u5173\u4e8e";
            menuItems[7] = "\u9000\u51fa";
            menuItems[8] = "\u58f0\u97f3 \u5173";
            gameState = 2;
            bounceOffset = 0;
            bounceStep = 4;
        }
    }

    /**
     * Shown when a load finds no save (state 26). Only 524288 leaves it, back to the menu; the
     * page key is hidden.
     */
    private void drawNoSaveScreen(javax.microedition.lcdui.Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        ByteUtil.drawPageBackKeys(graphics, 176, 220, false, true);

        graphics.setClip(12, 61, 151, 45);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);

        graphics.setClip(27, 60, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 60, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 61, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 62, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 63, 122, 1);
        graphics.setClip(10, 78, 4, 15);
        graphics.setColor(18432);
        graphics.fillRect(10, 78, 1, 15);
        graphics.setColor(7460390);
        graphics.fillRect(11, 78, 1, 15);
        graphics.setColor(36864);
        graphics.fillRect(12, 78, 1, 15);
        graphics.setColor(3211336);
        graphics.fillRect(13, 78, 1, 15);
        graphics.setClip(27, 104, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 104, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 105, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 106, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 107, 122, 1);
        graphics.setClip(162, 78, 4, 15);
        graphics.setColor(18432);
        graphics.fillRect(165, 78, 1, 15);
        graphics.setColor(7460390);
        graphics.fillRect(164, 78, 1, 15);
        graphics.setColor(36864);
        graphics.fillRect(163, 78, 1, 15);
        graphics.setColor(3211336);
        graphics.fillRect(162, 78, 1, 15);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 58, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 90, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 58, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 90, 16385);

        graphics.setClip(0, 0, 176, 220);
        ByteUtil.drawText(graphics, "\u8bf7\u8fd4\u56de", 88, 86, 17, 15360, 16580429);
        ByteUtil.drawText(graphics, "\u4f60\u8fd8\u6ca1\u6709\u5b58\u6863\uff0c", 88, 70, 17, 15360, 16580429);

        int action = pollKey();
        if(action == 524288)
        {
            gameState = 2;
            bounceOffset = 0;
            bounceStep = 4;
        }
    }

    /**
     * Revive screen. With both checkpoint slots 2 and 4 at 0 the chapter restarts from its title
     * card; otherwise the player is respawned at the stored point. 524288 goes back to the main
     * menu instead.
     */
    private void drawContinueScreen(javax.microedition.lcdui.Graphics graphics)
    {
        // The boss shot count is reset on every frame of this screen, not only on confirm.
        BossEnemy.shotCount = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);

        if(GameMIDlet.frameCount % 5 == 1)
        {
            ObjectPool.spriteSheet.drawSprite(graphics, 5, 190 + GameMIDlet.frameCount % 5, 2);
        }
        else
        {
            ObjectPool.spriteSheet.drawSprite(graphics, 5, 190, 2);
        }

        graphics.setClip(12, 89, 151, 30);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);

        graphics.setClip(27, 88, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 88, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 89, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 90, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 91, 122, 1);
        graphics.setClip(27, 118, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 118, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 119, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 120, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 121, 122, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 86, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 104, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 86, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 104, 16385);

        graphics.setClip(0, 0, 176, 220);
        ByteUtil.drawText(graphics, "\u63095\u952e\u590d\u6d3b", 88, 98, 17, 15360, 16580429);

        int action = pollKey();
        if(action != 16 && action != 262144)
        {
            if(action == 524288)
            {
                inMenu = false;
                menuItems[0] = "\u8fd4\u56de\u6e38\u620f";
                menuItems[1] = "\u65b0\u6e38\u620f";
                menuItems[2] = "\u8f7d\u5165\u6e38\u620f";
                menuItems[3] = "\u58f0\u97f3\u8bbe\u7f6e";
                menuItems[4] = "\u8fd4\u56de\u6e38\u620f";
                menuItems[5] = "\u5e2e\u52a9";
                menuItems[6] = "\u5173\u4e8e";
                menuItems[7] = "\u9000\u51fa";
                menuItems[8] = "\u58f0\u97f3 \u5173";
                gameState = 2;
                clearSession();
                bounceOffset = 0;
                bounceStep = 4;
            }
            return;
        }

        // Both checkpoint slots at 0 means no checkpoint was reached in this chapter, since
        // loadChapterScene zeroes them. The chapter then restarts from its card instead of
        // respawning at 0,0.
        if(ByteUtil.readSlot(2) == 0 && ByteUtil.readSlot(4) == 0)
        {
            if(!ObjectPool.objects[0].unlocked)
            {
                ObjectPool.objects[0].unlocked = true;
            }

            clearSession();
            // Every recordSpawned flag is cleared on both routes before play resumes.
            for(int i = 0; i < ObjectPool.recordSpawned.length; i++)
            {
                ObjectPool.recordSpawned[i] = false;
            }
            if(chapterIndex == 4)
            {
                Player3.stage = 1;
            }
            gameState = 15;
            return;
        }

        // The old player is removed before spawnActor so only one player exists. The spawned
        // actor becomes sceneManager.player and is assumed to be a Player2.
        sceneManager.player.remove();
        Actor2 spawned = sceneManager.spawnActor(-1, 0);
        sceneManager.player = spawned;
        Player2 player = (Player2) spawned;

        clearSession();
        for(int i = 0; i < ObjectPool.recordSpawned.length; i++)
        {
            ObjectPool.recordSpawned[i] = false;
        }
        // The checkpoint slots are in 16-pixel units: slot 2 at 5 and slot 4 at 3 put the player
        // at 80,48.
        player.teleportTo(ByteUtil.readSlot(2) * 16, ByteUtil.readSlot(4) * 16, 0);

        // On chapter 7 the objects whose slot numbers were stored in Player3.slot1 to 3 are released
        // and their references cleared, so a revive does not keep them.
        if(chapterIndex == 7)
        {
            Player3.stage = 2;
            // A slot value of 0 means nothing is stored, so object 0 is never removed this way.
            if(Player3.slot1 != 0)
            {
                ObjectPool.objects[Player3.slot1].remove();
                Player3.slot1 = 0;
            }
            if(Player3.slot2 != 0)
            {
                ObjectPool.objects[Player3.slot2].remove();
                Player3.slot2 = 0;
            }
            if(Player3.slot3 != 0)
            {
                ObjectPool.objects[Player3.slot3].remove();
                Player3.slot3 = 0;
            }
        }
        // Chapter 4 sets Player3.stage to 1 on this route as well, the same as the restart route
        // above.
        if(chapterIndex == 4)
        {
            Player3.stage = 1;
        }
        gameState = 4;
    }

    /**
     * Title screen, state 24, shown after the boot sound prompt. It draws the backdrop with a
     * banded strip, the title and caption images and a blinking start line. Confirm stops the
     * music, drops the caption image and sets up the menu on a worker thread while the loading
     * screen (state 17) shows.
     */
    private void drawTitleScreen(javax.microedition.lcdui.Graphics graphics)
    {
        if(background == null)
        {
            try
            {
                background = ByteUtil.loadImage("/res/img.bin", 0);
            }
            catch(Exception exception)
            {
                System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
            }
        }
        if(titleImage == null)
        {
            try
            {
                titleImage = ByteUtil.loadImage("/res/img.bin", 2);
            }
            catch(Exception exception)
            {
                System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
            }
        }

        graphics.drawImage(background, 0, 0, 0);
        graphics.setClip(0, 0, 176, 220);

        graphics.setColor(16776960);
        graphics.fillRect(0, 104, 176, 3);
        graphics.fillRect(0, 143, 176, 3);
        graphics.setColor(12544);
        graphics.fillRect(0, 107, 176, 3);
        graphics.fillRect(0, 140, 176, 3);
        // The clip confines the 4444 fill (colour 243 with alpha 10, packed as 0xA0F3) to the
        // 30-pixel band between the coloured lines.
        graphics.setClip(0, 110, 176, 30);

        fillPixelBuffer(243, 10);
        drawPixelBuffer(graphics, 220, 3479370, 1);
        graphics.setClip(0, 0, 176, 220);

        // Anchor 17 is TOP | HCENTER, so both images are centred on x 88.
        graphics.drawImage(titleImage, 88, 57, 17);
        graphics.drawImage(captionImage, 88, 124, 17);

        if(GameMIDlet.frameCount % 5 == 0 || GameMIDlet.frameCount % 5 == 1 || GameMIDlet.frameCount % 5 == 2)
        {
            ByteUtil.drawText(graphics, "[Gamer01\u5206\u4eab]\u63095\u952e\u5f00\u59cb", 88, 215, 33, 15360, 16580429);
        }

        int action = pollKey();
        if(action == 16 || action == 262144)
        {
            if(ByteUtil.hasMusic())
            {
                ByteUtil.stopMusic();
            }
            captionImage = null;
            ObjectPool.loadProgress = 0;
            gameState = 17;
            Thread thread = new Thread() {
                public final void run()
                {
                    openMenuFromTitle();
                }
            };
            thread.start();
        }
    }

    /**
     * Tutorial overlay, state 22, drawn over the frozen scene with the portrait. With
     * isMoveTutorial true, chapters 0 and 2 each show their three-line text and any other chapter
     * shows no text. With it false, the two-line text shows in every chapter. Confirm returns to
     * play.
     */
    private void drawTutorial(javax.microedition.lcdui.Graphics graphics)
    {
        sceneManager.render(graphics);
        graphics.setClip(12, 98, 151, 85);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);

        graphics.setClip(27, 98, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 98, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 99, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 100, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 101, 122, 1);
        graphics.setClip(10, 116, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(10, 116, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(11, 116, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(12, 116, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(13, 116, 1, 52);
        graphics.setClip(27, 182, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 182, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 183, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 184, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 185, 122, 1);
        graphics.setClip(162, 116, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(165, 116, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(164, 116, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(163, 116, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(162, 116, 1, 52);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 96, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 96, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 168, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 168, 16385);
        Animation.load(33, 0);

        Animation portrait = Animation.get(33);
        portrait.draw(graphics, 88, 98, 0, 0, 0);

        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16580429);

        if(isMoveTutorial)
        {
            if(chapterIndex == 0)
            {
                graphics.setClip(12, 98, 151, 85);
                ByteUtil.drawText(graphics, "\u6309\u65b9\u5411\u952e\u4e0a\u952e\u64cd\u4f5c\u673a\u5668,", 23, 108, 0, 15360, 16580429);
                ByteUtil.drawText(graphics, "\u5c06\u6253\u5f00\u4e0b\u65b9\u7684\u95e8\uff0c\u4ece\u4e0b\u65b9", 23, 124, 0, 15360, 16580429);
                ByteUtil.drawText(graphics, "\u6253\u5f00\u7684\u95e8\u8fc7\u5173\uff01\uff01", 23, 140, 0, 15360, 16580429);
            }
            else if(chapterIndex == 2)
            {
                ByteUtil.drawText(graphics, "\u6309\u65b9\u5411\u952e\u4e0a\u952e\u64cd\u4f5c\u673a\u5668,", 23, 108, 0, 15360, 16580429);
                ByteUtil.drawText(graphics, "\u5c06\u6253\u5f00\u65c1\u8fb9\u7684\u95e8\uff0c\u4ece\u65c1\u8fb9", 23, 124, 0, 15360, 16580429);
                ByteUtil.drawText(graphics, "\u6253\u5f00\u7684\u95e8\u4f20\u9001\uff01\uff01", 23, 140, 0, 15360, 16580429);
            }
        }
        else
        {
            ByteUtil.drawText(graphics, "\u6309\u4f4f\u201c0\u201d\u53f7\u952e\u84c4\u529b\u653b\u51fb,", 23, 108, 0, 15360, 16580429);
            ByteUtil.drawText(graphics, "\u653b\u51fb\u529b\u5c06\u52a0\u5f3a", 23, 124, 0, 15360, 16580429);
        }

        int action = pollKey();
        if(action == 16 || action == 262144)
        {
            gameState = 4;
        }
    }

    /**
     * Chapter result, state 21. It shows the chapter number, the chapter score (totalScore minus
     * lastLevelScore), the total and a rating line chosen by ratingIndex, with the player's own
     * view drawn on top. Confirm makes the total the new baseline, then either ends the game when
     * Player3.stage is 4 or saves progress and goes to the chapter card (state 15).
     */
    private void drawLevelResult(javax.microedition.lcdui.Graphics graphics)
    {
        if(background == null)
        {
            try
            {
                background = ByteUtil.loadImage("/res/img.bin", 0);
            }
            catch(Exception exception)
            {
                System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
            }
        }
        graphics.drawImage(background, 0, 0, 0);
        if(titleImage == null)
        {
            try
            {
                titleImage = ByteUtil.loadImage("/res/img.bin", 2);
            }
            catch(Exception exception)
            {
                System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
            }
        }

        graphics.setClip(12, 13, 151, 173);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);

        graphics.setClip(27, 12, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 12, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 13, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 14, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 15, 122, 1);
        graphics.setClip(10, 30, 4, 148);
        graphics.setColor(18432);
        graphics.fillRect(10, 30, 1, 148);
        graphics.setColor(7460390);
        graphics.fillRect(11, 30, 1, 148);
        graphics.setColor(36864);
        graphics.fillRect(12, 30, 1, 148);
        graphics.setColor(3211336);
        graphics.fillRect(13, 30, 1, 148);
        graphics.setClip(27, 184, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 184, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 185, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 186, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 187, 122, 1);
        graphics.setClip(162, 30, 4, 148);
        graphics.setColor(18432);
        graphics.fillRect(165, 30, 1, 148);
        graphics.setColor(7460390);
        graphics.fillRect(164, 30, 1, 148);
        graphics.setColor(36864);
        graphics.fillRect(163, 30, 1, 148);
        graphics.setColor(3211336);
        graphics.fillRect(162, 30, 1, 148);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 10, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 10, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 170, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 170, 16385);

        graphics.setClip(0, 0, 176, 220);
        ByteUtil.drawText(graphics, "\u7b2c " + (chapterIndex + 1) + " \u7ae0", 88, 30, 17, 15360, 16580429);
        ByteUtil.drawText(graphics, "\u7d2f\u79ef\u5f97\u5206", 44, 72, 17, 15360, 16580429);

        String scoreStr = String.valueOf(Actor2.totalScore);
        // The x is 132 minus half the digit count, so 1500 is drawn at 130.
        ByteUtil.drawText(graphics, scoreStr, 132 - String.valueOf(Actor2.totalScore).length() / 2, 72, 24, 15360, 16580429);
        ByteUtil.drawText(graphics, "\u8fc7\u5173\u8bc4\u4ef7", 44, 88, 17, 15360, 16580429);

        if(ratingIndex == 0)
        {
            ByteUtil.drawText(graphics, "\u8d44\u6df1\u7684\u5fcd\u672f\u5927\u5e08", 88, 104, 17, 15360, 16580429);
        }
        else if(ratingIndex == 1)
        {
            ByteUtil.drawText(graphics, "\u51b7\u9759\u7684\u6b66\u8005", 88, 104, 17, 15360, 16580429);
        }
        else if(ratingIndex == 2)
        {
            ByteUtil.drawText(graphics, "\u679c\u65ad\u7684\u5fcd\u8005", 88, 104, 17, 15360, 16580429);
        }
        else if(ratingIndex == 3)
        {
            ByteUtil.drawText(graphics, "\u8f7b\u7387\u7684\u5192\u9669\u8005", 88, 104, 17, 15360, 16580429);
        }
        else
        {
            ByteUtil.drawText(graphics, "\u65e0\u754f\u7684\u5c0f\u767d", 88, 104, 17, 15360, 16580429);
        }

        ByteUtil.drawText(graphics, "\u672c\u5173\u5206\u6570", 44, 56, 17, 15360, 16580429);
        // Example: a total of 1500 after a previous total of 900 shows 600. Its x uses the total's
        // digit count, so both numbers share one x.
        ByteUtil.drawText(graphics, String.valueOf(Actor2.totalScore - lastLevelScore),
                          132 - String.valueOf(Actor2.totalScore).length() / 2, 56, 24, 15360, 16580429);

        // sceneManager.player is assumed to be a Player2; prepare, drawView and finish are called in
        // that order around the overlay.
        Player2 player = (Player2) sceneManager.player;
        player.prepare();
        player.drawView(graphics, 0, 0);
        player.finish();

        ByteUtil.drawText(graphics, "\u63095\u952e\u8fd4\u56de", 88, 218, 33, 15360, 16580429);

        int action = pollKey();
        if(action == 16 || action == 262144)
        {
            lastLevelScore = Actor2.totalScore;

            // Player3.stage 4 marks the final stage, so there is no next chapter to save and state 13
            // is shown.
            if(Player3.stage == 4)
            {
                Player3.stage = 0;
                gameState = 13;
            }
            else
            {
                gameState = 15;
                // Each of chapters 0 to 6 writes slot 0 as chapterIndex + 1 and slot 6 as the
                // total, calls save, then zeroes checkpoint slots 2 and 4; chapter 7 and above
                // write nothing. Example: finishing chapter 2 stores 3, so a later load sets
                // chapterIndex to 3 and its card shows 4.
                switch(chapterIndex)
                {
                case 0:
                    ByteUtil.writeSlot(0, 1);
                    ByteUtil.writeSlot(6, Actor2.totalScore);
                    ByteUtil.save();
                    ByteUtil.writeSlot(2, 0);
                    ByteUtil.writeSlot(4, 0);
                    break;
                case 1:
                    ByteUtil.writeSlot(0, 2);
                    ByteUtil.writeSlot(6, Actor2.totalScore);
                    ByteUtil.save();
                    ByteUtil.writeSlot(2, 0);
                    ByteUtil.writeSlot(4, 0);
                    break;
                case 2:
                    ByteUtil.writeSlot(0, 3);
                    ByteUtil.writeSlot(6, Actor2.totalScore);
                    ByteUtil.save();
                    ByteUtil.writeSlot(2, 0);
                    ByteUtil.writeSlot(4, 0);
                    break;
                case 3:
                    ByteUtil.writeSlot(0, 4);
                    ByteUtil.writeSlot(6, Actor2.totalScore);
                    ByteUtil.save();
                    ByteUtil.writeSlot(2, 0);
                    ByteUtil.writeSlot(4, 0);
                    break;
                case 4:
                    ByteUtil.writeSlot(0, 5);
                    ByteUtil.writeSlot(6, Actor2.totalScore);
                    ByteUtil.save();
                    ByteUtil.writeSlot(2, 0);
                    ByteUtil.writeSlot(4, 0);
                    break;
                case 5:
                    ByteUtil.writeSlot(0, 6);
                    ByteUtil.writeSlot(6, Actor2.totalScore);
                    ByteUtil.save();
                    ByteUtil.writeSlot(2, 0);
                    ByteUtil.writeSlot(4, 0);
                    break;
                case 6:
                    ByteUtil.writeSlot(0, 7);
                    ByteUtil.writeSlot(6, Actor2.totalScore);
                    ByteUtil.save();
                    ByteUtil.writeSlot(2, 0);
                    ByteUtil.writeSlot(4, 0);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * In-level dialogue (state 20) drawn over the scene. Which block draws depends on Player3.stage 6
     * (only after Player3.energy runs out), 1 or 2. With any other mode nothing is drawn and
     * textFinished stays false, so confirm only advances the reveal.
     */
    private void drawDialogueScene(javax.microedition.lcdui.Graphics graphics)
    {
        sceneManager.render(graphics);
        boolean textFinished = false;

        // This block needs both stage 6 and energy at or below 0, unlike the stage 1 and stage 2
        // blocks below.
        if(Player3.stage == 6 && Player3.energy <= 0)
        {
            graphics.setClip(12, 98, 151, 85);
            fillPixelBuffer(515, 12);
            drawPixelBuffer(graphics, 220, 3479370, 1);

            graphics.setColor(7536822);
            graphics.fillRect(26, 106, 58, 16);
            graphics.setColor(0);
            graphics.fillRect(26, 106, 1, 1);
            graphics.fillRect(83, 106, 1, 1);
            graphics.fillRect(26, 121, 1, 1);
            graphics.fillRect(83, 121, 1, 1);

            graphics.setClip(27, 98, 122, 4);
            graphics.setColor(18432);
            graphics.fillRect(27, 98, 122, 1);
            graphics.setColor(7460390);
            graphics.fillRect(27, 99, 122, 1);
            graphics.setColor(36864);
            graphics.fillRect(27, 100, 122, 1);
            graphics.setColor(3211336);
            graphics.fillRect(27, 101, 122, 1);
            graphics.setClip(10, 116, 4, 52);
            graphics.setColor(18432);
            graphics.fillRect(10, 116, 1, 52);
            graphics.setColor(7460390);
            graphics.fillRect(11, 116, 1, 52);
            graphics.setColor(36864);
            graphics.fillRect(12, 116, 1, 52);
            graphics.setColor(3211336);
            graphics.fillRect(13, 116, 1, 52);
            graphics.setClip(27, 182, 122, 4);
            graphics.setColor(3211336);
            graphics.fillRect(27, 182, 122, 1);
            graphics.setColor(36864);
            graphics.fillRect(27, 183, 122, 1);
            graphics.setColor(7460390);
            graphics.fillRect(27, 184, 122, 1);
            graphics.setColor(18432);
            graphics.fillRect(27, 185, 122, 1);
            graphics.setClip(162, 116, 4, 52);
            graphics.setColor(18432);
            graphics.fillRect(165, 116, 1, 52);
            graphics.setColor(7460390);
            graphics.fillRect(164, 116, 1, 52);
            graphics.setColor(36864);
            graphics.fillRect(163, 116, 1, 52);
            graphics.setColor(3211336);
            graphics.fillRect(162, 116, 1, 52);
            ObjectPool.spriteSheet.drawSprite(graphics, 8, 96, 32769);
            ObjectPool.spriteSheet.drawSprite(graphics, 149, 96, 1);
            ObjectPool.spriteSheet.drawSprite(graphics, 8, 168, 49153);
            ObjectPool.spriteSheet.drawSprite(graphics, 149, 168, 16385);
            ObjectPool.spriteSheet.drawSprite(graphics, 134, 166, 17);

            graphics.setClip(0, 0, 176, 220);
            if(GameMIDlet.frameCount % 5 == 0 || GameMIDlet.frameCount % 5 == 1 || GameMIDlet.frameCount % 5 == 2)
            {
                ByteUtil.drawText(graphics, "\u63095\u952e\u7ee7\u7eed", 88, 218, 33, 15360, 16580429);
            }

            graphics.setClip(12, 98, 151, 85);
            int lineHeight = graphics.getFont().getHeight() + 2;
            ByteUtil.drawText(graphics, speakerName, 31, 108, 20, 15360, 16580429);
            textFinished = ByteUtil.drawWrappedText(graphics, dialogueBody, textRevealOffset,
                                                    2, 17, 108 + lineHeight, 150, lineHeight, true, 15360, 16580429);
            if(speakerName.compareTo("\u591a\u7eb3\u6cf0\u7f57") == 0)
            {
                Animation.load(33, 0);
                Animation portrait = Animation.get(33);
                portrait.draw(graphics, 48, 98, speakerFrame, 0, 0);
                ObjectPool.spriteSheet.drawSprite(graphics, 68, 91, 13);
            }
            if(speakerName.compareTo("\u65af\u96f7\u5fb7") == 0)
            {
                ObjectPool.bannerSprite.drawSprite(graphics, 84, 21, 0);
                ObjectPool.spriteSheet.drawSprite(graphics, 99, 91, 32781);
            }
        }

        if(Player3.stage == 1)
        {
            graphics.setClip(12, 98, 151, 85);
            fillPixelBuffer(515, 12);
            drawPixelBuffer(graphics, 220, 3479370, 1);

            graphics.setColor(7536822);
            graphics.fillRect(26, 106, 58, 16);
            graphics.setColor(0);
            graphics.fillRect(26, 106, 1, 1);
            graphics.fillRect(83, 106, 1, 1);
            graphics.fillRect(26, 121, 1, 1);
            graphics.fillRect(83, 121, 1, 1);

            graphics.setClip(27, 98, 122, 4);
            graphics.setColor(18432);
            graphics.fillRect(27, 98, 122, 1);
            graphics.setColor(7460390);
            graphics.fillRect(27, 99, 122, 1);
            graphics.setColor(36864);
            graphics.fillRect(27, 100, 122, 1);
            graphics.setColor(3211336);
            graphics.fillRect(27, 101, 122, 1);
            graphics.setClip(10, 116, 4, 52);
            graphics.setColor(18432);
            graphics.fillRect(10, 116, 1, 52);
            graphics.setColor(7460390);
            graphics.fillRect(11, 116, 1, 52);
            graphics.setColor(36864);
            graphics.fillRect(12, 116, 1, 52);
            graphics.setColor(3211336);
            graphics.fillRect(13, 116, 1, 52);
            graphics.setClip(27, 182, 122, 4);
            graphics.setColor(3211336);
            graphics.fillRect(27, 182, 122, 1);
            graphics.setColor(36864);
            graphics.fillRect(27, 183, 122, 1);
            graphics.setColor(7460390);
            graphics.fillRect(27, 184, 122, 1);
            graphics.setColor(18432);
            graphics.fillRect(27, 185, 122, 1);
            graphics.setClip(162, 116, 4, 52);
            graphics.setColor(18432);
            graphics.fillRect(165, 116, 1, 52);
            graphics.setColor(7460390);
            graphics.fillRect(164, 116, 1, 52);
            graphics.setColor(36864);
            graphics.fillRect(163, 116, 1, 52);
            graphics.setColor(3211336);
            graphics.fillRect(162, 116, 1, 52);
            ObjectPool.spriteSheet.drawSprite(graphics, 8, 96, 32769);
            ObjectPool.spriteSheet.drawSprite(graphics, 149, 96, 1);
            ObjectPool.spriteSheet.drawSprite(graphics, 8, 168, 49153);
            ObjectPool.spriteSheet.drawSprite(graphics, 149, 168, 16385);
            ObjectPool.spriteSheet.drawSprite(graphics, 134, 166, 17);

            graphics.setClip(0, 0, 176, 220);
            if(GameMIDlet.frameCount % 5 == 0 || GameMIDlet.frameCount % 5 == 1 || GameMIDlet.frameCount % 5 == 2)
            {
                ByteUtil.drawText(graphics, "\u63095\u952e\u7ee7\u7eed", 88, 218, 33, 15360, 16580429);
            }

            graphics.setClip(12, 98, 151, 85);
            int lineHeight = graphics.getFont().getHeight() + 2;
            ByteUtil.drawText(graphics, speakerName, 31, 108, 20, 15360, 16580429);
            textFinished = ByteUtil.drawWrappedText(graphics, dialogueBody, textRevealOffset,
                                                    2, 17, 108 + lineHeight, 150, lineHeight, true, 15360, 16580429);
            if(speakerName.compareTo("\u591a\u7eb3\u6cf0\u7f57") == 0)
            {
                Animation.load(33, 0);
                Animation portrait = Animation.get(33);
                portrait.draw(graphics, 48, 98, speakerFrame, 0, 0);
                ObjectPool.spriteSheet.drawSprite(graphics, 68, 91, 13);
            }
            if(speakerName.compareTo("\u65af\u96f7\u5fb7") == 0)
            {
                ObjectPool.bannerSprite.drawSprite(graphics, 84, 21, 0);
                ObjectPool.spriteSheet.drawSprite(graphics, 99, 91, 32781);
            }
        }

        if(Player3.stage == 2)
        {
            graphics.setClip(12, 98, 151, 85);
            fillPixelBuffer(515, 12);
            drawPixelBuffer(graphics, 220, 3479370, 1);

            graphics.setColor(7536822);
            graphics.fillRect(26, 106, 58, 16);
            graphics.setColor(0);
            graphics.fillRect(26, 106, 1, 1);
            graphics.fillRect(83, 106, 1, 1);
            graphics.fillRect(26, 121, 1, 1);
            graphics.fillRect(83, 121, 1, 1);

            graphics.setClip(27, 98, 122, 4);
            graphics.setColor(18432);
            graphics.fillRect(27, 98, 122, 1);
            graphics.setColor(7460390);
            graphics.fillRect(27, 99, 122, 1);
            graphics.setColor(36864);
            graphics.fillRect(27, 100, 122, 1);
            graphics.setColor(3211336);
            graphics.fillRect(27, 101, 122, 1);
            graphics.setClip(10, 116, 4, 52);
            graphics.setColor(18432);
            graphics.fillRect(10, 116, 1, 52);
            graphics.setColor(7460390);
            graphics.fillRect(11, 116, 1, 52);
            graphics.setColor(36864);
            graphics.fillRect(12, 116, 1, 52);
            graphics.setColor(3211336);
            graphics.fillRect(13, 116, 1, 52);
            graphics.setClip(27, 182, 122, 4);
            graphics.setColor(3211336);
            graphics.fillRect(27, 182, 122, 1);
            graphics.setColor(36864);
            graphics.fillRect(27, 183, 122, 1);
            graphics.setColor(7460390);
            graphics.fillRect(27, 184, 122, 1);
            graphics.setColor(18432);
            graphics.fillRect(27, 185, 122, 1);
            graphics.setClip(162, 116, 4, 52);
            graphics.setColor(18432);
            graphics.fillRect(165, 116, 1, 52);
            graphics.setColor(7460390);
            graphics.fillRect(164, 116, 1, 52);
            graphics.setColor(36864);
            graphics.fillRect(163, 116, 1, 52);
            graphics.setColor(3211336);
            graphics.fillRect(162, 116, 1, 52);
            ObjectPool.spriteSheet.drawSprite(graphics, 8, 96, 32769);
            ObjectPool.spriteSheet.drawSprite(graphics, 149, 96, 1);
            ObjectPool.spriteSheet.drawSprite(graphics, 8, 168, 49153);
            ObjectPool.spriteSheet.drawSprite(graphics, 149, 168, 16385);
            ObjectPool.spriteSheet.drawSprite(graphics, 134, 166, 17);

            graphics.setClip(0, 0, 176, 220);
            if(GameMIDlet.frameCount % 5 == 0 || GameMIDlet.frameCount % 5 == 1 || GameMIDlet.frameCount % 5 == 2)
            {
                ByteUtil.drawText(graphics, "\u63095\u952e\u7ee7\u7eed", 88, 218, 33, 15360, 16580429);
            }

            graphics.setClip(12, 98, 151, 85);
            int lineHeight = graphics.getFont().getHeight() + 2;
            ByteUtil.drawText(graphics, speakerName, 31, 108, 20, 15360, 16580429);
            textFinished = ByteUtil.drawWrappedText(graphics, dialogueBody, textRevealOffset,
                                                    2, 17, 108 + lineHeight, 150, lineHeight, true, 15360, 16580429);
            if(speakerName.compareTo("\u591a\u7eb3\u6cf0\u7f57") == 0)
            {
                Animation.load(33, 0);
                Animation portrait = Animation.get(33);
                portrait.draw(graphics, 48, 98, speakerFrame, 0, 0);
                ObjectPool.spriteSheet.drawSprite(graphics, 68, 91, 13);
            }
            if(speakerName.compareTo("\u65af\u96f7\u5fb7") == 0)
            {
                ObjectPool.bannerSprite.drawSprite(graphics, 84, 21, 0);
                ObjectPool.spriteSheet.drawSprite(graphics, 99, 91, 32781);
            }
        }

        int action = pollKey();
        if(action == 16 || action == 262144)
        {
            if(textFinished)
            {
                textRevealOffset = 0;
                dialogueIndex++;
                currentLine = ByteUtil.getLine(dialogueList, dialogueIndex);

                boolean advanceNext = false;
                if(chapterIndex != 4)
                {
                    if(currentLine != null)
                    {
                        speakerName = ByteUtil.getSpeaker(currentLine);
                        speakerFrame = ByteUtil.getFrame(currentLine);
                        dialogueBody = ByteUtil.getBody(currentLine);
                        advanceNext = true;
                    }
                }
                else if(dialogueIndex < 5 && currentLine != null)
                {
                    speakerName = ByteUtil.getSpeaker(currentLine);
                    speakerFrame = ByteUtil.getFrame(currentLine);
                    dialogueBody = ByteUtil.getBody(currentLine);
                    advanceNext = true;
                }

                if(!advanceNext)
                {
                    dialogueList = null;
                    currentLine = null;
                    speakerName = null;
                    dialogueBody = null;
                    ObjectPool.loadProgress = 0;
                    gameState = 4;
                    // The stage checks run in this order so that each pass moves only one step: 6
                    // becomes 3, 1 becomes 6 and 2 becomes 4. If the check for 1 came first, a
                    // stage of 1 would become 6 and then 3 in the same pass.
                    if(Player3.stage == 6)
                    {
                        Player3.stage = 3;
                    }
                    if(Player3.stage == 1)
                    {
                        Player3.stage = 6;
                    }
                    if(Player3.stage == 2)
                    {
                        Player3.stage = 4;
                    }
                }
            }
            else
            {
                textRevealOffset += 2;
            }
        }
    }

    /**
     * Overlay, state 19, with the portrait and a fixed caption over the frozen scene; confirm
     * returns to play.
     */
    private void drawNeedCard(javax.microedition.lcdui.Graphics graphics)
    {
        sceneManager.render(graphics);
        graphics.setClip(12, 98, 151, 85);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);

        graphics.setClip(27, 98, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 98, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 99, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 100, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 101, 122, 1);
        graphics.setClip(10, 116, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(10, 116, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(11, 116, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(12, 116, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(13, 116, 1, 52);
        graphics.setClip(27, 182, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 182, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 183, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 184, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 185, 122, 1);
        graphics.setClip(162, 116, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(165, 116, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(164, 116, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(163, 116, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(162, 116, 1, 52);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 96, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 96, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 168, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 168, 16385);
        Animation.load(33, 0);
        Animation portrait = Animation.get(33);
        portrait.draw(graphics, 88, 98, 0, 0, 0);

        graphics.setClip(0, 0, 176, 220);
        ByteUtil.drawText(graphics, "\u9700\u8981\u5361\u7247", 88, 128, 17, 15360, 16580429);

        int action = pollKey();
        if(action == 16 || action == 262144)
        {
            gameState = 4;
        }
    }

    /**
     * Paged story text before a chapter, state 18. 262144 turns pages as on the other text
     * screens. 524288 leaves: chapter 0 goes to its card (state 15), which then plays the opening
     * dialogue; any other chapter starts building on a worker thread while the loading screen
     * (state 17) shows.
     */
    private void drawStoryIntro(javax.microedition.lcdui.Graphics graphics)
    {
        if(background == null)
        {
            try
            {
                background = ByteUtil.loadImage("/res/img.bin", 0);
            }
            catch(Exception exception)
            {
                System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
            }
        }
        graphics.drawImage(background, 0, 0, 0);

        graphics.setClip(12, 13, 151, 173);
        fillPixelBuffer(515, 12);
        drawPixelBuffer(graphics, 220, 3479370, 1);

        graphics.setClip(27, 12, 122, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 12, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 13, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 14, 122, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 15, 122, 1);
        graphics.setClip(10, 30, 4, 148);
        graphics.setColor(18432);
        graphics.fillRect(10, 30, 1, 148);
        graphics.setColor(7460390);
        graphics.fillRect(11, 30, 1, 148);
        graphics.setColor(36864);
        graphics.fillRect(12, 30, 1, 148);
        graphics.setColor(3211336);
        graphics.fillRect(13, 30, 1, 148);
        graphics.setClip(27, 184, 122, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 184, 122, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 185, 122, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 186, 122, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 187, 122, 1);
        graphics.setClip(162, 30, 4, 148);
        graphics.setColor(18432);
        graphics.fillRect(165, 30, 1, 148);
        graphics.setColor(7460390);
        graphics.fillRect(164, 30, 1, 148);
        graphics.setColor(36864);
        graphics.fillRect(163, 30, 1, 148);
        graphics.setColor(3211336);
        graphics.fillRect(162, 30, 1, 148);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 10, 32769);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 10, 1);
        ObjectPool.spriteSheet.drawSprite(graphics, 8, 170, 49153);
        ObjectPool.spriteSheet.drawSprite(graphics, 149, 170, 16385);

        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16580429);

        boolean done = ByteUtil.drawPaged(graphics, pageText, textScrollOffset,
                                          textParams[1], textParams[2], textParams[3], textParams[4],
                                          20);
        int action = pollKey();

        switch(chapterIndex)
        {
        case 0:
            boolean hasMorePages = textParams[0] > textParams[1];
            ByteUtil.drawPageSkipKeys(graphics, 176, 220, hasMorePages, true);
            if(action == 262144)
            {
                if(done)
                {
                    textScrollOffset = 0;
                }
                else
                {
                    textScrollOffset += textParams[1];
                }
                clearInput();
            }
            else if(action == 524288)
            {
                // Chapter 0 arrives here from a new game, before its card, so the card comes next.
                // Other chapters arrive from their card, so they go straight to loading.
                ObjectPool.loadProgress = 0;
                textScrollOffset = 0;
                gameState = 15;
                pageText = null;
                clearInput();
            }
            break;
        default:
            boolean hasMore = textParams[0] > textParams[1];
            ByteUtil.drawPageSkipKeys(graphics, 176, 220, hasMore, true);
            if(action == 262144)
            {
                if(done)
                {
                    textScrollOffset = 0;
                }
                else
                {
                    textScrollOffset += textParams[1];
                }
                clearInput();
            }
            else if(action == 524288)
            {
                pageText = null;
                ObjectPool.loadProgress = 0;
                gameState = 17;
                Thread thread = new Thread() {
                    public final void run()
                    {
                        loadChapterScene();
                    }
                };
                thread.start();
            }
            break;
        }
    }

    /**
     * Loading screen, state 17, redrawn every frame while a worker thread builds a scene or the
     * menu. The bar is filled to loadProgress * 156 / totalLoadSteps pixels, so 3 of 12 steps
     * gives 39. A total of 0 throws ArithmeticException, which paintState prints.
     */
    private void drawLoading(javax.microedition.lcdui.Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 400);

        // During boot (splashPending) only the text and the bar are drawn.
        if(!splashPending)
        {
            if(titleImage == null)
            {
                try
                {
                    titleImage = ByteUtil.loadImage("/res/img.bin", 2);
                }
                catch(Exception exception)
                {
                    System.out.println("\u627e\u4e0d\u5230\u6587\u4ef6");
                }
            }
            Animation.load(33, 0);
            Animation portrait = Animation.get(33);
            portrait.draw(graphics, 88, 157, 3, 0, 0);
            graphics.setClip(0, 0, 176, 220);
            graphics.drawImage(titleImage, 88, 21, 17);
        }

        ByteUtil.drawText(graphics, "\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7b49\u5f85", 40, 149, 0, 15360, 16580429);
        graphics.setColor(2702848);
        graphics.setClip(10, 134, 156, 5);
        graphics.fillRect(10, 134, 156, 5);
        graphics.setColor(7460390);
        graphics.fillRect(10, 134, ObjectPool.loadProgress * 156 / ObjectPool.totalLoadSteps(), 5);

        // Player2.draining is forced off on every loading frame.
        Player2.draining = false;
    }

    /**
     * Called from hideNotify, and acts only during play. It opens the menu with the cursor on 1,
     * resets the bounce, clears input and stops the music. Unlike openGameMenu, it leaves the
     * labels and inMenu unchanged.
     */
    public final void pauseGame()
    {
        if(gameState == 4)
        {
            menuCursor = 1;
            gameState = 2;
            bounceOffset = 0;
            bounceStep = 4;
            clearInput();
            ByteUtil.stopMusic();
        }
    }

    /**
     * Static entry point for scene code to start a wipe to another position. It stores the
     * destination, resets both counters and switches to state 16; the teleport itself happens
     * later, in drawTransition, once the screen is covered.
     */
    public static final void startTransition(int targetX, int targetY, int direction)
    {
        transitionPending = true;
        pendingTargetX = targetX;
        pendingTargetY = targetY;
        pendingDirection = direction;
        transitionTimer = 0;
        transitionStep = 0;
        gameState = 16;
    }

    public final void resumeAudio()
    {
        ByteUtil.resumeMusic();
    }

    /**
     * Clears the pending flag with the increment so drawChapterTitle applies it only once.
     */
    public static final void advanceChapter()
    {
        chapterIndex++;
        advanceChapterPending = false;
    }
}
