/*
 * Drives the first menu with Phone's key presses and checks that the help, about and sound screens
 * each open from their menu row and come back to the menu (state 2). The help test follows its
 * paging by reading the screen's private textScrollOffset through reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The first menu and the screens it opens and comes back from. */
public class MenuTest
{
    /**
     * Reads the private scroll offset by reflection, so a rename of the field makes
     * getDeclaredField throw here.
     */
    private static int pageOffset(GameScreen screen) throws Exception
    {
        Field f = GameScreen.class.getDeclaredField("textScrollOffset");
        f.setAccessible(true);
        return f.getInt(screen);
    }

    @Test
    public void helpPagesWrapToTheFirstAndBackReturnsToTheMenu() throws Exception
    {
        GameScreen screen = Phone.menu();
        Phone.choose(5, Phone.LSK);
        assertTrue(Phone.reaches(9, 2000));
        int page = GameScreen.textParams[1];
        // This is textParams[0] divided by the page size textParams[1], rounded up: for example,
        // 23 and 10 give (23 + 9) / 10 = 3 pages.
        int pages = (GameScreen.textParams[0] + page - 1) / page;
        assertTrue("help needs more than one page", pages > 1);
        for (int i = 1; i < pages; i++)
        {
            Phone.press(Phone.LSK);
            assertEquals(i * page, pageOffset(screen));
        }
        // DOWN on the last page comes before LSK, so the wrap to 0 is checked after a key that
        // should not change the page.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LSK);
        assertEquals("LSK on the last page wraps to the first", 0, pageOffset(screen));
        Phone.press(Phone.RSK);
        assertTrue(Phone.reaches(2, 2000));
        assertNull(GameScreen.pageText);
    }

    @Test
    public void aboutOpensWithFiveAndBacksOut() throws Exception
    {
        Phone.menu();
        Phone.choose(6, Phone.FIRE);
        assertTrue(Phone.reaches(10, 2000));
        assertEquals(ByteUtil.loadText("/res/string.bin", 1, new int[5]), GameScreen.pageText);
        Phone.press(Phone.RSK);
        assertTrue(Phone.reaches(2, 2000));
    }

    @Test
    public void soundSettingsTurnSoundOnAndOffAndReturn() throws Exception
    {
        Phone.menu();
        Phone.choose(3, Phone.LSK);
        assertTrue(Phone.reaches(23, 2000));
        Phone.press(Phone.UP);
        assertEquals("the prompt ignores Up", 23, GameScreen.gameState);
        Phone.press(Phone.LSK);
        assertTrue(Phone.reaches(2, 2000));
        // The first LSK on the prompt turned sound on, and the RSK below turns it off again, so
        // both answers are checked.
        assertTrue(GameScreen.soundEnabled);
        Phone.choose(3, Phone.LSK);
        assertTrue(Phone.reaches(23, 2000));
        Phone.press(Phone.RSK);
        assertTrue(Phone.reaches(2, 2000));
        assertFalse(GameScreen.soundEnabled);
    }
}
