package beldetia.marvin.swing;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.URL;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Chooses where and how a Marvin panel saves its structure as an image: the file and image format (from
 * a save dialog), transparency, and for applets the URLs the image is posted to and shown from. Changes
 * of the format and the file are fired as property changes ({@code "imageFormat"}, {@code "imageFile"}).
 */
public class SaveImageTool {

    /** Image formats offered, with their extensions. */
    private static final String[][] FORMATS = {
        {"png", "PNG image", "png"}, {"jpeg", "JPEG image", "jpg", "jpeg"}, {"msbmp", "Windows bitmap", "bmp"},
        {"tiff", "TIFF image", "tif", "tiff"}, {"pdf", "PDF document", "pdf"}, {"svg", "SVG image", "svg"},
        {"emf", "Enhanced metafile", "emf"},
    };

    private final MolPanel panel;
    private final Component parentContainer;
    private final PropertyChangeSupport changes;
    /**
     * Starts as "png"; setFormat keeps it lower-case.
     */
    private String format = "png";
    private File imageFile;
    private boolean transparent;
    private URL imageSaveURL;
    private URL imageShowURL;

    /**
     * @param panel the panel whose structure is saved
     * @param parentContainer the component the dialogs are placed over
     * @param source the source of the property change events
     */
    public SaveImageTool(MolPanel panel, Component parentContainer, Object source) {
        this.panel = panel;
        this.parentContainer = parentContainer;
        this.changes = new PropertyChangeSupport(source);
    }

    /**
     * {@code n} images of the given size filled with the colour {@code rgba} (ARGB; an alpha below 255
     * gives a translucent background).
     */
    public static Image[] createBackgroundImages(Component c, Dimension size, int rgba, int n) {
        // n = 0 gives an empty array.
        Image[] imgs = new Image[n];
        // Sizes below 1 are raised to 1, because BufferedImage rejects a zero or negative width or
        // height.
        int w = Math.max(1, size.width);
        int h = Math.max(1, size.height);
        for (int i = 0; i < n; i++) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // The alpha comes from the top byte: 0x80ffffff gives half-transparent white.
            g.setColor(new Color(rgba, true));
            g.fillRect(0, 0, w, h);
            g.dispose();
            imgs[i] = img;
        }
        return imgs;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    /** The image format, as MolExporter takes it ("png", "jpeg", ...). */
    public String getFormat() {
        return format;
    }

    public void setFormat(String f) {
        String old = format;
        // Lower-cased with Locale.ROOT so "PNG" matches the FORMATS keys in any default locale. A
        // null format throws, and nothing is fired when the value is unchanged.
        format = f.toLowerCase(Locale.ROOT);
        changes.firePropertyChange("imageFormat", old, format);
    }

    /** The file chosen in the last save dialog. */
    public File getImageFile() {
        return imageFile;
    }

    public boolean isTransparent() {
        return transparent;
    }

    /** The component the save dialogs belong to. */
    public Container getParentContainer() {
        // Falls back to the panel when the given component is null or not a Container.
        return parentContainer instanceof Container ? (Container) parentContainer : panel;
    }

    /** The URL an applet posts the image to, or null. */
    public URL getImageSaveURL() {
        return imageSaveURL;
    }

    public void setImageSaveURL(URL u) {
        imageSaveURL = u;
    }

    /** The URL an applet shows after posting the image, or null. */
    public URL getImageShowURL() {
        return imageShowURL;
    }

    public void setImageShowURL(URL u) {
        imageShowURL = u;
    }

    /**
     * Asks for the image file. The format follows the chosen filter, or the extension typed; a missing
     * extension is added.
     * @param defname the default file name (its extension is replaced), or null
     * @return true if the user chose a file
     */
    public boolean showFileChooser(String defname) {
        JFileChooser fc = new JFileChooser(panel.getSaveCwdFromUserSettings());
        fc.setDialogTitle("Save as image");
        // Only the format filters are offered, so the chosen filter always names a format.
        fc.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter selected = null;
        for (String[] f : FORMATS) {
            // Each FORMATS row is {format, description, extensions...}; the extensions start at
            // index 2.
            String[] exts = new String[f.length - 2];
            System.arraycopy(f, 2, exts, 0, exts.length);
            FileNameExtensionFilter filter = new FileNameExtensionFilter(f[1], exts);
            fc.addChoosableFileFilter(filter);
            if (f[0].equals(format)) {
                selected = filter;
            }
        }
        // A format missing from FORMATS leaves the chooser's own first filter selected.
        if (selected != null) {
            fc.setFileFilter(selected);
        }
        JCheckBox transp = new JCheckBox("Transparent background", transparent);
        fc.setAccessory(transp);
        if (defname != null) {
            // With dot > 0, a name starting with a dot is kept whole. "mol.mrv" with format png
            // gives "mol.png".
            int dot = defname.lastIndexOf('.');
            fc.setSelectedFile(new File(fc.getCurrentDirectory(),
                (dot > 0 ? defname.substring(0, dot) : defname) + "." + extensionOf(format)));
        }
        if (fc.showSaveDialog(getParentContainer()) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        // The transparency is read only on approval, so Cancel keeps the earlier setting.
        transparent = transp.isSelected();
        File f = fc.getSelectedFile();
        // A typed image extension wins over the filter: "a.jpg" saved under the PNG filter gives
        // jpeg.
        String typed = formatOfFile(f.getName());
        if (typed != null) {
            setFormat(typed);
        } else {
            // The filter is matched by its description. The extension is then added even to names
            // with another extension: "a" or "a.txt" under TIFF gives "a.tif" or "a.txt.tif".
            String desc = fc.getFileFilter().getDescription();
            for (String[] ff : FORMATS) {
                if (ff[1].equals(desc)) {
                    setFormat(ff[0]);
                }
            }
            f = new File(f.getPath() + "." + extensionOf(format));
        }
        File old = imageFile;
        imageFile = f;
        // Fired after the field is set, so listeners that call getImageFile see the new file.
        changes.firePropertyChange("imageFile", old, f);
        return true;
    }

    /** The format of a file name's extension, or null if it is no image extension. */
    static String formatOfFile(String name) {
        // Only the part after the last dot counts, ignoring case: "x.tar.JPEG" gives "jpeg". A
        // name without a dot gives null.
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String[] f : FORMATS) {
            for (int i = 2; i < f.length; i++) {
                if (f[i].equals(ext)) {
                    return f[0];
                }
            }
        }
        return null;
    }

    /**
     * The first extension of a row is the one written ("jpg" for jpeg). An unknown format is used
     * as its own extension.
     */
    private static String extensionOf(String fmt) {
        for (String[] f : FORMATS) {
            if (f[0].equals(fmt)) {
                return f[2];
            }
        }
        return fmt;
    }
}
