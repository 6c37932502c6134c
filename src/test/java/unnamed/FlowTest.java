package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The flow around the levels: from the menu through the chapter card into
 * play, the level's exit to the result and the save, death and revive, the in-game menu, the boss
 * stages and the end. Objects are found by class, type and kind, not by their place in the level.
 */
public class FlowTest
{
    /** Opens the menu, the in-game one from play (RSK) or else the first; returns the row of 新游戏. */
    static int menu() throws Exception
    {
        // State 4 is play. RSK there opens the in-game menu (state 2), where 新游戏 is row 2.
        if (GameScreen.gameState == 4)
        {
            Phone.press(Phone.RSK);
            assertTrue(Phone.reaches(2, 2000));
            return 2;
        }
        Phone.menu();
        return 1;
    }

    /** From the chapter card on: 5 through the card and the dialogue, RSK past story pages, to play. */
    static Player2 toPlay() throws Exception
    {
        // Each card is answered as it comes. Any other state is waited out, up to 20 s in all.
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.gameState != 4)
        {
            int state = GameScreen.gameState;
            if (state == 15 || state == 14)
            {
                Phone.press(Phone.FIRE);
            }
            else if (state == 18)
            {
                Phone.press(Phone.RSK);
            }
            Thread.sleep(20);
            assertTrue("stuck in state " + GameScreen.gameState, System.currentTimeMillis() < end);
        }
        return (Player2) Phone.start().sceneManager.player;
    }

    /** Plays chapter ch as Load game resumes it: a save of that chapter, then 载入游戏. */
    static Player2 play(int chapter) throws Exception
    {
        // 载入游戏 is the row right after 新游戏 in either menu.
        int row = menu() + 1;
        // Slot 0 holds the chapter and slot 6 the score. The save must reach the store before the
        // load reads it.
        ByteUtil.writeSlot(0, chapter);
        ByteUtil.writeSlot(6, 1);
        ByteUtil.save();
        Phone.choose(row, Phone.LSK);
        assertTrue(Phone.reaches(15, 3000));
        Player2 player = toPlay();
        assertEquals(chapter, ObjectPool.currentStageId);
        return player;
    }

    /** The level's actor of this type (and MobSprite kind, or -1 for any). */
    static Actor2 find(int type, int kind)
    {
        // Index 0 is always the player, so the search starts at 1.
        for (int i = 1; i < ObjectPool.count; i++)
        {
            Actor2 a = ObjectPool.objects[i];
            // The MobSprite cast is reached only when a kind is asked for.
            if (a.type == type && (kind < 0 || ((MobSprite) a).kind == kind))
            {
                return a;
            }
        }
        throw new AssertionError("no actor of type " + type + " kind " + kind);
    }

    /** Puts the player's feet at (x, y) px while the in-game menu holds the scene, then plays on. */
    static void place(Player2 player, int x, int y) throws Exception
    {
        menu();
        // The 10 and 20 px offsets turn the feet point into the position teleportTo takes.
        player.teleportTo(x - 10, y - 20, 0);
        // Row 1 is 返回游戏, which resumes play from the menu.
        Phone.choose(1, Phone.LSK);
    }

    /** Lets play run until done, holding key and answering the level's cards (tutorial, caution) with 5. */
    static boolean playUntil(BooleanSupplier done, int key) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            int now = GameScreen.gameState;
            // States 22 and 28 are the tutorial and caution cards; they take priority over the
            // held key.
            if (now == 22 || now == 28)
            {
                Phone.press(Phone.FIRE);
            }
            else if (now == 4 && key != 0)
            {
                Phone.start().keyPressed(key);
                // Each press lasts 250 ms of play before release.
                Thread.sleep(250);
                Phone.start().keyReleased(key);
            }
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** Walks up to the exit door of the level and goes through it (Up) to the result screen. */
    static void exitLevel(Player2 player) throws Exception
    {
        Actor2 door = find(17, 4);
        place(player, door.posX >> 10, door.posY >> 10);
        assertTrue("Up at the exit door opens the result", playUntil(() -> GameScreen.gameState == 21, Phone.UP));
    }

    /** Paints the screen into an image: true if rows y0..y1 hold text (its face colour). */
    static boolean textIn(int y0, int y1) throws Exception
    {
        Image image = Image.createImage(176, 220);
        Phone.start().paintState(image.getGraphics());
        // 176 is the screen width; rows y0..y1-1 are read.
        int[] rgb = new int[176 * (y1 - y0)];
        image.getRGB(rgb, 0, 176, 0, y0, 176, y1 - y0);
        for (int p : rgb)
        {
            // Text is found by its face colour alone, with alpha ignored.
            if ((p & 0xFFFFFF) == 0xFCFF4D)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Beats the boss from its last point of energy: with play frozen at a moment the boss takes
     * hits (on the ground, not summoning or just up), the player stands 20 px left of it in its
     * attack (19) and the game's contact pass runs once; then play goes on.
     */
    static void beat(Player2 player, Player3 boss) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        // Each pass freezes play. If the boss cannot take a hit yet, play runs 100 ms more and is
        // frozen again.
        for (Phone.freeze(); !boss.onGround || boss.invulnerable || Player3.bossSpawned; Phone.freeze())
        {
            assertTrue("the boss never stood open", System.currentTimeMillis() < end);
            GameScreen.gameState = 4;
            Thread.sleep(100);
        }
        // One point of energy, so a single hit ends the fight.
        Player3.energy = 1;
        // With the same 10 px offset as place, the feet land 20 px left of the boss.
        player.teleportTo((boss.posX >> 10) - 30, (boss.posY >> 10) - 20, 0);
        player.setState(19);
        player.applyContacts();
        assertTrue("the boss was hit", Player3.energy <= 0);
        // Play goes on with the hit already taken.
        GameScreen.gameState = 4;
    }

    /** Answers the in-level dialogue (state 20) with 5 until play goes on; the stage it ended in. */
    static int talk() throws Exception
    {
        assertTrue("the boss dialogue", Phone.reaches(20, 20000));
        // Each press answers one line; state 20 is left when the dialogue ends.
        while (GameScreen.gameState == 20)
        {
            Phone.press(Phone.FIRE);
        }
        return Player3.stage;
    }

    @Test
    public void chapter4BossTalksFightsTalksAndEndsTheChapter() throws Exception
    {
        Player2 player = play(4);
        assertEquals("set by the chapter's opening dialogue", 1, Player3.stage);
        Player3 boss = (Player3) find(26, -1);
        place(player, (boss.posX >> 10) - 40, boss.posY >> 10);
        // Talking first moves the stage to 6; after the beat it is 3, and the result leaves 5.
        assertEquals(6, talk());
        beat(player, boss);
        assertEquals(3, talk());
        assertTrue(Phone.reaches(21, 20000));
        assertEquals(5, Player3.stage);
        Phone.press(Phone.LSK);
        assertTrue(Phone.reaches(15, 2000));
        // The result saved the next chapter into slot 0.
        assertEquals(5, ByteUtil.readSlot(0));
        toPlay();
    }

    @Test
    public void chapter7BossEndsTheGame() throws Exception
    {
        Player2 player = play(7);
        assertEquals("set by the chapter card", 2, Player3.stage);
        Player3 boss = (Player3) find(26, -1);
        place(player, (boss.posX >> 10) - 40, boss.posY >> 10);
        assertEquals(4, talk());
        beat(player, boss);
        assertTrue("the ending text", Phone.reaches(30, 20000));
        assertEquals(ByteUtil.loadText("/res/string.bin", 9, new int[5]), GameScreen.pageText);
        Phone.press(Phone.RSK);
        assertTrue(Phone.reaches(21, 2000));
        Phone.press(Phone.LSK);
        assertTrue("游戏结束", Phone.reaches(13, 2000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reaches(2, 2000));
    }

    @Test
    public void newGameGoesThroughStoryCardAndDialogueToPlay() throws Exception
    {
        Phone.choose(menu(), Phone.LSK);
        if (Phone.reaches(29, 500))
        {
            Phone.press(Phone.LSK);      // a save exists: overwrite it
        }
        assertTrue(Phone.reaches(18, 2000));
        assertEquals(ByteUtil.loadText("/res/string.bin", 4, new int[5]), GameScreen.pageText);
        Phone.press(Phone.LSK);
        // LSK only turns the story page; RSK below leaves it.
        assertEquals("LSK pages the story, it stays", 18, GameScreen.gameState);
        Phone.press(Phone.RSK);
        assertTrue(Phone.reaches(15, 2000));
        assertEquals(0, GameScreen.chapterIndex);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reaches(14, 2000));
        String first = ByteUtil.getLine(ByteUtil.loadDialogue(GameScreen.dialogueResourcePath, 0), 0);
        assertEquals(ByteUtil.getBody(first), GameScreen.dialogueBody);
        Player2 player = toPlay();
        assertEquals(0, ObjectPool.currentStageId);
        assertSame(player, ObjectPool.objects[0]);
        assertEquals(0, Actor2.totalScore);
    }

    @Test
    public void theExitShowsTheResultSavesAndOpensTheNextChapterCard() throws Exception
    {
        Player2 player = play(2);
        Actor2.totalScore = 700;         // as if enemies had been beaten on the way
        exitLevel(player);
        assertTrue("the prompt under the result", textIn(200, 220));
        Phone.press(Phone.LSK);
        assertTrue(Phone.reaches(15, 2000));
        // Two more frames, so the card has picked its chapter before it is read.
        Phone.frames(Phone.start().frameCounter + 2);
        assertEquals("the card of the next chapter", 3, GameScreen.chapterIndex);
        ByteUtil.openStore(12);          // what the record store holds, not the slots in memory
        ByteUtil.reload();
        assertEquals(3, ByteUtil.readSlot(0));
        assertEquals(700, ByteUtil.readSlot(6));
        toPlay();
        assertEquals(3, ObjectPool.currentStageId);
    }

    @Test
    public void dyingRestartsTheChapterOrRevivesAtTheCheckpoint() throws Exception
    {
        Player2 player = play(1);
        // An empty health bar kills the player; the taunt (state 7) follows.
        Player2.healthBarWidth = 0;
        assertTrue("the taunt", Phone.reaches(7, 10000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reaches(25, 2000));
        // With no checkpoint yet, 5 at state 25 starts the chapter over.
        Phone.press(Phone.FIRE);
        assertTrue("no checkpoint yet: the chapter starts over", Phone.reaches(15, 2000));
        player = toPlay();

        Actor2 door = find(17, 4);       // beyond every event of the level, the checkpoint too
        place(player, door.posX >> 10, door.posY >> 10);
        // Slot 2 turns nonzero when the checkpoint is passed. It holds a tile column: column 5
        // revives at x 5 * 16 + 10 = 90.
        assertTrue("the checkpoint was passed", playUntil(() -> ByteUtil.readSlot(2) > 0, 0));
        int x = ByteUtil.readSlot(2);
        Player2.healthBarWidth = 0;
        assertTrue(playUntil(() -> GameScreen.gameState == 7, 0));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reaches(4, 2000));
        Player2 revived = (Player2) ObjectPool.objects[0];
        // Reviving builds a new player in slot 0 instead of reusing the dead one.
        assertNotSame(player, revived);
        assertEquals(x * 16 + 10, revived.posX >> 10);
        // The revived player gets a full bar of 68.
        assertEquals(68, Player2.healthBarWidth);
    }

    @Test
    public void rskOrHidingOpensTheMenuAndReturnGoesBackWherePlayWas() throws Exception
    {
        Player2 player = play(0);
        int x = player.posX, y = player.posY;
        menu();
        // Lets the menu settle before it is answered.
        Thread.sleep(300);
        Phone.choose(1, Phone.LSK);      // 返回游戏
        assertTrue(Phone.reaches(4, 2000));
        assertSame(player, ObjectPool.objects[0]);
        assertEquals(x, player.posX);
        assertEquals(y, player.posY);

        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form(""));   // something else takes the screen, as a call would
        assertTrue("hidden, play pauses in the menu", Phone.reaches(2, 2000));
        display.setCurrent(Phone.start());
        // Hiding leaves the cursor on row 1, so LSK alone resumes.
        Phone.press(Phone.LSK);             // the cursor is on 返回游戏
        assertTrue(Phone.reaches(4, 2000));
        assertSame(player, ObjectPool.objects[0]);
    }
}
