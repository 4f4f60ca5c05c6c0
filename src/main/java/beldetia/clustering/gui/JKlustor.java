/*
 * Builds the clustering GUI inside either an applet or a frame and routes data loading and view
 * changes through it. `init` creates a viewer, an importer bound to this object, an exporter and
 * an action handler. Each constructor then places the viewer in the centre, gives the importer the
 * viewer's progress panel, adds a menu bar and toolbar, and applies the default view mode. Every
 * import, add or default-graph load goes through the importer and then resets the view mode, which
 * also refreshes the toolbar. `main` checks the license, stores the first argument in the shared
 * static `data`, and on the event thread builds the frame and then queues loading of that file or
 * the bundled default data.
 */
package beldetia.clustering.gui;

import beldetia.clustering.JKlustorImport;
import beldetia.clustering.LibraryMCS;
import beldetia.clustering.MGraph;
import beldetia.clustering.gui.component.ClusterViewer;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseManager;
import beldetia.util.CmdLine;

import com.beldetia.search.mcs.SearchMode;
import com.beldetia.version.VersionInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageProducer;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JKlustor {

    /**
     * Per-instance logger; the static `main` cannot reach it and gets its own.
     */
    Log log = LogFactory.getLog(JKlustor.class);

    public final static String title = "Library MCS";
    /**
     * Read once when the class loads and shown in the main frame's title.
     */
    public final static String version = VersionInfo.getVersion();

    protected static CmdLine cmdLine = null;
    /**
     * Static and shared by every instance; `init` passes it to each new importer.
     */
    protected static SearchMode mode = SearchMode.FAST;
    /**
     * Passed with `data` to `importStructures` in `main`; when null, that overload gets null for
     * the selected properties.
     */
    protected static int[] properties = null;
    /**
     * Set by `main` from its first argument; when it stays null, `main` loads the default graph
     * instead.
     */
    protected static String data = null;

    private LibraryMCS libMCS = null;
    /**
     * MGraph for work.
     */
    private MGraph workGraph = null;

    private JKMenuBar mainMenuBar;
    private JKToolBar toolBar;
    private ClusterViewer clusterViewer;

    private JKlustorImport dataImporter;
    private JKlustorExport dataExporter;
    /**
     * Package-private so the window listener and other GUI classes can reach the exit and error
     * actions.
     */
    JKlustorActions actionHandler;

    /**
     * Preferred size of the viewer; `frame.pack()` sizes the window from it plus the menu bar and
     * toolbar.
     */
    private Dimension preferredSize = new Dimension (800, 615);

    // 1: MView mode, 2: tree table mode, 3: R-group mode
    private int defaultViewerMode = 2;

    /**
     * `init` must run first because it creates the viewer and importer used on the next lines.
     * Unlike the frame constructor, this one sets no license environment or icon and does not
     * pack.
     */
    public JKlustor (JApplet applet) {

        init ();

        applet.getContentPane().add (clusterViewer, BorderLayout.CENTER);
        // The importer reports loading progress in the viewer's own progress panel.
        dataImporter.setProgressPanel (clusterViewer.getProgressPanel());

        createMenubar (applet);
        createToolbar (applet);

        // Runs after the toolbar exists, so the toolbar is refreshed to show the default mode.
        setClusterViewerModeToDefault ();
    }

    public JKlustor (JFrame frame) {
        // The global license environment is set before any component is built.
        LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");

        setIconImage (frame);

        init ();
        frame.getContentPane().add (clusterViewer, BorderLayout.CENTER);
        dataImporter.setProgressPanel (clusterViewer.getProgressPanel());

        createMenubar (frame);
        createToolbar (frame);

        // Closing is not done by Swing; the window listener hands it to the exit action, which
        // decides what happens.
        frame.setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener (new WindowAdapter() {
            public void windowClosing (WindowEvent evt) {
                actionHandler.invokeExitAction ();
            }
        });

        // Packs after the menu bar and toolbar are added so the window size includes them.
        frame.pack ();

        setClusterViewerModeToDefault ();
    }

    /**
     * Calls the viewer's own cleanup first, then drops the viewer, graph and importer. Afterwards
     * the mode queries fall back to the default mode and the mode setters skip the viewer. Import,
     * clustering, report and `setGraph` calls need the importer or viewer, so they must not be
     * made after this.
     */
    public void onRemove () {
        clusterViewer.onRemove ();
        clusterViewer = null;
        workGraph = null;
        dataImporter = null;
    }

    /**
     * Each import or add ends by resetting to the default view mode, so a mode the user picked
     * earlier is not kept across loads.
     */
    public void importStructures (String fileName) throws Exception {
        if (log.isTraceEnabled ()) log.trace ("importStructures( \"" + fileName + "\" )");
        dataImporter.importStructures (fileName);
        setClusterViewerModeToDefault ();
    }

    /**
     * `selectedProperties` is passed unchanged to the importer; `main` passes the static
     * `properties` here.
     */
    public void importStructures (String fileName, int [] selectedProperties) throws Exception {
        dataImporter.importStructures (fileName, selectedProperties);
        setClusterViewerModeToDefault ();
    }

    public void importStructures (InputStream is) throws Exception {
        dataImporter.importStructures (is);
        setClusterViewerModeToDefault ();
    }

    public void importStructures (InputStream is, int [] selectedProperties) throws Exception {
        dataImporter.importStructures (is, selectedProperties);
        setClusterViewerModeToDefault ();
    }

    public void addStructures (String fileName) throws Exception {
        dataImporter.addStructures (fileName);
        setClusterViewerModeToDefault ();
    }

    /**
     * Asks the viewer while it exists; otherwise compares the default. For example, after
     * `onRemove` with default 2, only `isTreeTableMode` returns true.
     */
    public boolean isMViewMode () {
        if (clusterViewer != null) {
            return clusterViewer.isMViewMode ();
        }
        return (defaultViewerMode == 1);
    }

    public boolean isRGroupMode () {
        if (clusterViewer != null) {
            return clusterViewer.isRGroupMode ();
        }
        return (defaultViewerMode == 3);
    }

    public boolean isTreeTableMode () {
        if (clusterViewer != null) {
            return clusterViewer.isTreeTableMode ();
        }
        return (defaultViewerMode == 2);
    }

    /**
     * With the default of 2 this calls `setTreeTableMode`. Any value outside 1 to 3 throws
     * `UnsupportedOperationException`.
     */
    public void setClusterViewerModeToDefault () {
        switch (defaultViewerMode) {
            case 1:
                setMViewMode ();
                break;
            case 2:
                setTreeTableMode ();
                break;
            case 3:
                setRGroupMode ();
                break;
            default:
                throw new UnsupportedOperationException ("Invalid default view mode");
        }
    }

    /**
     * Both null checks let the mode setters run after `onRemove` or before the toolbar exists. The
     * toolbar update keeps its controls in step with the viewer's mode.
     */
    public void setMViewMode () {
        if (clusterViewer != null) {
            clusterViewer.setMViewMode ();
        }
        if (toolBar != null) {
            toolBar.update ();
        }
    }

    public void setRGroupMode () {
        if (clusterViewer != null) {
            clusterViewer.setRGroupMode ();
        }
        if (toolBar != null) {
            toolBar.update ();
        }
    }

    public void setTreeTableMode () {
        if (clusterViewer != null) {
            clusterViewer.setTreeTableMode ();
        }
        if (toolBar != null) {
            toolBar.update ();
        }
    }

    /**
     * Reset always runs before the calculation, so each clustering run starts from a reset
     * importer.
     */
    public void clustering () {
        dataImporter.resetLibMCS ();
        dataImporter.calculateLibMCS ();
    }

    /**
     * The viewer is told to redraw after the importer changes the clustering, if a viewer still
     * exists.
     */
    public void levelClustering () {
        dataImporter.levelClustering ();
        if (clusterViewer != null) {
            clusterViewer.updateStructure ();
        }
    }

    /**
     * Queued on the event thread, so this returns at once and the report is built after pending
     * events.
     */
    public void showReport () {
        SwingUtilities.invokeLater (
                new Runnable () {
                    public void run (){
                        dataImporter.showReport ();
                    }
                }
        );
    }

    /**
     * Looks up the icon relative to this class's package and builds the image from the resource
     * content cast to `ImageProducer`. On a missing resource it prints a message; on any exception
     * it prints the stack trace. In both cases the frame keeps its default icon.
     */
    public static void setIconImage (JFrame frame) {
        try {
            URL u = JKlustor.class.getResource ("icons/jklustor16.png");
            if (u != null) {
                Image img = Toolkit.getDefaultToolkit().createImage((ImageProducer)u.getContent());
                frame.setIconImage (img);
            } else {
                System.out.println ("URL not found: " + u);
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    public ClusterViewer getClusterViewer () {
        return clusterViewer;
    }

    /**
     * Tries the bundled `SC1000.sdf` with properties 1 to 4 first. If that throws, it installs the
     * importer's test graph. If that fails too, both stack traces are printed and nothing is
     * loaded. The default view mode is applied in every case.
     */
    public void showDefaultGraph () {
        if (log.isTraceEnabled ()) log.trace ("showDefaultGraph()");
        try {
            dataImporter.importStructures ("beldetia/clustering/data/SC1000.sdf",
                                           new int [] {1,2,3,4});
        } catch (Exception e) {
            if (log.isTraceEnabled ()) log.trace ("Exception", e);
            try {
                setGraph (dataImporter.createDefaultTestGraph ());
            } catch (Exception e1) {
                e.printStackTrace ();
                e1.printStackTrace ();
            }
        }
        setClusterViewerModeToDefault ();
    }

    public JKlustorImport getDataImporter () {
        return dataImporter;
    }

    public JKlustorExport getDataExporter () {
        return dataExporter;
    }

    public JKlustorActions getActionHandler () {
        return actionHandler;
    }

    public LibraryMCS getLibMCS () {
        return libMCS;
    }

    public void setLibMCS (LibraryMCS libMCS) {
        this.libMCS = libMCS;
    }

    /**
     * Stores the graph and hands it to the viewer, so this needs a live viewer, as before
     * `onRemove`.
     */
    public void setGraph (MGraph g) {
        workGraph = g;
        clusterViewer.setGraph (g);
    }

    public MGraph getGraph () {
        return workGraph;
    }

    /**
     * Errors from any part of the GUI go to the action handler's error handling.
     */
    public void handleError (Throwable t) {
        actionHandler.handleErrors (t);
    }

    /**
     * Both constructors call this before using the viewer or importer; the importer and action
     * handler each receive this object.
     */
    private void init () {
        clusterViewer = new ClusterViewer ();
        clusterViewer.setPreferredSize (preferredSize);
        dataImporter = new JKlustorImport (this);
        dataImporter.setMode (mode);
        dataExporter = new JKlustorExport ();
        actionHandler = new JKlustorActions (this);
    }

    private void createToolbar (JFrame mainFrame) {
        toolBar = new JKToolBar (this);
        mainFrame.getContentPane ().add (toolBar, BorderLayout.PAGE_START);
    }

    private void createToolbar (JApplet mainApplet) {
        toolBar = new JKToolBar (this);
        mainApplet.getContentPane ().add (toolBar, BorderLayout.PAGE_START);
    }

    /**
     * Frame and applet versions differ only in the flag passed to the menu bar: false for a frame,
     * true for an applet.
     */
    private void createMenubar (JFrame mainFrame) {
        mainMenuBar = new JKMenuBar (this, false);
        mainFrame.setJMenuBar (mainMenuBar);
    }

    private void createMenubar (JApplet mainApplet) {
        mainMenuBar = new JKMenuBar (this, true);
        mainApplet.setJMenuBar (mainMenuBar);
    }

    /**
     * Switches to the system look and feel only when it is the Windows one; otherwise Swing's
     * default stays.
     */
    public static void main(String[] args) {

        Log log = LogFactory.getLog(JKlustor.class);
        if (log.isDebugEnabled ()) log.debug("main()");

        if (UIManager.getSystemLookAndFeelClassName ().equals (
                "com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
            try {
                UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName ());
            } catch (Exception e) {
                if (log.isErrorEnabled ()) log.error (e);
            }
        }

        try {
            // The license check runs on the calling thread. On failure the error is logged, a
            // dialog is queued on the event thread, and `main` returns without building the
            // window.
            LicenseHandler.getInstance ().checkLicense ("JKlustor");
        } catch (final LicenseException e) {
            if (log.isErrorEnabled ()) log.error (e);
            SwingUtilities.invokeLater (
                new Runnable () {
                    public void run () {
                        JPanel panel = LicenseManager.getLicenseExceptionPanel (e);
                        JOptionPane.showOptionDialog (null, panel,
                                "Error", JOptionPane.DEFAULT_OPTION,
                                JOptionPane.ERROR_MESSAGE, null, null, null);
                    }
                }
            );
            return;
        }

        if (args != null && args.length > 0) {
            // only the input data file is taken from the arguments
            data = args [0];
        }

        // The frame is built and shown on the event thread; loading is queued as a separate task
        // so the window appears before the data is read.
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run(){

                    final JFrame mainFrame = new JFrame ("Library MCS " + version);

                    final JKlustor jKlustor = new JKlustor (mainFrame);

                    mainFrame.setLocationRelativeTo(null);
                    mainFrame.setVisible(true);

                    SwingUtilities.invokeLater(
                        new Runnable() {
                            public void run(){
                                try {
                                    if (data != null) {
                                        // Load failures here are only printed; the window stays
                                        // open without data.
                                        jKlustor.importStructures (data, properties);
                                    } else {
                                        jKlustor.showDefaultGraph ();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace ();
                                }
                            }
                        }
                    );
                }
           }
      );
    }
}
