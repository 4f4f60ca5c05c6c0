package beldetia.marvin.modelling.gui;

import beldetia.struc.Molecule;

import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * The settings window of an {@link MViewPlayer}: the source of the frames (the player's files or one
 * of its registered structure streams), frames per second, frames skipped between two drawn ones,
 * autoplay and the delay autoplay keeps a new molecule on screen. Changes go to the player at once
 * (and so to its user settings). Closing the window only hides it.
 */
public class MViewPSettings extends JFrame {

    private static final long serialVersionUID = 1L;

    private final MViewPlayer player;
    private final JComboBox<String> source = new JComboBox<>();
    private boolean refreshing = false;

    public MViewPSettings(MViewPlayer player) {
        this.player = player;
        setTitle("MViewPlayer settings");
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        // The player's current fps, skipped steps and delay must lie within these bounds, or the
        // model constructor throws.
        JSpinner fps = new JSpinner(new SpinnerNumberModel(player.getFps(), 0.1, 1000.0, 1.0));
        // Bounds from -1 to 100000 in steps of 1.
        JSpinner dummy = new JSpinner(new SpinnerNumberModel(player.getDummyCycles(), -1, 100000, 1));
        JSpinner delay = new JSpinner(new SpinnerNumberModel(player.getNextDelay(), 0.0, 3600.0, 0.5));
        JCheckBox autoPlay = new JCheckBox("Autoplay", player.isAutoPlay());
        // Five rows of two cells; the autoplay box sits alone in the last row.
        getContentPane().setLayout(new GridLayout(5, 2, 4, 4));
        getContentPane().add(new JLabel("Source"));
        getContentPane().add(source);
        getContentPane().add(new JLabel("Frames per second"));
        getContentPane().add(fps);
        getContentPane().add(new JLabel("Skipped steps"));
        getContentPane().add(dummy);
        getContentPane().add(new JLabel("Next delay (s)"));
        getContentPane().add(delay);
        getContentPane().add(autoPlay);
        // The casts match the model types: double bounds give Double values, int bounds give
        // Integer.
        fps.addChangeListener(e -> player.setFps((Double) fps.getValue()));
        dummy.addChangeListener(e -> player.setDummyCycles((Integer) dummy.getValue()));
        delay.addChangeListener(e -> player.setNextDelay((Double) delay.getValue()));
        autoPlay.addActionListener(e -> {
            player.setAutoPlay(autoPlay.isSelected());
            // Checking autoplay also starts playback, and unchecking it pauses playback.
            player.doAction(autoPlay.isSelected() ? "Play" : "Pause");
        });
        source.addActionListener(e -> {
            // fillSources fires this listener while it empties and refills the list; the flag
            // keeps those changes from switching the source.
            if (!refreshing) {
                selectSource(source.getSelectedIndex());
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The window is only hidden; the player's settings record that it is no longer
                // shown.
                storeShown(false);
            }
        });
        // Filled before pack, so the combo box is sized for the source names.
        fillSources();
        pack();
        // Opens right away if the player's settings say the window was shown.
        if (player.isShowSettings()) {
            setVisible(true);
        }
    }

    /** Shows the window and remembers in the player's settings that it is shown. */
    public void showWindow() {
        setVisible(true);
        toFront();
        storeShown(true);
    }

    /** The player's list of sources changed: the list is refilled, the selection kept. */
    public void sourceSelectionChanged() {
        // Deferred to the event dispatch thread, so the combo box is changed only there, whichever
        // thread calls this.
        SwingUtilities.invokeLater(this::fillSources);
    }

    /** Closes the window for good. */
    public void exit() {
        dispose();
    }

    private void storeShown(boolean shown) {
        player.viewPlayerSettings.setProperty("viewPlayerShowSettings", Boolean.toString(shown));
    }

    /** Lists the player's sources and selects the one it plays from. */
    private void fillSources() {
        refreshing = true;
        source.removeAllItems();
        for (String name : player.sourceIteratorNames) {
            source.addItem(name);
        }
        // indexOf gives -1 if the current stream is not listed, which clears the selection; a null
        // stream selects the file entry.
        source.setSelectedIndex(player.sourceIteratorVector.indexOf(player.getStreamIterator()));
        refreshing = false;
    }

    /**
     * Plays from the i-th source: a stream starts from a copy of the molecule shown (it must not
     * move the shown one), the file entry (no stream) plays the files' frames.
     */
    private void selectSource(int i) {
        // A cleared selection arrives here as -1 and changes nothing.
        if (i < 0 || i >= player.sourceIteratorVector.size()) {
            return;
        }
        StructureStream stream = player.sourceIteratorVector.get(i);
        Molecule shown = player.m;
        // A missing or empty molecule is not passed on; the stream's molecule is then not
        // replaced.
        if (stream != null && shown != null && !shown.isEmpty()) {
            stream.setMolecule(shown.cloneMolecule());
        }
        player.setStreamIterator(stream);
    }
}
