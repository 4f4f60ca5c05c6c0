package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.modules.datatransfer.rtf.DocumentConversionException;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConverter;
import beldetia.marvin.modules.datatransfer.transferables.MTextDocumentTransferable;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.registry.RegistryUtil;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.ImageExportUtil;

import com.google.common.base.Preconditions;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

/**
 * Handles Marvin natively supported copy-paste conversions between various molecule representations.
 *
 */
public final class ClipboardHandler {

    private ClipboardHandler() {}

    private static Clipboard mclipboard = null;

    private static boolean workOnBackground = false;

    private static boolean clearClipboardBeforeExport = true;

    private static boolean resourcesStarted = false;

    private static int resourceReferenceCounter = 0;

    private static ExecutorService executor = null;

    private static Queue<Future<?>> futures = null;

    private static final int FUTUREQUEUEMAXSIZE = 10;
    
    static {
        Transferables.getInstance().init();
        createLogger();
    }
    
    private static Logger log;
    
    private static synchronized void createLogger()
    {
    	// Logging setup runs once; SecurityException and IOException leave the logger without a
    	// file handler.
    	if(log != null)
    		return;
    	
        try {
            log = Logger.getLogger("OLELog");
            log.setUseParentHandlers(false);
            log.setLevel(readLogLevel());
            if (!log.getLevel().equals(Level.OFF)) {            
            	// The log file is only created when logging is enabled, and it is appended to, not
            	// replaced.
            	Handler h = new FileHandler(DotfileUtil.getDotFileWithEnsuredPath("log/Clipboard.log").getAbsolutePath(), true);
            	h.setFormatter(new SimpleFormatter());
            	log.addHandler(h);                
            }
		} catch (SecurityException e) {
		} catch (IOException e) {
		}     	
    }
    
    private static Level readLogLevel() {
        // The system property overrides the registry and turns on full logging.
        boolean debugPropertyOn = Boolean.valueOf(System.getProperty("beldetia.marvin.modules.datatransfer.ClipboardHandler.doLog"));
        if (debugPropertyOn) {
            return Level.ALL;
        }
        RegistryUtil util = null;
        try {
            util = Jacob.getInstance().getRegistryUtil();
            // registry root key handle
            util.open(-2147483647, "Software\\Beldetia\\MarvinOLE\\Verbose", false);
            // A missing value reads as 0, which turns logging off.
            int OLEVerbosity = (int)util.getLongValue("Level", 0L);
            switch (OLEVerbosity) {
            case 0: return Level.OFF;
            case 1: return Level.SEVERE;
            case 2: return Level.WARNING;
            case 3: return Level.INFO;
            case 4: return Level.FINEST;
            case 5: return Level.ALL;
            // Any level outside 0 to 5 also turns logging off.
            default: return Level.OFF;
            }
        } finally {
            // The registry handle is closed even when reading fails or a level is returned early.
            if (util != null) {
                util.close();
            }
        }
    }
 
    /**
     * @return the logger initialized in the static part.
     */
    public static Logger getLog(){
    	// Falls back to lazy creation in case the static block has not set the logger.
    	if(log == null)
    		createLogger();
    	
    	return log;
    }
    
