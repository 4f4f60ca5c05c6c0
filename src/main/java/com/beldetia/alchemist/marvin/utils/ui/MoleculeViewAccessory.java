/*
 * Previews the chemical file selected in a JFileChooser. It listens for selection changes and
 * counts the file's records on a background thread, up to a pre-read limit. It then shows one
 * record at a time in a MoleculeViewComponent, with first, previous, next and last buttons and a
 * position counter. The status field decides what is visible: a wait animation while loading, the
 * view and buttons when showing, or a drawn cross with "Can not show" on error. The loader thread
 * writes molImporter, maxMolecules and limitReached, and the Swing thread reads them only after an
 * invokeLater hand-off. A running load is stopped with forceStop plus join before another starts.
 */
package com.beldetia.alchemist.marvin.utils.ui;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolImporter;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import com.beldetia.alchemist.components.WaitPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A MoleculeView component for displaying what is selected in a JFileChooser
 */
public class MoleculeViewAccessory extends JPanel implements PropertyChangeListener {

    /**
     * Direction for the auto-repeat timer; pressing prev or next sets it, and releasing resets it
     * to disabled.
     */
    private static final int AUTO_CHANGE_DISABLED = 0;
    private static final int AUTO_CHANGE_BACKWARD = -1;
    private static final int AUTO_CHANGE_FORWARD = 1;

    /**
     * Display states for setStatus; every value other than showing and loading hides the view and
     * buttons and stops the wait animation.
     */
    private static final int STATUS_HIDDEN = -1;
    private static final int STATUS_SHOWING = 0;
    private static final int STATUS_LOADING = 1;
    private static final int STATUS_ERROR = 2;
    private static final int STATUS_NOSELECTION = 3;

    private static final long serialVersionUID = -5123713451624419144L;
    private JCheckBox chkPreview = null;
    private JPanel mainPanel = null;
    private MoleculeViewComponent view = null;
    private Thread thread;
    private MolImporter molImporter = null;
    /**
     * Set on the Swing thread to make the loader's counting loop exit; volatile so the loader sees
     * the write, and the loader resets it when it finishes.
     */
    private volatile boolean forceStop = false;
    private WaitPanel containerPanel = null;
    private JPanel controlPanel = null;
    private JLabel prevLabel = null;
    private JLabel nextLabel = null;
    private JLabel firstLabel = null;
    private JLabel lastLabel = null;
    private JLabel countLabel = null;
    /**
     * Zero-based index of the record shown; processFile sets it to -1 until a load finishes.
     */
    private int molPos;
    /**
     * Number of records counted. While limitReached is true it is only a lower bound capped at
     * prereadLimit; updateMolecule replaces it with the real count once a read past the end
     * returns no document.
     */
    private int maxMolecules = 0;
    private int prereadLimit = 0;
    /**
     * True when counting stopped at prereadLimit, so the counter shows "*" and the last button
     * stays disabled.
     */
    private boolean limitReached = false;
    private int status = STATUS_NOSELECTION;
    private int autoChangeMode;
    /**
     * Set when the timer has already stepped during a press, so the mouseClicked that follows the
     * release does not step a second time.
     */
    private boolean notClick;
    private int delayCount;
    private static final int MOLECULE_AUTO_CHANGE_STARTDELAY = 600;
    private static final int MOLECULE_AUTO_CHANGE_DELAY_MOD = 400;

    /**
     * x offset of the "Can not show" text; errorRect holds the bounds of one cross bar. Both are
     * recomputed on resize.
     */
    private int cantShowLeft = 0;

    private final Rectangle errorRect = new Rectangle(0, 0, 0, 0);

    private static final String CAN_NOT_SHOW = "Can not show";
    /**
     * File whose records are currently loaded; processFile skips rereading when asked for the same
     * file again. It is cleared on error, on aborted loads and by forceMoleculeReload.
     */
    private File lastProcessedFile = null;
    /**
     * File currently selected in the chooser, kept even while the preview is hidden so that
     * rechecking the box can load it.
     */
    private File selectedFile = null;

    private Molecule currentMolecule = null;

