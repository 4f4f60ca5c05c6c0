package beldetia.marvin.space;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.space.gui.JMSpaceMenuBar;
import beldetia.marvin.space.gui.JMSpaceOptionsDialog;
import beldetia.marvin.space.gui.JMSpaceProgressBar;
import beldetia.marvin.space.gui.JMSpaceToolBar;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.space.gui.MSpace;
import beldetia.struc.Molecule;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

/**
 * MarvinSpace put together: a {@link GraphicScene} of rows x columns cells with its event handler,
 * and the menu bar, toolbar, selection tree, progress bar and popup menu that a host window adds
 * around it. Loads the structures named on the command line, from files, URLs, standard input or
 * SMILES strings.
 */
public class MSpaceEasy {

    /** Where the RCSB Protein Data Bank serves its entries. */
    private static final String RCSB_DOWNLOAD = "https://files.rcsb.org/download/";
    /**
     * This path has no leading slash, so it resolves beside GraphicScene's package.
     */
    private static final String ICON = "images/mspace.png";

    private final GraphicScene graphicScene;
    private final MSpaceEventHandler eventHandler;
    private final JApplet applet;
    private final boolean verbose;
    private JMSpaceOptionsDialog optionsDialog;
    private JMSpaceMenuBar menuBar;
    private JMSpaceToolBar toolBar;
    private JMSpaceProgressBar progressBar;
    private JMSpaceTree selectionTree;

    /**
     * Creates a scene of the given cells, quiet, hosted by no applet.
     * @param install loads the native JOGL libraries first
     */
    public MSpaceEasy(int rowCount, int columnCount, boolean install) throws Exception {
        this(rowCount, columnCount, install, false, null);
    }

    /**
     * Creates a scene of the given cells.
     * @param install loads the native JOGL libraries first ({@link MSpaceInstaller}); a failure
     *        there stops construction
     * @param verbose prints what the scene and JOGL do
     * @param applet the applet that hosts the viewer, or null for a frame
     */
    public MSpaceEasy(int rowCount, int columnCount, boolean install, boolean verbose, JApplet applet)
            throws Exception {
        // A failed load throws before any scene is built.
        if (install && !MSpaceInstaller.install(verbose)) {
            throw new Exception("The native OpenGL libraries could not be loaded: " + MSpaceInstaller.joglVersion);
        }
        this.applet = applet;
        this.verbose = verbose;
        // Counts below 1 become 1; for example, 0 x 3 gives a 1 x 3 scene.
        graphicScene = new GraphicScene(Math.max(1, rowCount), Math.max(1, columnCount));
        graphicScene.setVerbose(verbose);
        eventHandler = graphicScene.getEventHandler();
    }

    public GraphicScene getGraphicScene() {
        return graphicScene;
    }

    public MSpaceEventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * Puts the scene, with the selection tree at its right and the progress bar below, into the
     * centre of the frame's content pane.
     */
    public void addSelectionPanelAndProgressBar(MSpace frame) {
        selectionTree = new JMSpaceTree(graphicScene);
        // The minimum size limits how far the divider can be dragged towards the tree.
        selectionTree.setMinimumSize(new Dimension(200, 180));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, graphicScene, selectionTree);
        split.setOneTouchExpandable(true);
        // A weight of 1.0 gives all extra width to the scene, while the tree keeps its width.
        split.setResizeWeight(1.0);
        split.setContinuousLayout(true);
        eventHandler.setSelectionBar(selectionTree);

        progressBar = new JMSpaceProgressBar();
        eventHandler.setProgressBar(progressBar);

