package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sinaflying.engine.GameMIDlet;

/**
 * Exit: notifyDestroyed ends the MIDlet. MicroEmulator then calls destroyApp and shows
 * its launcher instead of quitting the JVM, so the test sees the launcher and a stopped frame loop.
 */
public class ExitTest
{
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        Phone.menu();
        // Menu row 7, taken with the left soft key, is the exit.
        Phone.choose(7, Phone.LSK);
        // Polls up to 3 s for the emulator to put its launcher in place of the game.
        long end = System.currentTimeMillis() + 3000;
        while (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        int frames = GameMIDlet.frameCount;
        // A frame count that still moves after 300 ms means the loop outlived the MIDlet.
        Thread.sleep(300);
        assertEquals("the frame loop stopped", frames, GameMIDlet.frameCount);
    }
}
