/*
 * The MIDlet that the phone or the emulator starts: it shows the game canvas and ends the game.
 */
package be.welmebex.mrdollar;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game and ends it on request.
 */
public class MDMIDlet extends MIDlet
{
    /** The running MIDlet, through which the game reads its properties and quits. */
    public static MDMIDlet instance;

    /**
     * Creates the MIDlet and makes it the running instance.
     */
    public MDMIDlet()
    {
        instance = this;
    }

    /**
     * Shows the game on the first start; a start after pauseApp finds the canvas already shown.
     */
    protected void startApp()
    {
        if (null == Display.getDisplay(this).getCurrent())
        {
            Display.getDisplay(this).setCurrent(GameManager.getInstance().restoreState());
        }
    }

    /**
     * Nothing to do: the game loop pauses itself while the canvas is hidden.
     */
    protected void pauseApp()
    {
    }

    /**
     * Stops the game threads.
     * @param unconditional - ignored, the MIDlet always ends.
     */
    protected void destroyApp(boolean unconditional)
    {
        GameManager.getInstance().shutdown();
    }

    /**
     * Ends the MIDlet, as the Exit items of the menus ask.
     */
    public void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
