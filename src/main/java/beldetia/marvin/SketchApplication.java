/*
 * Runs a desktop molecule-sketching application in which each window is a JFrame holding one
 * MSketchPane, with all open windows kept in a shared static list. main parses command-line
 * options, shows a splash screen and builds one window per structure argument: a file, a
 * directory, another string, or standard input. Each window is sized and shown later on the Swing
 * event thread. Closing goes through close(): the pane may veto it, OLE mode may write the
 * document to standard output, and closing the last window ends the process. On macOS, open-file
 * and quit events from the operating system are routed to the same window-handling methods.
 */
package beldetia.marvin;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.MSketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.SplashScreenUtils;

import com.beldetia.version.VersionInfo;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * One top-level window. It handles its own window events, the "close" action command and the
 * "file" property changes of its pane.
 */
public
class SketchApplication extends JFrame implements WindowListener,
                                                  ActionListener, PropertyChangeListener
{

    private static final long serialVersionUID = 1L;
    /**
     * Loaded once in the static initializer, which exits the process with status 1 if the bundle
     * is missing. Supplies labels and keystrokes for the actions and menus added here.
     */
    private static final ResourceBundle RESOURCES;
    /**
     * Each constructor adds its window here and close() removes it. When the list becomes empty,
     * close() exits the process. The order matters: openFileInNewWindow copies settings from the
     * last element, and exitAction walks the list from the end.
     */
    private static Vector<SketchApplication> sketchWindows = new Vector<SketchApplication>();

    private MSketchPane sketchPane;
    /**
     * Set by main0 only for --serialize. It is used only by the window that closes last.
     */
    private String outSerName;

    /**
     * Markers that bracket the MRV text printed to standard output when the user agrees to update
     * the OLE object.
     */
    private static final String BEGIN_DATA = "<BEGIN_MARVIN_OLE_DATA>";
    private static final String END_DATA = "<END_MARVIN_OLE_DATA>";
    /**
     * Markers that bracket the canonical path of the EMF image file printed after the data.
     */
    private static final String BEGIN_IMAGE_PATH = "<BEGIN_MARVIN_OLE_IMAGE_PATH>";
    private static final String END_IMAGE_PATH = "<END_MARVIN_OLE_IMAGE_PATH>";

    /**
     * Set by --olemode before any window is built. It turns off exit confirmation and ini saving,
     * keeps file names out of the title, and enables the update prompt in close().
     */
    private static boolean isOleMode = false;


    /**
     * Queued with invokeLater so that sizing, centering and showing run on the event thread after
     * the window has been built. The same step closes the splash screen.
     */
    private static class ShowWindow implements Runnable
    {
        private JFrame win;
        private Dimension userDim;
        ShowWindow(JFrame w, Dimension size)
        {
            win = w;
            userDim = size;
        }

        public void run()
        {
            FrameSizer.setSize(win, userDim);
            // Passing null centers the frame on the screen. This must come after sizing so that
            // the final size is the one centered.
            win.setLocationRelativeTo(null);
            
            MarvinSplashScreen.disposeSplash();

            win.setVisible(true);
        }
    }

    static {
        // Java 1.3 uses a different key for the screen menu bar property. customizeMenuBar reads
        // back the same key to decide whether to add an exit item.
        String jver = System.getProperty("java.version");
        System.setProperty(jver.startsWith("1.3") ?
                           "com.apple.macos.useScreenMenuBar" :
                           "apple.laf.useScreenMenuBar",
                           "true");

        ResourceBundle rc = null;
        try {
            rc =
                MarvinPane.getResourceBundle(SketchApplication.class.getName());
        }
        catch (MissingResourceException ex) {
            System.err.println("Sketch.properties not found");
            System.exit(1);
        }
        RESOURCES = rc;
        // Stays null on systems other than macOS, or when the helper cannot be created.
        appEventHandler = AppEventHandler.getDefaultAppEventHandler();
        Environment.installPlasticLookAndFeel(false);
        
        // Null means no open-file request is waiting for a window.
        fileWaittingForDisplay = null;
    }

    /**
     * Turns macOS application events into static calls. "apple.OpenFile" carries a path string
     * that goes to openFile, and "apple.Quit" closes every window through closeAll.
     */
    private static class AppEventHandler implements PropertyChangeListener
    {
        private OSXHelper helper;
        
        /**
         * Returns null except on macOS, and also when creating the helper throws. In that case the
         * exception text goes to standard error.
         */
        public static AppEventHandler getDefaultAppEventHandler()
        {
            if (BasicEnvironment.isMacOs())
            {
                try
                {
                    OSXHelper osxHelper = OSXHelper.getNewInstance();
                    return new AppEventHandler(osxHelper);
                }
                catch (Exception e)
                {
                    System.err.println(e.toString());
                }
            }
            return null;
        }
        
        private AppEventHandler(OSXHelper helper)
        {
            this.helper = helper;
            if (helper != null)
            {
                helper.addListener(this);
            }
        }
        
        public void propertyChange(PropertyChangeEvent ev)
        {
            String name = ev.getPropertyName();
            if (name.equals("apple.OpenFile"))
            {
                openFile((String)ev.getNewValue());
            }
            else if (name.equals("apple.Quit"))
            {
                closeAll();
            }
        }
        
        /**
         * Detaches this listener from the helper. close() calls it just before the process exits.
         */
        public void dispose()
        {
            if (helper != null)
            {
                helper.removeListener(this);
            }
        }
    }
    
    private static AppEventHandler appEventHandler;
    /**
     * Holds a path received by openFile while no window exists yet. main0 later appends it to its
     * structure list and clears it.
     */
    private static String fileWaittingForDisplay;

    /**
     * Opens an empty window that takes this pane's user settings, experimental flag and last frame
     * size. Showing is deferred to the event thread.
     */
    private final Action newWindowAction
        = new AbstractAction() {
               private static final long serialVersionUID = 1L;

               public void actionPerformed(ActionEvent ev)
               {
                   SketchApplication w =
                       new SketchApplication(null,
                                             sketchPane.getUserSettings(),
                                             sketchPane.isExperimentalEnabled());
                   SwingUtilities.invokeLater(
                       new ShowWindow(w,
                                      sketchPane.getUserSettings().getLastSketchFrameSize()));
               }
           };

    /**
     * The first pass asks every window, newest first, whether exit is canceled, and stops at the
     * first refusal, so no window closes unless all agree. The second pass closes them newest
     * first. Closing the last one ends the process inside close().
     */
    private final Action exitAction
        = new AbstractAction() {
               private static final long serialVersionUID = 1L;
               public void actionPerformed(ActionEvent ev)
               {
                   for (int i = sketchWindows.size()-1; i >= 0; i--) {
                       SketchApplication w = sketchWindows.elementAt(i);
                       if (w.sketchPane.isExitCanceled()) {
                           return;
                       }
                   }
                   for (int i = sketchWindows.size()-1; i >= 0; i--) {
                       SketchApplication w = sketchWindows.elementAt(i);
                       w.close();
                   }
               }
           };


    /**
     * With a serialized state file name, the pane is restored from that file, and the process
     * exits with status 1 if that fails. Otherwise a fresh pane is built from the given settings
     * and experimental flag. In both cases the pane's menu bar ends up on the frame.
     */
    private SketchApplication(String inSerName, UserSettings settings, boolean devel)
    {
        LicenseHandler.getInstance().
            setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");

        // Must run before customizeMenuBar, which puts newWindowAction and exitAction into the
        // menus.
        initActions();

        sketchWindows.addElement(this);
        setTitle(getProductTitle());
        // With DO_NOTHING_ON_CLOSE, the close button only reaches windowClosing and then close().
        // close() can refuse, and the window stays open.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(this);

        if (inSerName != null) {
            sketchPane = loadBeanState(inSerName);
            if (sketchPane == null) {
                System.exit(1);
            }
        }
        else {
			Environment.setSkinEnabled(true);
			sketchPane = new MSketchPane(settings);
			sketchPane.setExperimentalEnabled(devel);
			if (isOleMode)
			{
				sketchPane.setConfirmExit(false);
			}
			sketchPane.setSaveIniEnabled(!isOleMode);
        }

        setContentPane(sketchPane);
        sketchPane.addActionListener(this);
        sketchPane.addPropertyChangeListener(this);

        // A restored pane already had its menu bar moved to the frame by loadBeanState, so only
        // freshly built panes get the extra File menu items.
        if (inSerName == null) {
            JMenuBar menubar = sketchPane.getJMenuBar();
            customizeMenuBar(menubar);
            sketchPane.setJMenuBar(null);
            setJMenuBar(menubar);
        }

        // Each time the pane replaces its menu bar, the same customization is applied again, the
        // bar is moved onto the frame, and validate() lays the frame out again.
        sketchPane.addMenuBarChangeListener(new MenuBarChangeListener() {
                public void menuBarChanged(JMenuBar menubar)
                {
                    customizeMenuBar(menubar);
                    setJMenuBar(menubar);
                    validate();
                }
            });

        URL u = getClass().getResource("/com/beldetia/icons/products/marvinsketch24.png");
        Image img = new ImageIcon(u).getImage();
        this.setIconImage(img);
    }


    private static String getProductTitle()
    {
        return "MarvinSketch " + VersionInfo.getMajorVersion();
    }


    /**
     * Treats the first menu as the File menu. An item whose command is "new" is replaced by a
     * submenu that holds that item, relabeled from the "clearDesk" resource, plus a new-window
     * item. An exit item is appended when none exists, unless this is a Mac with the screen menu
     * bar property set to "true". An empty or null bar is left untouched.
     */
    private void customizeMenuBar(JMenuBar menubar)
    {
        if (menubar == null || menubar.getMenuCount() == 0) {
            return;
        }
        boolean ismac = System.getProperty("os.name").indexOf("Mac") >= 0;
        String jver = System.getProperty("java.version");

        String macmenu = System.getProperty(jver.startsWith("1.3") ?
                                            "com.apple.macos.useScreenMenuBar" :
                                            "apple.laf.useScreenMenuBar");

        JMenu filemenu = menubar.getMenu(0);
        filemenu.setSelected(true);
        filemenu.setSelected(false);
        boolean hasExit = false;
        for (int j=0; j < filemenu.getItemCount(); j++) {
            JMenuItem mi;
            // JMenu.getItem returns null for entries that are not menu items, such as separators,
            // so those are skipped.
            if ((mi = filemenu.getItem(j)) != null) {
                String cmd = mi.getActionCommand();

                if (cmd.equals("new")) {
                    filemenu.remove(j);
                    JMenu newMenu = SwingUtil.createMenu(RESOURCES, "new");
                    filemenu.insert(newMenu, j);
                    newMenu.add(mi);
                    SwingUtil.initButton(mi, RESOURCES, "clearDesk");
                    newMenu.add(new JMenuItem(newWindowAction));
                }
                else if (cmd.equals("exit")) {
                    hasExit = true;
                }
            }
        }

        // Example: on Windows with no "exit" item, a separator and the exit item are added. On a
        // Mac, where the static initializer set the property to "true", nothing is added.
        if (!hasExit && (!ismac || macmenu == null || !macmenu.equals("true"))){
            filemenu.addSeparator();
            JMenuItem mi;
            filemenu.add(mi=new JMenuItem(exitAction));
            mi.setActionCommand("exit");
        }
    }


    private void initActions()
    {
        SwingUtil.initAction(exitAction, RESOURCES, "exit",
                             SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
        SwingUtil.initAction(newWindowAction, RESOURCES, "newWindow",
                             SwingUtil.getCommandKeyStroke(KeyEvent.VK_N));
    }


    /**
     * With exactly one window showing an empty molecule, the file is loaded into that window. With
     * no window yet, the path is queued for main0. In every other case a new window opens.
     */
    private static void openFile(String filename) {
        if (sketchWindows.size() == 1) {
            SketchApplication w = sketchWindows.get(0);
            if (w.sketchPane.getMol().isEmpty()) {
                w.sketchPane.setMol(filename);
            } else {
                openFileInNewWindow(filename);
            }
        }
        else if (sketchWindows.size() == 0) {
        	fileWaittingForDisplay = filename;
        }
        else {
            openFileInNewWindow(filename);
        }
    }
    
    /**
     * Callers invoke this only when at least one window exists. The new window copies settings
     * from the most recently added window. The file is loaded right away, while showing waits for
     * the event thread.
     */
    private static void openFileInNewWindow(String filename) {
        int lastIndex = sketchWindows.size() - 1;
        SketchApplication pw = sketchWindows.get(lastIndex);
        SketchApplication w =
            new SketchApplication(null,
                                  pw.sketchPane.getUserSettings(),
                                  pw.sketchPane.isExperimentalEnabled());
        SwingUtilities.invokeLater(
            new ShowWindow(w,
                           pw.sketchPane.getUserSettings().getLastSketchFrameSize()));
        w.sketchPane.setMol(new File(filename), null);
    }

    /**
     * Closes windows from the front of the list and stops at the first one that refuses. Closing
     * the last window exits the process, so a full pass normally never returns. The remove only
     * acts if close() left the window in the list.
     */
    private static void closeAll()
    {
        while (sketchWindows.size() > 0) {
            SketchApplication w = sketchWindows.get(0);
            if (!w.close()) {
                break;
            }
            if (sketchWindows.indexOf(w) > -1) {
                sketchWindows.remove(w);
            }
        }
    }


    /**
     * Returns false with no other effect when the pane cancels the exit. Otherwise the window is
     * hidden, disposed and unregistered, and true is returned unless this was the last window.
     */
    private boolean close()
    {
        if (sketchPane.isExitCanceled()) {
            return false;
        }
        
        // Only a modified document in OLE mode triggers the prompt. If the EMF image cannot be
        // written, a message goes to standard error but the window still closes.
        if (isOleMode && sketchPane.isLoadedMolModified())
        {
            int r = 0;
            r = JOptionPane.showConfirmDialog(this, 
                    "Would you like to update the Marvin OLE object?","Update Marvin OLE", 
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (r == JOptionPane.YES_OPTION)
            {
            	System.out.print(BEGIN_DATA + sketchPane.getMol("mrv") + END_DATA);
                try
                {
                    File tempfile = createImageTempFile();
                    System.out.print(BEGIN_IMAGE_PATH + tempfile.getCanonicalPath() + END_IMAGE_PATH);
                }
                catch (Exception e)
                {
                    System.err.println("Cannot create temporary file");
                }
            }
        }
        
        sketchPane.exit();

        setVisible(false);
        dispose();
        sketchWindows.remove(this);

        // On the last window, the pane is serialized when requested, after this frame is detached
        // as its listener. The exit status is 1 only if saving failed.
        if (sketchWindows.size() == 0) {
            boolean success = true;
            if (outSerName != null) {
                sketchPane.removeActionListener(this);
                sketchPane.removePropertyChangeListener(this);
                success = saveBeanState(outSerName);
            }
            if (appEventHandler != null)
            {
                appEventHandler.dispose();
            }
            System.exit(success ? 0 : 1);
        }
        return true;
    }


    public void windowOpened(WindowEvent ev) {}
    public void windowClosed(WindowEvent ev) {}

    public void windowClosing(WindowEvent ev) // called if close button is pressed
    {
        close();
    }

    public void windowIconified(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowActivated(WindowEvent ev) {}
    public void windowDeactivated(WindowEvent ev) {}
    /**
     * Only the "close" command from the pane is handled here. Other commands, and a null command,
     * are ignored.
     */
    public void actionPerformed(ActionEvent ev)
    {
        String cmd = ev.getActionCommand();
        if (cmd != null && cmd.equals("close")) {
            close();
        }
    }

    public void propertyChange(PropertyChangeEvent ev)
    {
        String name = ev.getPropertyName();

        // Example: opening "a.mol" gives the title "a.mol - " followed by the product title. In
        // OLE mode, or when the file is null, only the product title is shown.
        if (name.equals("file")) {
            File f = (File)ev.getNewValue();
            if (f != null) {
            	if (!isOleMode)
            	{
                    setTitle(f.getName() + " - " + getProductTitle());
            	}
            	else
            	{
            		setTitle(getProductTitle());
            	}
            }
            else {
                setTitle(getProductTitle());
            }
        }
    }


    /**
     * The frame's menu bar is moved back into the pane while an MSketch wrapper is written, then
     * moved back to the frame. Any exception prints a stack trace and returns false.
     */
    private boolean saveBeanState(String fname)
    {
    	try {
    		FileOutputStream out = new FileOutputStream(fname);
    		ObjectOutputStream oos = new ObjectOutputStream(out);

    		JMenuBar menubar = getJMenuBar();
    		sketchPane.setJMenuBar(menubar);
    		setJMenuBar(null);
    		oos.writeObject(new MSketch(sketchPane));
    		setJMenuBar(menubar);
    		sketchPane.setJMenuBar(null);
    		out.close();
    		return true;
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		return false;
    	}
    }


    /**
     * Accepts either an MSketch wrapper or a bare MSketchPane, and moves the restored menu bar
     * onto the frame. A missing file prints a message, and any other failure prints a stack trace.
     * Both return null, which makes the constructor exit with status 1.
     */
    private MSketchPane loadBeanState(String fname)
    {
    	try {
    		FileInputStream in = new FileInputStream(fname);
    		ObjectInputStream ois = new ObjectInputStream(in);
    		Object o = ois.readObject();
    		ois.close();

    		MSketchPane newPane;
    		if (o instanceof MSketch) {
    			newPane = ((MSketch)o).getMSketchPane();
    		} else if (o instanceof MSketchPane) {
    			newPane = (MSketchPane)o;
    		} else {
    			System.err.println("Cannot deserialize " + o);
    			return null;
    		}

    		setJMenuBar(newPane.getJMenuBar());
    		newPane.setJMenuBar(null);
    		return newPane;
    	} catch (FileNotFoundException ex) {
    		System.err.println(fname + " not found");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return null;
    }

    /**
     * Prints the usage text to standard output.
     */
    private static void printHelp()
    {
	String strhelp = "MarvinSketch " + MarvinPane.VERSION + ", (C) 2000-2016 Acme Molecular Ltd.\n" + 
                 "Licenses of additionally used third party programs can be found in license.html\n" +
                 "Online version: http://www.acme-molecular.example/marvin/license.html \n" +
                 "Usage: msketch [options] [files or URLs...]\n" + 
                 "Options:\n" +
                 "-h  --help     this help message\n" +
                 
                 "-              import a structure from standard input\n" +
                 "--debug        debug mode\n" +
                 "--serialize    write state into the file MarvinSketch.ser at exit\n" +
                 "--deserialize  read state from the file MarvinSketch.ser at start\n" +
                 "--imageImportServiceURL=[URL]\tspecifies the URL of an image import service for the Sketcher to use.";

        System.out.println(strhelp);
    }


    /**
     * The static initializer has already run, so on systems other than Linux the system look and
     * feel replaces the one then in effect. Failures are ignored. Help is checked here so that
     * asking for help shows no splash screen.
     */
    public static void main(String[] args)
    {
        if (!BasicEnvironment.isLinux()) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (ClassNotFoundException e) {
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			} catch (UnsupportedLookAndFeelException e) {
			}
		}

        for (String arg : args) {
            if (arg.equals("-h") || arg.equals("--help")) {
                printHelp();
                return;
            }
        }
        
        main0(args);
    }

    private static void main0(String[] args)
    {
        // The "splash" property is used only when it resolves as a class resource and does not
        // name the blue image. Otherwise the built-in image is used. A name ending in the red
        // image selects the .NET product variant with its own image.
        String splashScreenPath = System.getProperty("splash");
        if(splashScreenPath == null || splashScreenPath.endsWith("sketch-splash-blue.jpg") ||
           SketchApplication.class.getResource(splashScreenPath) == null)
        {
            splashScreenPath = "/com/beldetia/images/splashscreens/marvinsketch.png";
        }
        
        if(splashScreenPath.endsWith("sketch-splash-red.jpg"))
        {

        	SplashScreenUtils.showSplashScreen(SplashScreenUtils.Product.MarvinSketch_NET,
        			SketchApplication.class.getResource("/com/beldetia/images/splashscreens/marvinsketch_dotnet.png"));
        }
        else
        {

            SplashScreenUtils.showSplashScreen(SplashScreenUtils.Product.MarvinSketch, 
                    SketchApplication.class.getResource(splashScreenPath));
        }


        // Collects one entry per window: a path or string, "-" for standard input, or "" for an
        // empty window.
        Vector<String> molstrs = new Vector<String>();
        int         debug = 0;
        boolean     devel = false;
        String       inSerName = null;
        String      outSerName = null;
        String        stdinOpts = null;
        String imageImportServiceURL = null;
        
        for (String arg : args) {
            if (arg.startsWith("--")) {
                if (arg.equals("--help")) {
                    printHelp();
                    return;
                }
                if (arg.equals("--debug")) {
                    // Counts repeats, so "--debug --debug" gives debug level 2.
                    debug++;
                }
                else if (arg.equals("--serialize")) {
                    // A relative file name, so it is resolved against the current working
                    // directory. The same fixed name is used for --deserialize.
                    outSerName = "MarvinSketch.ser";
                }
                else if (arg.equals("--deserialize")) {
                    inSerName = "MarvinSketch.ser";
                }
                else if (arg.equals("--devel")) {
                    devel = true;
                }
                else if (arg.equals("--desktoplauncher")) {
                    // accepted, nothing to do
                }
                else if (arg.equals("--olemode")) {
                    isOleMode = true;
                }
                else if (arg.startsWith("--imageImportServiceURL=")){
                	String url = arg.trim().substring(24);
                	if (!url.startsWith("http://") && !url.startsWith("https://")){
                		url = "http://"+url;
                	}
                	if (!url.trim().equals("http://")){
                		imageImportServiceURL = url;
                	}
				}
                else {
                    System.err.println("WARNING: Unknown option " + arg);
                }
            }
            else
            if (arg.equals("-")) {
                // "-(abc)" or "-{abc}" also reads standard input and passes "abc" as importer
                // options. If several are given, the last options win.
                molstrs.addElement("-");
            }
            else if ((arg.startsWith("-(") && arg.endsWith(")")) ||
                     (arg.startsWith("-{") && arg.endsWith("}"))) {
                       // standard input with importer options
                molstrs.addElement("-");
                stdinOpts = arg.substring(2, arg.length()-1);
            }
            else if (arg.startsWith("-")) {
                // Each character is warned about separately, so "-xy" gives warnings for -x and
                // -y.
                for (int j=1; j < arg.length(); j++) {
                    System.err.println("WARNING: Unknown option -" +
                                       arg.charAt(j));
                }
            }
            else {
                molstrs.addElement(arg);
            }
        }
        
        // An open-file request that arrived from the operating system before any window existed
        // becomes one more window.
        if (fileWaittingForDisplay != null)
        {
        	molstrs.addElement(fileWaittingForDisplay);
        	fileWaittingForDisplay = null;
        }
        
        // With no structure arguments, one empty window opens.
        if (molstrs.size() == 0) {
            molstrs.addElement("");
        }

        // One settings object is passed to every window built in this launch.
        UserSettings settings = new UserSettings();
        for (int i = 0; i < molstrs.size(); i++) {
            String s = molstrs.elementAt(i);
            
            if (imageImportServiceURL != null){
            	settings.setImageImportServiceURL(imageImportServiceURL);
            }

            // With --deserialize, every window restores from the same state file.
            SketchApplication w = new SketchApplication(inSerName, settings, devel);
            if (debug > 0) {
                w.sketchPane.setDebug(debug);
            }
            w.outSerName = outSerName;
            // Showing is deferred to the event thread, while the loading below continues on the
            // main thread.
            SwingUtilities.invokeLater(new ShowWindow(w, w.sketchPane.getUserSettings().getLastSketchFrameSize()));
            boolean isdir = false;
            if (s.equals("-")) {
                MolImporter mi = null;
                try {
                    w.sketchPane.beginHourglass();

                    // Reads only the first document from standard input. A primary molecule with
                    // fewer than two dimensions is cleaned to 2D coordinates in place before
                    // display.
                    mi = new MolImporter(System.in, stdinOpts);
                    Molecule m = new RgMolecule();
                    MDocument doc = mi.nextDoc();
                    m = doc.getPrimaryMolecule();
                    
                    if (m.getDim() < 2) {
                        Cleaner.clean(m, 2, null);
                    }

                    w.sketchPane.setDocument(doc);
                }
                catch (java.io.IOException ioe) {
                    w.sketchPane.showErrorDialog("Read error on the standard input:"
                                                 + '\n' + ioe.getMessage(), ioe);
                }
                finally {
                    if (mi != null) {
                        try {
                            mi.close();
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    w.sketchPane.endHourglass();
                }
            }
            else {
                if (s.length() == 0) {
                    
                }
                else {
                    File f = new File(s);
                    // A directory sets the pane's directory and later opens the file dialog. An
                    // existing file is loaded as a file. Anything else, such as a URL, is passed
                    // as a string.
                    if (f.isDirectory()) {
                        isdir = true;
                        w.sketchPane.setDirectory(f);                        
                    }
                    else if (f.isFile()) {
                        w.sketchPane.setMol(f, null);
                    }
                    else {
                        w.sketchPane.setMol(s);
                    }
                }
            }
            if (isdir) {
                w.sketchPane.showFileOpenDialog();
            }
            
            if (w.sketchPane.getUserSettings().isStartupSelectorShown()){
				w.sketchPane.showStartupSelector();
            } 
        }
        // The splash screen is also closed here, after all windows have been queued, whichever of
        // these comes first.
        MarvinSplashScreen.disposeSplash();
    }
    
    /**
     * Exports the current document as MRV, imports that text again and writes it as EMF to a
     * temporary file. The file has the prefix "ole" and the suffix "emf", used as given, with no
     * dot. close() prints its canonical path.
     */
    private File createImageTempFile() throws IOException, MolFormatException, MolExportException, FileNotFoundException {
        File tempfile  = File.createTempFile("ole","emf");
        FileOutputStream outputStream = new FileOutputStream(tempfile);
        MolExporter exporter = new MolExporter(outputStream,"emf");
        exporter.write(MolImporter.importMol(sketchPane.getMol("mrv")));
        exporter.close();
        outputStream.close();
        return tempfile;
    }
}
