package beldetia.marvin.util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks colours that are easy to tell apart from each other and from colours already in use:
 * each new colour is the candidate (saturated hues at two brightness levels) farthest in RGB
 * space from every colour chosen or in use so far.
 */
public class DistantColorCreator {

    private static final int HUES = 24;

    /**
     * @param count the number of colours wanted
     * @param used the colours to stay away from
     * @return the new colours, each one as far as possible from the used and earlier ones
     */
    public List<Color> generateColors(int count, List<Color> used) {
        List<Color> candidates = new ArrayList<>();
        // There are 48 candidates. Hue i/24 is used at saturation 0.9 and brightness 0.85, and the
        // half step (i + 0.5)/24 at 0.8 and 0.55. For example, i = 0 gives hues 0 and 1/48.
        for (int i = 0; i < HUES; i++) {
            candidates.add(Color.getHSBColor((float) i / HUES, 0.9f, 0.85f));
            candidates.add(Color.getHSBColor((float) i / HUES + 0.5f / HUES, 0.8f, 0.55f));
        }
        List<Color> taken = new ArrayList<>(used);
        List<Color> result = new ArrayList<>(count);
        for (int k = 0; k < count; k++) {
            Color best = null;
            double bestDist = -1;
            for (Color c : candidates) {
                // With nothing taken, d stays at MAX_VALUE and the first candidate wins, because
                // the test is strictly greater. A colour already taken scores 0, so it repeats
                // only if nothing scores higher.
                double d = Double.MAX_VALUE;
                for (Color t : taken) {
                    d = Math.min(d, distance(c, t));
                }
                if (d > bestDist) {
                    bestDist = d;
                    best = c;
                }
            }
            result.add(best);
            taken.add(best);
        }
        return result;
    }

    /**
     * Euclidean RGB distance, from 0 up to about 441.7 (255 * sqrt(3)).
     */
    private static double distance(Color a, Color b) {
        int dr = a.getRed() - b.getRed(), dg = a.getGreen() - b.getGreen(), db = a.getBlue() - b.getBlue();
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }
}
