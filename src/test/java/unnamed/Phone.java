package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sinaflying.engine.GameMIDlet;

/**
 * Test helper: starts the game once per test JVM the way the README's start does, but through
 * MicroEmulator's Headless runner (no display, record stores in memory), and presses its keys.
 */
final class Phone
{
    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static GameScreen screen;

    static synchronized GameScreen start() throws InterruptedException
    {
        if (screen == null)
        {
            Headless.main(new String[] {"--usesystemclassloader", GameMIDlet.class.getName()});
            GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            while (!(Display.getDisplay(midlet).getCurrent() instanceof GameScreen))
            {
                Thread.sleep(20);
            }
            screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        }
        return screen;
    }

    /** Presses and releases a key, then lets a few frames pass. */
    static void press(int keyCode) throws InterruptedException
    {
        screen.keyPressed(keyCode);
        Thread.sleep(60);
        screen.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Waits until the game reaches the state; false after the timeout. */
    static boolean reaches(int state, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (GameScreen.gameState != state)
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
