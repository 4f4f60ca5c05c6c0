/*
 * Runs a standalone Swing viewer for collections of chemical structures. main parses command-line
 * options, builds a window on the event dispatch thread, loads a file, standard input or literal
 * structure text through MolImporter, and then packs, places and shows the window. Every window
 * registers itself in the static viewWindows list. When the last one closes, the macOS event
 * handler is detached and the JVM exits unless --disposeonexit was given. On macOS, open-file and
 * quit events arrive through AppEventHandler and reach openFile and closeAll; openFile either
 * reuses a single empty window, opens a new one, or leaves the name in fileWaittingForDisplay for
 * main to pick up.
 */
package beldetia.marvin;

import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.ColorParser;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.common.swing.SwingErrorDisplay;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import com.beldetia.version.VersionInfo;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * An application for viewing a collection of molecules in Swing interface.
 * 
 */
public class ViewApplication extends JFrame implements WindowListener {

    private static final long                serialVersionUID = 1L;

    /**
     * Loaded once in the static initializer; if the bundle cannot be found the JVM exits with
     * status 1, so no constructor runs with it unset.
     */
    private static final ResourceBundle      RESOURCES;

    /**
     * default number of columns for grid bag view
     */
    private static final int                 VCOLS_DEFAULT    = 4;

    /**
     * default number of rows for grid bag view
     */
    private static final int                 VROWS_DEFAULT    = 4;

    /**
     * default maximum number of molecules to import if not specified by the -n argument
     */
    private static final int                 MAXSIZE_DEFAULT  = 0;

    /**
     * default index for starting to import if not specified by the -s argument
     */
    private static final int                 STARTAT_DEFAULT  = 1;

    /**
     * Printed by --help and -h; the defaults it quotes are concatenated from the constants above,
     * so changing a constant also changes the text.
     */
    private static String                    help             = "MarvinView " + MarvinPane.VERSION + ", (C) 2000-2016 Example Software Ltd.\n" +
                                                                      "Licenses of additionally used third party programs can be found in license.html\n" +
                                                                      "Online version: http://www.vendor.example/marvin/license.html \n" +
                                                                      "Displays chemical structures from a file.\n" +
                                                                      "Usage: mview [options] [structure file or URL]\n" +
                                                                      "Options:\n" +
                                                                      "-h  --help          this help message\n" +
                                                                      "-                   import structures from standard input\n" +
                                                                      "--geometry WxH+X+Y  set preferred window size (W x H) and location (X, Y)\n" +
                                                                      "--real-time     display input stream in real time as a movie\n" +
                                                                      "--spreadsheet   use spreadsheet-like viewer with one row per input record\n" +
                                                                      "--gridbag       use compact matrix-like viewer with more molecules in a row\n" +
                                                                      "-c <number>     maximum number of visible columns for GridBagView" +
                                                                      " (default: " +
                                                                      VCOLS_DEFAULT +
                                                                      ")\n" +
                                                                      "-r <number>     maximum number of visible rows for GridBagView" +
                                                                      " (default: " +
                                                                      VROWS_DEFAULT + ")\n" + "-n <number>     maximum number of molecules to import\n" + "-s <number>     start at the molecule specified by the number" + " (default: " + STARTAT_DEFAULT +
                                                                      ")\n" + "-S              display unique SMILES code\n" +
                                                                      "-f <f1>:<f2>... show specified fields (<f1>, <f2>, ...) in the given order\n" +
                                                                      "                from an SDfile. Field names are separated by colons.\n" +
                                                                      "\n" + "Options for displaying additional atomic properties stored in SDfile:\n" +
                                                                      "-p < file>       palette definition property file\n" + "-t <tagName>    name of the tag in the SDfile that contains property symbols" + "\n\n" +
                                                                      "The structure file may be SDfile, SMILES, or other format supported" + " by Marvin\n" + "Examples:\n" + "1) Displaying the first 1000 structures from str.smi:\n" +
                                                                      "     mview str.smi\n" + "2) Viewing 500 structures starting at the 9500-th one from str.smi:\n" +
                                                                      "     mview -n 500 -s 9500 str.smi\n" + "3) Showing structures and 3 fields (ID, name, and stock) from stock.sdf:\n" +
                                                                      "     mview -f \"ID:name:stock\" stock.sdf\n" + "4) Display in 2 columns, show SMILES code:\n" + "     mview -Sc 2 stock.sdf\n" +
                                                                      "5) Search using JChem's command line search module and display the\n" +
                                                                      "   structure and the ID field from the results:\n" +
                                                                      "     jcsearch -q 'Clc1ccccc1' -f sdf input.sdf | mview -f ID -\n" +
                                                                      "6) Displaying the progress of a molecular dynamics simulation in real time:\n" +
                                                                      "     program_producing_molfiles_on_stdout | mview --real-time -\n" +
                                                                      "7) Atom coloring according to property symbols in SDFile:\n" + "     mview -p colors.ini -t PPL stock.sdf\n";

    /**
     * Each constructor adds its window here and windowClosing removes it, so an empty list means
     * no window is open. Vector's methods are synchronized; openFile reads this list from a thread
     * started by AppEventHandler while windows are created and closed on the event thread.
     */
    private static Vector<ViewApplication>   viewWindows      = new Vector<ViewApplication>();

    /**
     * Assigned inside the constructor's add call; the menu actions and the pane listener read it
     * only when they fire.
     */
    private MViewPane                        viewPane         = null;

    /**
     * The running real-time reader. Setting this to null or to another thread makes the current
     * RealTimeMovieThread stop after its next document, because its loop checks that this field
     * still refers to itself.
     */
    private transient Thread                 realTimeMovieThread = null;

