package beldetia.marvin.space.util;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.ProgressBarInterface;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads an electrostatic potential map ("phimap", *.phi80) as CHARMm's Poisson-Boltzmann solver
 * and DelPhi write it: a Fortran unformatted file of five records, each framed by its byte length
 * (a 4-byte integer before and after, in either byte order):
 * <ol>
 * <li>a 20 character label ("now starting phimap");</li>
 * <li>a 10 character kind ("potential") and a 60 character title;</li>
 * <li>the n&times;n&times;n potentials (4-byte reals, x varying fastest), in kT/e;</li>
 * <li>a 16 character label ("end of phimap");</li>
 * <li>the scale (grid points per Å) and the centre of the grid (x, y, z), 8-byte reals.</li>
 * </ol>
 * Point (i, j, k), counted from 0, lies at centre + (index - (n - 1) / 2) / scale on each axis.
 */
public class CharmmGridImport {
    private final DataInputStream in;
    private ProgressBarInterface progressBar;
    private ByteOrder order;

    public CharmmGridImport(InputStream is) {
        in = new DataInputStream(is);
    }

    /** Shows the reading of the potentials on a progress bar. */
    public void setProgressBar(ProgressBarInterface progressBar) {
        this.progressBar = progressBar;
    }

    /** Reads the map into the volumetric data (Å, axes along x, y and z). */
    public void readVolumetricData(VolumetricData vd) throws IOException {
        // Records must be read in file order. The first one also fixes the byte order used by all
        // the others.
        record(); // "now starting phimap"
        byte[] title = record();
        byte[] phi = record();
        record(); // "end of phimap"
        // order has been set by the first record by this point.
        ByteBuffer tail = ByteBuffer.wrap(record()).order(order);
        // n is the cube root of the number of reals, e.g. 1,098,500 bytes give 274,625 reals and n
        // = 65. The rounding absorbs error in cbrt.
        int n = (int) Math.round(Math.cbrt(phi.length / 4.0));
        if (n < 2 || n * n * n * 4 != phi.length)
            throw new IOException("The potential record holds " + phi.length + " bytes, not a cube of 4-byte reals");
        // The scale and centre are four doubles, which is 32 bytes.
        if (tail.remaining() < 32)
            throw new IOException("The scale and centre record is too short");
        double scale = tail.getDouble();
        double[] mid = {tail.getDouble(), tail.getDouble(), tail.getDouble()};
        // The grid step is 1 / scale, so scale must be positive.
        if (scale <= 0)
            throw new IOException("Bad grid scale " + scale);

        ByteBuffer values = ByteBuffer.wrap(phi).order(order);
        float[][][] grid = new float[n][n][n];
        if (progressBar != null) {
            progressBar.setMessage("Reading potential map");
            progressBar.setMinimum(0);
            progressBar.setMaximum(n);
        }
        // k is the outermost loop and i the innermost, which matches x varying fastest in the
        // file. Progress advances once per z plane, n steps in all.
        for (int k = 0; k < n; k++) {
            for (int j = 0; j < n; j++)
                for (int i = 0; i < n; i++)
                    grid[i][j][k] = values.getFloat();
            if (progressBar != null)
                progressBar.setProgress(k + 1);
        }
        // For example, scale 2 gives a step of 0.5 Å.
        float step = (float) (1 / scale);
        vd.grid = grid;
        vd.size = new int[] {n, n, n};
        vd.step = new float[] {step, step, step};
        vd.axes = new float[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        vd.origo = new float[3];
        for (int c = 0; c < 3; c++)
            vd.origo[c] = (float) (mid[c] - (n - 1) / 2.0 / scale);
        // The first 10 characters of the record are the kind and become comment2. The rest is the
        // title and becomes comment1.
        if (title.length > 10)
            vd.comment1 = new String(title, 10, title.length - 10, StandardCharsets.US_ASCII).trim();
        vd.comment2 = new String(title, 0, Math.min(10, title.length), StandardCharsets.US_ASCII).trim();
    }

    /** One Fortran record; the byte order is taken from the first record's length marker. */
    private byte[] record() throws IOException {
        byte[] head = new byte[4];
        try {
            in.readFully(head);
        } catch (EOFException e) {
            throw new IOException("The potential map ends early", e);
        }
        if (order == null) {
            int little = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // A plausible length read little-endian means little-endian. A big-endian 20 (00 00 00
            // 14) reads little-endian as 335,544,320, which is above 2^24.
            order = little > 0 && little < (1 << 24) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        }
        int len = ByteBuffer.wrap(head).order(order).getInt();
        // A negative length is rejected before any array is allocated.
        if (len < 0)
            throw new IOException("Bad record length " + len);
        byte[] data = new byte[len];
        in.readFully(data);
        byte[] tail = new byte[4];
        in.readFully(tail);
        // The trailing marker must repeat the leading one.
        if (ByteBuffer.wrap(tail).order(order).getInt() != len)
            throw new IOException("Record length markers do not match: not a phimap file");
        return data;
    }
}
