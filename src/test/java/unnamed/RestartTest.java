package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sinaflying.engine.GameMIDlet;

/**
 * Load game after the game was ended and started again: the level's exit saved the next
 * chapter and the score in the record store, which outlives the MIDlet as on a phone.
 */
public class RestartTest
{
    @Test
    public void loadAfterARestartResumesTheSavedChapterAndScore() throws Exception
    {
        Phone.menu();
        Phone.choose(1, Phone.LSK);                  // 新游戏
        assertTrue(Phone.reaches(18, 2000));
        Player2 player = FlowTest.toPlay();
        // Set before the exit, so that value is the one saved.
        Actor2.totalScore = 450;                     // as if enemies had been beaten on the way
        FlowTest.exitLevel(player);
        Phone.press(Phone.LSK);                      // saves chapter 2 (index 1) and the score
        FlowTest.toPlay();
        FlowTest.menu();
        // Row 7 is Exit.
        Phone.choose(7, Phone.LSK);                  // 退出: the MIDlet ends itself
        long end = System.currentTimeMillis() + 3000;
        // Fails if the MIDlet is still running after 3 s.
        while (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)
        {
            assertTrue("the MIDlet ends within 3 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Statics outlive the MIDlet in this JVM. Zeroed here, so only the record store can
        // restore them.
        Actor2.totalScore = 0;                       // as a new VM would start
        GameScreen.chapterIndex = 0;

        Phone.relaunch();
        Phone.menu();
        Phone.choose(2, Phone.LSK);                  // 载入游戏
        assertTrue(Phone.reaches(15, 2000));
        // Index 1 is chapter 2.
        assertEquals(1, GameScreen.chapterIndex);
        assertEquals(450, Actor2.totalScore);
        FlowTest.toPlay();
        assertEquals(1, ObjectPool.currentStageId);
    }
}
