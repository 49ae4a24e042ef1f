/*
 * Job 1: the MIDlet starts, shows both splash screens and then the main menu.
 */
package be.welmebex.mrdollar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The start of the MIDlet in the emulator.
 */
public class StartTest
{
    /**
     * The first start shows splash 1, splash 2 and the main menu with no saved game, and writes the
     * 15 default records.
     */
    @Test
    public void startShowsSplashesThenMenuWithDefaultRecords() throws Exception
    {
        Emulator.game();
        assertEquals(Arrays.asList(8, 9, 1), Emulator.startScreens);
        assertTrue("menu after " + Emulator.startMillis + " ms", Emulator.startMillis >= 6000 && Emulator.startMillis < 9000);
        assertEquals(-1, Emulator.startLevel);
        assertEquals(1, Emulator.startSelection);
        assertEquals(15, Emulator.startRecords.length);
        assertArrayEquals(new byte[] {'a', 'p', 'r', 'i', 'l', 0, (byte) (0x80 | 1111 & 0x7F), (byte) (0x80 | 1111 >> 7), 0}, Emulator.startRecords[0]);
        assertArrayEquals(new byte[] {-1}, Emulator.startRecords[10]);
        assertArrayEquals(new byte[] {0}, Emulator.startRecords[11]);
        assertArrayEquals(new byte[] {3}, Emulator.startRecords[12]);
        assertArrayEquals(new byte[] {0}, Emulator.startRecords[13]);
        assertArrayEquals(new byte[] {'p', 'l', 'a', 'y', 'e', 'r', 0}, Emulator.startRecords[14]);
    }
}
