/*
 * Starts the game and checks that the logos give way to the sound prompt (state 23) and that LSK
 * there opens the title (state 24).
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void logosThenSoundPromptThenTitle() throws Exception
    {
        Phone.start();
        assertTrue("the logos hand over to the sound prompt", Phone.reaches(23, 15000));
        Phone.press(Phone.LSK);
        assertTrue("LSK answers the prompt and opens the title", Phone.reaches(24, 3000));
    }
}
