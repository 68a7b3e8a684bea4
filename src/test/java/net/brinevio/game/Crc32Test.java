/*
 * Checks Crc32.compute against the JDK's CRC32: the whole "123456789" string against its standard
 * check value, a five-byte slice from offset 2, and an empty range, which gives 0.
 */
package net.brinevio.game;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Crc32Test {
    @Test
    public void checksumMatchesTheStandardCrc32() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xCBF43926, Crc32.compute(data, 0, data.length));
        CRC32 reference = new CRC32();
        reference.update(data, 2, 5);
        // getValue returns a long from 0 to 2^32-1; the cast keeps its low 32 bits, which is the
        // int that compute returns.
        assertEquals((int) reference.getValue(), Crc32.compute(data, 2, 5));
        assertEquals(0, Crc32.compute(data, 0, 0));
    }
}