    /**
     * Indicates whether clipboard actions should be done on the background or not.
     * Even if the return value is true it is possible that further clipboard actions are not
     * available duo to clipboard is owned by system process.
     * 
     * @param b <b>true</b> - actions are performed in the background,
     * <b>false</b> - actions are performed on the same thread.
     * Default is <b>false</b>.
     */
    public static void setWorkOnBackground(boolean b) {
    	ExecutorService oldExecutor = null;
    	Queue<Future<?>> oldFutures = null;
    	synchronized (ClipboardHandler.class) {
    		workOnBackground = b;
    		// A new single-thread executor keeps queued clipboard writes in submission order.
    		if(workOnBackground){
    			log.info("Starting background infrastructure for clipboard operations.");
    			executor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());
    			futures = new LinkedList<Future<?>>();
    			log.info("Background infrastructure for clipboard operations initialized and started.");
    		}
    		else{
    			log.fine("Stopping background infrastructure for clipboard operations.");
    			// Detached under the class lock so later callers see no queue; the flag is
    			// already false, so new puts run on the calling thread.
    			oldExecutor = executor;
    			oldFutures = futures;
    			futures = null;
    			executor = null;
    		}
    	}
    	if(!b){
    		// Turning background work off waits for every queued task before shutting the executor
    		// down, so no submitted write is lost. The wait runs outside the class lock, which the
    		// tasks need.
    		if(oldFutures != null){
    			synchronized (oldFutures) {
    				Future<?> t;
    				while((t = oldFutures.poll()) != null){
    					try {
    						t.get();
    					} catch (InterruptedException e) {
    					} catch (ExecutionException e) {
    					}
    				}
    			}
    			oldExecutor.shutdown();
    		}
    		log.fine("Background infrastructure for clipboard operations stopped.");
    	}
    }
    
    /**
     * Get an indicator whether actions are performed in the background.
     *
     * @return true if work is performed on background else false
     */
    public static synchronized boolean getWorkOnBackGround() {
        return workOnBackground;
    }
    
    /**
     * Indicates whether clipboard always should be cleared before exporting data to the clipboard.
     * @param b
     *  <b>true</b> prevent conflicts with unwanted stuff on the clipboard. Default.
     *  <b>false</b> clipboard not cleared.
     */
    public static synchronized void setClearClipboardBeforeExport(boolean b){
    	clearClipboardBeforeExport = b;
    }
    
    /**
     * Indicates whether clipboard always should be cleared before exporting data to the clipboard.
     * 
     * @return true, if clipboard needs to be cleared before export, false otherwise
     */
    public static synchronized boolean isClearClipboardBeforeExport(){
    	return clearClipboardBeforeExport;
    }
    
    private static synchronized Queue<Future<?>> getFutures(){
    	return futures;
    }
    
    private static synchronized Future<?> submitToBackground(Runnable task){
    	// The flag and the executor are read under one lock; null means the caller runs the task
    	// itself.
    	return workOnBackground ? executor.submit(task) : null;
    }
    
    private static void enQueueFuture(Future<?> f){
    	// Null when background work was turned off after the submit; the executor shutdown still
    	// runs the task.
    	Queue<Future<?>> futures = getFutures();
    	if(futures == null)
    		return;
    	synchronized(futures){
    		// When full, older tasks are waited for before adding, so at most FUTUREQUEUEMAXSIZE
    		// submitted tasks are tracked at once.
    		if(futures.size() >= FUTUREQUEUEMAXSIZE)
    			processFutures(false);
    		futures.add(f);
    	}
    }
    
    private static void processFutures(boolean processAll){
    	// Without background work the queue and executor may be null, so this returns before
    	// touching them.
    	Queue<Future<?>> futures = getFutures();
    	if(futures == null)
    		return;
    	
    	synchronized (futures) {
    		// removing already finished tasks
    		while(futures.peek() != null && (futures.peek().isDone() || futures.peek().isCancelled())){
    			futures.poll();
    		}
    		
			// Blocking on get() happens only when the queue is full or a full flush is asked for,
			// so ordinary writes return without waiting.
			if(futures.size() >= FUTUREQUEUEMAXSIZE || processAll){
				// Drains until fewer than half of the limit remain, e.g. with a limit of 10 it
				// blocks until 4 are left; with processAll it blocks until the queue is empty. The
				// && binds tighter than ||, so processAll only stops once peek returns null.
				while(futures.size() >= (FUTUREQUEUEMAXSIZE/2) || processAll && futures.peek() != null){
					Future<?> t = futures.poll();
    				try {
    					t.get();
    				} catch (InterruptedException e) {
    				} catch (ExecutionException e){
    				}            	
                }
            }
    	}
    }
    
    /**
     * Puts string on the global clipboard
     *
     * @param str text
     */
    public static void putStringToClipboard(String str) {
    	clearClipboardConditionally();
    	Future<?> f = submitToBackground(new StringToClipboardTask(str));
    	if(f != null){
    		enQueueFuture(f);
    	}
    	else{
    		putStringToClipboardImpl(str);
    	}
    }
    
    private static void putStringToClipboardImpl(String str) {
        getClipboard().setContents(new StringSelection(str), null);
    }

    /**
     * Puts provided formatted text to the clipboard.
     *
     * @param doc core document
     * @param start start offset
     * @param end end offset
     * 
     * @deprecated you may want to use {@link DocumentConverter} directly
     */
    @Deprecated
    public static void putFormattedTextToClipboard(Document doc, int start, int end) {
        // Only HTML documents can be converted; anything else is logged and ignored.
        if (!(doc instanceof HTMLDocument)) {
        	log.warning("Not HTML document. Cannot put to clipboard.");
            return;
        }
        String html;
        try {
            html = DocumentConverter.toHTML(doc, start, end);
        } catch (DocumentConversionException e) {
            log.log(Level.WARNING, "Document conversion error", e);
            return;
        }
        putTransferableToClipboard(new MTextDocumentTransferable(html));
    }

    /**
     * Puts image on the global clipboard.
     */
    public static void putImageToClipboard(Image img) {
    	clearClipboardConditionally();
    	Future<?> f = submitToBackground(new ImageToClipboardTask(img));
    	if(f != null){
    		enQueueFuture(f);
    	}
    	else{
            putImageToClipboardImpl(img);
    	}
    }
    
    private static void putImageToClipboardImpl(Image img) {    	
        getClipboard().setContents(new MarvinImageTransfer(img), null);
	}

	/**
     * Puts molecule data to the clipboard on the CopyAs default transferable.
     *
     * @param mol the molecule
     * @param props properties The properties to be put on the clipboard
     */
    public static void putMoleculeToClipboard(Molecule mol, Properties props) {
    	putMoleculeToClipboard(mol, props, (String)null); 
    }

    /**
     * Puts molecule data to the clipboard on the specified transferable format.
     *
     * @param mol the molecule
     * @param props properties used for export
     * @param fmt Transferable to be put on clipboard:
     * Set it one of the strings returned by {@link #getCopyAsTransferableNames() }.
     *
     * @see #getTransferableFor(Molecule, Properties, String)
     * @see #getCopyAsTransferableNames()
     */
    public static void putMoleculeToClipboard(Molecule mol, Properties props, String fmt) {
    	clearClipboardConditionally();
    	Future<?> f = submitToBackground(new MoleculeToClipboardTask(mol, fmt, props));
    	if(f != null){
    		enQueueFuture(f);
    	}
    	else{
    		putMoleculeToClipboardImpl(mol, props, fmt);
    	}
    }
    
    /**
     * Puts a molecule on the clipboard on the specified transferable.
     * 
     * If no transferable is given, OLE is put on the clipboard as well,
     * along with the default transferable.
     * 
     * @param mol the molecule
     * @param props properties used for export
     * @param fmt given transferable for clipboard - set to <b>null</b> for default
     */
    private static void putMoleculeToClipboardImpl(Molecule mol, Properties props, String fmt) {
    	Transferables tmanager = Transferables.getInstance();
    	tmanager.init();
    	
    	// An OLE format id bypasses the normal transferable and puts only OLE data.
    	if(fmt != null && fmt.equals(tmanager.getOLEId())){
    		putOLEToClipboardImpl(mol, props);
    		return;
    	}
    	
        Transferable t = getTransferableFor(mol, props, fmt);
        getClipboard().setContents(t, null);
        
        // clipboard have to be owned to set OLE format composition
        if(fmt == null)
        	putOLEToClipboardImpl(mol, props);
    }
    
    /**
     * Puts the molecule to the clipboard with OLE format.
     * 
     * @param mol the molecule
     * @param props properties used for export
     */
    public static void putOLEToClipboard(final Molecule mol, final Properties props){    	
    	// No clearing here, unlike the other puts, so OLE data can be added to what is already on
    	// the clipboard.
    	Future<?> f = submitToBackground(new OLEToClipboardTask(mol, props));
    	if(f != null){
    		enQueueFuture(f);
    	}
    	else{
    		putOLEToClipboardImpl(mol, props);
    	}
    }
    
    /**
     * Puts the molecule to the clipboard with OLE format.
     * 
     * @param mol the molecule
     * @param props properties used for export
     */    
    private static void putOLEToClipboardImpl(Molecule mol, Properties props){
    	// When OLE support has been removed this is a silent no-op.
    	if(!Transferables.getInstance().isOLESupported())
    		return;
    	
        MarvinOLETransfer oleHandler;
        try {
            oleHandler = new MarvinOLETransfer(mol, props);
        } catch (MissingResourceException ex) {
            OLEFailedOnCopy(mol, props);
            return;
        } catch (IOException e) {
            OLEFailedOnCopy(mol, props);
            return;
        }

        try {
            oleHandler.getDataToClipboard();
        } catch (IllegalStateException ex) {
            OLEFailedOnCopy(mol, props);
        } catch (IllegalArgumentException ex) {
            OLEFailedOnCopy(mol, props);
        } catch (MissingResourceException ex) {
            OLEFailedOnCopy(mol, props);
        }
    }
    
    /**
     * Shared recovery for every OLE copy failure: clear (if enabled), disable OLE, then copy
     * without OLE.
     */
    private static void OLEFailedOnCopy(Molecule mol, Properties props) {
    	clearClipboardConditionally();
        OLEFailureHandler();
        // Falls back to the plain default transferable; OLE support is removed first, so this call
        // does not come back here.
        putMoleculeToClipboardImpl(mol, props, null);
    }

    private synchronized static void OLEFailureHandler() {
        Transferables.getInstance().removeOLESupport();
        // Dropping the cached clipboard makes the next getClipboard() fetch it again.
        mclipboard = null;
    }

    /**
     * Puts arbitrary Transferable to clipboard.
     */
    public static void putTransferableToClipboard(final Transferable t) {
    	clearClipboardConditionally();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                getClipboard().setContents(t, null);
            }
        };
        Future<?> f = submitToBackground(task);
        if(f != null){
        	enQueueFuture(f);
        }
        else{
            task.run();
        }
    }

    /**
     * @param flavors search order will be the given one
     * @return object from clipboard converted if possible, null if unsuccessful 
     */
    public static Object getFromClipboard(DataFlavor... flavors) {
        // Pending background writes are completed first so the read sees every earlier put, not a
        // stale clipboard.
        processFutures(true);
        Transferable t = getClipboard().getContents(null);
        for (DataFlavor f : flavors) {
            Object data = getDataForFlavor(t, f);
            if (data != null) {
                return convert(f, data);
            }
        }
        return null;
    }

    /**
     * @return data or null if data not available
     */
    private static Object getDataForFlavor(Transferable t, DataFlavor flavor) {        
        // Checks the clipboard itself, not t, so a flavor is only read while the clipboard still
        // offers it.
        if (!getClipboard().isDataFlavorAvailable(flavor)) {
            return null;
        }
        try {
            return t.getTransferData(flavor);
        } catch (UnsupportedFlavorException e) {
            log.log(Level.WARNING, "Unsupported flavor", flavor);
        } catch (IOException e) {
            log.log(Level.WARNING, "", e);
        }
        return null;
    }
    
    private static Object convert(DataFlavor flavor, Object o) {
        // Callers pass only non-null data found by getDataForFlavor.
        Preconditions.checkNotNull(o);
        if (MTextDocumentTransferable.isRTFFlavor(flavor)) {
            try {
                // RTF flavor data arrives as an InputStream and is turned into a Document; on
                // failure the raw stream is returned.
                return DocumentConverter.convertToDocument((InputStream)o);
            } catch (DocumentConversionException e) {
                log.log(Level.WARNING, "Unsuccessful clipboard data conversion", e);
                return o;
            }
        }
        return o;
    }
    
    public synchronized static void removeOLESupport(){
    	Transferables.getInstance().removeOLESupport();
    }
    
    /**
     * Gets String data from clipboard.
     *
     * @return String data
     */
    public static String getStringFromClipboard() {
        // Same flush as getFromClipboard so queued writes land before reading.
        processFutures(true);
        if (getClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor)) {
            Transferable t = getClipboard().getContents(null);
            try {
                return (String) t.getTransferData(DataFlavor.stringFlavor);
            } catch (UnsupportedFlavorException e) {
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Gets CXN formatted data from clipboard.
     *
     * @return formatted text
     * @deprecated use {@link #getFromClipboard(java.awt.datatransfer.DataFlavor[])} directly
     */
    @Deprecated
    public static String getCxnFormattedStringFromClipboard() {
        return (String) getFromClipboard(MTextDocumentTransferable.CXN_FORMATTED);
    }

    /**
     * Gets the object from the clipboard through OLE.
     *
     * @return the clipboard data, or null if OLE is not available
     */
    private static Object getDataFromClipboardOLE0() {
        // Flushes queued writes before the OLE read, for the same reason as the other readers.
        processFutures(true);
        MarvinOLETransfer oleHandler;
        try {
            oleHandler = new MarvinOLETransfer();            
        } catch (MissingResourceException ex) {
            OLEFailureHandler();
            return null;
        } catch (IOException e) {
            OLEFailureHandler();
            return null;
        }
        return oleHandler.getDataFromClipboard();
    }
    
    /**
     * Gets the object from the previously available global clipboard. OLE
     * data is preferred.
     *
     * @return the converted clipboard data.
     * May return null if unable to convert transferable object.
     * @throws IOException in case of read exception
     */
    public static Object getObjectFromClipboard() throws IOException{
    	return getObjectFromClipboard(null);
    }
    
    public static Object getObjectFromClipboard(String imageImportServiceURL) throws IOException {    	
    	// Contents are taken before the OLE attempt; the OLE read only falls back to this snapshot
    	// when it yields null.
    	Transferable t = getClipboardContents();
        Object m = getDataFromClipboardOLE0();
        if(m != null)
        	return m;
        return getObjectFromTransferable(t, imageImportServiceURL);        
    }

    public static Transferable getClipboardContents(){
    	// Blocks until all queued clipboard tasks have run, so the returned contents reflect every
    	// earlier put.
    	processFutures(true);
    	
    	Transferables.getInstance().init();

        return getClipboard().getContents(null);
    }  
    
    /**
     * Converts supported transferable data to object
     * 
     * @param transfer - a transferable object, which can contain supported data
     * @return the converted data, falling back to string data; may be null
     * @throws IOException 
     */
    public static Object getObjectFromTransferable(Transferable transfer) throws IOException{    	
        return getObjectFromTransferable(transfer, (String)null);
    }
    
    public static Object getObjectFromTransferable(Transferable transfer, String imageImportServiceURL) throws IOException {
        // Waits for queued writes before reading, so a transferable taken from the clipboard is
        // current.
        processFutures(true);
    	
    	Transferables tmngr = Transferables.getInstance();
    	tmngr.init();

        Object ret = null;
        
        DataFlavor[] flavors = transfer.getTransferDataFlavors();
        
        // Input transferables are tried in the order the manager returns them; the first non-null
        // result ends both loops.
        for(Iterator<MTransferable> ti = tmngr.getInputTransferables().iterator(); 
        		ret == null && ti.hasNext();){
        	MTransferable t = ti.next();
        	for(int i = 0; ret == null && i < flavors.length; i++){
                // Plain string data is skipped here and only used by the fallback below, so a
                // richer format always wins over text.
                if (!DataFlavor.stringFlavor.equals(flavors[i]) && t.isDataFlavorSupported(flavors[i]) && t.isInputAvailable() ) {
                    t.setTransfer(transfer);
                    Properties props = new Properties();
                    if (imageImportServiceURL != null && !"http://".equals(imageImportServiceURL))
                        props.setProperty("imageImportServiceURL", imageImportServiceURL);

                    t.setProperties(props);
                    try{
                        ret = t.getTransferData(flavors[i]);
                    }
                    catch(UnsupportedFlavorException ex){
                    }
                }
        	}
        }
        
        // Falls back to string data when no input transferable matched; the result can still be
        // null.
        if(ret == null){
            MTransferable t = tmngr.getStringTransferable();
            t.setTransfer(transfer);
            try {
				ret = t.getTransferData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException e) {
			}
        }
        
    	return ret;
    }
    
    /**
     * @param mol the molecule
     * @param props properties used for export
     *
     * @return a transferable for the CopyAs default transferable
     * 
     * @see #getCopyAsTransferableNames()
     */
    public static Transferable getTransferableFor(Molecule mol, Properties props){
    	return getTransferableFor(mol, props, (String)null);
    }
    
    /**
     * Gets the Transferable object for the given transferable name, molecule
     * and properties.
     * 
     * @param mol Molecule to be exported in the Transferable
     * @param props export properties
     * @param fmt Transferable name
     * @return the Transferable object
     */
    public static Transferable getTransferableFor(Molecule mol, Properties props, String fmt) {    	
    	MTransferable t = Transferables.getInstance().getTransferable(fmt);
    	t.setMolecule(mol);
    	t.setProperties(props);
    	return t;
    }
    
    public static boolean isSupportedTransferFormat(String fmtId) {
    	// A format counts as supported when the manager returns a transferable for it.
    	if(Transferables.getInstance().getTransferable(fmtId) != null){
    		return true;
    	}
    	return false;
    }
    
    /**
     * @return Transferable names which can be put on the global clipboard.
     */
    public static List<String> getCopyAsTransferableNames(){
    	return Transferables.getInstance().getCopyAsTransferableNames();
    }

    public synchronized static void clearClipboard(){    	    	    		    		
    	// Clearing means putting a transferable that offers no flavors at all.
    	getClipboard().setContents(new EmptyTransferable(), null);
    }
    
    private static void clearClipboardConditionally(){
    	if(isClearClipboardBeforeExport()){
    		// In background mode the clear is queued ahead of the following write, so the clear
    		// runs before it on the single worker thread.
    		Future<?> f = submitToBackground(new ClipboardClearerTask());
    		if(f != null){
    			enQueueFuture(f);
    		}
    		else{
    			clearClipboard();
    		}
    	}
    }
        
    /**
     * @return the clipboard or local one in case of error
     */
    public synchronized static Clipboard getClipboard() {
        // The clipboard is cached; when the system clipboard is denied a private clipboard named
        // "Marvin" is used and kept.
        Clipboard cb = mclipboard;
        if (cb == null) {
            try {
                cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            } catch (SecurityException sex) {
                System.err.println("Warning: Cannot access system clipboard -> using local");
                cb = new Clipboard("Marvin");
            }
            mclipboard = cb;                
        }
        return cb;
    }

    /**
     * If clipboard is inaccessible this method can set a new one
     * from which data can be retrieved or sent.
     *
     * @param cb source of input
     */
    synchronized static void setClipboard(Clipboard cb) {
        mclipboard = cb;
    }
    
    /**
     * Removes the transferable defined in the descriptor.
     * 
     * @param d transferable to be removed
     * @return the removed transferable descriptor
     */
    public static TransferableDescriptor removeTransferable(TransferableDescriptor d){
    	return Transferables.getInstance().removeTransferableDescriptor(d.getName());
    }
    
    /**
     * Removes the transferable defined by its name.
     * 
     * @param name of the transferable descriptor to be removed
     * 
     * @return the removed transferable descriptor
     */
    public static TransferableDescriptor removeTransferable(String name){
    	return Transferables.getInstance().removeTransferableDescriptor(name);
    }
    
    /**
     * Define new transferable
     * 
     * @param d the new descriptor for the transferable
     */
    public static void addTransferable(TransferableDescriptor d){
    	Transferables.getInstance().addTransferableDescriptor(d);
    }
    
    /**
     * Define a new transferable.
     * 
     * @param name Transferable name
     * @param className Transferable class name, must extend the MTransferable class
     * @param priority output priority
     * @param inputPriority input priority
     * @param isdefault whether default on the clipboard
     * @param copyAsTransferable whether it is available in the CopyAs menu
     * 
     * @deprecated use {@link #addTransferable(TransferableDescriptor)} instead
     */
    @Deprecated
    public static void addTransferable(String name, String className, 
    		Integer priority, Integer inputPriority, 
    		boolean isdefault, boolean copyAsTransferable){
    	Transferables.getInstance().addTransferableDescriptor(
    			new TransferableDescriptor(name, className, 
    					priority, inputPriority, isdefault, copyAsTransferable));
    }
    
    /**
     * Defines a new transferable.
     * @param name Transferable name
     * @param className Transferable class name, must extend the MTransferable class
     * @param priority output priority
     * @param inputPriority input priority
     * @param isdefault whether default on the clipboard
     * @param copyAsTransferable whether it is available in the CopyAs menu
     * @param dndTransferable whether it is available through DnD API
     */
    public static void addTransferable(String name, String className, 
    		Integer priority, Integer inputPriority, 
    		boolean isdefault, boolean copyAsTransferable, boolean dndTransferable){
    	Transferables.getInstance().addTransferableDescriptor(
    			new TransferableDescriptor(name, className, 
    					priority, inputPriority, isdefault, copyAsTransferable, dndTransferable));
    }
    
    /**
     * Releases the permanent resources of ClipboardHandler.
     * Calls are reference counted together with
     * ClipboardHandler.startPermanentResources(); resources are released
     * when the last reference is released. Stops the background work,
     * removes the OLE reference and releases the EMF generator.
     */
    public static void releasePermanentResources(){
    	boolean release;
    	synchronized (ClipboardHandler.class) {
    	// The counter never drops below zero, so extra releases are harmless.
    	if(resourceReferenceCounter > 0)
    		--resourceReferenceCounter;
    	
    	log.info("Releasing reference to native helper libraries and resources.");
    	
    	// Resources are freed only when the last reference is released and they were actually
    	// started.
    	release = resourcesStarted && resourceReferenceCounter == 0;
    	}
    	// Background work is stopped outside the class lock, because queued tasks need that lock.
    	if(release)
    		setWorkOnBackground(false);
    	synchronized (ClipboardHandler.class) {
    	if(resourcesStarted && resourceReferenceCounter == 0){
    		MarvinOLETransfer.removeOLEReference();
    		ImageExportUtil.releaseNewEMFGenerator();
        	resourcesStarted = false;
    	}
    	}
    	
    	log.info("Native libraries and resources released.");
    }    
    
    /**
     * Permanently loads native code related helpers: starts the OLE server
     * if OLE is supported and starts the EMF generator.
     * If native support is not available, OLE support and the new EMF
     * generator are disabled instead.
     */
    public static synchronized void startPermanentResources(){
    	// Counted even when native support is missing and the method returns early.
    	++resourceReferenceCounter;
    	
    	log.entering("ClipboardHandler", "startPermanentResources");
    	
    	if(!resourcesStarted){    		
    		// Without native support OLE and the new EMF generator are disabled, and
    		// resourcesStarted stays false, so the next call checks again.
    		if(!Jacob.getInstance().isSupported()){
    			Transferables.getInstance().removeOLESupport();
    			ImageExportUtil.disableNewEmfGenerator();
    			return;
    		}
    		
    		if(Transferables.getInstance().isOLESupported()){
    	    	try{
    	    		log.fine("Starting OLE Server");
    	    		// Constructing the transfer object starts the OLE server; any failure disables
    	    		// OLE but the EMF generator is still started.
    	    		new MarvinOLETransfer();
    	    	}
    	    	catch(Throwable ex){
    	    		log.throwing("ClipboardHandler", "startPermanentResources", ex);
    	    		Transferables.getInstance().removeOLESupport();
    	    		System.err.println("MarvinOLE initialization failed with the followning message:");
    	    		System.err.println(ex.getMessage());
    	    	}
    		}
        	log.fine("Starting new EMF generator on background.");
        	ImageExportUtil.startEMFGenerator();
        	resourcesStarted = true;
    	}
    	
    	log.exiting("ClipboardHandler", "startPermanentResources");
    }
    
    private static final class ClipboardClearerTask implements Runnable{

		@Override
		public void run() {
			// Retries until clearing succeeds; IllegalStateException is what setContents throws
			// while another process holds the clipboard.
			boolean isDone = false;
			while(!isDone){
				try{
					clearClipboard();
					isDone = true;
				}
				catch(IllegalStateException e){}
			}
		}    	
    }
    
    private static final class ImageToClipboardTask implements Runnable{
    	
    	private final Image img;
    	
    	private ImageToClipboardTask(Image img) {
			super();
			this.img = img;
		}

		@Override
		public void run() {
			// Retries the image write while the clipboard is held elsewhere.
			boolean isDone = false;
			while(!isDone){
				try {
					putImageToClipboardImpl(img);
					isDone = true;
				} catch (IllegalStateException e) {	
				}
			}			
		}    	
    }
    
    private static final class StringToClipboardTask implements Runnable{
    	
    	private final String str;
    	
    	private StringToClipboardTask(String str) {
			super();
			this.str = str;
		}

		@Override
		public void run() {
			// Retries the string write while the clipboard is held elsewhere.
			boolean isDone = false;
			while(!isDone){
				try {
					putStringToClipboardImpl(str);
					isDone = true;
				} catch (IllegalStateException e) {	
				}
			}			
		}
    }
    
	private static final class MoleculeToClipboardTask implements Runnable{
    	
    	private final Molecule mol;
    	private final String formatId;
    	private final Properties props;
    	
    	private MoleculeToClipboardTask(Molecule mol, String formatId, Properties props) {
			super();
			this.mol = mol;
			this.formatId = formatId;
			this.props = props;
		}

		@Override
		public void run() {
			// Retries the molecule write while the clipboard is held elsewhere.
			boolean isDone = false;
			while(!isDone){
				try {
					putMoleculeToClipboardImpl(mol, props, formatId);
					isDone = true;
				} catch (IllegalStateException e) {	
				}
			}			
		}
    }
    
	private static final class OLEToClipboardTask implements Runnable{
    	
    	private final Molecule mol;
    	private final Properties props;
    	
    	private OLEToClipboardTask(Molecule mol, Properties props) {
			super();
			this.mol = mol;
			this.props = props;
		}

		@Override
		public void run() {
			// Retries the OLE write while the clipboard is held elsewhere.
			boolean isDone = false;
			while(!isDone){
				try {
					putOLEToClipboardImpl(mol, props);
					isDone = true;
				} catch (IllegalStateException e) {	
				}
			}			
		}
    }
	
	/**
	 * Transferable with no flavors, used to wipe the clipboard.
	 */
	private static class EmptyTransferable implements Transferable {
	    
	    @Override
	    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
	        // Always throws because no flavor is ever offered.
	        throw new UnsupportedFlavorException(flavor);
	    }

	    @Override
	    public DataFlavor[] getTransferDataFlavors() {
	    	return new DataFlavor[0];
	    }

	    @Override
	    public boolean isDataFlavorSupported(DataFlavor flavor) {
	        return false;
	    }
	    
	}
}
