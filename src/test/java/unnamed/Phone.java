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
    /**
     * Negative key codes as the emulator sends them for soft keys and the pad.
     */
    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static GameScreen screen;

    static synchronized GameScreen start() throws InterruptedException
    {
        // Launches once per JVM; later calls return the same screen.
        if (screen == null)
        {
            Headless.main(new String[] {"--usesystemclassloader", GameMIDlet.class.getName()});
            GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            // The MIDlet shows its GameScreen some time after Headless.main returns, so this polls
            // for it.
            while (!(Display.getDisplay(midlet).getCurrent() instanceof GameScreen))
            {
                Thread.sleep(20);
            }
            screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        }
        return screen;
    }

    /**
     * After the game ended itself (notifyDestroyed), starts a new MIDlet the way MicroEmulator's
     * launcher does; the record stores stay as they were.
     */
    static synchronized GameScreen relaunch() throws InterruptedException
    {
        GameScreen old = screen;
        ((org.microemu.app.CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits for a new GameMIDlet whose current screen is a GameScreen other than the old one.
        while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)
               || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == old
               || !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen))
        {
            Thread.sleep(20);
        }
        screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        return screen;
    }

    /** Starts the game if needed and goes on to the first menu: no to sound, 5 on the title. */
    static GameScreen menu() throws InterruptedException
    {
        start();
        // Skips the prompt steps once the game is already at the menu. RSK answers no to sound
        // (23), FIRE leaves the title (24).
        if (GameScreen.gameState != 2 && reaches(23, 15000))
        {
            press(RSK);
            reaches(24, 3000);
            press(FIRE);
        }
        if (!reaches(2, 5000))
        {
            throw new AssertionError("no menu, state " + GameScreen.gameState);
        }
        return screen;
    }

    /** On the menu: cursor to the top (Up past it), down to row 1..7, then the key. */
    static void choose(int row, int key) throws InterruptedException
    {
        // 7 Ups reach the top from any row. Then row - 1 Downs: row 3 takes 7 + 2 presses.
        for (int i = 0; i < 7 + row - 1; i++)
        {
            press(i < 7 ? UP : DOWN);
        }
        press(key);
    }

    /** Presses and releases a key, then lets a few frames pass, at least one whole frame. */
    static void press(int keyCode) throws InterruptedException
    {
        screen.keyPressed(keyCode);
        // Read before the release so that waiting for frame + 2 covers at least one whole frame
        // after the press.
        int frame = screen.frameCounter;
        Thread.sleep(60);
        screen.keyReleased(keyCode);
        Thread.sleep(200);
        frames(frame + 2);
    }

    /** Waits (at most 3 s, and not once the MIDlet ended) until paint number frame began. */
    static void frames(int frame) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 3000;
        // Compared by subtraction so the wait holds when the counter wraps past Integer.MAX_VALUE.
        while (screen.frameCounter - frame < 0 && System.currentTimeMillis() < end
               && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)
        {
            Thread.sleep(10);
        }
    }

    /** Stops play (state 27 draws nothing) once the frame under way has ended: the test runs the level. */
    static void freeze() throws InterruptedException
    {
        GameScreen.gameState = 27;
        // Waits for the frame under way to end so it cannot overwrite the test's changes.
        frames(screen.frameCounter + 1);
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
