/*
 * Runs structure checks on a sketch panel's molecule and shows the outcome in a small status-bar
 * panel: an icon label, a progress bar drawn over that label, marks on the problem atoms and
 * bonds, and a result dialog that offers fixers. Each sketch panel gets one instance, stored as a
 * client property, and the panel's property-change events drive rechecks, config reloads and
 * pointer updates. An automatic check starts the shared runner and a Swing timer polls it until it
 * stops checking. It then records the molecule's grinvCC so that an unchanged molecule is not
 * checked again. Manual checks, single fixes and fix-all runs use the same runner. The fixRunning
 * flag holds back the listener-driven rechecks while a fix is under way.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.CheckerSeverity;
import beldetia.checkers.InvalidChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.common.util.BasicEnvironment;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The constructor is private, so instances come only from getInstance, which keeps one per sketch
 * panel.
 */
public final class CheckerStatusbarComponent extends JPanel{


    private static final long serialVersionUID = 7124433789220634935L;

    /**
     * Fired on the sketch panel with false then true when a check starts, and with true then false
     * when it finishes.
     */
    public static final String PROPERTY_KEY_CHECKER_RUNNING = "StructureCheckerRunning";
    /**
     * Client-property key on the sketch panel that holds the panel's single instance.
     */
    private static final String CLIENT_PROPERTY_KEY = "SketchPanel.checkerStatusbarComponent";
    
    private static final String RESULT_DIALOG_TITLE = "Structure Checker";
    private static final String DISABLED_TOOLTIP_TEXT =
            "<html>Structure Checking is <b>disabled</b><br>"+
            "Click to check manually<br>"+
            "Right-Click to enable automatic checking</html>";
    private static final String ENABLED_TOOLTIP_TEXT =
            "<html>Structure Checking is <b>enabled</b><br>"+
            "Click to check manually<br>"+
            "Right-Click to disable automatic checking</html>";
    private static final String PROBLEM_TOOLTIP_TEXT =
            "<html>Structure Checker found some problems.<br>"+
            "Click for problem list<br>"+
            "Right-Click to disable automatic checking</html>";
    private static final String FIXER_RUNNING_TOOLTIP_TEXT = "<html>Structure Checker is <b>fixing</b></html>";
    private static final String AUTOCHECK_RUNNING_TOOLTIP_TEXT = "<html>Structure Checker is <b>running</b></html>";
    private static final String CONFIGUTARION_ERROR_TOOLTIP_TEXT = "<html>Structure Checker configuration contains invalid checkers!</html>";

    
    private static final String NO_PROBLEMS_FOUND = "<html><font style='font-weight:normal;'>No Problems</font></html>";
    /**
     * The "%i" token is not a format specifier; updateMessageLabel swaps it for the result count
     * with replaceFirst.
     */
    private static final String PROBLEMS_FOUND = "<html><font style='font-weight:normal;'>Problems: %i</font></html>";
    private static final String FIXER_RUNNING = "<html><font style='font-weight:normal;'>Fixing</font></html>";
    /**
     * Used as the label text while the progress bar is shown, so that the overridden
     * paintComponent draws the progress text.
     */
    private static final String EMPTY_TEXT = " ";
    private static final Dimension SMALL_LABEL_DIMENSION = new Dimension(16,16);
    private static final Dimension LARGE_LABEL_DIMENSION = new Dimension(120,16);

    private static final Color NO_PROBLEMS_COLOR = Color.GREEN.darker();
    private static final Color PROBLEMS_COLOR = Color.RED;
    private static final Color DISABLED_COLOR = Color.DARK_GRAY;
    private static final Color FIXER_RUNNING_COLOR = Color.DARK_GRAY;

    /**
     * A check is polled every 200 ms, and the constructor sets the first poll to 1000 ms after
     * start. A check that finishes within about a second therefore never shows the progress bar.
     */
    private static final int PROGRESS_CHECK_INTERVAL = 200;
    private static final int PROGRESS_CHECK_INITIAL = 1000;
    /**
     * The recheck timer behaves as one-shot, because its listener stops it before it starts a
     * check.
     */
    private static final int RECHECK_TIMER_INTERVAL = 1000;

