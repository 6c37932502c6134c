/*
 * Chooses Load game on the first menu with no save, then checks that the no-save screen (state 26)
 * ignores LSK and returns to the menu (state 2) on RSK.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Load game without a save says so; RestartTest loads one. */
public class LoadGameTest
{
    @Test
    public void withoutASaveItSaysSo() throws Exception
    {
        Phone.menu();
        Phone.choose(2, Phone.LSK);
        assertTrue(Phone.reaches(26, 2000));
        Phone.press(Phone.LSK);
        assertEquals("only RSK leaves the no-save screen", 26, GameScreen.gameState);
        Phone.press(Phone.RSK);
        assertTrue(Phone.reaches(2, 2000));
    }
}
