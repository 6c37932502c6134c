/*
 * Checks the motion, landing, facing and animation rules of Actor2 and its contact and dialogue
 * cases, on one GameScreen that LevelTest prepares once for the whole class. Each test first
 * builds its own tile room or loads level 7 through LevelTest, because every test shares the same
 * screen and scene. It then drives play with key presses on the screen and single frames from
 * sceneManager.update or LevelTest.ticks. Positions are fixed point with 10 fraction bits, so ">>
 * 10" gives pixels; in "posX + stepX >> 10" the addition binds first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of Actor2 every actor runs on, through Player2 and BossEnemy in the game's levels,
 * built as in LevelTest and advanced one ObjectPool.update (one frame) at a time.
 */
public class ActorTest
{
    /**
     * Set once in idleGame and shared by every test, so no test may count on state another test
     * left behind.
     */
    static GameScreen screen;

    @BeforeClass
    public static void idleGame() throws Exception
    {
        LevelTest.idleGame();
        screen = LevelTest.screen;
    }

    /** Holds the key for n frames. */
    static void hold(int key, int n)
    {
        // Releases only after the ticks, so the key is down for all n frames.
        screen.keyPressed(key);
        LevelTest.ticks(screen.sceneManager, n);
        screen.keyReleased(key);
    }

    @Test
    public void aWallStopsAStepAtItsEdgeOnEitherSide()
    {
        // With 16 px tiles, this row is solid at x 0..15, 112..127 and 240..255. Stepping right 80
        // from 160 runs into the wall at 240, so the step is cut to leave the centre at 231 (a
        // right edge of 239). Stepping left 40 would end at 120, inside the wall ending at 128, so
        // the centre stops at 136.
        Player2 p = LevelTest.room(160, 192, "1000000100000001");
        p.stepX = 80 << 10;
        assertTrue(p.hitsRightWall());
        assertEquals("right edge just before the wall at x 240", 240 - 1 - 8, p.posX + p.stepX >> 10);
        p.stepX = -40 << 10;
        assertTrue("(the left probe)", p.hitsLeftWall());
        assertEquals("left edge just after the wall ending at x 128", 128 + 8, p.posX + p.stepX >> 10);
        p.stepX = 8 << 10;
        assertFalse("no wall within the step", p.hitsRightWall());
    }

    @Test
    public void landingSetsOnGroundAndWasOnGroundTheFrameAfter()
    {
        // Only a position is given, so the room has just its floor, whose top the feet reach at y
        // 192.
        Player2 p = LevelTest.room(80, 100);
        int frames = 0;
        // The 30-frame cap keeps a fall that never lands from looping forever.
        while (!p.onGround && frames++ < 30)
        {
            screen.sceneManager.update();
        }
        assertEquals("feet on the floor top", 192 << 10, p.posY);
        assertFalse(p.wasOnGround);
        screen.sceneManager.update();
        assertTrue(p.onGround && p.wasOnGround);
    }

    @Test
    public void aJumpThroughTileHoldsFromAboveOnly()
    {
        String empty = "1000000000000001";
        // The three rows fill y 144..191 above the floor at 192, so the jump-through tiles at x
        // 64..127 have their top at 144. Key code 51 is the 3 key in MIDP.
        Player2 p = LevelTest.room(40, 192, "1000222200000001", empty, empty);
        hold(51, 3);
        LevelTest.ticks(screen.sceneManager, 20);
        assertEquals("jumped up through it and landed on it", 144, p.posY >> 10);
        assertTrue(p.onGround);
        // Two separate Down presses with a pause between them.
        hold(Phone.DOWN, 2);
        LevelTest.ticks(screen.sceneManager, 2);
        hold(Phone.DOWN, 2);
        LevelTest.ticks(screen.sceneManager, 20);
        assertEquals("Down, Down drops through it", 192, p.posY >> 10);
    }