    /**
     * Fixed mark colours for pure white and pure black backgrounds. The light variant marks all
     * problems and the dark variant marks the selected result.
     */
    private static final Color LIGHTBG_LIGHTMARK = new Color(255, 220, 220);
    private static final Color LIGHTBG_DARKMARK = new Color(255, 175, 175);
    private static final Color DARKBG_LIGHTMARK = new Color(100, 0, 0);
    private static final Color DARKBG_DARKMARK = new Color(255, 0, 0);

    // Colors to draw progress bar
    private static final Color PROGRESS_FGCOLOR = UIManager.getColor("ProgressBar.selectionForeground")!=null ?
            UIManager.getColor("ProgressBar.selectionForeground") : Color.BLACK;
    private static final Color PROGRESS_BGCOLOR = UIManager.getColor("ProgressBar.selectionBackground")!=null ?
            UIManager.getColor("ProgressBar.selectionBackground") : Color.LIGHT_GRAY;
    
    private static final Icon ENABLED_ICON = new ImageIcon(CheckerStatusbarComponent.class.getResource("/com/beldetia/icons/checker/statusbar_checker_enabled16.png"));
    private static final Icon DISABLED_ICON = new ImageIcon(CheckerStatusbarComponent.class.getResource("/com/beldetia/icons/checker/statusbar_checker_disabled16.png"));
    private static final Icon ERROR_ICON = new ImageIcon(CheckerStatusbarComponent.class.getResource("/com/beldetia/icons/checker/statusbar_checker_error16.png"));
    private static final Icon WARNING_ICON = new ImageIcon(CheckerStatusbarComponent.class.getResource("/com/beldetia/icons/checker/statusbar_checker_warning16.png"));
    private static final Icon PROGRESS_ICON = new ImageIcon(CheckerStatusbarComponent.class.getResource("/com/beldetia/icons/checker/statusbar_checker_progress16.png"));
    private final SketchPanel sketchPanel;
    private JLabel messageLabel = null;
    private JLabel configErrorLabel = null;
    /**
     * The molecule's grinvCC at the last finished check. It is reset to -1 wherever results must
     * count as stale, so the next comparison with the molecule's value triggers a new check.
     */
    private long lastCheckedGrinvCC = -1;
    private boolean autocheckEnabled = false;
    private boolean fixRunning = false;
    /**
     * Stays true from the start of a check until the first timer tick finds the runner still
     * checking. The progress bar is painted only once it is false.
     */
    private boolean progressBarIsDelayed = true;

    private FixerSelectionPanel fixerPanel = null;
    private JDialog fixerDialog = null;

    private CheckerRunnerDisplay checkerRunnerDisplay = null;
    private FixAllRunnerDisplay fixerRunnerDisplay = null;

