package beldetia.marvin.modelling.gui;

import beldetia.marvin.modelling.newmd.MD;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Processes the actions an {@link MViewPlayer} has queued, one after the other, until the player is
 * cancelled. Player threads queue "redraw" (new coordinates are in the player's buffer) and "newMol"
 * (show the player's new molecule); the cell buttons queue "next", "pause" (play/pause), "step" and
 * "settings", the menu "open" and "exit". Changes of the view run on the event dispatch thread.
 * A button press reaches the player twice (from the button and through the view panel); both
 * copies are taken as one press.
 */
public class ActionPerformedQueue implements Runnable {

    /** Queued by "step" after the pause it requests, so that the step is let through after it. */
    private static final String ONE_STEP = "oneStep";

    private final MViewPlayer player;

    public ActionPerformedQueue(MViewPlayer player) {
        this.player = player;
    }

    public void run() {
        // The "Next" button state is set before the first event is processed.
        onEdt(this::updateNextButton);
        while (!player.isCancelled()) {
            ActionEvent ev = take();
            if (ev == null) {
                try {
                    // Polls every 5 ms while nothing is queued.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupt ends processing even if the player is not cancelled.
                    return;
                }
            } else {
                process(ev);
            }
        }
    }

    /** The first queued event, or null; the other copies of a button press are dropped with it. */
    private ActionEvent take() {
        // The first event is taken and its copies pruned under one lock, so no copy can slip in
        // between.
        synchronized (player.actionQueue) {
            if (player.actionQueue.isEmpty()) {
                return null;
            }
            ActionEvent ev = (ActionEvent) player.actionQueue.remove(0);
            if (ev.getSource() instanceof AbstractButton) {
                // Drops every later event from the same button with the same command: the second
                // copy through the view panel is not a second press, and real presses queued
                // together also merge into one.
                player.actionQueue.removeIf(o -> ((ActionEvent) o).getSource() == ev.getSource()
                        && ev.getActionCommand().equals(((ActionEvent) o).getActionCommand()));
            }
            return ev;
        }
    }

    private void process(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        // Events without a command are ignored.
        if (cmd == null) {
            return;
        }
        switch (cmd) {
        case "redraw":
            onEdt(this::redraw);
            break;
        case "newMol":
            onEdt(this::showNewMolecule);
            break;
        case "next":
            // Loading the next molecule runs on its own thread, so this loop keeps processing
            // redraws meanwhile.
            new Thread(player.new SetMoleculeThred()).start();
            break;
        case "pause":
            // The play/pause button shows "Play" while playback is paused.
            AbstractButton b = player.getViewPane().getVisibleButtonB(1);
            player.setPause("Play".equals(b.getText()));
            break;
        case "step":
            player.doAction("Pause");
            player.actionPerformed(new ActionEvent(player, 0, ONE_STEP));
            break;
        case ONE_STEP:
            player.setOneStepAllowed(true);
            break;
        case "settings":
            if (player.settings != null) {
                onEdt(player.settings::showWindow);
            }
            break;
        case "open":
            onEdt(this::open);
            break;
        case "exit":
            SwingUtilities.invokeLater(player::exit);
            break;
        default:
            break;
        }
    }

    /** Moves the atoms of the shown molecule to the buffered coordinates and relabels the cell. */
    private void redraw() {
        Molecule m = player.m;
        double[][] xyz = player.coordinates;
        if (m == null || xyz == null) {
            return;
        }
        // Only atoms present both in the molecule and in the buffer are moved, in case their sizes
        // differ.
        int n = Math.min(m.getAtomCount(), xyz.length);
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            a.setXYZ(xyz[i][0], xyz[i][1], xyz[i][2]);
        }
        // Relabelled before the repaint, so the repainted frame shows the new counter.
        relabel();
        player.mP.repaintMolComponent(0);
    }

    /**
     * Shows the label; the play/pause button keeps its text, which the view resets to the cell's
     * button label on every cell update but which tells whether playback is paused.
     */
    private void relabel() {
        AbstractButton playPause = player.getViewPane().getVisibleButtonB(1);
        String text = playPause.getText();
        // setL resets the play/pause text, so it is put back right after.
        player.getViewPane().setL(0, label());
        playPause.setText(text);
    }

    /** The frame counter, followed by the dynamics' state or the player's label text. */
    private String label() {
        // A dynamics stream supplies its own state label; other sources use the player's label
        // text.
        String extra = player.getStreamIterator() instanceof MD md ? md.getLabel() : player.getLabelString();
        // A missing or empty extra leaves the counter alone, e.g. "12"; otherwise two spaces
        // separate them, e.g. "12  text".
        return extra == null || extra.isEmpty() ? Integer.toString(player.counter) : player.counter + "  " + extra;
    }

    /**
     * Shows a copy of the player's new molecule (its source, a file reader or a dynamics stream, may
     * go on changing the original); the player then works on the molecule of the cell, and its
     * coordinate buffer is sized to it.
     */
    private void showNewMolecule() {
        Molecule nm = player.newMol;
        if (nm == null) {
            return;
        }
        AbstractButton playPause = player.getViewPane().getVisibleButtonB(1);
        String text = playPause.getText();
        // setM resets the play/pause text too, so it is put back right after.
        player.getViewPane().setM(0, nm.cloneMolecule());
        playPause.setText(text);
        // Read back from the view, so the player moves the atoms that are drawn.
        Molecule shown = player.getViewPane().getDocuments()[0].getAllMolecules()[0];
        // The buffer has one row per shown atom; redraw copies only as many rows as both have.
        player.coordinates = new double[shown.getAtomCount()][3];
        player.m = shown;
        relabel();
    }

    /**
     * Adds the files the user chooses. The first ones make the player's file loader (cyclic, listed
     * as the "File" source); later ones join its list.
     */
    private void open() {
        JFileChooser chooser = new JFileChooser(player.workingDirectory);
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(player) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        player.setWorkingDirectory(chooser.getCurrentDirectory());
        List<String> names = new ArrayList<>();
        for (File f : chooser.getSelectedFiles()) {
            names.add(f.getPath());
        }
        if (player.molIterator == null) {
            MoleculeLoader loader = new MoleculeLoader(player, names.toArray(new String[0]));
            loader.setCyclicMode(true);
            // The file entry is added at index 0 to both lists, so names and sources stay aligned;
            // its null source stands for the files.
            player.sourceIteratorVector.insertElementAt(null, 0);
            player.sourceIteratorNames.insertElementAt("File", 0);
            player.molIterator = loader;
        } else {
            synchronized (player.molIterator) {
                player.fileNames.addAll(names);
            }
        }
        // "Next" becomes enabled once a loader exists.
        updateNextButton();
        if (player.settings != null) {
            // The settings window refills its list to show the new "File" entry.
            player.settings.sourceSelectionChanged();
        }
    }

    /** "Next" can be pressed when there are files to take molecules from. */
    private void updateNextButton() {
        AbstractButton next = player.getViewPane().getVisibleButtonB(0);
        if (next != null) {
            next.setEnabled(player.molIterator != null);
        }
    }

    private static void onEdt(Runnable r) {
        // Run directly on the event dispatch thread: invokeAndWait called from there throws.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            // Waits for the change, so view updates happen in queue order.
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set, so a later sleep in run throws and the loop ends.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // A failing view change is printed, and the queue goes on with the next event.
            e.getCause().printStackTrace();
        }
    }
}
