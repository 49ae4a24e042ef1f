/*
 * Jobs 9 to 14 and 19: the ticket bonus, the end of a level and of the game, the name entry, the
 * hall of fame, continuing a saved game and the records kept in the record store.
 */
package be.welmebex.mrdollar;

import static be.welmebex.mrdollar.Emulator.DOWN;
import static be.welmebex.mrdollar.Emulator.FIRE;
import static be.welmebex.mrdollar.Emulator.LEFT;
import static be.welmebex.mrdollar.Emulator.LEFT_SOFT;
import static be.welmebex.mrdollar.Emulator.RIGHT;
import static be.welmebex.mrdollar.Emulator.RIGHT_SOFT;
import static be.welmebex.mrdollar.Emulator.UP;
import static be.welmebex.mrdollar.Emulator.call;
import static be.welmebex.mrdollar.Emulator.get;
import static be.welmebex.mrdollar.Emulator.getInt;
import static be.welmebex.mrdollar.Emulator.place;
import static be.welmebex.mrdollar.Emulator.press;
import static be.welmebex.mrdollar.Emulator.set;
import static be.welmebex.mrdollar.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Scores, the hall of fame and the saved game.
 */
public class ScoreTest
{
    /** The default hall of fame. */
    private static final int defaultScores[] = {1111, 1010, 999, 888, 777, 666, 555, 444, 333, 222};

    /** The default hall of fame names. */
    private static final String defaultNames[] = {"april", "marc", "jenny", "jim", "betty", "pepe", "jessica", "johny", "alicia", "dave"};

    /**
     * Puts the default hall of fame in the game's memory.
     */
    private static void defaultHallOfFame()
    {
        set("highScores", defaultScores.clone(), "playerNames", defaultNames.clone());
    }

    /**
     * Waits for the level summary and for the completed level in the record store.
     * @param level - the completed level.
     */
    private static void summary(int level) throws Exception
    {
        GameManager game = Emulator.game();
        waitFor("the summary of level " + level, () -> 3 == game.screen && !game.running && level == Emulator.record(11)[0], 1000);
    }

    /**
     * Job 9: reaching 550 points during play gives an extra ticket, once, shown on the level
     * summary.
     */
    @Test
    public void ticketBonusAtThreshold() throws Exception
    {
        Emulator.play(0);
        set("points", 550);
        waitFor("the extra ticket", () -> 4 == getInt("tickets") && Boolean.TRUE.equals(get("extraTicket")), 1000);
        Thread.sleep(100);
        assertEquals(4, getInt("tickets"));
        assertEquals(1, getInt("bonusIndex"));
    }

    /**
     * Job 9: each threshold pays once, in order, counting the level's points and bonus.
     */
    @Test
    public void checkBonusPaysEachThresholdOnce() throws Exception
    {
        Emulator.menu();
        set("tickets", 3, "bonusIndex", 0, "points", 500, "extraPoints", 40, "levelBonus", 9);
        assertEquals(Boolean.FALSE, call("checkBonus"));
        set("levelBonus", 10);
        assertEquals(Boolean.TRUE, call("checkBonus"));
        assertEquals(Boolean.FALSE, call("checkBonus"));
        set("points", 5000);
        for (int paid = 2; paid <= 4; paid++)
        {
            assertEquals(Boolean.TRUE, call("checkBonus"));
            assertEquals(paid, getInt("bonusIndex"));
        }
        assertEquals(Boolean.FALSE, call("checkBonus"));
        assertEquals(7, getInt("tickets"));
    }