    // needed to help to keep pressing the button and skipping quickly through the molecules
    private final Timer autoChangeTimer = new Timer(
            MOLECULE_AUTO_CHANGE_STARTDELAY,
            new ActionListener() {
                // Each firing steps once, then reschedules with a shorter delay: 600 - 50 *
                // delayCount ms while that product is at most 400, else 200 ms. So delayCount 1
                // gives 550 ms, 4 gives 400, 8 gives 200, and 9 onward stay at 200.
                public void actionPerformed(ActionEvent e) {
                    autoChangeTimer.stop();
                    notClick = true;
                    delayCount++;
                    int delay = (delayCount * 50) > MOLECULE_AUTO_CHANGE_DELAY_MOD ? MOLECULE_AUTO_CHANGE_DELAY_MOD / 2
                            : (MOLECULE_AUTO_CHANGE_STARTDELAY - delayCount * 50);
                    autoChangeTimer.setInitialDelay(delay);
                    // A firing that arrives after release only resets the step counter.
                    if (autoChangeMode != AUTO_CHANGE_DISABLED) {
                        if (autoChangeMode == AUTO_CHANGE_FORWARD) {
                            nextMolecule();
                        }
                        if (autoChangeMode == AUTO_CHANGE_BACKWARD) {
                            prevMolecule();
                        }
                        // restart uses the initial delay just set, so the shorter delay applies to
                        // the next step.
                        autoChangeTimer.restart();
                    } else {
                        delayCount = 0;
                    }
                }
            });

    /**
     * Creates a MoleculeViewAccessory for the given JFileChooser,
     * reading at most 100 molecules
     *
     * @param chooser {@link JFileChooser JFileChooser} to handle accessory for
     */
    public MoleculeViewAccessory(final JFileChooser chooser) {
        this(chooser, 100);
    }

    /**
     * Creates a MoleculeViewAccessory for the given JFileChooser with a
     * preread size of prereadLimit molecules
     *
     * @param chooser      {@link JFileChooser JFileChooser} to handle accessory for
     * @param prereadLimit no of pre-readed molecules
     */
    public MoleculeViewAccessory(final JFileChooser chooser, final int prereadLimit) {
        this.prereadLimit = prereadLimit;
        // Listen for events in the filechooser
        chooser.addPropertyChangeListener(this);
        initialize();
    }

    /**
     * Initialises the view and the layout
     */
    private void initialize() {
        this.view = new MoleculeViewComponent();
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setSize(new Dimension(120, 160));
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.setMaximumSize(new Dimension(110, 130));
        this.setMinimumSize(new Dimension(110, 130));
        this.setPreferredSize(new Dimension(120, 160));
        this.add(getMainPanel(), null);
        // Starts with the view and buttons hidden until a file is selected.
        setStatus(STATUS_NOSELECTION);
    }

    /**
     * Records the state and toggles visibility. The final repaint is needed because the
     * container's paintComponent draws or omits the error cross based on status alone.
     */
    private void setStatus(final int status) {
        this.status = status;
        switch (status) {
            case STATUS_SHOWING:
                view.setVisible(true);
                getControlPanel().setVisible(true);
                break;
            case STATUS_LOADING:
                view.setVisible(false);
                getControlPanel().setVisible(false);
                getContainerPanel().start();
                getContainerPanel().setWheelVisible(true);
                break;
            default:
                view.setVisible(false);
                getControlPanel().setVisible(false);
                getContainerPanel().stop();
                getContainerPanel().setWheelVisible(false);
                break;
        }
        getContainerPanel().repaint();
    }