        JPanel main = new JPanel(new BorderLayout());
        main.add(split, BorderLayout.CENTER);
        main.add((Component) progressBar.progressPanel, BorderLayout.SOUTH);
        frame.getContentPane().add(main, BorderLayout.CENTER);
    }

    /** Gives the frame the MarvinSpace menu bar, with the options dialog and the help menu. */
    public void addMenuBar(MSpace frame) {
        // The options dialog is created on first use and registered with the event handler only
        // once.
        menuBar = new JMSpaceMenuBar(graphicScene, eventHandler, getOptionsDialog());
        if (applet != null) {
            menuBar.setHelpMenu(applet);
        } else {
            menuBar.setHelpMenu(frame);
        }
        eventHandler.setMenuBar(menuBar);
        frame.setJMenuBar(menuBar);
    }

    /** Puts the MarvinSpace toolbar at the top of the frame's content pane. */
    public void addToolBar(MSpace frame) {
        toolBar = new JMSpaceToolBar(graphicScene);
        eventHandler.setToolBar(toolBar);
        frame.getContentPane().add(toolBar, BorderLayout.NORTH);
    }

    /**
     * Gives the scene its popup menu (opened by the popup trigger on the canvas): the menu bar's
     * menus, when there is a menu bar, as submenus.
     */
    public void addPopupMenu() {
        JPopupMenu popup = new JPopupMenu();
        // The popup copies the menu bar's menus as they are now, so addMenuBar must run first;
        // otherwise the popup is empty.
        if (menuBar != null) {
            for (int i = 0; i < menuBar.getMenuCount(); i++) {
                if (menuBar.getMenu(i) != null) {
                    // The menus are copied because a Swing item has one parent, and adding the
                    // original here would take it out of the menu bar.
                    popup.add(copyMenu(menuBar.getMenu(i)));
                }
            }
        }
        callback("addPopupMenu", popup);
    }

    /** A menu that fires the same actions as the given one (a Swing item has one parent). */
    private static javax.swing.JMenu copyMenu(javax.swing.JMenu menu) {
        javax.swing.JMenu copy = new javax.swing.JMenu(menu.getText());
        for (int i = 0; i < menu.getItemCount(); i++) {
            javax.swing.JMenuItem item = menu.getItem(i);
            // JMenu.getItem returns null for a separator or any other non-item child.
            if (item == null) {
                copy.addSeparator();
            } else if (item instanceof javax.swing.JMenu) {
                copy.add(copyMenu((javax.swing.JMenu) item));
            } else {
                javax.swing.JMenuItem c = new javax.swing.JMenuItem(item.getText());
                // The copy shares the original's listeners, so both fire the same action. Only the
                // text, command and enabled state are copied, and only once, so later changes to
                // the original are not followed.
                c.setActionCommand(item.getActionCommand());
                c.setEnabled(item.isEnabled());
                for (java.awt.event.ActionListener l : item.getActionListeners()) {
                    c.addActionListener(l);
                }
                copy.add(c);
            }
        }
        return copy;
    }

    /**
     * Requests from the host. {@code "addPopupMenu"} with a {@link JPopupMenu} makes it the
     * scene's popup menu (heavyweight, so it shows over the OpenGL canvas).
     * @return true when the request was understood
     */
    public boolean callback(String name, JPopupMenu popup) {
        if ("addPopupMenu".equals(name) && popup != null) {
            // A lightweight popup would be painted under the heavyweight OpenGL canvas.
            popup.setLightWeightPopupEnabled(false);
            eventHandler.setPopupMenu(popup);
            return true;
        }
        return false;
    }

    private JMSpaceOptionsDialog getOptionsDialog() {
        if (optionsDialog == null) {
            optionsDialog = new JMSpaceOptionsDialog(graphicScene, eventHandler);
            eventHandler.setOptionsdialog(optionsDialog);
        }
        return optionsDialog;
    }

    /** Sets a draw property of the whole scene, e.g. {@code "SynchronousMode"}, {@code "Quality"}. */
    public void setProperty(String name, String value) throws Exception {
        graphicScene.setDrawProperty(name, value);
    }

    /** Sets the preferred and actual size of the scene. */
    public void setSize(int width, int height) {
        graphicScene.setPreferredSize(new Dimension(width, height));
        graphicScene.setSize(width, height);
    }

    public void refresh() {
        eventHandler.refresh();
    }

    /** Removes every molecule, surface and monitor from the scene. */
    public void removeAllComponents() {
        graphicScene.removeAllComponents();
        eventHandler.refresh();
    }

    /**
     * Loads the command line's structures: the files and URLs, then the SMILES strings (given 3D
     * coordinates), then standard input when asked; then applies the scene properties and the
     * display quality ("Low", "Medium", "High"; null keeps the current one). A structure that
     * cannot be read is reported and the rest are still loaded.
     * @param maxMolCount the most molecules to show
     * @param multiCell each molecule in a cell of its own
     * @param singleCell all molecules in one cell
     */
    public void processArguments(int maxMolCount, ArrayList fileNames, ArrayList smiles, boolean readStdin,
            boolean multiCell, boolean singleCell, Properties sceneProperties, String displayQuality)
            throws Exception {
        eventHandler.setMaxMolCount(maxMolCount);
        eventHandler.setMultiCellMode(multiCell);
        eventHandler.setSingleCellMode(singleCell);
        // Quality is applied before the scene properties, so a "Quality" key among them wins.
        // sceneProperties must not be null.
        if (displayQuality != null) {
            graphicScene.setDrawProperty("Quality", displayQuality);
        }
        for (Iterator it = sceneProperties.stringPropertyNames().iterator(); it.hasNext();) {
            String k = (String) it.next();
            graphicScene.setDrawProperty(k, sceneProperties.getProperty(k));
        }
        // The first structure that loads goes into the current cell. In multi-cell mode, each
        // later one gets a new cell created before it is read.
        boolean first = true;
        for (Object o : fileNames) {
            try {
                if (!first && multiCell) {
                    graphicScene.createNewCell();
                }
                // Elements must be Strings; anything else throws inside the try and is reported
                // like a read failure.
                eventHandler.readMoleculeFile((String) o);
                first = false;
            } catch (Exception e) {
                System.err.println("Cannot read " + o + ": " + e.getMessage());
            }
        }
        for (Object o : smiles) {
            try {
                Molecule mol = MolImporter.importMol((String) o);
                // A molecule without 3D coordinates, such as one from SMILES, is given 3D
                // coordinates before it is shown.
                if (mol.getDim() != 3) {
                    mol.clean(3, null);
                }
                if (!first && multiCell) {
                    graphicScene.createNewCell();
                }
                eventHandler.setMolecule(mol);
                first = false;
            } catch (Exception e) {
                System.err.println("Cannot read " + o + ": " + e.getMessage());
            }
        }
        if (readStdin) {
            // This read is outside any try, so its failure propagates to the caller after the
            // files and SMILES have loaded.
            eventHandler.readMol(new MolInputStream(System.in));
        }
        // The view is reset only after everything has loaded, so it frames all the structures.
        graphicScene.resetView();
        eventHandler.refresh();
    }

    /** True when the name is a URL with a protocol Java can open, e.g. http://, file:. */
    public static boolean isURL(String name) {
        // If there is no colon (-1), or the colon is at index 0 or 1, the name is treated as a
        // path; "C:\x" has its colon at 1.
        if (name == null || name.indexOf(':') < 2) {
            return false; // "C:\..." is a path
        }
        try {
            // The URL constructor rejects unknown protocols, so a name like "abc:def" is not a
            // URL.
            new URL(name);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /** Opens a file or a URL. */
    public static InputStream getInputStream(String name) throws IOException {
        if (isURL(name)) {
            URLConnection conn = new URL(name).openConnection();
            return conn.getInputStream();
        }
        // The caller owns the returned stream and must close it.
        return new FileInputStream(new File(name));
    }

    /**
     * Opens a structure file or URL for import; the format is recognised from the content
     * (gzip-compressed files too).
     */
    public static MolInputStream getMolInputStream(String name) throws IOException {
        return new MolInputStream(getInputStream(name));
    }

    /** The RCSB download address of the PDB entry with the given 4-character id. */
    public static String getRCSBLink(String pdbId) {
        return getRCSBLink(pdbId, false);
    }

    /**
     * The RCSB download address of the PDB entry with the given id.
     * @param compressed the gzip-compressed file ({@code XXXX.pdb.gz}) instead of the plain one
     */
    public static String getRCSBLink(String pdbId, boolean compressed) {
        // The id is trimmed and upper-cased with Locale.ROOT so that no locale changes the
        // letters; " 1abc " gives .../download/1ABC.pdb, or 1ABC.pdb.gz when compressed.
        return RCSB_DOWNLOAD + pdbId.trim().toUpperCase(Locale.ROOT) + ".pdb" + (compressed ? ".gz" : "");
    }

    /** Gives a frame the MarvinSpace icon. */
    public static void setIconImage(JFrame frame) {
        frame.setIconImage(getIconImage());
    }

    /** Gives the MarvinSpace frame its icon. */
    public static void setIconImage(MSpace frame) {
        // The cast selects the JFrame overload instead of calling this method again.
        setIconImage((JFrame) frame);
    }

    /**
     * The icon shipped as {@code images/mspace.png} beside {@link GraphicScene}; where it is not
     * shipped, a drawn one: three atoms in perspective.
     */
    private static Image getIconImage() {
        // A missing resource (null) or an unreadable one both fall through to the drawn icon.
        URL url = GraphicScene.class.getResource(ICON);
        if (url != null) {
            try {
                return ImageIO.read(url);
            } catch (IOException e) {
                // draw one
            }
        }
        // This is a 32 x 32 ARGB image, so the unpainted background stays transparent.
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(3f));
        // The bonds are drawn before the atoms so that the atoms cover the line ends.
        g.drawLine(8, 22, 16, 10);
        g.drawLine(16, 10, 25, 21);
        g.setColor(new Color(0x30, 0x60, 0xd0));
        g.fillOval(2, 16, 12, 12);
        g.setColor(new Color(0xd0, 0x30, 0x30));
        g.fillOval(10, 3, 13, 13);
        g.setColor(new Color(0x90, 0x90, 0x90));
        g.fillOval(19, 15, 11, 11);
        g.dispose();
        return img;
    }
}
