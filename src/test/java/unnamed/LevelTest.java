package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level (ObjectPool) as GameScreen runs it: built from a level.bin entry, one update per frame.
 * The levels are written here in level.bin's format; the game waits in state 27 (draws nothing)
 * so only the test runs them, except where the test hands the level to the game's own loop.
 */
public class LevelTest
{
    static GameScreen screen;

    @BeforeClass
    public static void idleGame() throws Exception
    {
        screen = Phone.menu();
        Phone.freeze();
    }

    /**
     * The given rows stand on two floor rows; empty rows with side walls fill the top up to 12.
     * Tile digits: 1 solid, 2 jump-through, 3 ladder.
     */
    static String[] room(String... rows)
    {
        int cols = rows[0].length();
        String[] map = new String[14];
        for (int r = 0; r < 14; r++)
        {
            int given = r - (12 - rows.length);
            map[r] = r >= 12 ? fill(cols, '1') : given >= 0 ? rows[given] : empty(cols);
        }
        return map;
    }

    /** A row of cols empty tiles between two walls. */
    static String empty(int cols)
    {
        return "1" + fill(cols - 2, '0') + "1";
    }

    private static String fill(int n, char c)
    {
        return new String(new char[n]).replace('\0', c);
    }

    /** A level.bin entry: records {type, x, y, state, extra, tail...}, events {kind, x, y, a, b, c}. */
    static byte[] level(String[] map, int[][] records, int[][] events)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u2(b, map[0].length());
        u2(b, map.length);
        for (String row : map)
        {
            for (char c : row.toCharArray())
            {
                b.write(Character.digit(c, 16));
            }
        }
        u2(b, records.length);
        for (int[] r : records)
        {
            b.write(r.length + 2);
            b.write(r[0]);
            u2(b, r[1]);
            u2(b, r[2]);
            for (int i = 3; i < r.length; i++)
            {
                b.write(r[i]);
            }
        }
        u2(b, events.length);
        for (int[] e : events)
        {
            b.write(e[0]);
            u2(b, e[1]);
            u2(b, e[2]);
            b.write(e[3]);
            b.write(e[4]);
            b.write(e[5]);
        }
        return b.toByteArray();
    }

    private static void u2(ByteArrayOutputStream b, int v)
    {
        b.write(v >> 8);
        b.write(v);
    }

    /** Builds the level as the loading thread does (create, then enter) and makes it the screen's. */
    static ObjectPool play(String[] map, int[][] records, int[][] events)
    {
        ObjectPool pool = ObjectPool.load(screen, level(map, records, events), 0);
        screen.sceneManager = pool;
        pool.enter();
        return pool;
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
        ObjectPool.loadProgress = 0;
        ObjectPool chapter = ObjectPool.create(screen, 0);
        assertEquals("the loading bar ends full", ObjectPool.totalLoadSteps(), ObjectPool.loadProgress);
        assertTrue(ObjectPool.objects[0] instanceof Player2);
        assertSame(ObjectPool.objects[0], chapter.player);

        int[] types = {0, 1, 15, 10, 100, 26, 200, 16, 22};
        int[][] records = new int[types.length][];
        for (int i = 0; i < types.length; i++)
        {
            records[i] = new int[] {types[i], 40 + 16 * i, 192, 0, 0, 0, 0, 0, 0, 0};
        }
        play(room(empty(19)), records, new int[0][]);
        Class<?>[] classes = {Player2.class, BossEnemy.class, BossEnemy.class, Player.class, Player.class,
                              Player3.class, Player3.class, MobSprite.class, MobSprite.class};
        for (int i = 0; i < types.length; i++)
        {
            assertSame("record " + i, classes[i], ObjectPool.objects[i].getClass());
            assertEquals(types[i], ObjectPool.objects[i].type);
            assertEquals(i, ObjectPool.objects[i].poolIndex);
        }
    }

    @Test
    public void updateWalksThePlayerUntilAWallWithTheCameraFollowing() throws Exception
    {
        ObjectPool pool = play(room("1000000000000000000000001000"), new int[][] {{0, 40, 192, 0, 0}}, new int[0][]);
        Actor2 player = pool.player;
        screen.keyPressed(Phone.RIGHT);
        ticks(pool, 10);
        assertTrue("walked", player.posX >> 10 > 100);
        assertTrue("the camera follows", screen.cameraX > 0);
        ticks(pool, 40);
        screen.keyReleased(Phone.RIGHT);
        assertEquals("stops with its right edge at the wall (x 384)", 384 - 1 - 8, player.posX >> 10);
        assertEquals(192, player.posY >> 10);
    }

    @Test
    public void recordsWakeNearTheViewAndSleepFarFromIt() throws Exception
    {
        ObjectPool pool = play(room(empty(60)), new int[][] {{0, 40, 192, 0, 0}, {22, 600, 192, 0, 0}}, new int[0][]);
        Actor2 pickup = ObjectPool.objects[1];
        assertFalse("600 is beyond 48 px from the view", pickup.active);
        pool.player.posX = 500 << 10;
        screen.loadLevel();
        pool.update();
        assertTrue("the view came near", pickup.active);
        pool.player.posX = 40 << 10;
        screen.loadLevel();
        pool.update();
        assertFalse("left behind", pickup.active);
    }

    @Test
    public void eventsRaiseTheirStatesAsThePlayerPasses() throws Exception
    {
        int[][] events = {{2, 32, 192, 0, 0, 0}, {0, 32, 192, 0, 0, 0}, {1, 32, 191, 1, 1, 3}};
        ObjectPool pool = play(room(empty(19)), new int[][] {{0, 40, 192, 0, 0}}, events);
        screen.clearInput();
        GameScreen.gameState = 4;
        assertTrue("tutorial card", Phone.reaches(22, 2000));
        assertEquals("checkpoint column", 2, ByteUtil.readSlot(2));
        assertEquals("checkpoint row, 2 above the floor", 10, ByteUtil.readSlot(4));
        Phone.press(Phone.LSK);
        assertTrue("ambush caution", Phone.reaches(28, 2000));
        Phone.press(Phone.LSK);
        assertTrue(Phone.reaches(4, 1000));
        long end = System.currentTimeMillis() + 20000;
        while (pool.enemyCount == 0 && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        Phone.freeze();                  // the ambusher is set up within the frame that counted it
        assertEquals("one ambusher came", 1, pool.enemyCount);
        assertTrue(ObjectPool.objects[1] instanceof BossEnemy && ObjectPool.objects[1].active);
    }
}
