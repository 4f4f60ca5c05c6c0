package beldetia.marvin.modelling.linalg.internals;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes internal coordinate systems as text: one coordinate a line, its type letter
 * (B bond, A angle, T torsion) and its atom numbers (from 1), optionally followed by a velocity
 * of the coordinate; lines starting with '#' are comments. An unreadable file throws an
 * {@link UncheckedIOException}, a malformed line an {@link IllegalArgumentException}.
 */
public final class ICSConverter {

    private ICSConverter() {
    }

    /** The coordinate system of the file over the molecule. */
    public static InternalCoordinateSystem readICS(String file, Molecule m) {
        List<InternalCoordinate> ics = new ArrayList<InternalCoordinate>();
        for (String[] f : lines(file)) {
            // Gives 2, 3 or 4 atoms for B, A or T, and 1 for an unknown letter, which is then
            // rejected.
            int n = "BAT".indexOf(f[0]) + 2;
            // The single-letter check is needed because indexOf also finds multi-letter tokens
            // such as "BA" or "AT". The line needs the letter plus n atom numbers.
            if (f[0].length() != 1 || n < 2 || f.length < n + 1) {
                throw new IllegalArgumentException("Bad internal coordinate line in " + file + ": " + String.join(" ", f));
            }
            int[] atoms = new int[n];
            for (int i = 0; i < n; i++) {
                // A non-numeric atom throws NumberFormatException, which is an
                // IllegalArgumentException as the class promises.
                atoms[i] = Integer.parseInt(f[i + 1]) - 1;
                if (atoms[i] < 0 || atoms[i] >= m.getAtomCount()) {
                    throw new IllegalArgumentException("No atom " + f[i + 1] + " for the internal coordinate in " + file);
                }
            }
            ics.add(InternalCoordinate.create(f[0].charAt(0), atoms));
        }
        return new InternalCoordinateSystem(m, ics);
    }

    /** The velocities of the coordinates in the file (0 where a line gives none). */
    public static double[] readICSVelocities(String file) {
        List<String[]> lines = lines(file);
        double[] v = new double[lines.size()];
        for (int i = 0; i < v.length; i++) {
            String[] f = lines.get(i);
            // The velocity is the token after the atoms, so "A 1 2 3 0.5" gives 0.5. Entries
            // follow line order, like the coordinates of readICS.
            int n = "BAT".indexOf(f[0]) + 2;
            v[i] = f.length > n + 1 ? Double.parseDouble(f[n + 1]) : 0;
        }
        return v;
    }

    /** Writes the coordinate definitions of the system. */
    public static void write(InternalCoordinateSystem ics, String file) {
        // The header starts with '#', so readICS skips it and a written file reads back.
        StringBuilder s = new StringBuilder("# internal coordinates, atom numbers from 1\n");
        for (InternalCoordinate ic : ics.getCoordinates()) {
            s.append(ic).append('\n');
        }
        try {
            Files.write(Paths.get(file), s.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String[]> lines(String file) {
        List<String[]> r = new ArrayList<String[]>();
        try {
            for (String l : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                l = l.trim();
                if (!l.isEmpty() && !l.startsWith("#")) {
                    // The line is trimmed before splitting, so the first token is never empty.
                    r.add(l.split("\\s+"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return r;
    }
}