    /**
     * Holds a file name from openFile while no window can take it yet; main uses it only when the
     * command line named no file, and clears it in either case.
     */
    private static String                    fileWaittingForDisplay = null;

    /**
     * Filled from -t and -p while parsing arguments; initSdfColoring requires both or neither and
     * loads the palette, and each constructor passes the pair to TableSupport.setSDFColoring.
     */
    private static String                    sdfColoringPropertyTag = null;
    private static Properties                sdfColoringProps       = null;

	/**
	 * --disposeonexit clears this, so closing the last window then only disposes the frames.
	 */
	private static boolean shouldExit = true; // exit the virtual machine upon disposing last window, eg.: when launched from command-line

    /**
     * Routes macOS application events to the static openFile and closeAll methods. It is created
     * only on macOS, and the static reference stays null elsewhere or when OSXHelper cannot be
     * created.
     */
    private static class AppEventHandler implements PropertyChangeListener {

        private OSXHelper    helper;

        /**
         * Returns null on other systems, and also when creating the helper throws, after printing
         * the exception; callers must allow for null, as windowClosing does.
         */
        public static AppEventHandler getDefaultAppEventHandler() {
            if (BasicEnvironment.isMacOs()) {
                try {
                    OSXHelper h = OSXHelper.getNewInstance();
                    return new AppEventHandler(h);
                } catch (Exception e) {
                    System.err.println(e.toString());
                    return null;
                }
            }
            return null;
        }

        /**
         * Registers itself with the helper; dispose removes that registration again.
         */
        private AppEventHandler(OSXHelper helper) {
            this.helper = helper;
            if (helper != null) {
                helper.addListener(this);
            }
        }

        /**
         * For apple.OpenFile the new value carries the file name. Loading runs on a new thread, so
         * this callback returns without waiting for the file to be read. apple.Quit goes through
         * closeAll, which lets any window cancel the quit.
         */
        public void propertyChange(PropertyChangeEvent ev) {
            String name = ev.getPropertyName();
            if (name.equals("apple.OpenFile")) {
                final String filename = (String) ev.getNewValue();
                Runnable r = new Runnable() {
                    public void run() {
                        openFile(filename);
                    }
                };
                new Thread(r).start();
            } else if (name.equals("apple.Quit")) {
                closeAll();
            }
        }

        /**
         * Called from windowClosing once the last window has gone.
         */
        public void dispose() {
            if (helper != null) {
                helper.removeListener(this);
            }
        }
    }

    /**
     * The name and keystroke of this action and the two below are set by initActions, which the
     * constructor runs before the menus are built.
     */
    private final Action openAction  = new AbstractAction() {

                                         private static final long serialVersionUID = 1L;

                                         public void actionPerformed(ActionEvent ev) {
                                             viewPane.showFileDialog("open", null);
                                         }
                                     };

    private final Action printAction = new AbstractAction() {

                                         private static final long serialVersionUID = 1L;

                                         public void actionPerformed(ActionEvent ev) {
                                             viewPane.print();
                                         }
                                     };

    /**
     * Closes every registered window through closeAll, not only this one.
     */
    private final Action exitAction  = new AbstractAction() {

                                         private static final long serialVersionUID = 1L;

                                         public void actionPerformed(ActionEvent ev) {
                                             closeAll();
                                         }
                                     };

    /**
     * Assigned once in the static initializer and disposed when the last window closes.
     */
    private static AppEventHandler         aeh              = null;

    /**
     * Writes each further document from the source into index 0 of the table support and repaints.
     * It stops when the source is exhausted, when setDocument returns false, or when
     * realTimeMovieThread no longer refers to this thread. The source is closed in every case.
     */
    private class RealTimeMovieThread extends Thread {
        private MDocSource docSource;

        RealTimeMovieThread(MDocSource dsrc) {
            this.docSource = dsrc;
        }

        public void run() {
            // Starts at 1 because readStreamRT already read the first document. After two loop
            // passes i is 3, so a failure on the fourth read reports "after molecule 3".
            int i = 1;
            try {
                TableSupport tblsup = viewPane.getTableSupport();
                MDocument doc;
                // nextDoc is evaluated before the ownership check, so one more document is read
                // after a stop request before the loop exits.
                while ((doc = docSource.nextDoc()) != null && realTimeMovieThread == this) {
                    ++i;
                    if (!tblsup.setDocument(0, doc)) {
                        break;
                    }
                    viewPane.repaint();
                }
            } catch (IOException ex) {
                viewPane.showErrorDialog("Read error after molecule " + i + ":\n" + ex.getMessage(), ex);
            } finally {
                // Clears the field only if no newer thread has replaced it, so a later real-time
                // stream keeps its reference.
                if (realTimeMovieThread == this) {
                    realTimeMovieThread = null;
                }
                // Errors while closing the source are ignored, so they cannot hide the read error
                // already shown.
                try {
                    docSource.close();
                } catch (IOException e) { }
            }
        }
    }

    /**
     * Creates a molecule viewer with the given properties.
     * 
     * @param startAt
     *            start at the startAt-th molecule
     * @param maxSize
     *            maximum number of molecules that can be read
     * @param shSmiles
     *            if true then every molecule has a SMILES label
     * @param shFields
     *            if true then fields from SDfiles are shown
     * @param incFields
     *            array for Strings containing names of fields in input SDfile
     * @param maxCols
     *            maximum number of visible columns for GridBagView
     * @param maxRows
     *            maximum number of visible rows for GridBagView
     */
    public ViewApplication(int startAt, int maxSize, boolean shSmiles, boolean shFields, String[] incFields, int maxCols, int maxRows, int viewHandlerType) {
        // A value of 0 means no layout was chosen on the command line; further down it is replaced
        // by the layout saved in the user settings. main passes 1 for --gridbag and 2 for
        // --spreadsheet.
        int vhtype = viewHandlerType;

        // The global license environment is set before the pane and any MolImporter of this window
        // are created.
        LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
        // Pairs with the removal in windowClosing; openFile and closeAll find every window through
        // this list.
        viewWindows.addElement(this);

        Environment.installPlasticLookAndFeel(false);

        initActions();

        // set icon
        URL u = getClass().getResource("/com/beldetia/icons/products/marvinview24.png");
        Image img = new ImageIcon(u).getImage();
        setIconImage(img);
        setTitle(getProductTitle());
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridLayout(1, 1));

