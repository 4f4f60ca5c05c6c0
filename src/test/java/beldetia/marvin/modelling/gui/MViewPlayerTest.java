package beldetia.marvin.modelling.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The player animates the frames of a trajectory file and stops drawing when paused. */
public class MViewPlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One MOL block of a C-O pair with the O at the given x. The $$$$ ends the record, so frames
     * concatenate into a multi-record SDF.
     */
    private static String frame(double x) {
        return "\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + String.format("    %.4f    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n", x)
                + "  1  2  1  0  0  0  0\nM  END\n$$$$\n";
    }

    @Test
    public void playsFramesAndPauses() throws Exception {
        File home = tmp.newFolder("home");
        Files.createDirectories(home.toPath().resolve(".beldetia"));
        // Auto play at 100 frames per second, read from the properties file under the user home.
        Files.writeString(home.toPath().resolve(".beldetia/marvin.properties"),
                "viewPlayerAutoPlay=true\nviewPlayerFPS=100\n");
        File sdf = tmp.newFile("traj.sdf");
        Files.writeString(sdf.toPath(), frame(1.2) + frame(1.5));
        String oldHome = System.getProperty("user.home");
        // user.home is swapped before the player is built so it reads these settings. The finally
        // block restores it.
        System.setProperty("user.home", home.getPath());
        MViewPlayer player = new MViewPlayer(new String[] {sdf.getPath()});
        try {
            new Thread(player).start();
            Set<Double> seen = new TreeSet<>();
            // Polls for up to 15 s until both O positions have been seen. The x values tell the
            // two frames apart.
            long end = System.currentTimeMillis() + 15000;
            while (seen.size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
                // The pane may hold no molecule yet, or one still being replaced, while frames
                // load.
                if (player.getViewPane().getM(0) != null && player.getViewPane().getM(0).getAtomCount() == 2) {
                    seen.add(player.getViewPane().getM(0).getAtom(1).getX());
                }
            }
            assertEquals(new TreeSet<>(Set.of(1.2, 1.5)), seen);

            player.doAction("Pause");
            // The first wait lets a frame in flight finish. The counter must then stay put over
            // another 300 ms.
            Thread.sleep(300);
            int c = player.counter;
            Thread.sleep(300);
            assertEquals(c, player.counter);
            assertTrue(player.isPause());
        } finally {
            player.exit();
            System.setProperty("user.home", oldHome);
        }
    }
}
