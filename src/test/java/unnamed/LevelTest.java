package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level (ObjectPool) as GameScreen runs it: built from a level.bin entry, one update per frame.
 * The game waits in state 27 (draws nothing) so only the test runs the level, except where the
 * test hands it to the game's own loop.
 */
public class LevelTest
{
    /**
     * Shared by all tests; the game runs once per JVM, so every test reuses this screen.
     */
    static GameScreen screen;

    @BeforeClass
    public static void idleGame() throws Exception
    {
        screen = Phone.menu();
        // From here the game loop draws nothing, so only the test's update calls move the level.
        Phone.freeze();
    }

    /**
     * Builds chapter ch as the loading thread does (create, then enter) and makes it the screen's.
     */
    static ObjectPool play(int ch)
    {
        ObjectPool pool = ObjectPool.create(screen, ch);
        // Set before enter, in the loading thread's order.
        screen.sceneManager = pool;
        pool.enter();
        return pool;
    }

    /**
     * Chapter 4 (a 64 x 14 map of floor rows 12-13 and end walls, the first actor at x 400) with
     * the given rows written into it from column 0, the last one on the floor (top at y 192), and
     * the player's feet at (x, y) px.
     * Tile digits: 1 solid, 2 jump-through, 3 ladder.
     */
    static Player2 room(int x, int y, String... rows)
    {
        Player2 player = (Player2) play(4).player;
        TileMap map = player.tileMap;
        for (int r = 0; r < rows.length; r++)
        {
            for (int c = 0; c < rows[r].length(); c++)
            {
                // Rows end just above floor row 12. With 3 rows, r 0 lands on map row 9. Digits
                // are read as hex.
                map.tiles[(12 - rows.length + r) * map.cols + c] = (byte) Character.digit(rows[r].charAt(c), 16);
            }
        }
        // Positions keep 10 fraction bits: 40 px is 40960.
        player.posX = x << 10;
        player.posY = y << 10;
        // Recentred so the new position's view, not the old one, decides what wakes and where
        // attacks spawn.
        screen.centerCameraOnPlayer();
        return player;
    }

    static void ticks(ObjectPool pool, int n)
    {
        for (int i = 0; i < n; i++)
        {
            pool.update();
        }
    }

    @Test
    public void createBuildsEachRecordTypeItsClass() throws Exception
    {
        // Zeroed so the check below counts only this create's steps.
        ObjectPool.loadProgress = 0;
        ObjectPool chapter = ObjectPool.create(screen, 4);
        assertEquals("the loading bar ends full", ObjectPool.totalLoadSteps(), ObjectPool.loadProgress);
        assertSame(ObjectPool.objects[0], chapter.player);

        // Type and class expected for records 0-5 of chapter 4, in pool order.
        int[] types = {0, 9, 15, 26, 30, 22};
        Class<?>[] classes = {Player2.class, BossEnemy.class, BossEnemy.class, Player3.class, BossEnemy.class,
                              MobSprite.class};
        for (int i = 0; i < types.length; i++)
        {
            assertSame("record " + i, classes[i], ObjectPool.objects[i].getClass());
            assertEquals(types[i], ObjectPool.objects[i].type);
            assertEquals(i, ObjectPool.objects[i].poolIndex);
        }
        // objects is static, so this create replaces chapter 4's records.
        ObjectPool.create(screen, 2);
        assertSame("chapter 2's chaser", Player.class, ObjectPool.objects[3].getClass());
        assertEquals(100, ObjectPool.objects[3].type);
    }

    @Test
    public void updateWalksThePlayerWithTheCameraFollowing() throws Exception
    {
        ObjectPool pool = play(4);
        Actor2 player = pool.player;
        screen.keyPressed(Phone.RIGHT);
        ticks(pool, 10);
        screen.keyReleased(Phone.RIGHT);
        assertTrue("walked", player.posX >> 10 > 100);
        assertTrue("the camera follows", screen.cameraX > 0);
    }

    @Test
    public void recordsWakeNearTheViewAndSleepFarFromIt() throws Exception
    {
        ObjectPool pool = play(4);
        Actor2 pickup = ObjectPool.objects[5];
        // Record 5 starts asleep at the starting view.
        assertFalse("its record at x 640 is beyond 48 px from the view", pickup.active);
        pool.player.posX = 540 << 10;
        screen.centerCameraOnPlayer();
        pool.update();
        // One update is enough to wake it.
        assertTrue("the view came near", pickup.active);
        pool.player.posX = 40 << 10;
        screen.centerCameraOnPlayer();
        pool.update();
        assertFalse("left behind", pickup.active);
    }

    @Test
    public void eventsRaiseTheirStatesAsThePlayerPasses() throws Exception
    {
        ObjectPool pool = play(0);
        pool.player.posX = 100 << 10;            // past the tutorial card at x 96
        screen.clearInput();
        // State 4 hands the level to the game's own loop, which runs the events.
        GameScreen.gameState = 4;
        assertTrue("tutorial card", Phone.reaches(22, 2000));
        Phone.press(Phone.LSK);
        assertTrue(Phone.reaches(4, 1000));
        // Frozen before play(1) rebuilds the level, so the game loop never updates a half-built
        // pool.
        Phone.freeze();

        pool = play(1);
        pool.player.posX = 630 << 10;            // past the checkpoint at x 480 and the ambush at 620
        screen.centerCameraOnPlayer();
        screen.clearInput();
        GameScreen.gameState = 4;
        assertTrue("ambush caution", Phone.reaches(28, 2000));
        // 30 is 480 / 16: tiles are 16 px (the floor top at 192 is row 12).
        assertEquals("checkpoint column", 30, ByteUtil.readSlot(2));
        // Floor row 12 minus 2.
        assertEquals("checkpoint row, 2 above the floor", 10, ByteUtil.readSlot(4));
        Phone.press(Phone.LSK);
        assertTrue(Phone.reaches(4, 1000));
        long end = System.currentTimeMillis() + 20000;
        // The ambush spawns on the game thread, so this polls for up to 20 s.
        while (pool.enemyCount == 0 && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        Phone.freeze();                  // the ambusher is set up within the frame that counted it
        assertEquals("one ambusher came", 1, pool.enemyCount);
        Actor2 ambusher = FlowTest.find(1, -1);
        assertTrue(ambusher instanceof BossEnemy && ambusher.active);
    }

    @Test
    public void anAmbusherComesPastTheRightEdgeOrAtTheEventWhenNoColumnIsFree() throws Exception
    {
        String wall = "1111111111111111";
        // Feet at y 144, the top of row 9 (9 x 16). Rows 9-11 fill columns 0-15.
        room(40, 144, wall, wall, wall);         // rows 9-11 solid: no free column
        BossEnemy enemy = (BossEnemy) screen.sceneManager.spawnActor(1, 0);
        enemy.spawnAttackAt(1, 191, 0, 300);
        // 176 px is the view width, so this is 16 px past its right edge.
        assertEquals("side 0: 16 px past the view's right edge", (screen.cameraX >> 10) + 176 + 16, enemy.posX >> 10);
        // With side 3 the attack starts at the event's x, 300, not past the view.
        enemy.spawnAttackAt(1, 191, 3, 300);
        assertEquals("the event's own x", 300, enemy.posX >> 10);
    }
}
