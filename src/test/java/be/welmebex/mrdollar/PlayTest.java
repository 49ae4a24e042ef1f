/*
 * Jobs 3 to 8 and 15: a new game, driving, collecting, the cops, the fuel, the traffic lights and
 * the pause menu, played through the game loop in the emulator.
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
import static be.welmebex.mrdollar.Emulator.place;
import static be.welmebex.mrdollar.Emulator.placeCop;
import static be.welmebex.mrdollar.Emulator.press;
import static be.welmebex.mrdollar.Emulator.set;
import static be.welmebex.mrdollar.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Playing a level.
 */
public class PlayTest
{
    /**
     * Job 3: a new game starts level 0 with a full tank and three tickets, in a 3-second start
     * phase in which no cop catches the car, and paints each tile of the maze in its own cell.
     */
    @Test
    public void newGameStartsLevelZero() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.menu();
        set("points", 99, "tickets", 1, "menuSelection", 1);
        long start = System.currentTimeMillis();
        press(FIRE);
        assertEquals(0, game.screen);
        assertTrue(game.running);
        assertEquals(0, getInt("level"));
        assertEquals(0, getInt("points"));
        assertEquals(3, getInt("tickets"));
        assertEquals(160, game.fuel);
        assertEquals(180, getInt("playerX"));
        assertEquals(204, getInt("playerY"));
        assertEquals(2, getInt("playState"));
        assertEquals(Boolean.TRUE, get("playerInverted"));
        assertEquals(2, getInt("phase"));
        placeCop(0, 7, 8);
        waitFor("the end of the start phase", () -> Boolean.FALSE.equals(get("playerInverted")), 5000);
        assertTrue(System.currentTimeMillis() - start >= 2900);
        assertEquals(0, getInt("playState"));
        assertEquals(3, getInt("tickets"));
        assertTrue(((Long) get("elapsedTime")).longValue() >= 2);
        // A turned tile, the magic at (1, 1) turned a quarter, is painted in its own cell.
        GameConstants.levelMaps[0][1][1] |= 0x400;
        Emulator.play(0);
        GameConstants.levelMaps[0][1][1] &= ~0x400;
        int row[] = new int[48];
        ((Image) get("levelImage")).getRGB(row, 0, 48, 0, 36, 48, 1);
        assertEquals(0x306030, row[12] & 0xFFFFFF);
        assertEquals(0x808080, row[36] & 0xFFFFFF);
    }

    /**
     * Job 4: the car moves 2 px a tick, a perpendicular key waits for a tile where the car can
     * turn, fire stops the car and resumes it, and the view scrolls with it.
     */
    @Test
    public void driveTurnsAtTheNextCrossingAndStopsOnFire() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.play(0);
        int viewX = getInt("viewX");
        press(RIGHT);
        waitFor("the car to move", () -> getInt("playerX") > 180, 1000);
        assertEquals(0, getInt("playerX") % 2);
        press(DOWN);
        assertEquals(4, game.currentDirection);
        waitFor("the turn", () -> 1 == game.currentDirection, 3000);
        assertEquals(276, getInt("playerX"));
        assertTrue(getInt("viewX") > viewX);
        press(FIRE);
        int y = getInt("playerY");
        assertEquals(0, game.currentDirection);
        Thread.sleep(200);
        assertEquals(y, getInt("playerY"));
        press(FIRE);
        waitFor("the car to resume", () -> getInt("playerY") > y, 1000);
        assertEquals(1, game.currentDirection);
    }

    /**
     * Job 4: a wall and the map edge stop the car on a tile centre.
     */
    @Test
    public void wallsAndEdgesStopTheCar() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.play(0);
        place(3, 8);
        press(LEFT);
        waitFor("the wall", () -> 0 == game.currentDirection, 2000);
        assertEquals(36, getInt("playerX"));
        place(4, 14);
        press(DOWN);
        waitFor("the edge", () -> 0 == game.currentDirection, 2000);
        assertEquals(372, getInt("playerY"));
    }

    /**
     * Jobs 4 and 6: in every level the car and the three cops start on roads, and every road can be
     * reached from the car's start.
     */
    @Test
    public void everyLevelStartsOnConnectedRoads() throws Exception
    {
        for (int level = 0; level < 8; level++)
        {
            Emulator.play(level);
            int tiles[][] = (int[][]) get("baseTiles");
            boolean reached[][] = new boolean[16][16];
            int stack[] = new int[256], size = 0, count = 1;
            stack[size++] = getInt("playerY") / 24 * 16 + getInt("playerX") / 24;
            reached[stack[0] / 16][stack[0] % 16] = true;
            while (size > 0)
            {
                int tile = stack[--size];
                for (int next : new int[] {tile - 16, tile + 16, tile % 16 > 0 ? tile - 1 : -1, tile % 16 < 15 ? tile + 1 : -1})
                {
                    if (next >= 0 && next < 256 && 0 != tiles[next / 16][next % 16] && !reached[next / 16][next % 16])
                    {
                        reached[next / 16][next % 16] = true;
                        stack[size++] = next;
                        count++;
                    }
                }
            }
            for (int cop = 0; cop < 3; cop++)
            {
                assertTrue("level " + level + " cop " + cop, reached[getInt("copY", cop) / 24][getInt("copX", cop) / 24]);
            }
            int roads = 0;
            for (int row[] : tiles)
            {
                for (int kind : row)
                {
                    roads += 0 == kind ? 0 : 1;
                }
            }
            assertEquals("level " + level, roads, count);
        }
    }

    /**
     * Job 5: an item gives 1 point, a magic 4 points and turns the cops, and a cop touched under a
     * magic goes back to its start for 35 points.
     */
    @Test
    public void collectItemsAndMagicThenParalyseACop() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.play(0);
        Emulator.copsAway();
        set("extraPoints", 0);
        press(RIGHT);
        waitFor("the item", () -> 1 == getInt("extraPoints") && 1 == getInt("collectedItems"), 1000);
        assertEquals(1, ((int[][]) get("tiles"))[8][8]);
        place(1, 2);
        set("extraPoints", 0);
        press(UP);
        waitFor("the magic", () -> 1 == getInt("playState"), 1000);
        assertEquals(4, getInt("extraPoints"));
        waitFor("the cops to turn", () -> Boolean.TRUE.equals(get("copsInverted")), 1000);
        placeCop(2, 1, 1);
        waitFor("the cop to be paralysed", () -> 39 == getInt("extraPoints"), 1000);
        assertTrue(Math.abs(getInt("copX", 2) - 60) <= 12 && Math.abs(getInt("copY", 2) - 372) <= 12);
        set("stateStartTime", System.currentTimeMillis() - 10000);
        waitFor("the end of the magic", () -> 0 == getInt("playState") && Boolean.FALSE.equals(get("copsInverted")), 1000);
        assertEquals(0, game.screen);
    }

    /**
     * Job 6: a catch costs a ticket and puts the car back at the start; the last ticket ends the
     * game.
     */
    @Test
    public void catchCostsATicketAndTheLastEndsTheGame() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.play(0);
        place(8, 8);
        set("playState", 0, "fuel", 100);
        placeCop(0, 8, 8);
        waitFor("the catch", () -> 2 == getInt("tickets"), 1000);
        assertEquals(180, getInt("playerX"));
        assertEquals(204, getInt("playerY"));
        assertEquals(2, getInt("playState"));
        assertEquals(100, game.fuel, 2);
        set("tickets", 1, "playState", 0);
        placeCop(1, 7, 8);
        waitFor("the game over", () -> 5 == game.screen && !game.running, 1000);
        assertEquals(-1, getInt("level"));
        assertArrayEquals(new byte[] {-1}, Emulator.record(11));
    }

    /**
     * Job 6: where a level has chasers (levels 6 and 7: all three), each cop near the car heads
     * for it, even where a wandering cop would pick another road.
     */
    @Test
    public void chasingCopsHeadForTheCar() throws Exception
    {
        Emulator.play(6);
        place(11, 8);
        placeCop(0, 11, 4);
        placeCop(1, 4, 8);
        placeCop(2, 11, 12);
        waitFor("the cops to close in", () -> getInt("copY", 0) > 108 && getInt("copX", 1) > 108 && getInt("copY", 2) < 300, 2000);
        assertEquals(1, getInt("copDirections", 0));
        assertEquals(4, getInt("copDirections", 1));
        assertEquals(2, getInt("copDirections", 2));
        assertEquals(276, getInt("copX", 0));
        assertEquals(204, getInt("copY", 1));
        assertEquals(276, getInt("copX", 2));
    }

    /**
     * Job 7: fuel burns 2 units a second, a car stopped beside a station buys 4 units a second
     * for 1 point, and an empty tank ends the game.
     */
    @Test
    public void fuelBurnsRefuelsAtStationAndEmptyTankEndsTheGame() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.play(0);
        waitFor("the first burn", () -> 158 == game.fuel, 3000);
        long burnt = System.currentTimeMillis();
        waitFor("the second burn", () -> 156 == game.fuel, 2000);
        assertEquals(1000, System.currentTimeMillis() - burnt, 150);
        place(4, 9);
        waitFor("the station", () -> game.atStation, 1000);
        set("fuel", 100, "extraPoints", 10);
        waitFor("the refuel", () -> 104 == game.fuel, 2000);
        assertEquals(9, getInt("extraPoints"));
        place(7, 8);
        set("fuel", 2, "fuelDeadline", 0L);
        waitFor("the game over", () -> 5 == game.screen, 1000);
        assertEquals(0, getInt("tickets"));
    }

    /**
     * Job 7: refuelling needs a positive running score, and a full tank is set back to 158.
     */
    @Test
    public void refuelNeedsPointsAndStopsAtAFullTank() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.play(0);
        place(5, 8);
        waitFor("the station", () -> game.atStation, 1000);
        set("fuel", 100, "extraPoints", 0, "fuelDeadline", 0L);
        waitFor("the fuel tick", () -> 100 != game.fuel, 1000);
        assertEquals(98, game.fuel);
        set("fuel", 160, "extraPoints", 5, "fuelDeadline", 0L);
        waitFor("the fuel tick", () -> 160 != game.fuel, 1000);
        assertEquals(158, game.fuel);
        assertEquals(5, getInt("extraPoints"));
    }

    /**
     * Job 8: the lights cycle red 7 s, red and yellow 2 s, green 10 s and yellow 3 s; the car on a
     * light on red sets off the alarm, which a magic ends.
     */
    @Test
    public void lightsCycleAndRedLightSetsOffTheAlarm() throws Exception
    {
        Emulator.play(0);
        Emulator.copsAway();
        long durations[] = {7000, 2000, 10000, 3000};
        for (int phase = 0; phase < 4; phase++)
        {
            final int expected = phase;
            set("phase", (phase + 3) % 4, "phaseEnd", 0L);
            waitFor("phase " + phase, () -> expected == getInt("phase"), 1000);
            assertEquals(durations[phase], ((Long) get("phaseEnd")).longValue() - System.currentTimeMillis(), 150);
        }
        set("phase", 1, "phaseEnd", System.currentTimeMillis() + 60000);
        place(11, 8);
        Thread.sleep(200);
        assertEquals(0, getInt("chasingCops"));
        set("phase", 0);
        waitFor("the alarm with sirens", () -> 3 == getInt("chasingCops")
            && Arrays.equals(new int[] {1, 1, 1}, (int[]) get("copSirens")), 1000);
        set("phase", 2);
        place(1, 2);
        press(UP);
        waitFor("the magic", () -> 1 == getInt("playState"), 1000);
        assertEquals(0, getInt("chasingCops"));
    }

    /**
     * Job 15: a soft key stops the clocks and opens the pause menu; resume goes on, restart puts
     * the car back keeping tickets and points, and main menu leaves the game.
     */
    @Test
    public void pauseResumesRestartsAndLeaves() throws Exception
    {
        GameManager game = Emulator.game();
        Emulator.play(0);
        set("points", 40, "tickets", 2);
        press(RIGHT);
        waitFor("the car to move", () -> getInt("playerX") > 200, 1000);
        press(LEFT_SOFT);
        assertEquals(2, game.screen);
        assertFalse(game.running);
        Thread.sleep(50);
        int x = getInt("playerX");
        long elapsed = ((Long) get("levelStartTime")).longValue();
        Thread.sleep(300);
        assertEquals(x, getInt("playerX"));
        press(FIRE);
        assertEquals(0, game.screen);
        assertTrue(game.running);
        assertEquals(elapsed, System.currentTimeMillis() - ((Long) get("levelStartTime")).longValue(), 100);
        press(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(0, game.screen);
        assertEquals(180, getInt("playerX"));
        assertEquals(0, getInt("collectedItems"));
        assertEquals(40, getInt("points"));
        assertEquals(2, getInt("tickets"));
        press(LEFT_SOFT, DOWN, DOWN, FIRE);
        assertEquals(1, game.screen);
        assertEquals(0, getInt("menuSelection"));
    }
}