    /**
     * Job 10: taking the last item shows the summary with the level bonus and saves the level;
     * a key starts the next level, and after level 7 the final score shows.
     */
    @Test
    public void levelCompleteSavesAndGoesOn() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.play(0);
        set("points", 100, "tickets", 2, "extraPoints", 7, "collectedItems", getInt("collectibleCount") - 1);
        press(RIGHT);
        summary(0);
        assertEquals(20 + 50, getInt("levelBonus"));
        assertEquals(100 + 8 + 70, getInt("points"));
        assertArrayEquals(new byte[] {(byte) (0x80 | 178 & 0x7F), (byte) (0x80 | 178 >> 7), 0}, Emulator.record(12));
        press(Canvas.KEY_NUM1);
        assertEquals(0, game.screen);
        assertEquals(1, getInt("level"));
        assertTrue(game.running);
        assertEquals(178, getInt("points"));
        Emulator.play(7);
        set("collectedItems", getInt("collectibleCount") - 1);
        place(8, 8);
        summary(7);
        press(FIRE);
        assertEquals(5, game.screen);
        assertEquals(-1, getInt("level"));
        assertArrayEquals(new byte[] {-1}, Emulator.record(11));
    }

    /**
     * Job 10: the level bonus is 10 a ticket, plus 10 under 120 s, 10 more under 90 s and 30
     * more under 60 s.
     */
    @Test
    public void levelBonusByTicketsAndTime() throws Exception
    {
        Emulator.menu();
        int cases[][] = {{3, 59, 80}, {2, 60, 40}, {1, 89, 30}, {0, 90, 10}, {3, 119, 40}, {3, 120, 30}};
        for (int[] bonus : cases)
        {
            set("levelBonus", 0, "tickets", bonus[0], "levelStartTime", bonus[1] * 1000L + 999);
            call("computeLevelBonus");
            assertEquals(bonus[0] + " tickets, " + bonus[1] + " s", bonus[2], getInt("levelBonus"));
        }
    }

    /**
     * Job 11: after the game ends, a key leads to name entry when the score beats a hall of fame
     * entry, and to the hall of fame when it does not.
     */
    @Test
    public void gameOverLeadsToNameEntryOrHallOfFame() throws Exception
    {
        GameManager game = Emulator.game();
        int points[] = {0, 5000};
        int next[] = {10, 11};
        for (int i = 0; i < 2; i++)
        {
            Emulator.play(0);
            defaultHallOfFame();
            set("points", points[i], "fuel", 2, "fuelDeadline", 0L);
            waitFor("the game over", () -> 5 == game.screen, 1000);
            Emulator.paint();
            press(FIRE);
            assertEquals(next[i], game.screen);
        }
    }

    /**
     * Job 12: the name keyboard wraps at its edges, fire types the key under the cursor up to 10
     * letters, the left soft key deletes, and the right soft key stores a non-empty name.
     */
    @Test
    public void nameEntryTypesDeletesAndStores() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.menu();
        defaultHallOfFame();
        set("points", 1050, "playerName", "ab");
        call("showNameEntry");
        assertEquals(11, game.screen);
        press(LEFT_SOFT, LEFT_SOFT, LEFT_SOFT, RIGHT_SOFT);
        assertEquals(11, game.screen);
        press(FIRE);
        assertEquals("n", get("playerName"));
        press(UP, UP, FIRE, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, LEFT, DOWN, DOWN, FIRE);
        assertEquals("nwaz", get("playerName"));
        for (int i = 0; i < 8; i++)
        {
            press(Canvas.KEY_NUM5);
        }
        assertEquals("nwazzzzzzz", get("playerName"));
        press(RIGHT_SOFT);
        assertEquals(10, game.screen);
        assertEquals("nwazzzzzzz", ((String[]) get("playerNames"))[1]);
        assertEquals(1050, getInt("highScores", 1));
        assertEquals(1010, getInt("highScores", 2));
        assertArrayEquals("nwazzzzzzz\0".getBytes(), Emulator.record(15));
    }

    /**
     * Job 12: a new score goes in above the first lower entry, pushing the last one off; a score
     * that beats none leaves the list alone.
     */
    @Test
    public void insertScoreKeepsTheListInOrder() throws Exception
    {
        Emulator.menu();
        int cases[][] =
            {
                {2000, 2000, 1111, 1010, 999, 888, 777, 666, 555, 444, 333},
                {1010, 1111, 1010, 1010, 999, 888, 777, 666, 555, 444, 333},
                {223, 1111, 1010, 999, 888, 777, 666, 555, 444, 333, 223},
                {222, 1111, 1010, 999, 888, 777, 666, 555, 444, 333, 222},
            };
        for (int[] scores : cases)
        {
            defaultHallOfFame();
            set("points", scores[0], "playerName", "new");
            call("insertScore");
            int expected[] = new int[10];
            System.arraycopy(scores, 1, expected, 0, 10);
            assertArrayEquals("inserting " + scores[0], expected, (int[]) get("highScores"));
        }
        assertEquals("dave", ((String[]) get("playerNames"))[9]);
    }

    /**
     * Job 13: the hall of fame opens from menu item 3, lists 10 entries highest first, and fire,
     * 5 or the right soft key go back to the menu.
     */
    @Test
    public void hallOfFameShowsAndReturns() throws Exception
    {
        GameManager game = Emulator.game();
        int keys[] = {FIRE, Canvas.KEY_NUM5, RIGHT_SOFT};
        for (int key : keys)
        {
            Emulator.menu();
            set("menuSelection", 3);
            press(FIRE);
            assertEquals(10, game.screen);
            int scores[] = (int[]) get("highScores");
            assertEquals(10, scores.length);
            for (int i = 1; i < scores.length; i++)
            {
                assertTrue(scores[i - 1] >= scores[i]);
            }
            press(key);
            assertEquals(1, game.screen);
        }
    }

    /**
     * Job 14: the saved level, points, tickets and bonus index come back at start, and continue
     * plays the level after the saved one with them.
     */
    @Test
    public void continueResumesAfterTheSavedLevel() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.menu();
        set("level", 2, "points", 600, "tickets", 2, "bonusIndex", 1);
        call("saveProgress", Boolean.FALSE);
        set("level", -1, "points", 0, "tickets", 0, "bonusIndex", 0, "loadedLevel", -1);
        game.restoreState();
        assertEquals(8, game.screen);
        press(FIRE, FIRE);
        assertEquals(1, game.screen);
        assertEquals(0, getInt("menuSelection"));
        press(FIRE);
        assertEquals(0, game.screen);
        assertEquals(3, getInt("level"));
        assertEquals(600, getInt("points"));
        assertEquals(2, getInt("tickets"));
        Thread.sleep(100);
        assertEquals(1, getInt("bonusIndex"));
        assertEquals(2, getInt("tickets"));
    }

    /**
     * Job 19: the hall of fame, the player name and the progress written by one run are what
     * the next run reads, scores with a 7-bit group of zeros included.
     */
    @Test
    public void recordsComeBackThroughRestoreState() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.menu();
        defaultHallOfFame();
        set("points", 1152, "playerName", "zed");
        call("insertScore");
        set("level", 4, "points", 256, "tickets", 1, "bonusIndex", 0);
        call("saveProgress", Boolean.FALSE);
        set("highScores", new int[10], "playerNames", new String[10], "playerName", "", "level", -1, "points", 0, "tickets", 0);
        game.restoreState();
        assertArrayEquals(new int[] {1152, 1111, 1010, 999, 888, 777, 666, 555, 444, 333}, (int[]) get("highScores"));
        assertEquals("zed", ((String[]) get("playerNames"))[0]);
        assertEquals("alicia", ((String[]) get("playerNames"))[9]);
        assertEquals("zed", get("playerName"));
        assertEquals(5, getInt("level"));
        assertEquals(256, getInt("points"));
        assertEquals(1, getInt("tickets"));
        press(FIRE, FIRE);
    }
}
