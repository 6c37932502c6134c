/*
 * Writes slots 0 and 6 and saves them so a save exists. It then checks that New game asks first
 * (state 29), ignores DOWN, goes back to the menu on RSK, and on LSK opens the story at chapter 0
 * with the score cleared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game with a save: "是否覆盖存档", RSK back to the menu, LSK a fresh game. */
public class OverwriteTest
{
    @Test
    public void newGameWithASaveAsksFirst() throws Exception
    {
        Phone.menu();
        ByteUtil.writeSlot(0, 3);
        ByteUtil.writeSlot(6, 500);
        ByteUtil.save();
        // Starting the score at 500 makes the final assertion show that LSK reset it.
        Actor2.totalScore = 500;
        Phone.choose(1, Phone.LSK);
        assertTrue(Phone.reaches(29, 2000));
        Phone.press(Phone.DOWN);
        assertEquals(29, GameScreen.gameState);
        Phone.press(Phone.RSK);
        assertTrue(Phone.reaches(2, 2000));
        Phone.choose(1, Phone.FIRE);
        assertTrue(Phone.reaches(29, 2000));
        Phone.press(Phone.LSK);
        assertTrue("the opening story page", Phone.reaches(18, 2000));
        assertEquals(0, GameScreen.chapterIndex);
        assertEquals(0, Actor2.totalScore);
    }
}
