/*
 * Drives one controllable actor on top of MovingEntity, frame by frame. updatePosition integrates
 * fixed-point velocity, keeps the actor inside the camera view, resolves ground, platform, ledge
 * and ceiling contact against the tile map, and runs the health, drain and idle timers. tick then
 * runs handleState, which advances the numbered state machine as animations finish, before
 * handleKeys, which maps the single value in screen.keyAction to walking, jumping, ladder,
 * wall-climb, attack and charge moves. collidesWith records combo hits, and isHitBy applies
 * knockback, damage, pickups and exits by target type. Health, attack damage, several flags and
 * the five-slot attack queue are static, so every instance shares them, and paintHud draws them.
 */
package unnamed;

import com.sinaflying.engine.GameMIDlet;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends MovingEntity
{
    /**
     * Pixel coordinates of the tile face found by findWallAhead; grabLedge snaps the actor to
     * tileX and one pixel below tileY.
     */
    private int tileX;
    private int tileY;
    /**
     * Tile-aligned pixel corner found by findLadderAbove or findLadderBelow. mountLadderAbove and
     * the state 15 handler place the actor 8 pixels right of anchorX, and 1 or 49 pixels below
     * anchorY.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Horizontal acceleration added to velX on each updatePosition. While it is non-zero, velX is
     * capped at maxX in the direction it pushes.
     */
    private int accX;
    /**
     * Horizontal speed cap used with accX; launch and enterJumpAttack set it together with velX.
     */
    private int maxX;
    /**
     * Shared health value, which is also the pixel width of the HUD bar. It starts at 68 and is
     * lowered by damage, the drain and states 29 and 34. Refills never take it above 68, and zero
     * or below leads to state 28.
     */
    public static int healthBarWidth;
    /**
     * Horizontal speed used by the state 6 to 8 handlers when onWall is false. It is 0 until
     * startDash sets it to 15 pixels per frame.
     */
    private int jumpSpeed;
    /**
     * Counts the frames spent with inAir set; updatePosition clears inAir and re-enables movement
     * at 6.
     */
    private int stateTimer;
    /**
     * Frames spent draining; every 36th frame takes 2 units of health.
     */
    private int drainTicks;
    /**
     * Consecutive frames in state 0; at 100 the actor moves to the waiting state 38.
     */
    private int idleTimer;
    /**
     * Charge built by holding key 32, in steps of 4 up to 46. It is cleared whenever the state is
     * not 22, is drawn as the HUD meter, and resetMoveState turns it into state 23 or 24 at the
     * thresholds 16 and 32.
     */
    private int comboMeter;
    /**
     * 40 means no combo hit is pending. Otherwise it holds the strike state (19 or 20) in which
     * collidesWith saw a hit, and canChainTo compares it with the current state.
     */
    private int savedState;
    /**
     * True while landOnPlatform has found a carrier; checkTriggers does nothing then.
     */
    private boolean attachedToTarget;
    /**
     * Selects the floor set in isFloorTile. Tile 2 counts as floor only while this is false, so
     * setting it lets the actor pass through tile 2.
     */
    private boolean inAir;
    /**
     * False while a drop-through is in progress; updatePosition sets it back to true after 6
     * airborne frames.
     */
    private boolean canMove;
    /**
     * Set by an item contact in isHitBy. updatePosition consumes it once the actor is on ground
     * with its animation done, and enters state 39.
     */
    public boolean itemPending;
    /**
     * Set while key 32 charges. resetMoveState reads it on release to start a charged move, and
     * collidesWith clears it.
     */
    private boolean comboReady;
    /**
     * Set by the first frame of a key 16 press and cleared on any frame without a handled key, so
     * holding the key starts only one attack and later frames queue the press.
     */
    private boolean hitThisFrame;
    /**
     * Set by key 2048 before startWallClimb; it decides which branch the state 6 to 8 handlers
     * take and widens the states in which canAct allows contact.
     */
    private boolean onWall;
    /**
     * Set on key 8 outside crouching and cleared only by the default key branch; while it is set,
     * a crouch does not drop through tile 2.
     */
    private boolean dashed;
    /**
     * Set by a sideways jump and cleared by enterIdle; enterJumpAttack uses it to give the jump
     * attack horizontal speed.
     */
    private boolean jumpedSideways;
    /**
     * Set by any wall or screen-edge push; it blocks the walk keys 1 and 2 until a frame with no
     * handled key.
     */
    private boolean needsReposition;
    /**
     * Set when a wall climb finishes in state 8; the next state 0 frame starts a vertical screen
     * shake and clears it.
     */
    private boolean bounceReady;
    /**
     * Shared damage value: base 3, 6 for state 23, 9 for state 24 and 18 for a dash; states 0 and
     * 28 restore 3.
     */
    public static int attackDamage;
    /**
     * Set by a type 19 contact in isHitBy.
     */
    public static boolean boostActive;
    /**
     * Records a key 4 press made while canUse is true, in place of a jump; the default key branch
     * clears it.
     */
    public static boolean usePressed;
    /**
     * Set by a non-strong type 26 contact and cleared by a type 23 contact; while set,
     * updatePosition drains health.
     */
    public static boolean draining;
    /**
     * Set by a type 18 contact on ground. It blocks jumping until enterIdle clears it.
     */
    public static boolean grappling;
    /**
     * This class only clears it, in states 1, 31, 35 and 36; while it is true, key 4 sets
     * usePressed and does not jump.
     */
    public static boolean canUse;
    /**
     * Five-slot buffer of attack presses shared by all instances. queueHead is the next slot to
     * read, queueTail is the next slot to write, and neither goes past index 4.
     */
    private static int[] inputQueue;
    private static int queueHead;
    private static int queueTail;
    /**
     * Counts frames in state 28 or with negative health; the state 28 handler waits for at least
     * 10 before getting up.
     */
    private int waitFrames;
    /**
     * The item last touched in a type 17 contact; state 35 reads its tile position and span when
     * it finishes.
     */
    public MobSprite targetItem;
    /**
     * onCarrier is true while a platform carries the actor. launchOffset is the horizontal value
     * the carrier wrote back in applyCarryState, and a jump from the carrier uses it as both speed
     * and cap.
     */
    private boolean onCarrier;
    private int launchOffset;


    public Player2(int id, Animation animation)
    {
        // Besides the per-instance defaults, the static healthBarWidth and attackDamage are reset
        // here, so constructing any instance refills the shared health bar. The hitbox is 2 by 16.
        super(id, animation);
        moveMode = 1;
        super.hitboxWidth = 2;
        super.hitboxHeight = 16;
        inAir = false;
        canMove = true;
        comboMeter = 0;
        savedState = 40;
        healthBarWidth = 68;
        attackDamage = 3;
    }


    /* ---- lifecycle ---- */


    public final boolean loadBytes(byte[] buf)
    {
        // After the superclass load, the same defaults as the constructor are restored and the
        // shared attack queue is emptied. The method returns true whatever super.loadBytes
        // returned.
        super.loadBytes(buf);
        clearInputs();
        moveMode = 1;
        super.hitboxWidth = 2;
        super.hitboxHeight = 16;
        inAir = false;
        canMove = true;
        comboMeter = 0;
        savedState = 40;
        healthBarWidth = 68;
        attackDamage = 3;
        return true;
    }


    public final void updatePosition()
    {
        beginUpdate();
        // The step for this frame is taken from the velocity before acceleration is added, so
        // acceleration changes the motion only from the next frame. The probes below test posX +
        // stepX, the position the actor is about to reach.
        super.stepX = velX;
        stepY = velY;
        velX += accX;

        if (accX > 0 && velX > maxX)
        {
            velX = maxX;
        }

        if (accX < 0 && velX < -maxX)
        {
            velX = -maxX;
        }

        // Gravity is not added in state 9, and the downward cap below is skipped there as well.
        if (state != 9)
        {
            velY += accY;
        }

        // Most moves set maxVelY to 25600, so a fall tops out at 25 pixels per frame.
        if (accY > 0 && velY > maxVelY && state != 9)
        {
            velY = maxVelY;
        }

        if (accY < 0 && velY < -maxVelY)
        {
            velY = -maxVelY;
        }

        // hitsRightWall hands off to onWallHit and hitsLeftWall hands off to onLeftWallHit. Both
        // also set needsReposition, which makes handleKeys ignore walking until a frame with no
        // handled key.
        if (hitsRightWall())
        {
            needsReposition = true;
            onWallHit();
        }

        // Positions are fixed point with 10 fractional bits (1024 = one pixel). leftEdge is in
        // pixels, so it is shifted before it is compared with the left edge screen.cameraX.
        if (super.posX + (leftEdge << 10) <= screen.cameraX)
        {
            // For example, with posX 100000, leftEdge -8 and cameraX 92160, the left edge is at
            // 91808. posX rises by 352 and then by 1024 more, which puts the edge at 93184, one
            // pixel inside the view.
            super.posX += screen.cameraX - (super.posX + (leftEdge << 10));
            super.posX += 1024;
            needsReposition = true;
            onWallHit();
        }

        if (hitsLeftWall())
        {
            needsReposition = true;
            onLeftWallHit();
        }

        // Mirror test against the right bound cameraX + viewWidthFixed, again leaving a one-pixel
        // gap inside.
        if (super.posX + (rightEdge << 10) >= screen.cameraX + screen.viewWidthFixed)
        {
            // For example, if the right edge ends 500 units past the bound, posX drops by 500 and
            // then by 1024, leaving the edge one pixel inside the view.
            super.posX -= super.posX + (rightEdge << 10)
                          - (screen.cameraX + screen.viewWidthFixed);
            super.posX -= 1024;
            needsReposition = true;
            onWallHit();
        }

        // States 13, 15 and 16 are scripted ladder moves (grab, climb down onto, climb off) and are
        // always treated as airborne.
        if (state != 13 && state != 15 && state != 16)
        {
            // While movement is allowed, inAir is cleared every frame except in the jump states 2
            // and 3 and the wall states 6, 7 and 8. Those keep it set, so isFloorTile goes on
            // ignoring tile 2.
            if (canMove && state != 2 && state != 3 && state != 6 && state != 7
                && state != 8)
            {
                inAir = false;
            }

            if (inAir)
            {
                // inAir is held for at most 6 frames before movement is re-enabled. For example,
                // after tryDropThrough sets canMove false, control returns on the sixth tick.
                ++stateTimer;

                if (stateTimer >= 6)
                {
                    inAir = false;
                    canMove = true;
                }
            }
            else
            {
                stateTimer = 0;
            }
        }
        else
        {
            inAir = true;
        }

        // Contact resolution runs only when canAct allows it; that leaves out ledge hanging and
        // the scripted ladder and wall moves, which position the actor themselves. The probes are
        // tried in order: tile ground, a carrying platform, a ledge to grab, a ceiling, and
        // otherwise falling. Only one handler runs per frame.
        if (canAct())
        {
            if (isOnGround())
            {
                // Landing in state 29 does not switch to idle, so that state and its health loss
                // carry on.
                if (state != 29)
                {
                    onIdle();
                }
            }
            else if (landOnPlatform())
            {
                if (state != 29)
                {
                    onIdle();
                }
            }
            else if (findWallAhead())
            {
                grabLedge();
            }
            else if (hitsHead())
            {
                onHeadHit();
            }
            else
            {
                onFall();
            }
        }

        // The steps are applied only after the probes because grabLedge, stopClimbing (through
        // onHeadHit) and applyCarryState rewrite stepX and stepY. Applying them earlier would
        // carry the actor past the snapped position.
        super.posX += super.stepX;
        super.posY += stepY;

        // Trigger tiles are checked only while on ground.
        if (super.onGround)
        {
            checkTriggers();
        }

        // After 100 consecutive frames in state 0, the counter restarts and enterWaiting switches
        // to state 38 if the actor is on ground. Any other state resets the count.
        if (state == 0)
        {
            ++idleTimer;

            if (idleTimer >= 100)
            {
                idleTimer = 0;
                enterWaiting(stateFlags);
            }
        }
        else
        {
            idleTimer = 0;
        }

        // The charge built by key 32 is kept only across frames spent in state 22; any other state
        // clears it here.
        if (state != 22)
        {
            comboMeter = 0;
        }

        // A pending item waits until the actor is on ground with its animation done. It then
        // freezes motion, marks pendingRespawn and enters state 39, whose handler ends the stage.
        if (itemPending && super.onGround && animDone)
        {
            velX = 0;
            velY = 0;
            accY = 0;
            pendingRespawn = true;
            itemPending = false;
            setState(39 | stateFlags);
        }

        // States 29 and 34 cost one unit of health per frame, so a full bar of 68 empties in 68
        // frames unless key 16 breaks out first.
        if (state == 29 || state == 34)
        {
            --healthBarWidth;
        }

        // Once health is zero or below and the animation has finished, the actor enters state 28.
        // Sound 5 plays only when sound is on and nothing else is playing.
        if (healthBarWidth <= 0 && animDone)
        {
            if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
            {
                ByteUtil.playSound(5, 1);
            }

            setState(28 | stateFlags);
        }

        if ((state == 28 || healthBarWidth < 0))
        {
            ++waitFrames;
        }
        else
        {
            waitFrames = 0;
        }

        // While draining, every 36th frame removes 2 units, so a full bar of 68 lasts 36 times 34,
        // which is 1224 frames. Leaving the drain resets the count.
        if (draining)
        {
            ++drainTicks;

            if (drainTicks % 36 == 0)
            {
                healthBarWidth -= 2;
            }
        }
        else
        {
            drainTicks = 0;
        }
    }


    public final void tick()
    {
        // handleState runs before handleKeys, so a state whose animation ended is already replaced
        // when the keys are read. The queue is emptied after every frame except those in states 19
        // and 20, the only states in which pushInput stores a press, so a buffered attack cannot
        // carry into another move.
        handleState();
        handleKeys();

        if (state != 19 && state != 20)
        {
            clearInputs();
        }
    }


    /* ---- state machine ---- */


    public final void handleState()
    {
        // Most cases wait for animDone and then choose the next state. While an animation runs,
        // several cases call applyContacts, but only when BossEnemy.controlEnabled or
        // Player.canAct is true.
        switch (state)
        {
            case 2:

                // The rise becomes state 3 once upward speed has slowed to 2048 (2 pixels per
                // frame) or less.
                if (velY >= -2048)
                {
                    setState(3 | stateFlags);
                }

                break;

            case 3:

                // At the apex, when velY is zero or downward, the jump becomes the falling state
                // 4.
                if (velY >= 0)
                {
                    setState(4 | stateFlags);
                    inAir = false;
                }

                break;

            case 5:

                if (animDone)
                {
                    inAir = false;
                    setState(4 | stateFlags);
                }
                else if (BossEnemy.controlEnabled || Player.canAct)
                {
                    applyContacts();
                }

                break;

            case 6:

                if (animDone)
                {
                    if (onWall)
                    {
                        final int x = super.posX >> 10;
                        final int y = super.posY >> 10;

                        // With a solid point 80 pixels above the feet, the climb starts at 8
                        // pixels per frame upward; with clear space it starts at 30 pixels per
                        // frame. Either way the fall cap returns to 25 pixels.
                        if (isSolidAt(x, y - 80))
                        {
                            velY = -8192;
                            maxVelY = 25600;
                        }
                        else
                        {
                            velY = -15 * 2048;
                            maxVelY = 25600;
                        }

                        // Scans the columns 13 to 27 pixels ahead, at 40 pixels above the feet.
                        // Shift binds looser than minus, so 15 - k << 10 is (15 - k) pixels. If
                        // the first wall tile is k pixels past the 12-pixel offset, the actor is
                        // pulled back 15 - k pixels, so the wall ends up 27 pixels ahead whatever
                        // k is. For example, a wall at k = 5 (17 pixels ahead) moves the actor
                        // back 10 pixels. If no wall tile is found, the position stays.
                        for (int k = 1; k <= 15; ++k)
                        {
                            int tile;

                            if (facingLeft)
                            {
                                tile = tileMap.tileAt(x - k
                                                      - 12, y - 40);
                            }
                            else
                            {
                                tile = tileMap.tileAt(x + k
                                                      + 12, y - 40);
                            }

                            if (isWallTile(tile))
                            {
                                if (facingLeft)
                                {
                                    super.posX += 15 - k << 10;
                                }
                                else
                                {
                                    super.posX -= 15 - k << 10;
                                }

                                break;
                            }
                        }

                        setState(7 | stateFlags);
                    }
                    else
                    {
                        // Without a wall, the move is horizontal: velX is jumpSpeed toward the
                        // facing side, the same wall snap applies, and the actor is lifted 5
                        // pixels before state 7.
                        final int x = super.posX >> 10;
                        final int y = super.posY >> 10;

                        if (facingLeft)
                        {
                            velX = -jumpSpeed;
                        }
                        else
                        {
                            velX = jumpSpeed;
                        }

                        for (int k = 1; k <= 15; ++k)
                        {
                            int tile;

                            if (facingLeft)
                            {
                                tile = tileMap.tileAt(x - k
                                                      - 12, y - 40);
                            }
                            else
                            {
                                tile = tileMap.tileAt(x + k
                                                      + 12, y - 40);
                            }

                            if (isWallTile(tile))
                            {
                                if (facingLeft)
                                {
                                    super.posX += 15 - k << 10;
                                }
                                else
                                {
                                    super.posX -= 15 - k << 10;
                                }

                                break;
                            }
                        }

                        super.posY -= 5120;
                        setState(7 | stateFlags);
                    }
                }
                else
                {
                    // Until the animation ends, the actor hangs in place with gravity and vertical
                    // speed zeroed each frame.
                    accY = 0;
                    velY = 0;
                }

                break;

            case 7:

                if (animDone)
                {
                    if (onWall)
                    {
                        // On the wall, state 8 begins once upward speed has dropped to 16 pixels
                        // per frame or less.
                        if (velY >= -8 * 2048)
                        {
                            setState(8 | stateFlags);
                        }
                    }
                    else
                    {
                        if (facingLeft)
                        {
                            velX = -jumpSpeed;
                        }
                        else
                        {
                            velX = jumpSpeed;
                        }

                        final int x = super.posX >> 10;
                        final int y = super.posY >> 10;

                        // If there is a solid point 60 pixels above the feet, or that point would
                        // be at or above the top of the map, the actor is lowered 20 pixels before
                        // continuing.
                        if (isSolidAt(x, y - 60)
                            || y - 60 <= 0)
                        {
                            super.posY += 20480;
                        }

                        setState(8 | stateFlags);
                    }
                }
                else if (!onWall)
                {
                    accY = 0;
                    velY = 0;
                }

                break;

            case 8:

                if (animDone)
                {
                    if (onWall)
                    {
                        // The climb finishes at the apex. The actor steps 4 pixels toward its
                        // facing side and 16 pixels up, and state 10 follows. onWall is cleared,
                        // and bounceReady makes the next state 0 frame shake the screen
                        // vertically.
                        if (velY >= 0)
                        {
                            if (facingLeft)
                            {
                                super.posX -= 4096;
                            }
                            else
                            {
                                super.posX += 4096;
                            }

                            super.posY -= 8 * 2048;
                            bounceReady = true;
                            setState(10 | stateFlags);
                            inAir = false;
                            onWall = false;
                        }
                    }
                    else
                    {
                        if (facingLeft)
                        {
                            velX = -jumpSpeed;
                        }
                        else
                        {
                            velX = jumpSpeed;
                        }

                        setState(9 | stateFlags);
                    }
                }
                else if (!onWall)
                {
                    accY = 0;
                    velY = 0;
                }

                break;

            case 9:

                if (animDone)
                {
                    // At the end of state 9, the actor moves 24 pixels toward its facing side and
                    // 10 pixels up, and velX becomes 4 pixels per frame times speedScale.
                    if (facingLeft)
                    {
                        super.posX -= 12 * 2048;
                    }
                    else
                    {
                        super.posX += 12 * 2048;
                    }

                    velX = 2 * 2048 * speedScale;
                    super.posY -= 5 * 2048;
                    setState(10 | stateFlags);
                }
                else
                {
                    if (BossEnemy.controlEnabled || Player.canAct)
                    {
                        applyContacts();
                    }

                    if (!onWall)
                    {
                        accY = 0;
                        velY = 0;
                    }

                    // Every animStep value applies the same 2048 counter push against the facing
                    // direction, so the touch count does not change the result.
                    switch (super.animStep)
                    {
                        case 1:

                            if (facingLeft)
                            {
                                velX += 2048;
                            }
                            else
                            {
                                velX -= 2048;
                            }

                            break;

                        case 2:

                            if (facingLeft)
                            {
                                velX += 2048;
                            }
                            else
                            {
                                velX -= 2048;
                            }

                            break;

                        case 3:

                            if (facingLeft)
                            {
                                velX += 2048;
                            }
                            else
                            {
                                velX -= 2048;
                            }

                            break;

                        case 4:

                            if (facingLeft)
                            {
                                velX += 2048;
                            }
                            else
                            {
                                velX -= 2048;
                            }

                            break;

                        default:

                            if (facingLeft)
                            {
                                velX += 2048;
                            }
                            else
                            {
                                velX -= 2048;
                            }
                    }
                }

                break;

            case 10:
                maxVelY = 25600;
                break;

            case 13:

                // The ladder grab ends in the ladder state 11 with the facing flag cleared,
                // because setState(11) passes no stateFlags.
                if (animDone)
                {
                    setState(11);
                    state = 11;
                }

                break;

            case 14:

                if (animDone)
                {
                    maxVelY = 25600;
                    velY = 0;
                    enterIdle(stateFlags);
                }

                break;

            case 15:

                if (animDone)
                {
                    // Coming down onto a ladder, the actor is snapped to 8 pixels right of the
                    // anchor tile's left edge and 49 pixels below its top, both shifted into fixed
                    // point.
                    super.posX = anchorX + 8 << 10;
                    super.posY = anchorY + 49 << 10;
                    setState(11);
                    state = 11;
                }

                break;

            case 16:

                if (animDone)
                {
                    maxVelY = 25600;
                    enterIdle(stateFlags);
                }
                else if (super.animStep < 3)
                {
                    velY = 0;
                    accY = 0;
                    super.posY -= 2048;
                }

                break;

            case 18:

                if (animDone)
                {
                    // If the ceiling is low after the ledge release, the actor ends crouching
                    // instead of standing.
                    if (isCeilingLow())
                    {
                        enterCrouch(stateFlags);
                    }
                    else
                    {
                        enterIdle(stateFlags);
                    }
                }

                break;

            case 19:

                if (animDone)
                {
                    // If no hit landed (savedState 40), the strike returns to idle. After a hit,
                    // savedState holds 19 and the state is kept, so isComboWindow lets handleKeys
                    // read the queued attack and advanceCombo moves to 20.
                    if (savedState == 40)
                    {
                        enterIdle(stateFlags);
                    }
                }
                else if (BossEnemy.controlEnabled || Player.canAct)
                {
                    applyContacts();
                }

                break;

            case 20:

                if (animDone)
                {
                    // Same as state 19, except that a landed hit lets the queued attack lead to
                    // state 21.
                    if (savedState == 40)
                    {
                        enterIdle(stateFlags);
                    }
                }
                else if (BossEnemy.controlEnabled || Player.canAct)
                {
                    applyContacts();
                }

                break;

            case 21:
                // The final strike discards queued presses every frame and, when it finishes,
                // marks the chain as ended with savedState 40.
                clearInputs();

                if (animDone)
                {
                    savedState = 40;
                    enterIdle(stateFlags);
                }
                else if (BossEnemy.controlEnabled || Player.canAct)
                {
                    applyContacts();
                }

                break;

            case 23:

                if (animDone)
                {
                    enterIdle(stateFlags);
                    comboMeter = 0;
                    comboReady = false;
                }
                else if (super.animStep > 5)
                {
                    if (BossEnemy.controlEnabled || Player.canAct)
                    {
                        applyContacts();
                    }
                }

                break;

            case 24:

                if (animDone)
                {
                    enterIdle(stateFlags);
                    comboMeter = 0;
                    comboReady = false;
                }
                else if (super.animStep > 1)
                {
                    // This charged action reaches targets from step 2 on, and while doing so keeps
                    // velX at 20 pixels per frame times speedScale.
                    if (BossEnemy.controlEnabled || Player.canAct)
                    {
                        applyContacts();
                        velX = 10 * 2048 * speedScale;
                    }
                }

                break;

            case 26:
                // The flinch from a light hit empties the attack queue each frame and then returns
                // to state 0 with the facing flag kept.
                clearInputs();

                if (animDone)
                {
                    setState(0 | stateFlags);
                }

                break;

            case 28:
                onWall = false;
                // Knocked down, the actor loses onWall and attackDamage returns to 3. At zero
                // health the game state is set to 7 every frame. Otherwise the actor stays down
                // until the animation ends and at least 10 frames have passed, then crouches under
                // a low ceiling or stands.
                attackDamage = 3;

                if (healthBarWidth <= 0)
                {
                    GameScreen.gameState = 7;
                }

                if (animDone)
                {
                    if (waitFrames >= 10)
                    {
                        if (isCeilingLow())
                        {
                            setState(30 | stateFlags);
                        }
                        else
                        {
                            setState(0 | stateFlags);
                        }
                    }
                }
                else
                {
                    accY = 0;
                    velY = 0;
                }

                break;

            case 32:

                if (animDone)
                {
                    enterCrouch(stateFlags);
                }
                else if (BossEnemy.controlEnabled || Player.canAct)
                {
                    applyContacts();
                }

                break;

            case 33:
                clearInputs();

                if (animDone)
                {
                    setState(30 | stateFlags);
                }

                break;

            case 35:

                if (animDone)
                {
                    canUse = false;
                    // targetItem is set in isHitBy (case 17) before state 35 is entered there,
                    // so it is not null here.
                    GameScreen.startTransition(targetItem.tileX, targetItem.tileY,
                                               targetItem.spanX);
                }
                else
                {
                    velX = 0;
                    velY = 0;
                }

                break;

            case 36:

                if (animDone)
                {
                    canUse = false;
                    enterIdle(stateFlags);
                }

                // falls through to 39

            case 39:

                // When the animation is done, the stage ends: pendingRespawn is cleared, the actor
                // goes idle and gameState becomes 21. Then either the next chapter is flagged or,
                // when Player3.stage is 4, text entry 9 is loaded into GameScreen.pageText and
                // gameState becomes 30. Because state 36 falls through, its finished animation
                // also runs this block. Until the animation is done, all motion is frozen.
                if (animDone)
                {
                    pendingRespawn = false;
                    enterIdle(stateFlags);
                    GameScreen.gameState = 21;

                    if (Player3.stage != 4)
                    {
                        GameScreen.advanceChapterPending = true;
                    }
                    else
                    {
                        GameScreen.pageText = ByteUtil.loadText("/res/string.bin", 9, GameScreen.textParams);
                        GameScreen.gameState = 30;
                    }
                }
                else
                {
                    velX = 0;
                    velY = 0;
                    accY = 0;
                }

                break;

            case 38:

                if (animDone)
                {
                    enterIdle(stateFlags);
                }

                break;

            case 0:

                // The shake queued by a finished wall climb starts on the first idle frame when
                // the screen is not already shaking vertically. Idle also restores the 25-pixel
                // fall cap and the base damage 3, undoing the 18 set by startDash.
                if (bounceReady && !this.screen.shakingY)
                {
                    this.screen.startShake(false, true);
                    bounceReady = false;
                }

                maxVelY = 25600;
                attackDamage = 3;
                break;

            case 31:
                canUse = false;
                break;

            case 1:
                canUse = false;
                break;

            default:
                break;
        }
    }


    /* ---- input queue ---- */


    private int peekInput()
    {
        // Reads the head slot without consuming it; an empty queue yields 0 because popInput and
        // clearInputs zero the slots.
        return inputQueue[queueHead];
    }


    private final boolean isIdleState()
    {
        switch (state)
        {
            case 0:
            case 1:
                return true;

            default:
                return false;
        }
    }


    private final boolean isComboWindow()
    {
        // The window opens only after a strike animation in state 19 or 20 has finished; during
        // it, handleKeys takes its key from the queue instead of the live key.
        if (!animDone)
        {
            return false;
        }

        switch (state)
        {
            case 20:
            case 19:
                return true;

            default:
                return false;
        }
    }


    private void advanceCombo()
    {
        // From idle the first strike starts at once. From 19 or 20, the next strike needs
        // canChainTo and a finished animation. If the chain is not allowed, savedState goes back
        // to 40 so the state handler returns to idle. The queued press is consumed only when the
        // state actually changed, so it waits while an animation is still running.
        final int before = state;

        switch (state)
        {
            case 0:
                setState(19 | stateFlags);
                break;

            case 20:

                if (canChainTo(21))
                {
                    if (animDone)
                    {
                        setState(21 | stateFlags);
                    }
                }
                else
                {
                    savedState = 40;
                }

                break;

            case 19:

                if (canChainTo(20))
                {
                    if (animDone)
                    {
                        setState(20 | stateFlags);
                    }
                }
                else
                {
                    savedState = 40;
                }

                break;
        }

        if (before != state)
        {
            popInput();
        }
    }


    private int popInput()
    {
        final int input = inputQueue[queueHead];
        // Each read slot is zeroed, so a later peek at an exhausted queue returns 0. Key 0 falls
        // to the default branch of handleKeys.
        inputQueue[queueHead] = 0;

        // The head never passes the tail or index 4. For example, after two pushes (tail 2), two
        // pops return slots 0 and 1 and leave head at 2; a third pop returns the zeroed slot 2 and
        // head stays where it is.
        if (queueHead < queueTail && queueHead < 4)
        {
            ++queueHead;
        }

        return input;
    }


    private boolean canChainTo(int targetState)
    {
        // A chain needs the hit recorded by collidesWith to have been made in the current state,
        // and then allows only one step forward: 19 to 20 or 20 to 21.
        if (state != savedState)
        {
            return false;
        }

        boolean result = false;

        switch (state)
        {
            case 19:
                result = targetState == 20;
                break;

            case 20:
                result = targetState == 21;
                break;
        }

        return result;
    }


    private void clearInputs()
    {
        // Empties the static queue shared by all instances, resetting both indexes and all five
        // slots.
        queueHead = queueTail = 0;

        for (int k = 0; k < 5; ++k)
        {
            inputQueue[k] = 0;
        }
    }


    public final void pushInput(int input)
    {
        boolean ok = false;

        // Only input 16 (the attack key) is queued, and only while a combo hit (state 19 or 20) is
        // playing. All other input is read live from screen.keyAction.
        if (input == 16)
        {
            if (state == 19 || state == 20)
            {
                ok = true;
            }
        }

        if (ok)
        {
            // The tail stops at index 4, so once five presses are stored, each further press
            // overwrites slot 4.
            inputQueue[queueTail] = input;

            if (queueTail < 4)
            {
                ++queueTail;
            }
        }
    }


    /* ---- input handling ---- */


    public final void handleKeys()
    {
        // Keys are ignored while isFree is false, that is in states 23, 24, 27, 36 and 39.
        if (!isFree())
        {
            return;
        }

        // Each case below matches one exact value. Any other value, including 0 or two keys at
        // once, takes the default branch, which is what ends walking, charging and climbing.
        int key = screen.keyAction;

        // In states 29 and 34, only key 16 does anything. It starts the standing or crouching
        // attack and calls onKnockback on the pool object at index BossEnemy.lastHit, cast to
        // BossEnemy.
        if (state == 29 || state == 34)
        {
            switch (key)
            {
                case 16:

                    if (state == 29)
                    {
                        enterAttack(stateFlags);
                    }
                    else
                    {
                        enterCrouchAttack(stateFlags);
                    }

                    Actor2 hit = ObjectPool.objects[BossEnemy.lastHit];
                    ((BossEnemy) hit).onKnockback(hit);
                    break;

                default:
                    break;
            }

            return;
        }

        // In the combo window the key comes from the queue; otherwise key keeps the live value,
        // which the idle branch reads again.
        if (isComboWindow())
        {
            key = peekInput();
        }
        else if (isIdleState())
        {
            key = screen.keyAction;
        }

        switch (key)
        {
            case 1:

                // On a ladder, the walk keys only stop vertical movement.
                if (state == 11 || state == 12)
                {
                    velY = 0;
                    return;
                }

                // After a wall or screen-edge push, walking stays blocked. break leaves the switch
                // without reaching default, so needsReposition stays set until a frame with no
                // handled key.
                if (needsReposition)
                {
                    break;
                }

                // Only one of these two calls acts: crawling needs state 30 or 31, and walking
                // needs state 0, 1, 37 or 38.
                tryCrawlLeft();
                tryWalkLeft();
                return;

            case 2:

                if (state == 11 || state == 12)
                {
                    velY = 0;
                    return;
                }

                if (needsReposition)
                {
                    break;
                }

                tryCrawlRight();
                tryWalkRight();
                return;

            case 4:

                // In the air, key 4 either leaves a ledge hang (state 17) once its animation is
                // done, or climbs a ladder.
                if (!super.onGround)
                {
                    if (state == 17)
                    {
                        if (animDone)
                        {
                            // With floor just ahead and above, the actor moves 12 pixels back from
                            // its facing side and 25 pixels down, and is launched straight up at
                            // 15.5 pixels per frame. Otherwise it lets go through startFall.
                            if (canClimbLedge())
                            {
                                if (facingLeft)
                                {
                                    super.posX += 12288;
                                }
                                else
                                {
                                    super.posX -= 12288;
                                }

                                super.posY += 25600;
                                launch(0, -15872, 0, 25600);
                                return;
                            }

                            startFall();
                            return;
                        }
                    }
                    else if (state == 11 || state == 12)
                    {
                        if (isAtLadderTop())
                        {
                            startClimbOffTop();
                            return;
                        }

                        startClimbUp();
                    }

                    return;
                }

                // On ground, tile 3 above the hitbox mounts the ladder, but only from a finished
                // idle frame or from state 38.
                if (findLadderAbove() && (state == 0 && animDone || state == 38))
                {
                    mountLadderAbove();
                    return;
                }

                // From crouching, key 4 stands the actor up unless the ceiling is low.
                if (state == 30)
                {
                    if (isCeilingLow())
                    {
                        return;
                    }

                    enterIdle(stateFlags);
                    return;
                }

                // At a door or switch (canUse), the jump press is recorded in usePressed instead
                // of jumping.
                if (canUse)
                {
                    usePressed = true;
                    return;
                }

                // A jump starts from a finished idle frame or from state 37 or 38, and not while
                // grappling. On a carrier, the launch uses launchOffset from applyCarryState as
                // horizontal speed and cap.
                if (!grappling && (state == 0 && animDone || state == 37 || state == 38))
                {
                    if (onCarrier)
                    {
                        launch(launchOffset, -15872, launchOffset, 25600);
                        return;
                    }

                    launch(0, -15872, 0, 25600);
                    return;
                }

                break;

            case 8:

                // Pressing 8 from standing sets dashed and crouches, so later frames in state 30
                // skip the drop-through while the key is held. Only a fresh press, made after a
                // frame with no handled key and while already crouching, reaches tryDropThrough.
                if (state != 30)
                {
                    dashed = true;
                }

                if (!super.onGround)
                {
                    if (state != 11 && state != 12)
                    {
                        // From a ledge hang the actor drops: posX decreases by 8 pixels times
                        // speedScale, posY increases by 40 pixels, and onFall turns state 17 into
                        // 4.
                        if (state == 17)
                        {
                            super.posX -= 8192 * speedScale;
                            super.posY += 40960;
                            onFall();
                            return;
                        }

                        break;
                    }

                    // On a ladder, tile 2 at foot level on the right edge ends the climb in state
                    // 14; otherwise the actor climbs down.
                    if (canMountTile())
                    {
                        setState(14 | stateFlags);
                        return;
                    }

                    startClimbDown();
                    return;
                }

                if (state != 0 && state != 38)
                {
                    // A ladder state that also reports ground ends in state 14. Crouching is
                    // handled below, and every other state does nothing.
                    if ((state != 11 && state != 12) || !isOnGround())
                    {
                        if (state == 30)
                        {
                            if (findLadderBelow())
                            {
                                mountLadderBelow();
                                return;
                            }

                            if (!dashed && !screen.cameraTracking)
                            {
                                // inAir is set before tryDropThrough so isFloorTile stops counting
                                // tile 2 as floor, and canMove false keeps inAir set for up to six
                                // frames in updatePosition.
                                inAir   = true;
                                canMove = false;
                                tryDropThrough();
                                return;
                            }
                        }

                        break;
                    }

                    setState(14 | stateFlags);
                    return;
                }

                if (findLadderBelow())
                {
                    mountLadderBelow();
                    return;
                }

                // From a finished idle frame or state 38, key 8 crouches.
                if (state == 0 && animDone || state == 38)
                {
                    enterCrouch(stateFlags);
                    return;
                }

                break;

            case 16:

                // The first frame of a press tries a jump attack (from states 2 to 4) and a crouch
                // attack (on ground from 30 or 34); later frames of the same hold only queue the
                // press. A pending combo hit sends the press into advanceCombo; otherwise the
                // first frame starts the standing attack. On a ladder, key 16 only stops vertical
                // motion.
                if (state != 11 && state != 12)
                {
                    if (!hitThisFrame)
                    {
                        enterJumpAttack(stateFlags);
                        enterCrouchAttack(stateFlags);
                    }
                    else
                    {
                        pushInput(16);
                    }

                    if (savedState != 40)
                    {
                        advanceCombo();
                    }
                    else if (!hitThisFrame)
                    {
                        enterAttack(stateFlags);
                    }

                    hitThisFrame = true;
                    return;
                }

                velY = 0;
                return;

            case 32:

                if (state == 11 || state == 12)
                {
                    velY = 0;
                }

                // Charging needs ground contact and a state other than 30 to 34. The meter rises 4
                // per frame; from 44 it reaches 48, and the next frame clamps it to 46. Releasing
                // the key lets resetMoveState pick the move from the meter.
                if (state != 30 && state != 32 && state != 33 && state != 34
                    && state != 31 && super.onGround)
                {
                    enterGuard(stateFlags);
                    comboReady = true;

                    if (comboMeter >= 46)
                    {
                        comboMeter = 46;
                        return;
                    }

                    comboMeter += 4;
                    return;
                }

                break;

            case 64:

                // On a ladder, a side key drops the actor off at 15.5 pixels per frame downward in
                // state 4, and the checks below then run with that state.
                if (state == 11 || state == 12)
                {
                    velY = 15872;
                    maxVelY = 25600;
                    inAir = false;
                    setState(4 | stateFlags);
                }

                if (state != 0 && state != 37 && state != 38)
                {
                    // From a crouch with room to stand, the actor jumps left. In any other state
                    // except 0, 37 and 38, only a right-facing ledge hang (state 17) acts: it lets
                    // go 8 pixels back and 30 pixels down, then jumps.
                    if (state != 31 && state != 30 || isCeilingLow())
                    {
                        if (!facingLeft && state == 17)
                        {
                            super.posX -= 8192;
                            super.posY += 30720;
                            jumpLeft();
                            return;
                        }

                        break;
                    }

                    jumpLeft();
                    return;
                }

                jumpLeft();
                return;

            case 256:

                if (state == 11 || state == 12)
                {
                    velY = 15872;
                    maxVelY = 25600;
                    inAir = false;
                    setState(4 | stateFlags);
                }

                if (state != 0 && state != 37 && state != 38)
                {
                    if (state != 31 && state != 30 || isCeilingLow())
                    {
                        // Mirror of key 64: a left-facing ledge hang shifts 10 pixels right and 30
                        // pixels down before jumping right.
                        if (facingLeft && state == 17)
                        {
                            super.posX += 10240;
                            super.posY += 30720;
                            jumpRight();
                            return;
                        }

                        break;
                    }

                    jumpRight();
                    return;
                }

                jumpRight();
                return;

            case 2048:

                if (state == 11 || state == 12)
                {
                    velY = 0;
                    return;
                }

                // The wall climb starts only from state 0 or 38. onWall is set first so the state
                // 6 to 8 handlers take the wall branch.
                if (state != 0 && state != 38)
                {
                    break;
                }

                onWall = true;
                startWallClimb();
                return;

            case 8192:

                if (state == 11 || state == 12)
                {
                    velY = 0;
                    return;
                }

                // The dash starts only from state 0.
                if (state == 0)
                {
                    startDash();
                    return;
                }

                break;

            default:
                // With no handled key, the hold flags are cleared, and resetMoveState ends
                // walking, crawling or climbing and releases a charged move.
                needsReposition = false;
                dashed          = false;
                usePressed      = false;
                resetMoveState();
                break;
        }
    }


    /* ---- movement helpers ---- */


    private void tryWalkLeft()
    {
        // Walking is allowed from standing, from states 37 and 38, or during a walk. When facing
        // right, the first frame only turns left through enterIdle and stops; the next frame, now
        // facing left, starts the walk at 8 pixels per frame.
        if (!isStanding() && state != 37 && state != 38 && state != 1)
        {
            return;
        }

        if (facingLeft)
        {
            if (state != 1)
            {
                // -2147483647 is 1 | Integer.MIN_VALUE, so this enters state 1 with the high bit
                // set. The high bit is the facing flag that stateFlags carries elsewhere, and it is
                // set here because this branch runs only when facing left.
                setState(-2147483647);
                velX = -4 * 2048;
            }
        }
        else
        {
            enterIdle(Integer.MIN_VALUE);
        }
    }


    private void tryWalkRight()
    {
        if (!isStanding() && state != 37 && state != 38 && state != 1)
        {
            return;
        }

        // Mirror of tryWalkLeft; plain state 1 clears the left-facing bit.
        if (!facingLeft)
        {
            if (state != 1)
            {
                setState(1);
                velX = 4 * 2048;
            }
        }
        else
        {
            enterIdle(0);
        }
    }


    private void tryCrawlLeft()
    {
        // Crawling is allowed from a crouch or during a crawl. When the actor faces the other way,
        // the first frame only turns it through enterCrouch.
        if (!isCrouching() && state != 31)
        {
            return;
        }

        if (facingLeft)
        {
            if (state != 31)
            {
                // -2147483617 is 31 | Integer.MIN_VALUE: state 31 with the left-facing high bit,
                // the mirror of setState(31) in tryCrawlRight.
                setState(-2147483617);
                velX = -4 * 2048;
            }
        }
        else
        {
            enterCrouch(Integer.MIN_VALUE);
        }
    }


    private void tryCrawlRight()
    {
        if (!isCrouching() && state != 31)
        {
            return;
        }

        if (!facingLeft)
        {
            if (state != 31)
            {
                setState(31);
                velX = 4 * 2048;
            }
        }
        else
        {
            enterCrouch(0);
        }
    }


    private void startFall()
    {
        // Letting go of a ledge gives velX 2 pixels per frame times speedScale and moves state 17
        // on to 18.
        velX = 1 * 2048 * speedScale;

        if (state == 17)
        {
            setState(18 | stateFlags);
        }
    }


    private void startClimbOffTop()
    {
        // Lifts the actor 60 pixels and starts state 16 with the facing flag cleared; the state 16
        // handler finishes the climb.
        velY = 0;
        setState(16);
        super.posY -= 60 * 1024;
    }


    private void jumpLeft()
    {
        // A side jump needs ground or a ledge hang. On ground while facing right, the first press
        // only turns left. The jump itself goes 6 pixels per frame sideways and 15.5 up, with caps
        // of 6 and 25 pixels, and marks jumpedSideways for enterJumpAttack.
        if (!super.onGround && state != 17)
        {
            return;
        }

        if (!facingLeft && super.onGround)
        {
            enterIdle(Integer.MIN_VALUE);
            return;
        }

        jumpedSideways = true;
        launch(-6144, -15872, -6144, 25600);
    }


    private void jumpRight()
    {
        if (!super.onGround && state != 17)
        {
            return;
        }

        if (facingLeft && super.onGround)
        {
            enterIdle(0);
            return;
        }

        jumpedSideways = true;
        launch(6144, -15872, 6144, 25600);
    }


    private void launch(int targetVelX, int targetVelY, int limitX, int limitY)
    {
        // Sets velocity and caps, empties the attack queue, and leaves the ground with inAir set,
        // so isFloorTile ignores tile 2 while rising.
        velX = targetVelX;
        velY = targetVelY;
        maxX = limitX;
        maxVelY = limitY;
        clearInputs();
        super.onGround = false;
        inAir = true;

        if (velX > 0)
        {
            setState(2);
        }
        else if (velX < 0)
        {
            // -2147483646 is 2 | Integer.MIN_VALUE, so a negative launch velocity forces the
            // left-facing bit. A positive velocity passes plain 2 and clears the bit, and a zero
            // velocity keeps the current facing through stateFlags.
            setState(-2147483646);
        }
        else
        {
            setState(2 | stateFlags);
        }
    }


    private void startWallClimb()
    {
        // Because of the parenthesised test, any ground contact allows the wall climb, and in the
        // air only state 0 allows it.
        if (!super.onGround && (state != 0 || state == 38))
        {
            return;
        }

        super.onGround = false;
        inAir = true;
        accY = 0;
        velY = 0;
        setState(6 | stateFlags);
    }


    private void startDash()
    {
        // A dash raises attackDamage to 18 until state 0 or 28 restores it. It sets jumpSpeed to
        // 15 pixels per frame and enters state 6 without touching onWall, so the state handlers
        // use jumpSpeed unless onWall is still set.
        attackDamage = 18;
        jumpSpeed = 15 * 1024;
        super.onGround = false;
        accY = 0;
        velY = 0;
        setState(6 | stateFlags);
    }


    private void startClimbUp()
    {
        if (state != 11)
        {
            return;
        }

        setState(12 | stateFlags);
        velY = -4096;
        // Setting the cap negative along with the speed keeps the climb moving upward at 4 pixels
        // per frame.
        maxVelY = -4096;
    }


    private void startClimbDown()
    {
        if (state != 11)
        {
            return;
        }

        // Descends at 8 pixels per frame in state 11, with the facing flag cleared.
        setState(11);
        velY = 8192;
    }


    /* ---- position probes ---- */


    private boolean findWallAhead()
    {
        // Only rising jumps (states 2 and 3) look for a ledge.
        if (state != 2 && state != 3)
        {
            return false;
        }

        // Probes the columns 2, 5, 8 and 11 pixels beyond the leading edge of the next position,
        // each at topEdge and at 8 pixels less, and stops at the first tile 5 or 6.
        int k = 2;

        while (k <= 11)
        {
            int x;

            if (facingLeft)
            {
                x = (super.posX + super.stepX >> 10) + leftEdge - k;
            }
            else
            {
                x = (super.posX + super.stepX >> 10) + rightEdge + k;
            }

            for (int row = 0; row < 9; row += 8)
            {
                final int y = (super.posY + super.stepY >> 10)
                                  + super.topEdge - row;
                final int tile;

                if ((tile = tileMap.tileAt(x, y)) != 6 && tile != 5)
                {
                    continue;
                }

                // tileX is the face of the tile toward the actor. With 16-pixel tiles and a hit at
                // x 37, facing right gives 32 and facing left gives 48. tileY is the top of that
                // tile row.
                if (facingLeft)
                {
                    tileX = x / tileMap.tileWidth * tileMap.tileWidth + tileMap.tileWidth;
                }
                else
                {
                    tileX = x / tileMap.tileWidth * tileMap.tileWidth;
                }

                tileY = y / tileMap.tileHeight * tileMap.tileHeight;
                return true;
            }

            k += 3;
        }

        return false;
    }


    private boolean findLadderAbove()
    {
        if (!super.onGround)
        {
            return false;
        }

        // Checks every pixel column across the hitbox at 16 pixels above the feet, and keeps the
        // first tile 3 found, rounded down to its tile corner.
        for (int k = (super.posX + super.stepX >> 10) + leftEdge;
                k <= (super.posX + super.stepX >> 10) + rightEdge; ++k)
        {
            final int x = k;
            final int y = (super.posY + super.stepY >> 10) - 16;

            if (tileMap.tileAt(x, y) != 3)
            {
                continue;
            }

            anchorX = x / tileMap.tileWidth * tileMap.tileWidth;
            anchorY = y / tileMap.tileHeight * tileMap.tileHeight;
            return true;
        }

        return false;
    }


    private boolean isCeilingLow()
    {
        // Looks 42 pixels above the feet at the center column. The answer follows isFloorTile, so
        // tile 2 counts only while inAir is false.
        final int x = super.posX + super.stepX >> 10;
        final int y = (super.posY + super.stepY >> 10) - 42;
        return isFloorTile(tileMap.tileAt(x, y));
    }


    private boolean canClimbLedge()
    {
        int x;

        // Tests a point 2 pixels past the center toward the facing side and 6 pixels above the
        // feet.
        if (facingLeft)
        {
            x = (super.posX + super.stepX >> 10) - 2;
        }
        else
        {
            x = (super.posX + super.stepX >> 10) + 2;
        }

        final int y = (super.posY + super.stepY >> 10) - 6;
        return isFloorTile(tileMap.tileAt(x, y));
    }


    private boolean findLadderBelow()
    {
        // Not while the camera is tracking, and only on ground. Tile 3 at 4 pixels left of center
        // and 16 pixels below the feet sets the anchor for mountLadderBelow.
        if (this.screen.cameraTracking)
        {
            return false;
        }

        if (!super.onGround)
        {
            return false;
        }

        final int x = (super.posX + super.stepX >> 10) - 4;
        final int y = (super.posY + super.stepY >> 10) + 16;

        if (tileMap.tileAt(x, y) != 3)
        {
            return false;
        }

        anchorX = x / tileMap.tileWidth * tileMap.tileWidth;
        anchorY = y / tileMap.tileHeight * tileMap.tileHeight;
        return true;
    }


    private void tryDropThrough()
    {
        if (!super.onGround)
        {
            return;
        }

        final int x;

        // The probe column is 2 pixels inside the left edge when facing left, and 2 pixels outside
        // it when facing right, at foot level; only tile 2 there starts the fall.
        if (facingLeft)
        {
            x = (super.posX + super.stepX >> 10) + leftEdge + 2;
        }
        else
        {
            x = (super.posX + super.stepX >> 10) + leftEdge - 2;
        }

        final int y = super.posY + super.stepY >> 10;
        final int tile = tileMap.tileAt(x, y);

        if (tile == 2)
        {
            onFall();
        }
    }


    /* ---- ladder helpers ---- */


    private boolean isAtLadderTop()
    {
        if (super.onGround)
        {
            return false;
        }

        // Tile 2 at 14 pixels inside the right edge and 50 pixels above the feet marks the top,
        // which counts only while off the ground.
        final int x = (super.posX + super.stepX >> 10) + rightEdge - 14;
        final int y = (super.posY + super.stepY >> 10) - 50;

        return tileMap.tileAt(x, y) == 2;
    }


    private boolean canMountTile()
    {
        if (super.onGround)
        {
            return false;
        }

        // Tile 2 at the right edge, at foot level.
        final int x = (super.posX + super.stepX >> 10) + rightEdge;
        final int y = super.posY + super.stepY >> 10;

        return tileMap.tileAt(x, y) == 2;
    }


    /* ---- state transitions ---- */


    private void resetMoveState()
    {
        // Runs on frames with no handled key. A walk or crawl stops in its base state; a climb
        // stops once its animation is done, with vertical speed zeroed either way.
        if (state == 1)
        {
            enterIdle(stateFlags);
        }
        else if (state == 31)
        {
            enterCrouch(stateFlags);
        }
        else if (state == 12 || state == 11)
        {
            if (animDone)
            {
                stopClimbing();
            }

            velY = 0;
        }
        else if (comboReady && super.onGround && state != 30
                 && state != 32)
        {
            // Releasing a charge picks the move by meter: under 16 returns to idle, 16 to 31 sets
            // damage 6 and asks for state 23, and 32 or more sets damage 9 and asks for state 24.
            // None of this happens during strike 19, and enterAction still requires state 22.
            if (comboMeter < 16 && state != 19)
            {
                enterIdle(stateFlags);
            }
            else if (comboMeter >= 16 && comboMeter < 32 && state != 19)
            {
                attackDamage = 6;
                enterAction(23, stateFlags);
            }
            else if (comboMeter >= 32 && state != 19)
            {
                attackDamage = 9;
                enterAction(24, stateFlags);
            }
        }

        // A finished animation clears any recorded combo hit. The flags and meter are cleared on
        // every such frame, so a charge is lost once its key is released.
        if (animDone)
        {
            savedState = 40;
        }

        hitThisFrame = false;
        comboReady   = false;
        comboMeter   = 0;
    }


    private void enterIdle(int flags)
    {
        // Standing clears grappling, which unblocks jumping, and jumpedSideways.
        velX = 0;
        grappling             = false;
        jumpedSideways        = false;
        setState(0 | flags);
    }


    private void enterWaiting(int flags)
    {
        // Off the ground only the horizontal stop happens; state 38 needs ground contact.
        velX = 0;

        if (super.onGround)
        {
            setState(38 | flags);
        }
    }


    private void enterCrouch(int flags)
    {
        velX = 0;
        setState(30 | flags);
    }


    private void enterAttack(int flags)
    {
        velX = 0;

        // The attack starts from idle, waiting, state 29, or state 21 only when no hit connected
        // in it.
        if (state != 0 && state != 38
            && (state != 21 || savedState != 40)
            && state != 29)
        {
            return;
        }

        if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
        {
            ByteUtil.playSound(9, 1);
        }

        setState(19 | flags);
    }


    private void enterAction(int actionState, int flags)
    {
        if (actionState == 23)
        {
            velX = 0;
        }
        else if (actionState == 24)
        {
            velX = 0;
        }

        // Both charged actions start only from the charging state 22, after horizontal motion
        // stops.
        if (state != 22)
        {
            return;
        }

        setState(actionState | flags);
    }


    private void enterGuard(int flags)
    {
        // Returns early when already in state 22, so velX is not touched and setState is not
        // called again.
        if (state == 22)
        {
            return;
        }

        velX = 0;
        setState(22 | flags);
    }


    private void enterJumpAttack(int flags)
    {
        if (jumpedSideways)
        {
            // After a sideways jump, the attack gets 6 pixels per frame times speedScale as speed
            // and cap.
            velX = 3 * 2048 * speedScale;
            maxX = 3 * 2048 * speedScale;
        }

        // The jump attack applies only while jumping (2, 3, 4). The sideways-jump speed boost is
        // applied before that check, so it happens regardless of state.
        if (state != 2 && state != 3 && state != 4)
        {
            return;
        }

        setState(5 | flags);
    }


    private void enterCrouchAttack(int flags)
    {
        // Only on ground, where horizontal speed stops; the attack itself needs state 30 or 34.
        if (!super.onGround)
        {
            return;
        }

        velX = 0;

        if (state != 30 && state != 34)
        {
            return;
        }

        setState(32 | flags);
    }


    private void stopClimbing()
    {
        // Zeroes motion, including this frame's steps, so updatePosition moves nothing, and
        // returns to state 11 with the facing flag cleared.
        velX     = 0;
        velY     = 0;
        accX     = 0;
        accY     = 0;
        super.stepX = 0;
        stepY    = 0;
        setState(11);
    }


    private boolean isStanding()
    {
        return state == 0;
    }


    private boolean isCrouching()
    {
        return state == 30;
    }


    private boolean isFree()
    {
        if (!(state == 23 || state == 24 || state == 39 || state == 27
                    || state == 36))
        {
            return true;
        }

        return false;
    }


    public final void grabLedge()
    {
        // A ledge is grabbed only while rising. The actor stops and is snapped to tileX and one
        // pixel below tileY in state 17, in which isOnGround reports true.
        if (velY >= 0)
        {
            return;
        }

        velX     = 0;
        velY     = 0;
        accX     = 0;
        accY     = 0;
        super.stepX = 0;
        stepY    = 0;
        setState(17 | stateFlags);

        if (facingLeft)
        {
            super.posX = tileX << 10;
        }
        else
        {
            super.posX = tileX << 10;
        }

        super.posY = tileY + 1 << 10;
    }


    public final void mountLadderAbove()
    {
        // Clears all motion and caps, then snaps 8 pixels right of the anchor corner and 1 pixel
        // below its top. In state 13, updatePosition treats the actor as airborne and canAct skips
        // contact handling.
        velX     = 0;
        velY     = 0;
        accX     = 0;
        accY     = 0;
        maxX     = 0;
        maxVelY  = 0;
        super.stepX = 0;
        stepY    = 0;
        setState(13 | stateFlags);
        super.onGround = false;
        super.posX     = anchorX + 8 << 10;
        super.posY     = anchorY + 1 << 10;
    }


    public final void mountLadderBelow()
    {
        // Only the state and ground flag change here; the state 15 handler moves the actor onto
        // the ladder when the animation ends.
        setState(15 | stateFlags);
        super.onGround = false;
    }


    public final void onWallHit()
    {
        // On ground, the crawl and crouch states 31 to 34 fall back to crouching, and every other
        // state except 0, 24, 27 and 30 returns to idle. A knocked-back actor (state 27) that hits
        // the wall starts a horizontal shake if none is running.
        if (super.onGround)
        {
            if (state != 31 && state != 34 && state != 33 && state != 32)
            {
                if (state != 0 && state != 31 && state != 30 && state != 24
                        && state != 27)
                {
                    enterIdle(stateFlags);
                }
            }
            else
            {
                enterCrouch(stateFlags);
            }
        }

        if (state == 27 && !screen.shakingX)
        {
            screen.startShake(true, false);
        }
    }


    public final void onLeftWallHit()
    {
        // Same as onWallHit, except that the states kept out of the idle reset are only 0, 24 and
        // 27.
        if (super.onGround)
        {
            if (state != 31 && state != 34 && state != 33 && state != 32)
            {
                if (state != 0 && state != 24 && state != 27)
                {
                    enterIdle(stateFlags);
                }
            }
            else
            {
                enterCrouch(stateFlags);
            }
        }

        if (state == 27 && !screen.shakingX)
        {
            screen.startShake(true, false);
        }
    }


    public final void onIdle()
    {
        // On the first frame of ground contact (wasOnGround false), the landing picks the next
        // state. Crouch states stay crouched, and wall moves only stop horizontally. A knockback
        // lands in state 28 with a vertical shake, and other states crouch or stand by ceiling
        // height. Once already on ground, only the falling state 4 is resolved.
        if (!super.wasOnGround)
        {
            if (state == 31 || state == 30)
            {
                enterCrouch(stateFlags);
                return;
            }

            if (state == 6 || state == 9 || state == 7 || state == 8)
            {
                velX = 0;
            }
            else if (state == 27)
            {
                velX  = 0;
                velY  = 0;
                setState(28 | stateFlags);

                if (!screen.shakingY)
                {
                    screen.startShake(false, true);
                }
            }
            else if (isCeilingLow())
            {
                enterCrouch(stateFlags);
            }
            else
            {
                enterIdle(stateFlags);
            }
        }
        else if (state == 4)
        {
            if (isCeilingLow())
            {
                enterCrouch(stateFlags);
            }
            else
            {
                enterIdle(stateFlags);
            }
        }
    }


    public final void onFall()
    {
        // Only walking, idle, crouching and waiting go straight into state 4 with horizontal
        // motion stopped. A crawl drops 8 pixels first, a ledge hang lets go, and other states
        // keep their own state.
        if (state != 1 && state != 0 && state != 30 && state != 38)
        {
            if (state == 31)
            {
                velX = 0;
                super.posY += 8192;
                inAir = false;
                setState(4 | stateFlags);
            }
            else if (state == 17)
            {
                velX  = 0;
                inAir = false;
                setState(4 | stateFlags);
            }

            return;
        }

        velX = 0;
        setState(4 | stateFlags);
    }


    public final void onHeadHit()
    {
        // A ceiling stops a ladder climb. A rising jump in state 2 becomes state 3 once its
        // animation is done, and state 3 stops rising and falls.
        if (state == 11 || state == 12)
        {
            stopClimbing();
            return;
        }

        if (state != 2 && state != 3)
        {
            return;
        }

        if (state == 2)
        {
            if (animDone)
            {
                setState(3 | stateFlags);
            }
        }
        else
        {
            velY = 0;
            setState(4 | stateFlags);
        }
    }


    public final void paintHud(Graphics g, Actor2 obj)
    {
        // Draws the health bar as three rows, 1, 4 and 1 pixels high, at x 32: first the full
        // 68-pixel background, then the same rows cut to healthBarWidth.
        ObjectPool.spriteSheet.drawSprite(g, 1, 2, 0);
        g.setColor(13056);
        g.fillRect(32, 6, 68, 1);
        g.setColor(13056);
        g.fillRect(32, 7, 68, 4);
        g.setColor(13056);
        g.fillRect(32, 11, 68, 1);
        g.setColor(16777215);
        g.fillRect(32, 6, healthBarWidth, 1);
        g.setColor(16775680);
        g.fillRect(32, 7, healthBarWidth, 4);
        g.setColor(9012737);
        g.fillRect(32, 11, healthBarWidth, 1);
        g.setColor(31231);
        // The charge meter is three overlapping lines starting at x 34, 50 and 66, with widths
        // comboMeter, comboMeter - 16 and comboMeter - 32. MIDP draws nothing for a width of zero
        // or less, so the second and third colors appear only past 16 and 32. The single pixels at
        // x 49 and 65 mark those thresholds.
        g.fillRect(34, 19, comboMeter, 1);
        g.setColor(49407);
        g.fillRect(50, 19, comboMeter - 16, 1);
        g.setColor(65488);
        g.fillRect(66, 19, comboMeter - 32, 1);
        g.setColor(0);
        g.fillRect(49, 19, 1, 1);
        g.setColor(0);
        g.fillRect(65, 19, 1, 1);
        ObjectPool.spriteSheet.drawSprite(g, 5, 5, 16);
        ObjectPool.spriteSheet.drawSprite(g, 98, 8, 14);
        ObjectPool.spriteSheet.drawSprite(g, 32, 8, 32782);
        ObjectPool.spriteSheet.drawSprite(g, 105, 7, 15);
        // The score is split into six decimal digits, drawn 7 pixels apart from x 110 as frame 3
        // plus the digit. For example, 120345 gives 1, 2, 0, 3, 4, 5.
        int hundredThousands = Actor2.totalScore / 100000;
        ObjectPool.spriteSheet.drawSprite(g, 110, 9, 3 + hundredThousands);
        int tenThousands     = (Actor2.totalScore - hundredThousands * 100000) / 10000;
        ObjectPool.spriteSheet.drawSprite(g, 117, 9, 3 + tenThousands);
        int thousands        = (Actor2.totalScore - hundredThousands * 100000 - tenThousands * 10000) / 1000;
        ObjectPool.spriteSheet.drawSprite(g, 124, 9, 3 + thousands);
        int hundreds         = (Actor2.totalScore - hundredThousands * 100000 - tenThousands * 10000
                                - thousands * 1000) / 100;
        ObjectPool.spriteSheet.drawSprite(g, 131, 9, 3 + hundreds);
        int tens             = (Actor2.totalScore - hundredThousands * 100000 - tenThousands * 10000
                                - thousands * 1000 - hundreds * 100) / 10;
        ObjectPool.spriteSheet.drawSprite(g, 138, 9, 3 + tens);
        int ones             = (Actor2.totalScore - hundredThousands * 100000 - tenThousands * 10000
                                - thousands * 1000 - hundreds * 100 - tens * 10) / 1;
        ObjectPool.spriteSheet.drawSprite(g, 145, 9, 3 + ones);

        // When frameCount % 5 is 1, the sprite is drawn at y 191, so it sits one pixel lower on
        // one frame in five.
        if (GameMIDlet.frameCount % 5 == 1)
        {
            ObjectPool.spriteSheet.drawSprite(g, 158, 190 + GameMIDlet.frameCount % 5, 2);
        }
        else
        {
            ObjectPool.spriteSheet.drawSprite(g, 158, 190, 2);
        }
    }


    public final int getTileAt(int i)
    {
        return super.getTileAt(i);
    }


    public final int getSlot(int i)
    {
        return super.getSlot(i);
    }


    public final boolean isFloorTile(int tile)
    {
        // Tile 2 counts as floor only while inAir is false; tiles 1, 4, 5, 6 and 10 count either
        // way.
        if (!inAir)
        {
            if (tile == 1 || tile == 6 || tile == 2 || tile == 4 || tile == 10
                    || tile == 5)
            {
                return true;
            }

            return false;
        }

        if (tile == 1 || tile == 6 || tile == 4 || tile == 10 || tile == 5)
        {
            return true;
        }

        return false;
    }


    public final boolean isWallTile(int tile)
    {
        // The same set as isFloorTile without tile 2, so isWallTile never accepts tile 2.
        if (tile == 1 || tile == 6 || tile == 4 || tile == 10 || tile == 5)
        {
            return true;
        }

        return false;
    }


    public final boolean isOnGround()
    {
        // A ledge hang (state 17) reports ground whatever the superclass test says.
        if (state == 17)
        {
            return true;
        }

        return super.isOnGround();
    }


    public final void checkTriggers()
    {
        if (attachedToTarget)
        {
            return;
        }

        // After the first animation steps of idle, tile 0 at 8 pixels below the feet, under the
        // left probe (4 pixels left) or the center, switches to state 37. Nothing is checked while
        // a platform carries the actor.
        if (state == 0 && super.animStep > 1)
        {
            final int leftX = (super.posX + super.stepX >> 10) - 4;
            final int centerX = super.posX + super.stepX >> 10;
            final int y = (super.posY + super.stepY >> 10) + 8;
            final int leftTile = tileMap.tileAt(leftX, y);
            final int centerTile = tileMap.tileAt(centerX, y);

            if ((leftTile == 0 || centerTile == 0)
                    && (state == 0 || state == 38))
            {
                setState(37 | stateFlags);
            }
        }
    }


    public final boolean canAct()
    {
        // Contact handling is skipped during ledge and ladder moves and state 6. The wall states
        // 7, 8 and 9 are skipped as well unless onWall is set.
        if (onWall)
        {
            if (state != 17 && state != 18 && state != 6 && state != 13
                    && state != 15 && state != 16)
            {
                return true;
            }
        }
        else if (state != 17 && state != 18 && state != 6 && state != 13
                && state != 15 && state != 16 && state != 7 && state != 8
                && state != 9)
        {
            return true;
        }

        return false;
    }


    public final boolean collidesWith(Actor2 target)
    {
        // Only these target types record a combo hit; every contact returns true.
        switch (target.type)
        {
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 26:
            case 38:
            case 100:

                // A hit in the last strike 21 ends the chain with 40. A hit in any other state
                // records that state so canChainTo can allow the next strike.
                if (state == 21)
                {
                    savedState = 40;
                }
                else
                {
                    savedState = state;
                }

                comboReady = false;
                break;

            default:
                break;
        }

        return true;
    }


    public final boolean isHitBy(Actor2 target)
    {
        // Nothing reacts unless checkContact confirms the overlap; unlisted types return false.
        if (!checkContact(target))
        {
            return false;
        }

        switch (target.type)
        {
            case 1:
                if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
                {
                    ByteUtil.playSound(4, 1);
                }

                // A light hit on ground stops the actor: from idle it flinches into 26 with an
                // effect, and from crouching it uses 33; other grounded states only take damage.
                // In the air, the actor is pushed 10 pixels per frame away from its facing side
                // into state 27.
                if (super.onGround && healthBarWidth > 0)
                {
                    velX = 0;

                    if (state == 0)
                    {
                        setState(26 | stateFlags);
                        spawnEffect(11, 0, super.posX + 0, super.posY - 43008);
                    }

                    if (state == 30)
                    {
                        setState(33 | stateFlags);
                    }

                    applyItemDamage(target);
                }

                if (!super.onGround && healthBarWidth > 0 && healthBarWidth > 0 && state != 27)
                {
                    if (facingLeft)
                    {
                        velX = 10240;
                    }
                    else
                    {
                        velX = -10240;
                    }

                    maxVelY = 25600;
                    setState(27 | stateFlags);
                    spawnEffect(11, 1, super.posX + 0, super.posY - 20480);
                    applyItemDamage(target);
                }

                return true;

            case 3:
                if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
                {
                    ByteUtil.playSound(4, 1);
                }

                // This knockback pattern is shared by most damaging types. If on ground, the actor
                // is lifted 8 pixels, then pushed 10 pixels per frame opposite its facing and put
                // off the ground in state 27 with an effect, and applyItemDamage takes health. A
                // further hit during state 27 is ignored.
                if (healthBarWidth > 0 && state != 27)
                {
                    if (super.onGround)
                    {
                        super.posY -= 8192;
                    }

                    if (facingLeft)
                    {
                        velX = 10240;
                    }
                    else
                    {
                        velX = -10240;
                    }

                    super.onGround = false;
                    maxVelY = 25600;
                    setState(27 | stateFlags);
                    spawnEffect(11, 1, super.posX + 0, super.posY - 51200);
                    applyItemDamage(target);
                }

                return true;

            case 4:
                if (healthBarWidth > 0)
                {
                    velX = 0;
                    velY = 0;

                    // Pins the actor: crouch states go to 34, and others go to 29 with the facing
                    // bit flipped. Facing left passes plain 29, and facing right passes
                    // -2147483619, which is 29 with Integer.MIN_VALUE. Both states cost health
                    // every frame until key 16 frees the actor.
                    if (state != 30 && state != 31 && state != 32 && state != 34)
                    {
                        if (facingLeft)
                        {
                            setState(29);
                        }
                        else
                        {
                            setState(-2147483619);
                        }
                    }
                    else
                    {
                        setState(34 | stateFlags);
                    }
                }

                return true;

            case 8:
                if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
                {
                    ByteUtil.playSound(4, 1);
                }

                if (healthBarWidth > 0 && state != 27)
                {
                    if (super.onGround)
                    {
                        super.posY -= 8192;
                    }

                    if (facingLeft)
                    {
                        velX = 10240;
                    }
                    else
                    {
                        velX = -10240;
                    }

                    super.onGround = false;
                    maxVelY = 25600;
                    setState(27 | stateFlags);
                    spawnEffect(11, 1, super.posX + 0, super.posY - 51200);
                    applyItemDamage(target);
                }

                return true;

            case 10:
                if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
                {
                    ByteUtil.playSound(4, 1);
                }

                // Same knockback as type 3, without a hit effect.
                if (healthBarWidth > 0 && state != 27)
                {
                    if (super.onGround)
                    {
                        super.posY -= 8192;
                    }

                    if (facingLeft)
                    {
                        velX = 10240;
                    }
                    else
                    {
                        velX = -10240;
                    }

                    maxVelY = 25600;
                    super.onGround = false;
                    setState(27 | stateFlags);
                    applyItemDamage(target);
                }

                return true;

            case 12:
                if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
                {
                    ByteUtil.playSound(4, 1);
                }

                if (healthBarWidth > 0 && state != 27)
                {
                    if (super.onGround)
                    {
                        super.posY -= 8192;
                    }

                    if (facingLeft)
                    {
                        velX = 10240;
                    }
                    else
                    {
                        velX = -10240;
                    }

                    super.onGround = false;
                    maxVelY = 25600;
                    setState(27 | stateFlags);
                    spawnEffect(11, 1, super.posX + 0, super.posY - 43008);
                    applyItemDamage(target);
                }

                return true;

            case 13:
                if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
                {
                    ByteUtil.playSound(4, 1);
                }

                if (healthBarWidth > 0 && state != 27)
                {
                    if (super.onGround)
                    {
                        super.posY -= 8192;
                    }

                    if (facingLeft)
                    {
                        velX = 10240;
                    }
                    else
                    {
                        velX = -10240;
                    }

                    super.onGround = false;
                    maxVelY = 25600;
                    setState(27 | stateFlags);
                    spawnEffect(11, 1, super.posX + 0, super.posY - 20480);
                    applyItemDamage(target);
                }

                return true;

            case 14:
                if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
                {
                    ByteUtil.playSound(4, 1);
                }

                if (healthBarWidth > 0 && state != 27)
                {
                    if (super.onGround)
                    {
                        super.posY -= 8192;
                    }

                    if (facingLeft)
                    {
                        velX = 10240;
                    }
                    else
                    {
                        velX = -10240;
                    }

                    maxVelY = 25600;
                    super.onGround = false;
                    setState(27 | stateFlags);
                    applyItemDamage(target);
                }

                return true;

            case 17:
                // Kinds 0 and 2 stop the actor in state 35, whose end starts a transition to the
                // item's tile. Other kinds set itemPending unless the item's state is 1 or 3, and
                // updatePosition turns that into state 39.
                targetItem = (MobSprite) target;

                if (targetItem.kind != 0 && targetItem.kind != 2)
                {
                    if (targetItem.state != 1 && targetItem.state != 3)
                    {
                        itemPending = true;
                    }
                }
                else
                {
                    velX = 0;
                    velY = 0;
                    setState(35);
                }

                return true;

            case 18:
                // Only on ground: grappling blocks jumps until enterIdle, and state 36, which
                // falls through into the state 39 handling, ends the stage.
                if (super.onGround)
                {
                    grappling = true;
                    setState(36);
                }

                return true;

            case 19:
                boostActive = true;
                return true;

            case 21:
                if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
                {
                    ByteUtil.playSound(4, 1);
                }

                if (healthBarWidth > 0 && state != 27)
                {
                    if (super.onGround)
                    {
                        super.posY -= 8192;
                    }

                    if (facingLeft)
                    {
                        velX = 10240;
                    }
                    else
                    {
                        velX = -10240;
                    }

                    super.onGround = false;
                    maxVelY = 25600;
                    setState(27 | stateFlags);
                    spawnEffect(11, 1, super.posX + 0, super.posY - 20480);
                    applyItemDamage(target);
                }

                return true;

            case 22:
                if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
                {
                    ByteUtil.playSound(1, 1);
                }

                if (((MobSprite) target).isFullRefill(22))
                {
                    // A true isFullRefill(22) restores the full 68, otherwise half (34). Health never
                    // exceeds 68.
                    healthBarWidth += 68;

                    if (healthBarWidth >= 68)
                    {
                        healthBarWidth = 68;
                    }
                }
                else
                {
                    healthBarWidth += 34;

                    if (healthBarWidth >= 68)
                    {
                        healthBarWidth = 68;
                    }
                }

                spawnEffect(11, 2, super.posX, super.posY - 0x7000);
                return true;

            case 23:
                draining = false;
                return true;

            case 26:
                if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
                {
                    ByteUtil.playSound(4, 1);
                }

                // A strong attack knocks back without an effect. Otherwise contact starts the
                // drain that updatePosition applies every 36 frames, which a type 23 contact
                // stops.
                if (target.isStrongAttack())
                {
                    if (healthBarWidth > 0 && state != 27)
                    {
                        if (super.onGround)
                        {
                            super.posY -= 8192;
                        }

                        if (facingLeft)
                        {
                            velX = 10240;
                        }
                        else
                        {
                            velX = -10240;
                        }

                        maxVelY = 25600;
                        super.onGround = false;
                        setState(27 | stateFlags);
                        applyItemDamage(target);
                    }
                }
                else
                {
                    draining = true;
                    spawnEffect(31, 0, super.posX, super.posY - 56320);
                }

                return true;

            case 37:
                if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
                {
                    ByteUtil.playSound(4, 1);
                }

                // While Player3.spawning is set, the contact does not hurt: the flag is cleared,
                // resetLink runs and effect 24 spawns with the facing flag.
                if (Player3.spawning)
                {
                    Player3.spawning = false;
                    resetLink();
                    spawnEffect(24, 0 | stateFlags, super.posX, super.posY);
                }
                else if (healthBarWidth > 0 && state != 27)
                {
                    if (super.onGround)
                    {
                        super.posY -= 8192;
                    }

                    if (facingLeft)
                    {
                        velX = 10240;
                    }
                    else
                    {
                        velX = -10240;
                    }

                    maxVelY = 25600;
                    super.onGround = false;
                    setState(27 | stateFlags);
                    spawnEffect(11, 1, super.posX + 0, super.posY - 20480);
                    applyItemDamage(target);
                }

                return true;

            case 39:
                if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
                {
                    ByteUtil.playSound(4, 1);
                }

                if (healthBarWidth > 0 && state != 27)
                {
                    if (super.onGround)
                    {
                        super.posY -= 8192;
                    }

                    if (facingLeft)
                    {
                        velX = 10240;
                    }
                    else
                    {
                        velX = -10240;
                    }

                    super.onGround = false;
                    maxVelY = 25600;
                    setState(27 | stateFlags);
                    spawnEffect(11, 1, super.posX + 0, super.posY - 20480);
                    applyItemDamage(target);
                }

                return true;

            case 100:
                if (GameScreen.soundEnabled && !ByteUtil.isSoundPlaying())
                {
                    ByteUtil.playSound(4, 1);
                }

                if (healthBarWidth > 0 && state != 27)
                {
                    // A strong attack knocks back without an effect, and a weaker one acts like
                    // type 1. Damage is applied once in both cases.
                    if (target.isStrongAttack())
                    {
                        if (super.onGround)
                        {
                            super.posY -= 8192;
                        }

                        if (facingLeft)
                        {
                            velX = 10240;
                        }
                        else
                        {
                            velX = -10240;
                        }

                        maxVelY = 25600;
                        super.onGround = false;
                        setState(27 | stateFlags);
                    }
                    else
                    {
                        if (super.onGround && healthBarWidth > 0)
                        {
                            velX = 0;

                            if (state == 0)
                            {
                                setState(26 | stateFlags);
                                spawnEffect(11, 0, super.posX + 0, super.posY - 43008);
                            }

                            if (state == 30)
                            {
                                setState(33 | stateFlags);
                            }
                        }

                        if (!super.onGround && healthBarWidth > 0 && healthBarWidth > 0 && state != 27)
                        {
                            if (facingLeft)
                            {
                                velX = 10240;
                            }
                            else
                            {
                                velX = -10240;
                            }

                            maxVelY = 25600;
                            super.onGround = false;
                            setState(27 | stateFlags);
                            spawnEffect(11, 1, super.posX + 0, super.posY - 20480);
                        }
                    }

                    applyItemDamage(target);
                }

                return true;

            default:
                return false;
        }
    }


    public final boolean isStrongAttack()
    {
        // The strong states are 9, the last strike 21 and both charged actions 23 and 24; isHitBy
        // asks this of targets of types 26 and 100.
        switch (state)
        {
            case 9:
            case 21:
            case 23:
            case 24:
                return true;

            default:
                return false;
        }
    }


    private void applyItemDamage(Actor2 target)
    {
        // Amounts by type: BossEnemy.stepRate for the common types, one and a half times it for 8
        // and 9, twice it for 26 and 100, and a fixed 10 for 12; other types cost nothing. Health
        // can go below zero here.
        switch (target.type)
        {
            case 1:
            case 3:
            case 13:
            case 14:
            case 21:
            case 37:
            case 39:
                healthBarWidth -= BossEnemy.stepRate;
                return;

            case 8:
            case 9:
                // For example, a BossEnemy.stepRate of 10 gives 15 for types 8 and 9.
                healthBarWidth -= BossEnemy.stepRate * 3 / 2;
                break;

            case 12:
                healthBarWidth -= 10;
                return;

            case 26:
            case 100:
                healthBarWidth -= BossEnemy.stepRate * 2;
                return;

            default:
                break;
        }
    }


    public final int getState()
    {
        return state;
    }


    public final void teleportTo(int x, int y, int direction)
    {
        // The tile coordinates become fixed point and are offset 10 pixels right and 20 pixels
        // down. Direction 1 sets the left-facing bit, and a low ceiling starts the actor crouched.
        // The tile map, camera and registry are reset after the position is set, so the camera
        // centers on the new spot.
        velX     = 0;
        velY     = 0;
        super.posX     = x << 10;
        super.posY     = y << 10;
        super.posX += 10240;
        super.posY += 20480;

        if (isCeilingLow())
        {
            setState(30 | (direction != 1 ? 0 : 0x80000000));
        }
        else
        {
            setState(0 | (direction != 1 ? 0 : 0x80000000));
        }

        tileMap.reset();
        screen.centerCameraOnPlayer();
        registry.reset();
    }


    public final void respawnAt(int x, int y, int direction)
    {
        // Same as teleportTo, except that velY is left as it was.
        velX     = 0;
        super.posX     = x << 10;
        super.posY     = y << 10;
        super.posX += 10240;
        super.posY += 20480;

        if (isCeilingLow())
        {
            setState(30 | (direction != 1 ? 0 : 0x80000000));
        }
        else
        {
            setState(0 | (direction != 1 ? 0 : 0x80000000));
        }

        tileMap.reset();
        screen.centerCameraOnPlayer();
        registry.reset();
    }


    /* ---- spatial queries ---- */


    public final boolean landOnPlatform()
    {
        // Platforms are checked only while not moving upward, so a rising jump passes through them
        // from below.
        if (stepY < 0)
        {
            return false;
        }

        // A one-element array receives the actor count from collectEntities.
        final int[] cnt = {0};

        final Actor2[] actors = registry.collectEntities(cnt);

        for (int k = 0; k < cnt[0]; ++k)
        {
            Actor2 obj;
            Platform carrier;

            // Skips inactive entries, the actor itself and anything that is not a platform.
            if (!((obj = actors[k]).active) || obj == this
                    || !obj.isPlatform())
            {
                continue;
            }

            carrier = (Platform) obj;

            if (!carrier.overlapsPlayer(this))
            {
                continue;
            }

            // Only the first active carrier that accepts this entity is used, and the flags
            // stay set while it carries.
            applyCarryState(carrier);
            onCarrier = true;
            attachedToTarget = true;
            return true;
        }

        // With no carrier this frame, both flags are cleared, so the next jump uses a plain launch
        // and checkTriggers runs again.
        onCarrier        = false;
        attachedToTarget = false;
        return false;
    }


    public final void applyCarryState(Platform carrier)
    {
        // Packs position, step, velocity and acceleration for fillBounds to adjust. Only the first
        // six values are read back, and the fifth goes to launchOffset instead of velX, so jumping
        // off uses the carrier's value while the actor's own velX stays.
        final int motion[] =
        {
            super.posX, super.posY, super.stepX, stepY, velX,
            velY, accX, accY
        };
        carrier.fillBounds(motion);
        super.posX = motion[0];
        super.posY = motion[1];
        super.stepX = motion[2];
        stepY = motion[3];
        launchOffset = motion[4];
        velY = motion[5];
        super.onGround = true;
    }


    public final void clampToBlock(Actor2 target, int leftOffset, int height, int rightOffset, int bottomOffset)
    {
        int limitY;

        // limitY is two thirds of height in pixels, made positive. With height 30 it is 20, so a
        // block whose position is more than 20 pixels below the actor's does not push it.
        if ((limitY = height * 2 / 3) < 0)
        {
            limitY = -limitY;
        }

        if (target.posY - super.posY >> 10 > limitY)
        {
            return;
        }

        final int left = target.posX + (leftOffset << 10);
        final int right = target.posX + (rightOffset << 10);

        // The actor goes to the side its position is on. Left of the block, its right edge ends
        // one pixel before the block's left offset; otherwise its left edge ends one pixel past
        // the right offset. Horizontal motion stops either way.
        if (super.posX < target.posX)
        {
            super.posX = left - (rightEdge + 1 << 10);
        }
        else
        {
            super.posX = right - (leftEdge - 1 << 10);
        }

        super.stepX = 0;
        velX    = 0;
    }


    /* ---- static data ---- */

    static
    {
        // The queue is allocated once for the class, so all instances share one five-slot buffer.
        queueHead = queueTail = 0;
        inputQueue          = new int[5];
    }
}