    private int progressPercent = 0;
    private final Timer recheckTimer = new Timer(RECHECK_TIMER_INTERVAL, new ActionListener() {
        
        @Override
        public void actionPerformed(ActionEvent e) {           
            recheckTimer.stop();
            startAutoChecking();
        }
    });
    private final Timer progressTimer = new Timer(PROGRESS_CHECK_INTERVAL, new ActionListener() {
        
        @Override
        public void actionPerformed(ActionEvent e) {
            timerEvent();
        }
    });
    /**
     * Drives the component from the sketch panel's property changes, matching property names
     * case-insensitively.
     */
    private final PropertyChangeListener sketchChangeListener = new PropertyChangeListener() {
        
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equalsIgnoreCase("mol")) {
                // Turning auto-check off and on again cancels any running check, clears the marks
                // and then starts a new check of the changed molecule. The problem list is shown
                // as invalidated only when no check will refresh it.
                lastCheckedGrinvCC = -1;
                if (!fixRunning && isAutoCheckEnabled()) {
                    setAutoCheckEnabled(false);
                    setAutoCheckEnabled(true);
                }
                invalidateProblemsList(!fixRunning && !isAutoCheckEnabled());

            } else if (evt.getPropertyName().equalsIgnoreCase("objectAtPointer")) {
                getFixerPanel().updateObjectAtPointer(evt.getNewValue());
            
            } else if (evt.getPropertyName().equalsIgnoreCase("autoCheckStructure")) {
                // The new value is parsed from its string form, so anything other than "true" in
                // any case disables auto-check.
                setAutoCheckEnabled(Boolean.parseBoolean(evt.getNewValue().toString()));
            
            } else if ("checkerConfigFileName".equalsIgnoreCase(evt.getPropertyName()) || 
            		"externalCheckerConfigURL".equalsIgnoreCase(evt.getPropertyName()) ||
            		"preferencesChanged".equalsIgnoreCase(evt.getPropertyName())) {
                forceCheckerConfigReload();
            }
        }
    };

    
    /**
     * Synchronized on the class, so concurrent callers for the same panel cannot create two
     * instances.
     */
    public static synchronized CheckerStatusbarComponent getInstance(final SketchPanel sketchPanel) {
        CheckerStatusbarComponent component = (CheckerStatusbarComponent)sketchPanel.getClientProperty(CLIENT_PROPERTY_KEY);
        if (component == null) {
            component = new CheckerStatusbarComponent(sketchPanel);
            sketchPanel.putClientProperty(CLIENT_PROPERTY_KEY, component);
        }
        return component;
    }

    /**
     * Returns null when the results are stale, because getLocalFixMenu checks grinvCC first.
     */
    public static JMenu getFixerMenu(final MolAtom atom, final SketchPanel sketchPanel) {
        return getInstance(sketchPanel).getLocalFixMenu(atom);
    }
    
    public static JMenu getFixerMenu(final MolBond bond, final SketchPanel sketchPanel) {
        return getInstance(sketchPanel).getLocalFixMenu(bond);
    }

    private CheckerStatusbarComponent(final SketchPanel sketchPanel) {
        super();
        this.sketchPanel = sketchPanel;
        this.sketchPanel.addPropertyChangeListener(sketchChangeListener);
        // A click on the canvas passes the object under the pointer to the fixer panel, so the
        // panel can follow what the user clicked.
        this.sketchPanel.getCanvas().addMouseListener(new MouseAdapter() {

            public void mouseClicked(final MouseEvent e) {
                getFixerPanel().updateObjectAtPointer(CheckerStatusbarComponent.this.sketchPanel.getObjectAtPointer());
            }
        });
        this.progressTimer.setInitialDelay(PROGRESS_CHECK_INITIAL);
        
        add(getErrorLabel());
        add(getMessageLabel());
        setOpaque(false);
        // Syncs with the panel's stored setting. When that setting is on, this also starts the
        // first check, after the labels have been added.
        setAutoCheckEnabled(this.sketchPanel.isAutoCheckStructure());
    }

    private JLabel getErrorLabel() {
        if (configErrorLabel == null) {
            configErrorLabel = new JLabel(WARNING_ICON);
            configErrorLabel.setToolTipText(CONFIGUTARION_ERROR_TOOLTIP_TEXT);
            configErrorLabel.setVisible(false);
        }
        return configErrorLabel;
    }
    
    /**
     * Runs on each timer tick. While the runner is checking it only updates the progress. Once the
     * runner stops, it records grinvCC, stops polling, repaints the marks, refreshes the fixer
     * panel and fires the finished event.
     */
    private synchronized void timerEvent() {
        if (getRunner().isChecking()) {
            progressBarIsDelayed = false;
            // Example: current 30 of a length of 120 gives 30/120*100 = 25 percent.
            progressPercent = (int)((float)getRunner().getCurrent()/(float)getRunner().getProgessLength()*100f);
            getMessageLabel().repaint();
        } else {
            // Recording grinvCC here lets startAutoChecking and performCheck skip a molecule that
            // has not changed since this check.
            lastCheckedGrinvCC = sketchPanel.getMol().getGrinvCC();
            this.progressTimer.stop();
            paintProblems();
            getFixerPanel().setCheckerResultList(getRunner());
            getFixerPanel().updateObjectAtPointer(sketchPanel.getObjectAtPointer());
            // In an applet, the visible dialog's always-on-top flag is switched on and back off to
            // raise it. Any exception from that is ignored.
            if ((BasicEnvironment.isApplet() && fixerDialog != null && fixerDialog.isVisible())) {
                try {
                    fixerDialog.setAlwaysOnTop(true);
                    fixerDialog.setAlwaysOnTop(false);
                } catch (Exception ex) {}                
            }
            sketchPanel.firePropertyChange(PROPERTY_KEY_CHECKER_RUNNING, true, false);
        }
    }

    /**
     * Testing the field for null first avoids creating the runner display only to ask whether it
     * is checking.
     */
    private boolean isChecking() {
        return checkerRunnerDisplay != null && getRunner().isChecking();
    }

    private JLabel getMessageLabel() {
        if (messageLabel == null) {

            messageLabel = new JLabel() {
            	private static final long serialVersionUID = -8859646293320272935L;

            	// The bar starts at x = 20 so the 16-pixel icon stays visible. XOR mode keeps the
            	// text readable over both the filled and the empty part. Example: with a 120-pixel
            	// label the track is 99 pixels wide, and at 25 percent the fill is
            	// (int)(99/100*25) = 24 pixels.
            	protected void paintComponent(final Graphics g) {
                    super.paintComponent(g);
                    
                    // Paint progress bar over the label
                    if (!fixRunning && isChecking() && !progressBarIsDelayed) {
                    	Graphics2D g2 = (Graphics2D)g.create();
                        g2.setColor(messageLabel.getBackground());
                        g2.fillRect(20, 0, messageLabel.getWidth(), messageLabel.getHeight());
                        g2.setColor(PROGRESS_BGCOLOR);
                        g2.drawRect(20, 0, messageLabel.getWidth() - 21, messageLabel.getHeight() - 1);
                        g2.fillRect(20, 0, (int)((messageLabel.getWidth() - 21)/100f*progressPercent), messageLabel.getHeight());
                        g2.setColor(PROGRESS_FGCOLOR);
                        g2.setXORMode(PROGRESS_BGCOLOR);
                        g2.setFont(g2.getFont().deriveFont(Font.PLAIN));
                        g2.drawString("Checking: " + progressPercent + "%", 22, 13);

                        g2.dispose();
                    }        
                    
                }
            };
            
            this.messageLabel.addMouseListener(new MouseAdapter() { 
                
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A left click runs a manual check and opens the dialog. A right click toggles
                    // automatic checking.
                    if (e.getButton() == MouseEvent.BUTTON1) {                            
                        performCheck();                        
                    } else if (e.getButton() == MouseEvent.BUTTON3) {
                        setAutoCheckEnabled(!isAutoCheckEnabled());
                    }
                }
            });
            

            // messageLabel is already assigned at this point, so the getMessageLabel calls inside
            // updateMessageLabel return it and do not recurse.
            updateMessageLabel();
        }

        return messageLabel;
    }
    
    /**
     * Adds a dark mark for one result on top of the existing marks without clearing them. A null
     * result still adds a mark, with null atom and bond arrays.
     */
    public void paintProblem(final StructureCheckerResult result) {
        MolAtom atoms[] = null;
        MolBond bonds[] = null;
        
        if (result != null) {
            atoms = result.getAtoms().toArray(new MolAtom[result.getAtoms().size()]);
            bonds = result.getBonds().toArray(new MolBond[result.getBonds().size()]);
        }
        MDocument doc = sketchPanel.getDocument(0);
        if (doc != null) {
            doc.addCheckerMark(new MDocument.CheckerMark(atoms, bonds, getInstance(sketchPanel).getCheckerMarkColor(false)));
        }
        sketchPanel.repaint();
    }
    
    /**
     * Clears the marks and adds one light mark that covers the atoms and bonds of every non-null
     * result. It then adds a dark mark for the result selected in the fixer panel and refreshes
     * the status label. An atom found by several checkers appears more than once in the lists.
     */
    public void paintProblems() {
        final List<MolAtom> atomList = new ArrayList<MolAtom>();
        final List<MolBond> bondList = new ArrayList<MolBond>();

        final CheckerRunner runner = getRunner();
        List<StructureCheckerResult> resultList = runner.getResultList();
        if (resultList != null) {
            for (StructureCheckerResult result : resultList) {
                if (result != null) {
                    atomList.addAll(result.getAtoms());
                    bondList.addAll(result.getBonds());
                }
            }
        }

        MolAtom atoms[] = new MolAtom[atomList.size()];
        MolBond bonds[] = new MolBond[bondList.size()];        

        MDocument doc = sketchPanel.getDocument(0);
        if (doc != null) {
            doc.clearCheckerMarks();
            doc.addCheckerMark(new MDocument.CheckerMark(atomList.toArray(atoms), bondList.toArray(bonds), getCheckerMarkColor(true)));
        }
        paintProblem(getFixerPanel().getSelectedResult());
        updateMessageLabel();
    }

    /**
     * White and black backgrounds get fixed colours. Any other background keeps its hue and
     * saturation and has its brightness raised by 0.25 (light) or 0.5 (dark), wrapping at 1.
     * Example: a brightness of 0.9 becomes 0.15 in light mode and 0.4 in dark mode.
     */
    Color getCheckerMarkColor(boolean lightMode) {
        Color bg = sketchPanel.getBackground();
        if (bg.equals(Color.WHITE)) {
            return lightMode ? LIGHTBG_LIGHTMARK : LIGHTBG_DARKMARK;
        } else if (bg.equals(Color.BLACK)) {
            return lightMode ? DARKBG_LIGHTMARK : DARKBG_DARKMARK;
        }
        float hsb[] = Color.RGBtoHSB(bg.getRed(), bg.getGreen(), bg.getBlue(), null);
        hsb[2] = ((hsb[2] + (lightMode ? 64 : 128) / 256f) % 1f);
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }

    /**
     * Does nothing when the molecule's grinvCC equals the last checked value. lastCheckedGrinvCC
     * is updated only when timerEvent sees the check end, so a second call during a running check
     * cancels it and starts again.
     */
    public void startAutoChecking() {
        synchronized (this) {

            final Molecule mol = sketchPanel.getMol();
            if (mol.getGrinvCC() != lastCheckedGrinvCC) {

                if (getRunner().isChecking()) {
                    getRunner().cancel();
                }

                getFixerPanel().showWaitView();

                progressPercent = 0;
                getRunner().setMolecule(mol);
                getRunner().check();
                // Set after check() starts, so the label shows the running icon but no bar until
                // the first timer tick after the 1 s initial delay.
                progressBarIsDelayed = true;
                progressTimer.start();
                updateMessageLabel();
                sketchPanel.firePropertyChange(PROPERTY_KEY_CHECKER_RUNNING, false, true);
                getMessageLabel().repaint();
            }
        }
    }

    public CheckerRunner getRunner(){
        return getCheckerRunnerDisplay().getRunner();
    }
    
    /**
     * Both displays rebuild their runners, and the fix-all display is handed the new checker
     * runner so both keep working on the same one. Resetting grinvCC makes sure the next
     * auto-check really runs. The else branch needs document 0 to exist.
     */
    public void forceCheckerConfigReload() {
        getCheckerRunnerDisplay().resetRunner();
        getFixerRunnerDisplay().resetRunner();
        getFixerRunnerDisplay().setRunner(getRunner());
        lastCheckedGrinvCC = -1;

        if (isAutoCheckEnabled()) {
            startAutoChecking();
        } else {
            invalidateProblemsList(true);
            sketchPanel.getDocument(0).clearCheckerMarks();
            sketchPanel.repaint();
        }
    }

    public boolean isAutoCheckEnabled() {
        return autocheckEnabled;
    }

    /**
     * The setting is written back to the sketch panel. Turning it on starts a check unless a fix
     * is running. Turning it off stops the recheck timer, cancels a running check and clears every
     * checker mark.
     */
    public void setAutoCheckEnabled(final boolean enabled) {
        this.autocheckEnabled = enabled;
        this.sketchPanel.setAutoCheckStructure(enabled);
        updateMessageLabel();

        if (enabled) {

            if (!fixRunning) {
                startAutoChecking();
            }

        } else {
            recheckTimer.stop();

            if (isChecking()) {
                getRunner().cancel();
            }

            sketchPanel.getDocument(0).clearCheckerMarks();
            sketchPanel.repaint();
        }
    }


    /**
     * Returns silently when the checker configuration failed to load. The checker is rerun only if
     * the molecule changed since the last check. The running event is fired as true before start()
     * and false after it returns, and the results are read right afterwards.
     */
    public void performCheck() {
        if (!isConfigured()) {
            return;
        }

        final Cursor oldCursor = sketchPanel.getCurrentCursor();
        sketchPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        if (lastCheckedGrinvCC != sketchPanel.getMol().getGrinvCC()) {
            sketchPanel.firePropertyChange(PROPERTY_KEY_CHECKER_RUNNING, false, true);
            getFixerPanel().showWaitView();
            getCheckerRunnerDisplay().start();
            sketchPanel.firePropertyChange(PROPERTY_KEY_CHECKER_RUNNING, true, false);
            lastCheckedGrinvCC = sketchPanel.getMol().getGrinvCC();
        }

        getFixerPanel().setCheckerResultList(getCheckerRunnerDisplay().getRunner());
        sketchPanel.showWindow(getFixerDialog());
        getFixerDialog().setVisible(true);

        // Brings the dialog forward, repaints the marks and restores the cursor on a later
        // event-queue pass, after the dialog has been shown.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                if (BasicEnvironment.isApplet() && fixerDialog != null && fixerDialog.isVisible()) {
                    try {
                        fixerDialog.setAlwaysOnTop(true);
                        fixerDialog.setAlwaysOnTop(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                paintProblems();
                sketchPanel.setCursor(oldCursor);
            }
        });
    }
    
    public void cancelCheck() {
        getCheckerRunnerDisplay().stop();
    }

    /**
     * The fixer is chosen by the wrapper's selected index and is applied after the editor's
     * historize(true) call. Because fixRunning is true, the "mol" change caused by the fix does
     * not restart checking in the listener. The check is restarted here, or the list is marked
     * invalid when auto-check is off.
     */
    public void performFix(CheckerResultWrapper result) {
        fixRunning = true;
        getFixerPanel().showWaitView();
        updateMessageLabel();

        final Cursor oldCursor = sketchPanel.getCurrentCursor();
        sketchPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        if (result != null) {
            List<StructureFixer> fixers = getRunner().getFixers(result);
            if (!fixers.isEmpty()) {
                sketchPanel.getEditor().historize(true);
                fixers.get(result.getSelectedIndex()).fix(result.getResult());                   
                sketchPanel.repaint();
            }
        }

        sketchPanel.repaint();
        sketchPanel.setCursor(oldCursor);

        // startAutoChecking runs while fixRunning is still true, so the final updateMessageLabel
        // call is what switches the label to the progress state.
        if (isAutoCheckEnabled()) {
            startAutoChecking();
        } else {
            getFixerPanel().showInvalidatedView();
        }
        fixRunning = false;
        updateMessageLabel();
    }

    /**
     * autocheckEnabled is cleared straight on the field, so no running check is cancelled and no
     * mark is cleared. When setAutoCheckEnabled restores the old state, it skips starting a check
     * because fixRunning is still true.
     */
    public void performFixAll() {
        fixRunning = true;
        updateMessageLabel();

        final Cursor oldCursor = sketchPanel.getCurrentCursor();    
        final boolean oldAutoCheckState = isAutoCheckEnabled();
        autocheckEnabled = false;
        sketchPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        getFixerRunnerDisplay().setFixerList(getFixerPanel().getCurrentFixers());
        getFixerRunnerDisplay().start();

        paintProblems();
        sketchPanel.repaint();
        sketchPanel.setCursor(oldCursor);

        setAutoCheckEnabled(oldAutoCheckState);
        // grinvCC is recorded before performCheck, so performCheck does not rerun the checker. It
        // opens the dialog with the runner's current result list.
        lastCheckedGrinvCC = sketchPanel.getMol().getGrinvCC();
        fixRunning = false;
        updateMessageLabel();
        
        performCheck();
    }

    /**
     * Does nothing when the fixer panel was never created, which avoids building the panel just to
     * mark it dirty.
     */
    private void invalidateProblemsList(boolean showView) {
        if (fixerPanel == null) {
            return;
        }
        getFixerPanel().setDirty(true);
        if (showView) {
            getFixerPanel().showInvalidatedView();
        }
    }

    /**
     * The states are tried in order: a fix running, then a check in progress (timer running), then
     * auto-check on with a failed configuration, with problems, or with none, and finally
     * auto-check off. The "Check Settings" branch keeps whatever tooltip the label had before.
     */
    private void updateMessageLabel() {
        if (fixRunning) {
            getMessageLabel().setIcon(PROGRESS_ICON);
            getMessageLabel().setToolTipText(FIXER_RUNNING_TOOLTIP_TEXT);
            getMessageLabel().setForeground(FIXER_RUNNING_COLOR);
            getMessageLabel().setText(FIXER_RUNNING);
            getMessageLabel().setPreferredSize(LARGE_LABEL_DIMENSION);           
        } else if (progressTimer.isRunning()) {
            // progressBar label set in overriden jlabel paintComponent
            getMessageLabel().setIcon(PROGRESS_ICON);
            getMessageLabel().setToolTipText(AUTOCHECK_RUNNING_TOOLTIP_TEXT);
            getMessageLabel().setForeground(DISABLED_COLOR);
            getMessageLabel().setText(EMPTY_TEXT);
            getMessageLabel().setPreferredSize(LARGE_LABEL_DIMENSION);        	
        } else if (isAutoCheckEnabled()) {
            if (!isConfigured()) {
                getMessageLabel().setIcon(ERROR_ICON);
                getMessageLabel().setForeground(PROBLEMS_COLOR);
                getMessageLabel().setText("Check Settings");
                getMessageLabel().setPreferredSize(LARGE_LABEL_DIMENSION);                       
            } else if ((getRunner().getResultList() != null && getRunner().getResultList().size() > 0)) {
                boolean isError = false;
                // The loop stops at the first result whose checker severity is ERROR. The error
                // icon is used if any result is an error, otherwise the warning icon.
                for (int i = 0; i < getRunner().getResultList().size() && !isError; i++) {
                    isError = getRunner().getResultList().get(i).getSource().getDescriptor().getSeverity().equals(CheckerSeverity.ERROR);
                }
                getMessageLabel().setIcon(isError ? ERROR_ICON : WARNING_ICON);
                getMessageLabel().setToolTipText(PROBLEM_TOOLTIP_TEXT);
                getMessageLabel().setForeground(PROBLEMS_COLOR);
                // Example: three results give the label text "Problems: 3".
                getMessageLabel().setText(PROBLEMS_FOUND.replaceFirst("%i", String.valueOf(getRunner().getResultList().size())));
                getMessageLabel().setPreferredSize(LARGE_LABEL_DIMENSION);          
            } else {
                getMessageLabel().setIcon(ENABLED_ICON);
                getMessageLabel().setToolTipText(ENABLED_TOOLTIP_TEXT);
                getMessageLabel().setForeground(NO_PROBLEMS_COLOR);
                getMessageLabel().setText(NO_PROBLEMS_FOUND);
                getMessageLabel().setPreferredSize(LARGE_LABEL_DIMENSION);           
            }
        } else {
            getMessageLabel().setIcon(DISABLED_ICON);
            getMessageLabel().setToolTipText(DISABLED_TOOLTIP_TEXT);
            getMessageLabel().setForeground(DISABLED_COLOR);
            getMessageLabel().setText(" ");
            getMessageLabel().setPreferredSize(SMALL_LABEL_DIMENSION);            
        }
        // The configuration warning icon is shown or hidden on its own, whatever state the main
        // label shows.
        getErrorLabel().setVisible(isErrorInConfiguration());
    }
    
    /**
     * Reports true if any configured checker is an InvalidChecker. It never creates the runner
     * display itself.
     */
    private boolean isErrorInConfiguration() {
    	if (checkerRunnerDisplay != null && checkerRunnerDisplay.getRunner() != null) {
    		for (StructureChecker checker : checkerRunnerDisplay.getRunner().getCheckerConfiguration()) {
    			if (checker instanceof InvalidChecker) {
    				return true;
    			}
    		}
    	}
    	return false;
    }

    private CheckerRunnerDisplay getCheckerRunnerDisplay() {

        if (checkerRunnerDisplay == null) {
            checkerRunnerDisplay = new CheckerRunnerDisplay(sketchPanel);
        }

        return checkerRunnerDisplay;
    }
    
    /**
     * On creation the fix-all display is given the checker display's runner, so fixes act on the
     * same results.
     */
    private FixAllRunnerDisplay getFixerRunnerDisplay() {

        if (fixerRunnerDisplay == null) {
            fixerRunnerDisplay = new FixAllRunnerDisplay(sketchPanel);
            fixerRunnerDisplay.setRunner(getRunner());
        }
        
        return fixerRunnerDisplay;
    }

    private FixerSelectionPanel getFixerPanel() {
        if (fixerPanel == null) {
            fixerPanel = new FixerSelectionPanel(this);
            // Changing the selected result repaints every mark, so the newly selected result gets
            // the dark mark.
            fixerPanel.addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(ListSelectionEvent e) {
                    paintProblems();
                }
            });
        }

        return fixerPanel;
    }

    /**
     * Built lazily. When the dialog stops showing, the hierarchy listener disposes it and clears
     * the field, so the next call builds a new dialog. With auto-check on, the selection is
     * cleared and all problems are marked again; otherwise every mark is removed.
     */
    private JDialog getFixerDialog() {
        if (fixerDialog == null) {

        	Window ancestor = javax.swing.SwingUtilities.getWindowAncestor(sketchPanel);
            fixerDialog = DialogFactory.createDialog(ancestor,
                                                     getFixerPanel(),
                                                     RESULT_DIALOG_TITLE,
                                                     sketchPanel,
                                                     true);
            fixerDialog.addHierarchyListener(new HierarchyListener() {
                
                public void hierarchyChanged(HierarchyEvent e) {                 
                    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && e.getSource() instanceof Window) {
                        Window window = (Window)e.getSource();
                        if (!window.isShowing() && fixerDialog != null) {
                            fixerDialog.removeHierarchyListener(this);
                            fixerDialog.dispose();                            
                            fixerDialog = null;

                            if (isAutoCheckEnabled()) {
                                getFixerPanel().clearSelection();
                                paintProblems();
                            } else {                                
                                sketchPanel.getDocument(0).clearCheckerMarks();
                            }
                        }
                    }
                }
            });
            fixerDialog.addWindowListener(new WindowAdapter() {
                // Closing the window goes through the sketch panel's hideWindow, which leads to
                // the hierarchy event that disposes the dialog.
                public void windowClosing(final WindowEvent e) {
                    sketchPanel.hideWindow(fixerDialog);
                }
            });
            fixerDialog.setTitle(RESULT_DIALOG_TITLE);
        }

        return fixerDialog;
    }
    
    /**
     * Returns null when the results are stale or the object is neither an atom nor a bond. Atoms
     * and bonds are matched by identity, not equals. A result with one fixer becomes a direct item
     * named by the result's local menu name, and one with several fixers becomes a submenu of
     * fixer names. If no matching result has fixers, an empty "Fix" menu is returned.
     */
    protected JMenu getLocalFixMenu(final Object object) {

        JMenu fixMenu = new JMenu("Fix");

        if (this.lastCheckedGrinvCC != sketchPanel.getMol().getGrinvCC()) {
            return null;
        }

        final List<StructureCheckerResult> resultList = getRunner().getResultList();

        if (object != null && (object instanceof MolAtom || object instanceof MolBond)) {

            for (final StructureCheckerResult result : resultList) {

                List<?> list = object instanceof MolAtom ? result.getAtoms() : result.getBonds();
                boolean found = false;

                for (int j = 0; j < list.size() && !found; j++) {

                    if (list.get(j) == object) {
                        found = true;
                        final List<StructureFixer> fixerList = getRunner().getFixers(result);

                        if (fixerList != null && !fixerList.isEmpty()) {
                            if (fixerList.size() == 1) {
                                JMenuItem fixer = new JMenuItem(new AbstractAction() {

                                    private static final long serialVersionUID = 2254741152344930452L;

                                    // Applies the fixer to the original result object. fixRunning
                                    // is not set on this path.
                                    public void actionPerformed(ActionEvent e) {
                                    	CheckerStatusbarComponent.this.sketchPanel.getEditor().historize(true);
                                        fixerList.get(0).fix(result);
                                        CheckerStatusbarComponent.this.sketchPanel.repaint();
                                    }
                                });
                                fixer.setText(result.getLocalMenuName());
                                fixMenu.add(fixer);
                            } else {
                                JMenuItem fixerMenu = new JMenu();
                                for (final StructureFixer fixerItem : fixerList) {
                                    JMenuItem fixer = new JMenuItem(new AbstractAction() {

                                        private static final long serialVersionUID = 2254741152344930452L;

                                        public void actionPerformed(ActionEvent e) {
                                        	CheckerStatusbarComponent.this.sketchPanel.getEditor().historize(true);
                                            fixerItem.fix(result);
                                            CheckerStatusbarComponent.this.sketchPanel.repaint();
                                        }
                                    });
                                    fixer.setText(fixerItem.getDescriptor().getName());
                                    fixerMenu.add(fixer);
                                }
                                fixerMenu.setText(result.getLocalMenuName());
                                fixMenu.add(fixerMenu);
                            }
                        }
                    }
                }
            }

            return fixMenu;
        }
        return null;
    }

    /**
     * Creates the checker runner display on first use, so asking this also builds the runner.
     */
    public boolean isConfigured() {
        return !getCheckerRunnerDisplay().isFailedConfig();
    }
}