    private JCheckBox getChkPreview() {
        if (chkPreview == null) {
            chkPreview = new JCheckBox();
            chkPreview.setText("Show preview");
            chkPreview.setMinimumSize(new Dimension(100, 20));
            chkPreview.setPreferredSize(new Dimension(100, 20));
            chkPreview.setSelected(true);
            chkPreview.setMaximumSize(new Dimension(120, 20));
            chkPreview.addActionListener(new ActionListener() {
                // Unchecking hides the preview. Rechecking loads the selected file; processFile
                // turns that into a plain show when it is the file already loaded.
                public void actionPerformed(ActionEvent e) {
                    if (!chkPreview.isSelected()) {
                        setStatus(STATUS_HIDDEN);
                    } else {
                        if (selectedFile != null) {
                            processFile(selectedFile);
                        } else {
                            setStatus(STATUS_NOSELECTION);
                        }
                    }
                }
            });
        }
        return chkPreview;
    }

    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.setMaximumSize(new Dimension(110, 150));
            mainPanel.setMinimumSize(new Dimension(110, 150));
            mainPanel.setPreferredSize(new Dimension(110, 150));
            mainPanel.add(getChkPreview(), BorderLayout.SOUTH);
            mainPanel.setAlignmentY(1.0F);
            mainPanel.setAlignmentX(1.0F);
            mainPanel.add(getContainerPanel(), BorderLayout.CENTER);
        }
        return mainPanel;
    }

    /**
     * When a user (de)selects a file this method is called.
     *
     * @param evt {@link PropertyChangeEvent PropertyChangeEvent} event
     */
    public void propertyChange(final PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();

        // Only selection changes matter; other chooser properties are ignored.
        if (propertyName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
            File selection = (File) evt.getNewValue();
            // A null selection or a directory counts as no selection. Any running count is stopped
            // and waited for, so its result can't be shown for a file that is no longer selected.
            if (selection == null || !selection.isFile()) {
                selectedFile = null;
                if (thread != null && thread.isAlive()) {
                    try {
                        forceStop = true;
                        thread.join();
                    } catch (InterruptedException e) {
                    }
                }
                // A hidden preview stays hidden across selection changes.
                if (status != STATUS_HIDDEN) {
                    setStatus(STATUS_NOSELECTION);
                }
            } else {
                selectedFile = selection;
                if (status != STATUS_HIDDEN) {
                    processFile(selection);
                }
            }
        }
    }

    /**
     * Returns the currently displayed molecule.
     *
     * @return current displayed molecule, null if there is no molecule displayed
     */
    public Molecule getCurrentMolecule() {
        return currentMolecule;
    }

    /**
     * Updates the molecule displayed in {@link MoleculeViewComponent}
     */
    private void updateMolecule() {
        // Reads the record at molPos from the open importer, then derives every button's enabled
        // state and the counter from molPos, maxMolecules and limitReached. nextMolecule,
        // prevMolecule and the first and last handlers check those enabled flags, so this method
        // is where navigation bounds are kept.
        currentMolecule = null;
        try {
            if (molImporter != null) {
                // Seeks by record index each time, so stepping backwards rereads the record from
                // the importer.
                molImporter.seekRecord(molPos, null);
                MDocument doc = molImporter.nextDoc();
                if (doc != null) {
                    // This copy is what getCurrentMolecule returns.
                    currentMolecule = doc.getPrimaryMolecule().cloneMoleculeWithDocument();
                    // Records of dimension 0 are passed to Cleaner.clean with dimension 2 before
                    // display.
                    if (currentMolecule.getDim() == 0) {
                        Cleaner.clean(currentMolecule, 2, null);
                    }
                    view.setMolecule(currentMolecule);
                } else {
                    // end of file reached: the real molecule count is known now
                    maxMolecules = molPos--;
                    limitReached = false;
                }
                getPrevLabel().setEnabled(molPos != 0);
                // Next stays enabled past the counted range while the count is only a lower bound,
                // since more records may follow.
                getNextLabel().setEnabled((doc != null && limitReached) || (molPos != maxMolecules - 1));
                getFirstLabel().setEnabled(getPrevLabel().isEnabled());
                // Last needs an exact count, so it is off while limitReached.
                getLastLabel().setEnabled(!limitReached && getNextLabel().isEnabled());
                getCountLabel().setText((molPos + 1) + "/" + (limitReached ? "*" : maxMolecules));
            }
        } catch (IOException e) {
            // A read failure switches to the error display and closes the importer.
            error();
        }
    }

    /**
     * Reads the input file and displays the first structure of it in the MoleculeViewComponent
     *
     * @param file the given input file
     */
    private void processFile(final File file) {
        // A new file first stops and joins any running loader, so only one thread at a time uses
        // molImporter and forceStop. The same file as last loaded is just shown again, without
        // rereading.
        if (!file.equals(lastProcessedFile)) {
            lastProcessedFile = file;
            // No record is selected until the loader's callback sets molPos to 0.
            molPos = -1;
            if (thread != null && thread.isAlive()) {
                forceStop = true;
                try {
                    thread.join();
                } catch (InterruptedException e) {
                }
            }
            // Blanks the view so the previous file's molecule is not shown while loading.
            view.setVisible(false);
            view.setMolecule(new Molecule());
            currentMolecule = null;
            setStatus(STATUS_LOADING);
            getControlPanel().setVisible(false);
            // Counting records can be slow for large files, so it runs off the Swing thread;
            // updateMolecule and setStatus are then handed back to the Swing thread.
            thread = new Thread(new Runnable() {

                public void run() {
                    // Nothing is read if the preview checkbox has been cleared in the meantime.
                    if (chkPreview.isSelected()) {
                        final boolean stopped;
                        try {
                            if (molImporter != null) {
                                try {
                                    // Failures closing the previous importer are ignored so that a
                                    // new one can still be opened.
                                    molImporter.close();
                                } catch (Exception e) {
                                }
                            }
                            molImporter = new MolImporter(file.getAbsolutePath());
                            maxMolecules = 0;
                            // Counts by skipping records until end of file, a stop request or
                            // prereadLimit. With a limit of 100, a 40-record file ends at 40 with
                            // limitReached false; a 500-record file stops at 100 with limitReached
                            // true.
                            while (!forceStop
                                    && molImporter.skipRecord()
                                    && maxMolecules < prereadLimit) {
                                maxMolecules++;
                            }
                            limitReached = maxMolecules >= prereadLimit;
                        } catch (IOException | NullPointerException e) {
                            // Not well-formed file or something else: a zero count makes the
                            // Swing thread report the error below.
                            maxMolecules = 0;
                        } finally {
                            // Captures whether this run was stopped before clearing the flag for
                            // the next load.
                            stopped = forceStop;
                            forceStop = false;
                        }
                        final Thread loader = Thread.currentThread();
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                // Results from a load that a newer processFile call has replaced
                                // are dropped, since thread then points to the newer loader.
                                if (thread != loader) {
                                    return;
                                }
                                // The first record is shown only if the run finished on its own
                                // and no deselection happened meanwhile. A zero count, from an
                                // empty file or a read failure, shows the error.
                                if (!stopped && status != STATUS_NOSELECTION) {
                                    if (maxMolecules > 0) {
                                        molPos = 0;
                                        updateMolecule();
                                        setStatus(STATUS_SHOWING);
                                    } else {
                                        error();
                                    }
                                } else {
                                    // An aborted or deselected load clears lastProcessedFile, so
                                    // selecting the same file again reloads it.
                                    maxMolecules = 0;
                                    lastProcessedFile = null;
                                    setStatus(STATUS_NOSELECTION);
                                }
                            }
                        });
                    }
                }
            });
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            thread.start();
        } else {
            setStatus(STATUS_SHOWING);
        }
    }

    /**
     * Holds the view and the buttons, and paints the error cross and text itself when status is
     * error.
     */
    private WaitPanel getContainerPanel() {
        if (containerPanel == null) {
            containerPanel = new WaitPanel(false, false) {

                private static final long serialVersionUID = -949957989470521398L;

                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    if (status == STATUS_ERROR) {
                        Graphics2D gX = (Graphics2D) g.create();
                        gX.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        gX.setColor(Color.LIGHT_GRAY);
                        // Draws two rounded bars of errorRect's size, rotated by -0.785 and +0.785
                        // radians about the bar's centre, forming a cross.
                        for (int i = -1; i <= 1; i += 2) {
                            Graphics2D gLine = (Graphics2D) gX.create();
                            gLine.translate(errorRect.x + errorRect.width / 2, errorRect.y + errorRect.height / 2);
                            gLine.rotate(i * 0.785);
                            gLine.fillRoundRect(-errorRect.width / 2, -errorRect.height / 2,
                                    errorRect.width, errorRect.height, errorRect.width, errorRect.width);
                            gLine.dispose();
                        }
                        Graphics2D gText = (Graphics2D) gX.create();
                        gText.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                        gText.setColor(Color.LIGHT_GRAY);
                        // The text baseline sits 10 pixels above the panel bottom, at the x
                        // computed on resize.
                        gText.translate(cantShowLeft, getHeight() - 10);
                        gText.setFont(gText.getFont().deriveFont(Font.BOLD));
                        gText.drawString(CAN_NOT_SHOW, 0, 0);
                        gText.dispose();
                        gX.dispose();
                    }
                }
            };
            containerPanel.setLayout(new BorderLayout());
            containerPanel.setBorder(
                    BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 1),
                            BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            containerPanel.setBackground(Color.WHITE);
            containerPanel.setPreferredSize(new Dimension(106, 126));
            containerPanel.add(view, BorderLayout.CENTER);
            containerPanel.add(getControlPanel(), BorderLayout.SOUTH);
            containerPanel.addComponentListener(new ComponentAdapter() {

                @Override
                public void componentResized(final ComponentEvent e) {
                    // getWidth, getHeight and getFont here resolve to the enclosing accessory, not
                    // the container panel. Example at the preferred 120 x 160: bar width 12,
                    // height min(120, 160) - 20 = 100, x = (120 - 12 - 10) / 2 = 49, y = 6.
                    errorRect.width = getWidth() / 10;
                    errorRect.y = 6;
                    errorRect.height = Math.min(getWidth(), getHeight()) - 20;
                    errorRect.x = (getWidth() - errorRect.width - 10) / 2;
                    cantShowLeft = (getWidth() - SwingUtilities.computeStringWidth(getFontMetrics(getFont()), CAN_NOT_SHOW) - 10) / 2;
                }

                @Override
                public void componentShown(final ComponentEvent e) {
                    // Being shown runs the same size computation as a resize.
                    componentResized(e);
                }
            });
        }
        return containerPanel;
    }

    /**
     * Glue on both sides centres the buttons; the panel starts hidden and setStatus toggles it.
     */
    private JPanel getControlPanel() {
        if (controlPanel == null) {
            controlPanel = new JPanel();
            controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
            controlPanel.setOpaque(false);
            controlPanel.setVisible(false);
            controlPanel.add(Box.createHorizontalGlue());
            controlPanel.add(getFirstLabel());
            controlPanel.add(getPrevLabel());
            controlPanel.add(getCountLabel());
            controlPanel.add(getNextLabel());
            controlPanel.add(getLastLabel());
            controlPanel.add(Box.createHorizontalGlue());
        }
        return controlPanel;
    }

    private JLabel getFirstLabel() {
        if (firstLabel == null) {
            firstLabel = new JLabel();
            firstLabel.setIcon(new ImageIcon(getClass().getResource("/com/beldetia/alchemist/marvin/utils/ui/first.png")));
            firstLabel.setDisabledIcon(new ImageIcon(getClass().getResource("/com/beldetia/alchemist/marvin/utils/ui/first-disabled.png")));
            firstLabel.setOpaque(false);
            firstLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
            firstLabel.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(final MouseEvent e) {
                    // Jumps to the first record; the enabled flag mirrors prev's, as set by
                    // updateMolecule.
                    if (firstLabel.isEnabled()) {
                        molPos = 0;
                        updateMolecule();
                    }
                }
            });
        }
        return this.firstLabel;
    }

    private JLabel getPrevLabel() {
        if (this.prevLabel == null) {
            prevLabel = new JLabel();
            prevLabel.setIcon(new ImageIcon(getClass().getResource("/com/beldetia/alchemist/marvin/utils/ui/prev.png")));
            prevLabel.setDisabledIcon(new ImageIcon(getClass().getResource("/com/beldetia/alchemist/marvin/utils/ui/prev-disabled.png")));
            prevLabel.setOpaque(false);
            prevLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
            prevLabel.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(final MouseEvent e) {
                    // Pressing starts the auto-repeat timer, which first fires only after its
                    // initial delay; a quick click therefore steps once, through mouseClicked.
                    autoChangeMode = AUTO_CHANGE_BACKWARD;
                    autoChangeTimer.start();
                }

                @Override
                public void mouseReleased(final MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_DISABLED;
                    autoChangeTimer.stop();
                    delayCount = 0;
                }

                @Override
                public void mouseClicked(final MouseEvent e) {
                    // Swallows the click if the timer already stepped during this press, then
                    // resets the flag for the next press.
                    if (!notClick) {
                        prevMolecule();
                    }
                    notClick = false;
                }
            });
        }
        return this.prevLabel;
    }

    private JLabel getNextLabel() {
        if (nextLabel == null) {
            nextLabel = new JLabel();
            nextLabel.setIcon(new ImageIcon(getClass().getResource("/com/beldetia/alchemist/marvin/utils/ui/next.png")));
            nextLabel.setDisabledIcon(new ImageIcon(getClass().getResource("/com/beldetia/alchemist/marvin/utils/ui/next-disabled.png")));
            nextLabel.setOpaque(false);
            nextLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
            nextLabel.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(final MouseEvent e) {
                    // Same press and hold scheme as prev, stepping forward.
                    autoChangeMode = AUTO_CHANGE_FORWARD;
                    autoChangeTimer.start();
                }

                @Override
                public void mouseReleased(final MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_DISABLED;
                    autoChangeTimer.stop();
                    delayCount = 0;
                }

                @Override
                public void mouseClicked(final MouseEvent e) {
                    if (!notClick) {
                        nextMolecule();
                    }
                    notClick = false;
                }
            });
        }
        return this.nextLabel;
    }

    /**
     * Displays the next molecule
     */
    private void nextMolecule() {
        // The label's enabled state, kept by updateMolecule, acts as the upper bound check.
        if (getNextLabel().isEnabled()) {
            molPos++;
            updateMolecule();
        }
    }

    /**
     * Displays the previous molecule
     */
    private void prevMolecule() {
        // The label's enabled state acts as the bound at index 0.
        if (getPrevLabel().isEnabled()) {
            molPos--;
            updateMolecule();
        }
    }

    private JLabel getLastLabel() {
        if (lastLabel == null) {
            this.lastLabel = new JLabel();
            lastLabel.setIcon(new ImageIcon(getClass().getResource("/com/beldetia/alchemist/marvin/utils/ui/last.png")));
            lastLabel.setDisabledIcon(new ImageIcon(getClass().getResource("/com/beldetia/alchemist/marvin/utils/ui/last-disabled.png")));
            lastLabel.setOpaque(false);
            lastLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
            lastLabel.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(final MouseEvent e) {
                    if (lastLabel.isEnabled()) {
                        // Last is enabled only when the count is exact, so maxMolecules - 1 is the
                        // final record.
                        molPos = (maxMolecules - 1);
                        updateMolecule();
                    }
                }
            });
        }
        return lastLabel;
    }

    private JLabel getCountLabel() {
        if (countLabel == null) {
            countLabel = new JLabel("0/0");
            countLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        }
        return countLabel;
    }

    /**
     * Clears the {@link MoleculeViewAccessory}
     */
    public void clear() {
        // The molecule is cleared at once; the view reset, status change and importer close run on
        // the Swing thread via invokeLater.
        currentMolecule = null;
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                view.setMolecule(new Molecule());
                setStatus(STATUS_NOSELECTION);
                close();
            }
        });
    }

    /**
     * Closes the open {@link MolImporter}
     */
    public void close() {
        // Close failures are logged as a warning, not rethrown.
        try {
            if (molImporter != null) {
                molImporter.close();
            }
        } catch (IOException e) {
            Logger.getLogger(MoleculeViewAccessory.class.getName()).log(Level.WARNING, "Failed to close importer", e);
        }
    }

    /**
     * Sets the status to STATUS_ERROR and closes the importer
     */
    private void error() {
        // Forgetting the file lets a later selection of it retry the load.
        lastProcessedFile = null;
        setStatus(STATUS_ERROR);
        close();
    }

    /**
     * Reloads the last loaded file even if it is unchanged, by clearing lastProcessedFile so that
     * processFile skips its same-file shortcut; does nothing if nothing has been loaded.
     */
    public void forceMoleculeReload() {
        if (lastProcessedFile != null) {
            File f = lastProcessedFile;
            lastProcessedFile = null;
            processFile(f);
        }
    }
}
