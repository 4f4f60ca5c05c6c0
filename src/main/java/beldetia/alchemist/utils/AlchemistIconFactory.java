/*
 * Holds classpath locations of the application's images as string constants and loads them on
 * demand as Swing icons or AWT images. getImage goes through getIcon, and both return null instead
 * of throwing when a resource is missing, so callers must check the result. Nothing is cached:
 * each call builds a new ImageIcon from the resource URL.
 */
package beldetia.alchemist.utils;

import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Final, with a private constructor, so it serves only as a holder of static members.
 */
public final class AlchemistIconFactory {

    /**
     * The leading slash makes Class.getResource resolve each path from the classpath root rather
     * than relative to this class's package.
     */
    public static final String ALCHEMIST_WIZARD_PROGRESS_DISABLED_9 = "/beldetia/alchemist/images/disabled.gif";
    public static final String ALCHEMIST_WIZARD_PROGRESS_ACTIVE_9 = "/beldetia/alchemist/images/active.gif";
    public static final String ALCHEMIST_WIZARD_PROGRESS_DONE_9 = "/beldetia/alchemist/images/done.gif";
    
    public static final String DEFAULT_ACCEPT_16 = "/beldetia/alchemist/images/toolbar/accept.gif";
    public static final String DEFAULT_CANCEL_16 = "/beldetia/alchemist/images/toolbar/cancel.gif";
    public static final String DEFAULT_SAVE_16 = "/beldetia/alchemist/images/toolbar/savedocument.gif";
    public static final String DEFAULT_OPEN_16 = "/beldetia/alchemist/images/toolbar/opendocument.gif";
    public static final String DEFAULT_REMOVE_16 = "/beldetia/alchemist/images/toolbar/clear.gif";
    public static final String MOLECULE_ADD_16 = "/beldetia/alchemist/images/toolbar/addmolecule.gif";
    public static final String MOLECULE_EDIT_16 = "/beldetia/alchemist/images/toolbar/editmolecule.gif";
    public static final String MOLECULE_REMOVE_16 = "/beldetia/alchemist/images/toolbar/removemolecule.gif";
    public static final String MOLECULE_IMPORT_16 = "/beldetia/alchemist/images/toolbar/importreaction.gif";
    
    public static final String DEFAULT_MORE_16 = "/beldetia/alchemist/images/more.gif";
    public static final String DEFAULT_UP_16 = "/beldetia/alchemist/images/up.gif";
    public static final String DEFAULT_DOWN_16 = "/beldetia/alchemist/images/down.gif";
    
    public static final String STANDARDIZER = "/beldetia/alchemist/images/standardizer.png";
    public static final String STRUCTURECHECKER = "/beldetia/alchemist/images/structurechecker.png";
    public static final String REACTOR = "/beldetia/alchemist/images/reactor.png";
    public static final String METABOLIZER = "/beldetia/alchemist/images/metabolizer.png";
    
    public static final String FRAME_MINIMIZE = "/beldetia/alchemist/images/frame_minimize.gif";
    public static final String FRAME_MAXIMIZE = "/beldetia/alchemist/images/frame_maximize.gif";
    public static final String FRAME_RESTORE = "/beldetia/alchemist/images/frame_restore.gif";
    public static final String FRAME_UNPIN = "/beldetia/alchemist/images/frame_unpin.gif";
    public static final String FRAME_CLOSE = "/beldetia/alchemist/images/frame_close.gif";
    
    public static final String FRAME_MINIMIZE_WHITE = "/beldetia/alchemist/images/frame_minimize_w.gif";
    public static final String FRAME_MAXIMIZE_WHITE = "/beldetia/alchemist/images/frame_maximize_w.gif";
    public static final String FRAME_RESTORE_WHITE = "/beldetia/alchemist/images/frame_restore_w.gif";
    public static final String FRAME_UNPIN_WHITE = "/beldetia/alchemist/images/frame_unpin_w.gif";
    public static final String FRAME_CLOSE_WHITE = "/beldetia/alchemist/images/frame_close_w.gif";

    public static final String DEFAULT_PIN_24 = "/beldetia/alchemist/images/toolbar/pin.png";
    
    public static final String MARKUSH_VIEWER_PRINT_NESTING_VIEW = "/beldetia/alchemist/images/toolbar/printnestingview16.gif";
    public static final String MARKUSH_VIEWER_PRINT_FRAGMENTS = "/beldetia/alchemist/images/toolbar/printfragments16.gif";
    public static final String MARKUSH_VIEWER_PRINT_TREE = "/beldetia/alchemist/images/toolbar/printtree16.gif";
    public static final String MARKUSH_VIEWER_PRINT_ALL = "/beldetia/alchemist/images/toolbar/printall16.png";
	
    private AlchemistIconFactory() {
	    super();
	}

	/**
	 * Returns null when the resource is not found, and ImageIcon built from a URL has loaded the
	 * image by the time its constructor returns. A null name makes getResource throw
	 * NullPointerException.
	 */
	public static Icon getIcon(String name) {
	    Icon icon = null;
	    
	    URL url = AlchemistIconFactory.class.getResource(name);
		if (url != null) {
		    icon = new ImageIcon(url);    
		}
		
		return icon;
	}
	
	public static Image getImage(String name) {
	    // The cast holds because getIcon returns only an ImageIcon or null, and a missing resource
	    // yields null here as well.
	    ImageIcon icon = (ImageIcon) getIcon(name);	    
	    if (icon != null) {
	        return icon.getImage();
	    }
	    
	    return null;
	}
	
}
