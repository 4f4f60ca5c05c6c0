package beldetia.marvin.space.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.marvin.modules.mprop.VolumetricData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** Potential maps (*.phi80) read for mapping onto surfaces. */
public class CharmmGridImportTest {

    /**
     * This is a Fortran-style unformatted record: the data sits between two copies of its 4-byte
     * length, all in the map's byte order.
     */
    private static void record(ByteArrayOutputStream out, ByteOrder order, byte[] data) {
        byte[] len = ByteBuffer.allocate(4).order(order).putInt(data.length).array();
        out.writeBytes(len);
        out.writeBytes(data);
        out.writeBytes(len);
    }

    /** A 3x3x3 map whose value at (i, j, k) is i + 10j + 100k, scale 2 per Å, centred at (1, 2, 3). */
    private static byte[] phimap(ByteOrder order, boolean truncate) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header records come first, as ASCII text.
        record(out, order, "now starting phimap ".getBytes(StandardCharsets.US_ASCII));
        // A 10-character kind and a 60-character title, both padded with spaces. The reader gives
        // the title back trimmed.
        record(out, order, String.format("%-10s%-60s", "potential", "test map").getBytes(StandardCharsets.US_ASCII));
        ByteBuffer phi = ByteBuffer.allocate(27 * 4).order(order);
        // i varies fastest and k slowest, the order in which the reader fills grid[i][j][k].
        for (int k = 0; k < 3; k++)
            for (int j = 0; j < 3; j++)
                for (int i = 0; i < 3; i++)
                    phi.putFloat(i + 10 * j + 100 * k);
        record(out, order, phi.array());
        record(out, order, "end of phimap   ".getBytes(StandardCharsets.US_ASCII));
        // The last record holds the scale followed by the centre (1,2,3), as four doubles.
        record(out, order, ByteBuffer.allocate(32).order(order).putDouble(2).putDouble(1).putDouble(2).putDouble(3).array());
        byte[] b = out.toByteArray();
        // Cutting 20 bytes ends the file inside the last record, which has 32 data bytes plus a
        // 4-byte trailer.
        return truncate ? Arrays.copyOf(b, b.length - 20) : b;
    }

    @Test
    public void mapsOfBothByteOrdersGiveTheGrid() throws IOException {
        // Both byte orders must give the same grid.
        for (ByteOrder order : new ByteOrder[] {ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN}) {
            VolumetricData vd = new VolumetricData();
            new CharmmGridImport(new ByteArrayInputStream(phimap(order, false))).readVolumetricData(vd);
            assertArrayEquals(new int[] {3, 3, 3}, vd.size);
            // The step is 1 / scale, that is 1 / 2 Å.
            assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f}, vd.step, 0);
            // the middle point (1, 1, 1) is the centre
            assertArrayEquals(new float[] {0.5f, 1.5f, 2.5f}, vd.origo, 1e-6f);
            // 0 + 10*1 + 100*2 = 210, and 2 + 10*1 + 0 = 12.
            assertEquals(210f, vd.grid[0][1][2], 0);
            assertEquals(12f, vd.grid[2][1][0], 0);
            assertEquals("test map", vd.comment1);
        }
    }

    @Test
    public void truncatedOrForeignFilesAreRefused() {
        try {
            new CharmmGridImport(new ByteArrayInputStream(phimap(ByteOrder.LITTLE_ENDIAN, true))).readVolumetricData(new VolumetricData());
            fail("a truncated map");
        } catch (IOException expected) {
        }
        try {
            // Plain text without record framing must fail with an IOException.
            byte[] text = "MarvinSpace Log File\nnot a map at all\n".getBytes(StandardCharsets.US_ASCII);
            new CharmmGridImport(new ByteArrayInputStream(text)).readVolumetricData(new VolumetricData());
            fail("a text file");
        } catch (IOException expected) {
        }
    }
}