    @Test
    public void playerClimbsALadderOntoTheJumpThroughTileOnTop()
    {
        String ladder = "1000000000003000001";
        // Seven rows end at the floor, so the top row starts at y 80. Its ladder (3) at x 192..207
        // lies under the jump-through tiles (2) at x 192..239.
        Player2 p = LevelTest.room(200, 192, "1000000000002220001", ladder, ladder, ladder, ladder, ladder, ladder);
        LevelTest.ticks(screen.sceneManager, 5);
        screen.keyPressed(Phone.UP);
        int top = 192;
        // Runs until the player has climbed above 192 and stands again (state 0, on the ground),
        // at most 40 frames. Meanwhile it tracks the highest point seen while climbing.
        for (int i = 0; i < 40 && !(top < 192 && p.state == 0 && p.onGround); i++)
        {
            screen.sceneManager.update();
            if (p.state == 12)
            {
                top = Math.min(top, p.posY >> 10);
            }
        }
        screen.keyReleased(Phone.UP);
        assertTrue("climbed (state 12)", top < 176);
        assertEquals("stands on the ladder top", 80, p.posY >> 10);
        assertTrue(p.onGround);
    }

    @Test
    public void aStateChangeKeepsTheFacingBits()
    {
        Player2 p = LevelTest.room(120, 192);
        LevelTest.ticks(screen.sceneManager, 2);
        hold(Phone.LEFT, 3);
        assertTrue("walking left faces left", p.facingLeft);
        // Bit 31 of stateFlags is the left-facing bit.
        assertEquals(0x80000000, p.stateFlags);
        LevelTest.ticks(screen.sceneManager, 6);
        hold(Phone.FIRE, 1);
        assertEquals("attack", 19, p.state);
        assertTrue("still facing left", p.facingLeft && p.stateFlags == 0x80000000);
    }

    @Test
    public void anAnimationEndRaisesAnimDone()
    {
        Player2 p = LevelTest.room(120, 192);
        p.setState(26);
        // animDone stays false through steps 0..n-2 and turns true once the last step is shown.
        // The next beginUpdate wraps to step 0.
        int steps = p.animation.getStepCount(26);
        for (int step = 0; step < steps; step++)
        {
            assertFalse("before the last step", p.animDone);
            p.beginUpdate();
            assertEquals(step, p.animStep);
        }
        assertTrue("the last step is shown", p.animDone);
        p.beginUpdate();
        assertEquals("then it loops", 0, p.animStep);
    }

    @Test
    public void anAttackHitLowersTheEnemysHealthUntilItDies()
    {
        ObjectPool pool = LevelTest.play(7);
        // The game's level data places this enemy in slot 1 of ObjectPool.objects.
        BossEnemy enemy = (BossEnemy) ObjectPool.objects[1];   // type 1 at x 300, facing left
        pool.player.posX = 280 << 10;
        screen.centerCameraOnPlayer();
        LevelTest.ticks(pool, 2);
        assertTrue(enemy.active);
        int score = Actor2.totalScore;
        hold(Phone.FIRE, 3);
        // charge serves as the enemy's health: it falls from 18 in steps of 3.
        assertTrue("each hit costs attackDamage", enemy.charge < 18 && enemy.charge % 3 == 0);
        assertEquals("it reels (state 5)", 5, enemy.state);
        LevelTest.ticks(pool, 10);
        // Moved 20 px ahead of the player and left with 3 charge, so one more hit kills it.
        enemy.posX = pool.player.posX + (20 << 10);
        enemy.charge = 3;
        hold(Phone.FIRE, 3);
        LevelTest.ticks(pool, 60);
        assertFalse("dead and gone", enemy.active);
        assertEquals(score + 200, Actor2.totalScore);
    }

    @Test
    public void theFinalBossTalksOnlyOnceInSightAndAHitAmongItsDecoysPutsItOnThePlayer()
    {
        ObjectPool pool = LevelTest.play(7);
        Player3 boss = (Player3) FlowTest.find(26, -1);   // at x 880
        Player2 p = (Player2) pool.player;
        p.posX = boss.posX - (30 << 10);
        screen.centerCameraOnPlayer();
        LevelTest.ticks(pool, 2);
        Player3.stage = 2;
        GameScreen.dialogueList = null;
        // Stage 2 with the boss 20 px below the top of the view must not load any dialogue.
        boss.posY = screen.cameraY + (20 << 10);         // in view, too high to begin
        boss.updatePosition();
        assertEquals("no dialogue read yet", null, GameScreen.dialogueList);
        Player3.stage = 0;
        boss.posY = p.posY;

        Player3.bossSpawned = true;
        assertTrue("the view is scrolled down", screen.cameraY > 0);
        // With bossSpawned set, an attack (state 19) followed by one contact pass moves the boss
        // onto the player's position.
        p.setState(19);
        p.applyContacts();
        assertEquals(p.posX, boss.posX);
        assertEquals("on the player's feet", p.posY, boss.posY);
    }
}
