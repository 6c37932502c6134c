package com.sinaflying.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The start: creates the GameScreen once, shows it and drives its frames. The game advances
 * inside GameScreen.paint, so the loop only counts frames and repaints at a steady rate.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
    /**
     * Frame counter the screens read for blinking.
     */
    public static int frameCount;
    private GameScreen screen;
    private Thread loop;

    protected void startApp()
    {
        if (screen == null)
        {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
        // A new thread on every start. A thread left from before a pause stops at its next check,
        // because loop no longer holds it.
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp()
    {
        // Clearing loop ends run at its next loop check. The thread is not interrupted.
        loop = null;
    }

    protected void destroyApp(boolean unconditional)
    {
        loop = null;
    }

    public void run()
    {
        Thread self = Thread.currentThread();
        while (loop == self)
        {
            long start = System.currentTimeMillis();
            frameCount++;
            screen.repaint();
            // This blocks until paint has run, so the measured frame time includes the game step.
            screen.serviceRepaints();
            // The frame aims at 80 ms and sleeps at least 10 ms. A 30 ms frame sleeps 50 ms; a 75
            // ms frame sleeps 10 ms.
            long wait = 80 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 10 ? wait : 10);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
