/*
 * Starts the MIDlet once in MicroEmulator's headless emulator, inside the test JVM, and gives the
 * tests the running GameManager, its private fields and the keys, as the phone would.
 */
package be.welmebex.mrdollar;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * The emulator and the game that all tests share.
 */
final class Emulator
{
    /** The record store of the MIDlet, named by its MIDlet-Name attribute. */
    static final String STORE = "Maze Driver";

    /** Key codes of the device keys. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Screens the game showed from its first start to the main menu, in order. */
    static final List<Integer> startScreens = new ArrayList<Integer>();

    /** Milliseconds from the start of the emulator to the main menu. */
    static long startMillis;

    /** Menu selection and level when the main menu first showed. */
    static int startSelection, startLevel;

    /** Contents of the record store when the main menu first showed. */
    static byte startRecords[][];

    /** The game shown by the running MIDlet. */
    private static GameManager game;

    /** Not to be created. */
    private Emulator()
    {
    }

    /**
     * Gives the running game, starting the emulator on the first call and after the MIDlet quit.
     * @return the game canvas the MIDlet shows.
     */
    static synchronized GameManager game() throws Exception
    {
        if (null == game || null == field(null, "instance"))
        {
            start();
        }
        return game;
    }

    /**
     * Starts the MIDlet in the headless emulator and waits for the main menu. The first start
     * keeps what it saw for the start test.
     */
    private static void start() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        List<Integer> screens = new ArrayList<Integer>();
        MDMIDlet.instance = null;
        long begin = System.currentTimeMillis();
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/main/manifest/MANIFEST.MF",
            MDMIDlet.class.getName()});
        GameManager shown = null;
        while (screens.isEmpty() || screens.get(screens.size() - 1) != 1)
        {
            if (System.currentTimeMillis() - begin > 30000)
            {
                fail("the main menu did not show, screens " + screens);
            }
            Thread.sleep(5);
            if (null == shown && null != MDMIDlet.instance)
            {
                Object current = Display.getDisplay(MDMIDlet.instance).getCurrent();
                shown = current instanceof GameManager ? (GameManager) current : null;
            }
            if (null != shown && (screens.isEmpty() || screens.get(screens.size() - 1) != shown.screen))
            {
                screens.add(shown.screen);
            }
        }
        boolean first = null == game;
        game = shown;
        if (!first)
        {
            return;
        }
        startMillis = System.currentTimeMillis() - begin;
        startScreens.addAll(screens);
        startSelection = getInt("menuSelection");
        startLevel = getInt("level");
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        startRecords = new byte[store.getNumRecords()][];
        for (int id = 1; id <= startRecords.length; id++)
        {
            startRecords[id - 1] = store.getRecord(id);
        }
        store.closeRecordStore();
    }

    /**
     * Reads a field, private ones included.
     * @param target - the object, or null for a static field of GameManager.
     * @param name - the field name.
     * @return the value.
     */
    static Object field(Object target, String name)
    {
        try
        {
            return find(null == target ? GameManager.class : target.getClass(), name).get(target);
        }
        catch (Exception any)
        {
            throw new IllegalStateException(name, any);
        }
    }

    /**
     * Writes a field, private ones included.
     * @param target - the object.
     * @param name - the field name.
     * @param value - the new value.
     */
    static void setField(Object target, String name, Object value)
    {
        try
        {
            find(target.getClass(), name).set(target, value);
        }
        catch (Exception any)
        {
            throw new IllegalStateException(name, any);
        }
    }

    /**
     * Finds a declared field and makes it accessible.
     * @param type - the class that declares it.
     * @param name - the field name.
     * @return the field.
     */
    private static Field find(Class<?> type, String name) throws Exception
    {
        Field found = type.getDeclaredField(name);
        found.setAccessible(true);
        return found;
    }

    /**
     * Reads a field of the game.
     * @param name - the field name.
     * @return the value.
     */
    static Object get(String name)
    {
        return field(game, name);
    }

    /**
     * Reads an int field of the game.
     * @param name - the field name.
     * @return the value.
     */
    static int getInt(String name)
    {
        return ((Integer) get(name)).intValue();
    }

    /**
     * Reads an element of an int array field of the game.
     * @param name - the field name.
     * @param index - the element index.
     * @return the value.
     */
    static int getInt(String name, int index)
    {
        return ((int[]) get(name))[index];
    }

    /**
     * Writes fields of the game while the game loop holds still, as name and value pairs.
     * @param namesAndValues - field names, each followed by its value.
     */
    static void set(Object... namesAndValues)
    {
        synchronized (lock())
        {
            for (int i = 0; i < namesAndValues.length; i += 2)
            {
                setField(game, (String) namesAndValues[i], namesAndValues[i + 1]);
            }
        }
    }

    /**
     * Gives the object the game loop holds while it moves the car and the cops.
     * @return the game loop, or the game once the loop has stopped.
     */
    static Object lock()
    {
        Object loop = get("gameLoop");
        return null == loop ? game : loop;
    }

    /**
     * Calls a method of the game, private ones included.
     * @param name - the method name, which GameManager declares once.
     * @param arguments - the arguments.
     * @return the result.
     */
    static Object call(String name, Object... arguments) throws Exception
    {
        for (Method method : GameManager.class.getDeclaredMethods())
        {
            if (method.getName().equals(name))
            {
                method.setAccessible(true);
                return method.invoke(game, arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Presses keys on the game, each between two ticks of the game loop.
     * @param keys - the key codes, in order.
     */
    static void press(int... keys)
    {
        for (int key : keys)
        {
            synchronized (lock())
            {
                game.keyPressed(key);
            }
        }
    }

    /**
     * Paints the current screen now, as the display does after a repaint.
     */
    static void paint()
    {
        game.repaint();
        game.serviceRepaints();
    }

    /**
     * Paints the current screen, once the display has painted it, into a graphics object that
     * keeps the strings drawn and ignores the rest, which is all a menu draws.
     * @return the strings drawn with drawString.
     */
    static List<String> drawnStrings()
    {
        final List<String> strings = new ArrayList<String>();
        game.serviceRepaints();
        game.paint(new Graphics()
        {
            public void drawString(String text, int x, int y, int anchor)
            {
                strings.add(text);
            }

            public void setClip(int x, int y, int width, int height)
            {
            }

            public void setColor(int color)
            {
            }

            public void fillRect(int x, int y, int width, int height)
            {
            }

            public void drawImage(Image image, int x, int y, int anchor)
            {
            }

            public void drawRGB(int data[], int offset, int scanLength, int x, int y, int width, int height, boolean alpha)
            {
            }

            public Font getFont()
            {
                return null;
            }

            public void setFont(Font font)
            {
            }
        });
        return strings;
    }

    /**
     * Waits until a condition holds.
     * @param what - what is awaited, for the failure message.
     * @param condition - the condition, polled every 5 ms.
     * @param millis - the time-out.
     */
    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call().booleanValue())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /**
     * Leaves any game for the main menu, stopping its clocks as the pause menu does.
     */
    static void menu() throws Exception
    {
        game();
        if (game.running)
        {
            game.pauseGame();
        }
        call("showMainMenu", Boolean.TRUE);
    }

    /**
     * Starts a game at a level through the menu: level 0 as a new game, others by continuing.
     * The maze is loaded afresh, and the start phase, in which no cop catches, is made to last.
     * @param level - the level.
     */
    static void play(int level) throws Exception
    {
        menu();
        set("loadedLevel", -1, "level", level, "menuSelection", 0 == level ? 1 : 0);
        press(FIRE);
        set("stateStartTime", System.currentTimeMillis() + 600000L);
    }

    /**
     * Puts the car, standing, on the centre of a tile.
     * @param col - the tile column.
     * @param row - the tile row.
     */
    static void place(int col, int row)
    {
        set("playerX", col * 24 + 12, "playerY", row * 24 + 12, "currentDirection", 0, "nextDirection", 0,
            "savedDirection", 0, "atStation", false);
    }

    /**
     * Puts a cop, heading right, on the centre of a tile.
     * @param cop - the cop index.
     * @param col - the tile column.
     * @param row - the tile row.
     */
    static void placeCop(int cop, int col, int row)
    {
        synchronized (lock())
        {
            ((int[]) get("copX"))[cop] = col * 24 + 12;
            ((int[]) get("copY"))[cop] = row * 24 + 12;
            ((int[]) get("copDirections"))[cop] = 4;
        }
    }

    /**
     * Moves the three cops to the bottom road, far from the car's start.
     */
    static void copsAway()
    {
        for (int cop = 0; cop < 3; cop++)
        {
            placeCop(cop, 6 + cop, 15);
        }
    }

    /**
     * Reads a record of the game's store.
     * @param id - the record id, 1 to 15.
     * @return the record bytes.
     */
    static byte[] record(int id) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        try
        {
            return store.getRecord(id);
        }
        finally
        {
            store.closeRecordStore();
        }
    }
}
