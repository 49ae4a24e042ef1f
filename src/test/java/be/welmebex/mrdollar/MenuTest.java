/*
 * Jobs 2, 16, 17 and 18: the main menu, the sound, help and credits, and the exit.
 */
package be.welmebex.mrdollar;

import static be.welmebex.mrdollar.Emulator.DOWN;
import static be.welmebex.mrdollar.Emulator.FIRE;
import static be.welmebex.mrdollar.Emulator.LEFT;
import static be.welmebex.mrdollar.Emulator.LEFT_SOFT;
import static be.welmebex.mrdollar.Emulator.RIGHT;
import static be.welmebex.mrdollar.Emulator.RIGHT_SOFT;
import static be.welmebex.mrdollar.Emulator.UP;
import static be.welmebex.mrdollar.Emulator.get;
import static be.welmebex.mrdollar.Emulator.getInt;
import static be.welmebex.mrdollar.Emulator.press;
import static be.welmebex.mrdollar.Emulator.set;
import static be.welmebex.mrdollar.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The menus around the game.
 */
public class MenuTest
{
    /**
     * Job 2: up and down move the cursor over the 7 items with wrap-around, skipping the hidden
     * continue item while no game is saved.
     */
    @Test
    public void cursorWrapsAndSkipsContinueWithoutASavedGame() throws Exception
    {
        Emulator.menu();
        set("level", -1, "menuSelection", 1);
        int expected[] = {2, 3, 4, 5, 6, 1};
        for (int step : expected)
        {
            press(DOWN);
            assertEquals(step, getInt("menuSelection"));
        }
        press(UP);
        assertEquals(6, getInt("menuSelection"));
        set("level", 2);
        press(Canvas.KEY_NUM8);
        assertEquals(0, getInt("menuSelection"));
        press(Canvas.KEY_NUM2);
        assertEquals(6, getInt("menuSelection"));
        assertTrue(Emulator.drawnStrings().contains("Continue"));
        set("level", -1);
        assertFalse(Emulator.drawnStrings().contains("Continue"));
    }

    /**
     * Job 16: left and right on the sound item switch the sound off and on, shown in the menu,
     * and an event's clip plays only while the sound is on.
     */
    @Test
    public void soundSwitchesAndClipsPlayOnlyWhileOn() throws Exception
    {
        GameManager game = Emulator.game();
        Object sound = get("soundThread");
        final List<Integer> started = new ArrayList<Integer>();
        Player players[] = (Player[]) Emulator.field(sound, "players");
        for (int i = 0; i < players.length; i++)
        {
            final int clip = i;
            InvocationHandler handler = (proxy, method, arguments) ->
            {
                if ("start".equals(method.getName()))
                {
                    synchronized (started)
                    {
                        started.add(clip);
                    }
                }
                return null;
            };
            players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, handler);
        }
        try
        {
            Emulator.menu();
            set("menuSelection", 2);
            press(RIGHT);
            assertEquals(Boolean.FALSE, Emulator.field(sound, "enabled"));
            assertTrue(Emulator.drawnStrings().contains(GameConstants.mainMenuItems[2] + "off"));
            set("menuSelection", 1);
            press(FIRE);
            assertEquals(0, game.screen);
            Thread.sleep(500);
            assertTrue(started.isEmpty());
            Emulator.menu();
            set("menuSelection", 2);
            press(LEFT);
            assertEquals(Boolean.TRUE, Emulator.field(sound, "enabled"));
            assertTrue(Emulator.drawnStrings().contains(GameConstants.mainMenuItems[2] + "on "));
            set("menuSelection", 1);
            press(FIRE);
            waitFor("the start clip", () -> started.contains(2), 1000);
        }
        finally
        {
            Emulator.setField(sound, "enabled", true);
            for (int i = 0; i < players.length; i++)
            {
                players[i] = null;
            }
        }
        for (String file : GameConstants.soundFiles)
        {
            assertNotNull(file, GameManager.class.getResource("/s/" + file));
        }
    }

    /**
     * Job 17: help opens from item 4 and scrolls, credits open from item 5, and fire, 5 or the
     * right soft key go back to the menu.
     */
    @Test
    public void helpScrollsAndCreditsShowThenBackToMenu() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.menu();
        set("menuSelection", 4);
        press(FIRE);
        assertEquals(6, game.screen);
        Emulator.paint();
        press(DOWN);
        assertEquals(2, getInt("helpScroll"));
        press(FIRE);
        assertEquals(1, game.screen);
        set("menuSelection", 5);
        press(Canvas.KEY_NUM5);
        assertEquals(7, game.screen);
        press(Canvas.KEY_NUM5);
        assertEquals(1, game.screen);
    }

    /**
     * Job 17: help scrolls down by 2, 4, 6 and 9 and back up by 6, 4, 2 and 0, and credits do
     * not scroll.
     */
    @Test
    public void helpScrollSteps() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.menu();
        set("menuSelection", 4);
        press(FIRE);
        Emulator.paint();
        assertEquals(0, getInt("helpScroll"));
        int down[] = {2, 4, 6, 9, 9};
        for (int step : down)
        {
            press(DOWN);
            assertEquals(step, getInt("helpScroll"));
        }
        int up[] = {6, 4, 2, 0, 0};
        for (int step : up)
        {
            press(UP);
            assertEquals(step, getInt("helpScroll"));
        }
        press(RIGHT_SOFT);
        set("menuSelection", 5);
        press(FIRE);
        Emulator.paint();
        press(DOWN);
        assertEquals(0, getInt("helpScroll"));
        press(RIGHT_SOFT);
        assertEquals(1, game.screen);
    }

    /**
     * Job 18: the exit item of the main menu and of the pause menu end the MIDlet and stop the
     * game threads.
     */
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        GameManager game = Emulator.game();
        Thread loop = (Thread) get("gameLoop");
        Emulator.menu();
        set("menuSelection", 6);
        press(FIRE);
        assertNull(Emulator.field(null, "instance"));
        loop.join(2000);
        assertFalse(loop.isAlive());
        GameManager next = Emulator.game();
        assertNotSame(game, next);
        Emulator.play(0);
        press(LEFT_SOFT, UP, FIRE);
        assertNull(Emulator.field(null, "instance"));
        assertNotSame(next, Emulator.game());
    }
}
