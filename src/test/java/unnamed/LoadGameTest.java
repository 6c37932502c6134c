package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Load game (job 12): without a save it says so; with one it resumes the saved chapter and score. */
public class LoadGameTest
{
    @Test
    public void withoutASaveItSaysSoThenResumesOnceSaved() throws Exception
    {
        Phone.menu();
        Phone.choose(2, Phone.LSK);
        assertTrue(Phone.reaches(26, 2000));
        Phone.press(Phone.LSK);
        assertEquals("only RSK leaves the no-save screen", 26, GameScreen.gameState);
        Phone.press(Phone.RSK);
        assertTrue(Phone.reaches(2, 2000));

        // the result screen's save: slot 0 the next chapter, slot 6 the total score
        ByteUtil.writeSlot(0, 2);
        ByteUtil.writeSlot(6, 900);
        ByteUtil.save();
        Phone.choose(2, Phone.LSK);
        assertTrue(Phone.reaches(15, 2000));
        assertEquals(2, GameScreen.chapterIndex);
        assertEquals(900, Actor2.totalScore);
    }
}