        Environment.setSkinEnabled(true); // allow skins for this application

        // viewPane is assigned here, and every following step that configures the pane, its table
        // or the menus depends on it.
        contentPane.add(viewPane = new MViewPane());

        addWindowListener(this);

        viewPane.setBorderWidth(1);
        viewPane.setBackground(new Color(0xcccccc));
        viewPane.setEditable(1);
        viewPane.setSaveIniEnabled(true);

        // A "file" command loads the file the pane now holds; "fileSaved" only refreshes the
        // title.
        viewPane.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                String cmd = ev.getActionCommand();

                if (cmd.equals("file")) {
                    // Loading a file stops any real-time stream, because the movie thread ends
                    // once this field no longer refers to it.
                    ViewApplication.this.realTimeMovieThread = null;
                    File f = viewPane.getFile();
                    if (f != null) {
                        // A file that no longer exists is reported and dropped from the
                        // recent-file list, and nothing is loaded.
                        if (!f.exists()) {
                            JOptionPane.showMessageDialog(viewPane, "File " + f.getName() + " not found", "File not found", JOptionPane.ERROR_MESSAGE);
                            viewPane.getMolPanel().removeRecentFile(f);
                            return;
                        }
                        String path = f.getPath();
                        String format;
                        // A detected format is appended in braces and passed to MolImporter as
                        // part of the path string. For example, "mols.txt" with format "sdf"
                        // becomes "mols.txt{sdf}".
                        if ((format = recognizeFormat(f)) != null) {
                            path = path + "{" + format + "}";
                        }
                        MolImporter mi;
                        try {
                            mi = new MolImporter(path, this, "Reading %p");
                        } catch (IOException ex) {
                            // Both failure kinds take the same path: an error dialog, then the
                            // pane's hourglass state is ended.
                            handleImportExceptions(path, ex);
                            return;
                        } catch (LicenseException ex) {
                            handleImportExceptions(path, ex);
							return;
                        }
                        
                        // The title is refreshed after the import starts, so it shows the new file
                        // name.
                        viewPane.getTableSupport().start(mi, path);
                        setTitle(getPreferredTitle());
                    }
                    
                } else if (cmd.equals("fileSaved")) {
                    setTitle(getPreferredTitle());
                }
            }
        });

        // Every table option is applied before the menus below are built from the same
        // TableSupport.
        TableSupport tblsup = viewPane.getTableSupport();
        tblsup.setSDFColoring(sdfColoringPropertyTag, sdfColoringProps);
        TableOptions tableOptions = tblsup.getTableOptions();
        tableOptions.setStartAt(startAt);
        tableOptions.setMaxSize(maxSize);
        tableOptions.setFieldsShown(shFields);
        tableOptions.setSMILESShown(shSmiles);
        tableOptions.setMaxCols(maxCols);
        tableOptions.setMaxRows(maxRows);
        if (vhtype == 0) {
            vhtype = viewPane.getUserSettings().getViewLayout();
        }
        tableOptions.setViewHandlerType(vhtype);

        // A null list, for example after "-f all", leaves the field selection as it is while
        // fields can still be shown.
        if (incFields != null) {
            tableOptions.setSelectedFields(incFields);
        }

        // menu-bar
        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);
        JMenu menu;

        // file
        menubar.add(menu = BasicActions.createFileMenu());

        menu.add(new ActionMenuItem(openAction));
        viewPane.makeRecentFileListMenu(menu);
        menu.addSeparator();
        viewPane.makeSaveAsMenu(menu);
        viewPane.getCommonActions().getSaveImageAction().addTo(menu);
        menu.addSeparator();

        // print
        menu.add(new ActionMenuItem(printAction));

        menu.addSeparator();
        // exit unless the Mac screen menu bar is used
        boolean ismac = System.getProperty("os.name").indexOf("Mac") >= 0;
        String jver = System.getProperty("java.version");
        String macmenu = System.getProperty(jver.startsWith("1.3") ? "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar");
        if (!ismac || macmenu == null || !macmenu.equals("true")) {
            menu.add(new ActionMenuItem(exitAction));
        }

        // edit
        menubar.add(menu = BasicActions.createEditMenu(true));
        viewPane.makeEditMenu(menu);

        // view
        menubar.add(menu = BasicActions.createViewMenu());
        viewPane.makeViewMenu(menu);

        // table
        menubar.add(menu = SwingUtil.createMenu(RESOURCES, "table"));
        tblsup.makeTableMenu(menu);

        // structure
        menubar.add(menu = BasicActions.createStructureMenu(true));
        viewPane.makeStructureMenu(menu);

        ((ViewPanel)viewPane.getMolPanel()).addViewToolsMenu(menubar);

        // help
        viewPane.addHelpMenu(menubar);

        // Restores the last saved frame size; showWindow later packs the frame and applies any
        // --geometry values.
        FrameSizer.setSize(this, viewPane.getUserSettings().getLastViewFrameSize());
    }

    /**
     * Only the major version appears in the title.
     */
    private static String getProductTitle() {
        return "MarvinView " + VersionInfo.getMajorVersion();
    }

    /**
     * Shared by both exception types caught in the file listener; ending the hourglass means a
     * failed open does not leave the pane in its busy state.
     */
    private void handleImportExceptions(String path, Exception ex) {
        viewPane.showErrorDialog(path + ": file cannot be opened\n" + ex.getMessage(), ex);
        viewPane.endHourglass();
    }

    /**
     * Builds a window synchronously on the event dispatch thread; the one-element array carries
     * the result out of the Runnable. Any exception, including interruption or one thrown by the
     * constructor, prints a trace and exits with status 1. invokeAndWait refuses to run on the
     * event thread itself, which is why openFileInNewWindow checks isDispatchThread first.
     */
    private static ViewApplication createInEDT(final int startAt, final int maxSize, final boolean shSmiles, final boolean shFields, final String[] incFields, final int maxCols, final int maxRows, final int vhtype) {
        final ViewApplication[] w = new ViewApplication[1];
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    w[0] = new ViewApplication(startAt, maxSize, shSmiles, shFields, incFields, maxCols, maxRows, vhtype);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        return w[0];
    }

    /**
     * Fills in text from the BasicActions resources and the command-key strokes for O, P and Q.
     */
    private void initActions() {
        SwingUtil.initAction(openAction, BasicActions.RESOURCES, "open", SwingUtil.getCommandKeyStroke(KeyEvent.VK_O));
        SwingUtil.initAction(printAction, BasicActions.RESOURCES, "print", SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
        SwingUtil.initAction(exitAction, BasicActions.RESOURCES, "exit", SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
    }
    
    /**
     * Normalized palette keys other than "other" and "empty", kept in the order they received atom
     * set indices: the entry at position k was given set k+1.
     */
    private List<String> colorKeys = null;

    /**
     * Does nothing unless both a tag and a palette are given. Each value is parsed as a color, and
     * an unparsable one falls back to black with a warning. "other" is bound to atom set 63 and
     * "empty" to set 0. Every other key takes the next index from 1 upward, in the iteration order
     * of stringPropertyNames, which is not specified and need not follow the order in the palette
     * file.
     */
    public void setColoring(String tagName, Properties colorProp) {
        if (tagName == null || colorProp == null) {
            return;
        }
        
        colorKeys = new ArrayList<String>();
        
        Iterator<String> e = colorProp.stringPropertyNames().iterator();
        while (e.hasNext()) {
            String key = e.next();
            String colorSt = colorProp.getProperty(key);
            Color color;
            try {
                color = ColorParser.parseColor(colorSt);
            } catch (IllegalArgumentException ex) {
                System.err.println("Unknown color string: \"" + colorSt +"\".");
                color = Color.black;
            }
            if (key.equals("other")) {
                viewPane.setAtomSetColor(63, color);
            } else if (key.equals("empty")) {
                viewPane.setAtomSetColor(0, color);
            } else {
                // index starts from 1 instead of 0!
                viewPane.setAtomSetColor(colorKeys.size() + 1, color);
                colorKeys.add(orderTokens(key, "/"));
            }
        }
    }
    
    /**
     * Sorts the delimiter-separated parts in ascending String order and joins them again; for
     * example "O/C/N" becomes "C/N/O". split treats the delimiter as a regular expression, and "/"
     * has no special meaning there.
     */
    private String orderTokens(String input, String delimiter) {
        String[] delimited = input.split(delimiter);
        List<String> toSort = new ArrayList<String>();
        for (String part : delimited) {
            toSort.add(part);
        }
        Collections.sort(toSort);

        return StringUtil.toSeparatedValues(toSort, delimiter);
    }
    
	public void windowOpened(WindowEvent e) {
	}

	/**
	 * The pane may veto the close; otherwise its exit handling runs, and the frame is hidden,
	 * disposed and unregistered. closeAll passes null, and the event argument is never read. When
	 * the last window goes, the macOS handler is detached and the JVM exits unless shouldExit was
	 * cleared.
	 */
	public void windowClosing(WindowEvent e) {
        if (viewPane != null) {
            if (viewPane.isExitCanceled()) {
                return;
            }
            viewPane.exit();
        }
        setVisible(false);
		dispose();
		viewWindows.remove(this);

		if (viewWindows.size() == 0) {
			if (aeh != null) {
				aeh.dispose();
			}
			if (shouldExit) {
				System.exit(0);
			}
		}
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

    /**
     * Returns an empty string when nothing is loaded and the file's name when a file is set. It
     * returns "STDIN" when a document source exists without a file, as after reading standard
     * input.
     */
    private String getInputName() {
        TableSupport tblsup = viewPane.getTableSupport();
        MDocSource dsrc = tblsup.getDocStorage().getDocSource();
        File f = viewPane.getFile();
        if (dsrc == null && f == null) {
            return "";
        }
        return (f != null) ? f.getName() : "STDIN";
    }

    /**
     * The result is the input name, " - " and the product title, or the product title alone when
     * getInputName returns an empty string.
     */
    private String getPreferredTitle() {
        StringBuilder sb = new StringBuilder(getInputName());
        if (sb.length() != 0) { sb.append(" - "); }
        sb.append(getProductTitle());
        return sb.toString();
    }

    /**
     * Reads the first document synchronously and sets the title. The rest of the stream then goes
     * to a new RealTimeMovieThread, which also becomes realTimeMovieThread. If the source yields
     * nothing, no thread starts. An IOException on this first read is shown in an error dialog.
     */
    private void readStreamRT(MDocSource dsrc) {
        try {
            MDocument doc = dsrc.nextDoc();
            if (doc != null) {
                File f = viewPane.getFile();
                if (f != null) {
                    setTitle(f.getName() + " - " + getProductTitle());
                } else {
                    setTitle(getProductTitle());
                }
                MDocStorage ds = new MDocStorage(1);
                ds.storeMainDoc(doc, 0);
                realTimeMovieThread = new RealTimeMovieThread(dsrc);
                realTimeMovieThread.start();
            }
        } catch (IOException ex) {
            viewPane.showErrorDialog("Read error after the first molecule: \n" + ex.getMessage(), ex);
        }
    }

    /**
     * stdinOpts is the text inside -{...} or -(...), or null for a plain "-".
     */
    private MolImporter createCmdLineMolImporter(InputStream stream, String stdinOpts) throws Exception {
        return new MolImporter(stream, stdinOpts);
    }

    /**
     * Returns null for a null name, so loadMolFiles then loads nothing. Real-time mode uses the
     * one-argument importer; otherwise this frame and a "Reading %p" message are passed. If no
     * file of that name is found, the name itself is read as structure text in the platform
     * default charset, so "mview c1ccccc1" can show a SMILES string. Other failures are rethrown
     * with the name in their message, and the last catch takes everything the more specific ones
     * do not.
     */
    private MolImporter createCmdLineMolImporter(String fileName, boolean realTime) throws Exception {
        if (fileName == null) {
            return null;
        }
        MolImporter mi = null;
        try {
            if (realTime) {
                mi = new MolImporter(fileName);
            } else {
                mi = new MolImporter(fileName, this, "Reading %p");
            }
            File file = mi.getFile();
            if (file != null) {
                // Recording the file on the pane lets getInputName and the window title show its
                // name.
                viewPane.setFile(file);
            }
            return mi;
        } catch (FileNotFoundException ex) {
            // try parsing string as a SMILES string
            try {
                return new MolImporter(new ByteArrayInputStream(fileName.getBytes()));
            } catch (IOException ioex) {
                throw new IOException(ex.getMessage() + "\n" + fileName.toString() + ": is not a valid SMILES structure", ioex);
            }
        } catch (LicenseException ex) {
            throw new Exception(fileName.toString() + ": " + ex.getMessage(), ex);
        } catch (MolFormatException ex) {
            throw new IOException(fileName.toString() + ": can not be imported.", ex);			
        } catch (Exception ex) {
            throw new Exception("Error: " + fileName + " is not a structure file.", ex);
        }
    }

    /**
     * Must run after argument parsing and before any window is built, since each constructor reads
     * both static fields. Giving only one of -t and -p prints an error and exits with status 1.
     * With both, the palette is loaded as a Properties file, and a file that cannot be found or
     * read also exits with status 1.
     */
    private static void initSdfColoring(String paletteFileName) {
        if (sdfColoringPropertyTag == null && paletteFileName != null) {
            System.err.println("Error: cannot specify palette file without property tag.\n --- Use -h for help.");
            System.exit(1);
        }
        if (sdfColoringPropertyTag != null && paletteFileName == null) {
            System.err.println("Error: cannot specify property tag without palette file.\n --- Use -h for help.");
            System.exit(1);
        }

        if (sdfColoringPropertyTag != null && paletteFileName != null) {
            sdfColoringProps = new Properties();
            try {
                sdfColoringProps.load(new FileInputStream(paletteFileName));
            } catch (FileNotFoundException e) {
                System.err.println("Error: cannot find palette file:" + paletteFileName);
                System.exit(1);
            } catch (IOException ioex) {
                System.err.println("Error during parse of palette file.");
                System.exit(1);
            }
        }
    }

    /**
     * Parses "WxH+X+Y" where each part is optional; fields not given stay at Integer.MIN_VALUE,
     * which showWindow treats as unset. "800x600+10+20" gives width 800, height 600, x 10 and y
     * 20; "800x600" leaves x and y unset; "+10+20" sets only x and y. A non-numeric part throws
     * NumberFormatException, and an empty string fails on charAt(0); main's catch turns either
     * into an option error.
     */
    private static Rectangle parseGeometry(String geometry) {
        Rectangle r = new Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        String geom = geometry.trim();
        int x = geom.indexOf('x');
        int p1 = geom.indexOf('+', x >= 0 ? x : 0);

        if (x >= 0) {
            if (x > 0) {
                r.width = Integer.parseInt(geom.substring(0, x));
            }

            String s = null;
            if (p1 > x + 1) {
                s = geom.substring(x + 1, p1);
            } else if (p1 < 0 && x < geom.length() - 1) {
                s = geom.substring(x + 1);
            }
            if (s != null) {
                r.height = Integer.parseInt(s);
            }
        }

        // Without an "x", a leading digit means the string is "X+Y", so x is read from index 0:
        // "10+20" gives x 10 and y 20. Otherwise p1 is moved past the "+" it points at.
        if (x < 0 && Character.isDigit(geom.charAt(0))) {
            p1 = 0;
        } else if (p1 >= 0) {
            ++p1;
        }
        
        if (p1 >= 0) {
            int p2 = geom.indexOf('+', p1);
            if (p2 > p1) {
                r.x = Integer.parseInt(geom.substring(p1, p2));
            } else if (p2 < 0 && p1 < geom.length()) {
                r.x = Integer.parseInt(geom.substring(p1));
            }

            // y is read only when something follows the second "+", so "+10+" sets x alone.
            if (p2 >= 0 && p2 < geom.length() - 1) {
                r.y = Integer.parseInt(geom.substring(p2 + 1));
            }
        }

        return r;
    }

    /**
     * Packs the window, then replaces width and height with any positive geometry values: width
     * 800 with height unset, on a packed 600x400 window, gives 800x400. An unset x or y centers
     * the window on the screen along that axis using the final size; a 1920-pixel-wide screen and
     * width 800 give x 560. The window is made visible last, at its final bounds.
     */
    private static void showWindow(Window win, Rectangle geometry) {
        win.pack();
        
        Rectangle geom = geometry;
        if (geom == null) {
            geom = new Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        
        Dimension size = win.getSize();

        int w = geom.width > 0 ? geom.width : size.width;
        int h = geom.height > 0 ? geom.height : size.height;
        if (w > 0 || h > 0) {
            win.setSize(size = new Dimension(w, h));
        }

        int x = geom.x;
        int y = geom.y;
        if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension scr = tk.getScreenSize();
            if (x == Integer.MIN_VALUE) {
                x = (scr.width - size.width) / 2;
            }
            if (y == Integer.MIN_VALUE) {
                y = (scr.height - size.height) / 2;
            }
        }
        win.setLocation(x, y);

        win.setVisible(true);
    }

    /**
     * Returns the recognized format of a file or null.
     */
    private String recognizeFormat(File file) {
        // Splits any options appended to the path and asks MFileFormatUtil for a format that
        // cannot be guessed from content when none is given. The file is then opened and
        // MolInputStream detects the format, reading through a ProgressMonitorInputStream so a
        // long examination can show a progress dialog over this frame. On an IOException the trace
        // is printed and null is returned.
        File f = file;
        String format = null;

        // check whether we have file options in filename
        String filename = f.getPath();
        String fileopts[] = MFileFormatUtil.splitFileAndOptions(filename);
        String fmtopts[];

        // When the path carries appended options, they are split into format and options, and the
        // bare file path is used for opening.
        if (fileopts[1] != null) {
            fmtopts = MFileFormatUtil.splitFormatAndOptions(fileopts[1]);
            f = new File(fileopts[0]);
        } else {
            fmtopts = new String[2];
        }

        if (fmtopts[0] == null) {
            fmtopts[0] = MFileFormatUtil.getUnguessableFormat(fileopts[0]);
        }

        MolInputStream mis = null;
        RandomAccessFile raf = null;
        try {
            mis = new MolInputStream(new FileInputStream(f), null, null, f.getPath());

            raf = new RandomAccessFile(f.getPath(), "r");
            FileInputStream fis = new FileInputStream(raf.getFD());
            ProgressMonitorInputStream pis = new ProgressMonitorInputStream(this, "Examining " + f.getPath(), fis);
            mis = new MolInputStream(new BufferedInputStream(pis), fmtopts[0], null, f.getPath());

            format = mis.getFormat();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        } finally {
            try {
                if (mis != null) { mis.close(); }
                if (raf != null) { raf.close(); }
            } catch (IOException e) { }
        }
        return format;
    }

    /**
     * Starts the program from command line.
     * 
     * @param args
     *            command line arguments
     */
    public static void main(String args[]) {
        // Outside Linux the system look and feel is tried, and any failure is ignored.
        if (!BasicEnvironment.isLinux()) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                    | UnsupportedLookAndFeelException ignore) {
            }
        }
        System.setProperty("beldetia.marvin.View.running", "true");

        String[] incFields = null;
        boolean shSmiles = false;
        boolean shFields = false;
        String stdinOpts = null;
        int startAt = STARTAT_DEFAULT;
        int maxSize = MAXSIZE_DEFAULT;
        int vRows = VROWS_DEFAULT;
        int vCols = VCOLS_DEFAULT;
        Rectangle geometry = null;
        int vhtype = 0;
        int debug = 0;
        boolean devel = false;
        double tabScale = -1.0;
        String paletteFileName = null;
        boolean realTime = false;
        boolean fromSTDIn = false;
        String fileName = null;

        // Options that take a value read args[++i], so a value absent at the end of the list
        // indexes past the array. Like a bad number, that error is caught below and exits with
        // status 1. Only the first non-option argument is kept as the file name.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            try {
                if (arg.startsWith("--")) { // multiple character options
                    if (arg.equals("--help")) {
                        System.out.print(help);
                        System.out.flush();
                        return;
                    } else if (arg.equals("--debug")) {
                        debug++;
                    } else if (arg.equals("--devel")) {
                        devel = true;
                    } else if (arg.equalsIgnoreCase("--geometry")) {
                        // WxH+X+Y
                        geometry = parseGeometry(args[++i]);
                    } else if (arg.equalsIgnoreCase("--gridbag")) {
                        vhtype = 1;
                    } else if (arg.equalsIgnoreCase("--spreadsheet")) {
                        vhtype = 2;
                    } else if (arg.equalsIgnoreCase("--tabscale")) {
                        String s = args[++i];
                        if (s.equals("uniform")) {
                            tabScale = 26.4;
                        } else {
                            try {
                                tabScale = Double.valueOf(s);
                            } catch (NumberFormatException ex) {
                                System.err.println("Error in option --tabScale: value can only be a number or \"uniform\"");
                                System.exit(1);
                            }
                        }
                    } else if (arg.equals("--real-time")) {
                        realTime = true;
                    } else if (arg.equals("--disposeonexit")) {
						shouldExit = false;
					} else if(arg.equals("--desktoplauncher")) {
						// ignore this option
					} else {
						System.err.println("WARNING: Unknown option " + arg + " --- Use -h for help.");
					}
				} else { // single character flags
					// "-" and "-{opts}" or "-(opts)" read standard input; the text between the
					// brackets becomes stdinOpts, so "-{sdf}" gives "sdf".
					if (arg.equals("-")) {
						fromSTDIn = true;
					} else if (arg.startsWith("-(") && arg.endsWith(")") 
							|| arg.startsWith("-{") && arg.endsWith("}")) { //syntax: -{stdinopts}
						fromSTDIn = true;
						stdinOpts = arg.substring(2, arg.length()-1);
					} else if (arg.startsWith("-")) {
						// Single-letter flags can be combined. "-Sc 2" turns on SMILES display and
						// then reads the column count from the next argument, because nothing
						// follows "c". Setting j to arg.length() ends this loop once a flag has
						// used the rest of the argument.
						for (int j = 1; j < arg.length(); j++) {
							char c = arg.charAt(j);
							switch (c) {
								case 'h': {
									System.out.println(help);
									return;
								}

								case 'S':
									shSmiles = true;
									break;

								case 't':
									// At least two characters must follow the letter, so "-tPPL"
									// uses "PPL" inline while both "-tX" and "-t" take the next
									// argument.
									if (arg.length() > j + 2) {
										sdfColoringPropertyTag = arg.substring(j + 1);
										j = arg.length();
									} else {
										sdfColoringPropertyTag = args[++i];
									}
									break;

								case 'p':
									if (arg.length() > j + 2) {
										paletteFileName = arg.substring(j + 1);
										j = arg.length();
									} else {
										paletteFileName = args[++i];
									}
									break;
								case 'f': {
									// The field list is the rest of the argument or, when that is
									// empty, the next argument. "ID:name:stock" yields three
									// names, and StringTokenizer skips empty tokens, so "a::b"
									// yields two. "all" leaves incFields null, and fields are
									// shown either way.
									String s = arg.substring(j + 1);
									j = arg.length();
									if (s.equals("")) {
										s = args[++i];
									}
									if (!s.equals("all")) {
										StringTokenizer st = new StringTokenizer(s, ":");
										int n = st.countTokens();
										incFields = new String[n];
										for (int t = 0; t < n; t++) {
											incFields[t] = st.nextToken();
										}
									}
									shFields = true;
									break;
								}
								case 's':
									// isArgumentParseable decides whether digits follow the
									// letter: "-n500" uses 500 inline and "-n 500" reads the next
									// argument. "-nS" takes the number from the next argument and
									// still processes "S" as a flag, since j is not moved.
									if (isArgumentParseable(arg, j)) {
										startAt = Integer.parseInt(arg.substring(j + 1));
										j = arg.length();
									} else {
										startAt = Integer.parseInt(args[++i]);
									}
									break;
								case 'n':
									if (isArgumentParseable(arg, j)) {
										maxSize = Integer.parseInt(arg.substring(j + 1));
										j = arg.length();
									} else {
										maxSize = Integer.parseInt(args[++i]);
									}
									break;
								case 'c':
									if (isArgumentParseable(arg, j)) {
										vCols = Integer.parseInt(arg.substring(j + 1));
										j = arg.length();
									} else {
										vCols = Integer.parseInt(args[++i]);
									}
									break;
								case 'r':
									if (isArgumentParseable(arg, j)) {
										vRows = Integer.parseInt(arg.substring(j + 1));
										j = arg.length();
									} else {
										vRows = Integer.parseInt(args[++i]);
									}
									break;
								default: {
									// An unknown letter only prints a warning; the remaining
									// letters of the argument are still processed.
									System.err.println("WARNING: Error in option " + arg + " --- Use -h for help.");
								}
							}
						}
					} else {
						// file name
						if (fileName == null) {
							fileName = arg;
						}
					}
				}
			} catch (Throwable e) {
				System.err.println("Error in option: " + arg + " --- Use -h for help.");
				if (debug != 0) {
					e.printStackTrace();
				}
				System.exit(1);
			}
		}

		// Runs before the window is built, because the constructor hands the coloring fields to
		// the table.
		initSdfColoring(paletteFileName);

		// The window is built on the event thread, while the rest of this setup continues on the
		// main thread.
		final ViewApplication w = createInEDT(startAt, maxSize, shSmiles, shFields, incFields, vCols, vRows, vhtype);

		w.viewPane.setTabScale(tabScale);
		w.viewPane.setDebug(debug);
		w.viewPane.setExperimentalEnabled(devel);

        // A name delivered by a macOS open event counts only when the command line named no file;
        // either way the pending name is consumed here.
        if (fileWaittingForDisplay != null) {
            if (fileName == null) {
                fileName = fileWaittingForDisplay;
            }
            fileWaittingForDisplay = null;
        }
		// hasInitalized is already true if openFile has loaded a file into this window in the
		// meantime, and then the command-line input is skipped.
		final Throwable ex = !w.hasInitalized ? w.loadMolFiles(fileName, fromSTDIn, stdinOpts, realTime) : null;
		
		final Rectangle fgeometry = geometry;
		// Title, packing, placement and any load error dialog are handled on the event thread
		// after loadMolFiles has returned.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				w.setTitle(w.getPreferredTitle());
				showWindow(w, fgeometry);
				if (ex != null) {
					SwingErrorDisplay error = new SwingErrorDisplay(w);
					error.error(ex);
				}
			}
		});
	}

    /**
     * Returns true if arguments are parseable into integer.
     * 
     * @param arg
     *            String array that stores arguments.
     * @param j
     *            index for argument
     * @return true if arguments are parseable, otherwise false
     */
    private static boolean isArgumentParseable(String arg, int j) {
        // Returns true only when at least one character follows position j and all of them parse
        // as an int. ("-n500", 1) gives true, while ("-n", 1) and ("-nS", 1) give false. A failed
        // parse is logged through the Marvin logger's throwing call.
        if (arg.length() > j + 1) {
            try {
                Integer.parseInt(arg.substring(j + 1));
            } catch (NumberFormatException nfe) {
                java.util.logging.Logger ml = MarvinLogger.getMarvinLogger();
                ml.throwing("ViewApplication", "isArgumentParseable", nfe);
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Set as soon as loadMolFiles begins, before anything is read; openFile uses it to decide
     * whether this window can take a file now or must leave it in fileWaittingForDisplay.
     */
    private boolean hasInitalized = false;

    /**
     * Loads the molecules from the given file or from the standard input.
     * 
     * @return the error that occurred, or null
     */
    private Throwable loadMolFiles(String fileName, boolean fromSTDIn, String stdinOpts, boolean realTime) {
		// Chooses standard input or the named file, then either starts a real-time stream or loads
		// the table through TableSupport.startNow. Errors are returned, not thrown, and callers
		// show them once the window is visible; an InvocationTargetException is unwrapped to its
		// cause. A null fileName without fromSTDIn gives no importer and no error, so the window
		// stays empty.
		hasInitalized = true;
        MolImporter mi = null;
        Throwable ex = null;
        try {
			if (fromSTDIn) {
				mi = createCmdLineMolImporter(System.in, stdinOpts);
			} else {
				mi = createCmdLineMolImporter(fileName, realTime);
			}
        } catch (Exception e) {
            ex = e;
        }
        if (mi != null) {
			if (realTime) {
				readStreamRT(mi);
			} else {
				TableSupport tblsup = viewPane.getTableSupport();
                try {
                    tblsup.startNow(mi, getInputName());
                } catch (InterruptedException e) {
                    ex = e;
                } catch (InvocationTargetException e) {
                    ex = e.getTargetException();
                }
			}
		}
        return ex;
    }

    /**
     * With exactly one window: if its first molecule is non-empty, the file opens in a new window.
     * If that window is empty and has not started loading, the name is left for main. If it is
     * empty but has loaded before, it takes the file directly, and any error is shown later on the
     * event thread. With no windows the name is parked; with several, a new window opens.
     */
    private static void openFile(String filename) {
        if (viewWindows.size() == 1) {
            ViewApplication w = viewWindows.get(0);
            Molecule m = w.viewPane.getM(0);
            if (m != null && !m.isEmpty()) {
                openFileInNewWindow(filename);
            } else {
                if (!w.hasInitalized) {
                    fileWaittingForDisplay = filename;
                } else {
                    // open in the current window
                    Throwable ex = w.loadMolFiles(filename, false, null, false);
                    if (ex != null) {
                        final Throwable fex = ex;
                        final ViewApplication fw = w;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                SwingErrorDisplay error = new SwingErrorDisplay(fw);
                                error.error(fex);
                            }
                        });
                    }
                }
                // The title is refreshed even when the file was only parked.
                w.setTitle(w.getPreferredTitle());
            }
        } else if (viewWindows.size() == 0) {
            fileWaittingForDisplay = filename;
        } else {
            openFileInNewWindow(filename);
        }
    }

    /**
     * Creates a window with default options, through createInEDT when called off the event thread
     * and directly when on it. Tab scale, debug and experimental settings are reset to main's
     * defaults. Showing follows the same split: queued when off the event thread, immediate when
     * on it. With no geometry, the packed window is centered on the screen.
     */
    private static void openFileInNewWindow(final String filename) {
        final ViewApplication w;
        if (!EventQueue.isDispatchThread()) {
            w = createInEDT(STARTAT_DEFAULT, MAXSIZE_DEFAULT, false /* shSmiles */, false /* shFields */, null /* incFields */, VCOLS_DEFAULT, VROWS_DEFAULT, 0 /* vhtype */);
        } else {
            w = new ViewApplication(STARTAT_DEFAULT, MAXSIZE_DEFAULT, false /* shSmiles */, false /* shFields */, null /* incFields */, VCOLS_DEFAULT, VROWS_DEFAULT, 0 /* vhtype */);
        }

        w.viewPane.setTabScale(-1.0);
        w.viewPane.setDebug(0);
        w.viewPane.setExperimentalEnabled(false);
        final Throwable ex = w.loadMolFiles(filename, false, null, false);
        Rectangle fgeometry = null;
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    w.setTitle(w.getPreferredTitle());
                    showWindow(w, fgeometry);
                    if (ex != null) {
                        SwingErrorDisplay error = new SwingErrorDisplay(w);
                        error.error(ex);
                    }
                }
            });
        } else {
            w.setTitle(w.getPreferredTitle());
            showWindow(w, fgeometry);
            if (ex != null) {
                SwingErrorDisplay error = new SwingErrorDisplay(w);
                error.error(ex);
            }
        }
    }

    /**
     * First asks every window whether exit is canceled, and returns without closing anything if
     * any says so. Only then are all windows closed from last to first. The backward loop is
     * needed because windowClosing removes each window from viewWindows, which would shift the
     * indices of a forward loop.
     */
    private static void closeAll() {
        for (int i = viewWindows.size() - 1; i >= 0; --i) {
            ViewApplication w = viewWindows.elementAt(i);
            if (w.viewPane.isExitCanceled()) {
                return;
            }
        }
        for (int i = viewWindows.size() - 1; i >= 0; --i) {
            ViewApplication w = viewWindows.elementAt(i);
            w.windowClosing(null);
        }
    }

    static {
        // fix marvin style menu for MacOS
        String jver = System.getProperty("java.version");
        // Chooses the property key by whether java.version starts with "1.3", the same test the
        // constructor uses when deciding on the Exit item.
        System.setProperty(jver.startsWith("1.3") ? "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar", "true");

        ResourceBundle rc = null;
        try {
            // If this class's bundle cannot be found, a message is printed and the JVM exits with
            // status 1.
            rc = MarvinPane.getResourceBundle(ViewApplication.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("properties file not found");
            System.exit(1);
        }

        RESOURCES = rc;

        // Created once when the class loads; it stays null on systems other than macOS.
        aeh = AppEventHandler.getDefaultAppEventHandler();

    }
}
