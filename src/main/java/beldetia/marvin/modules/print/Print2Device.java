/*
 * Sends the content of a view panel to a physical printer through the Java printing API.
 * initSettings must run before doPrint: it stores the print type and the page format that the user
 * picks, and it saves that format in the user settings under "view". doPrint binds a fresh
 * PrintProviderBridge to a printer job and shows the print dialog. It then either prints at once
 * or, for type 2, first serializes the table in the background and prints from
 * SerializeEndListener when the serializer reports "fileSaveEnd". performPrint gets the page
 * renderer from PrintFactory, runs the job, and discards the bridge, which renders each page
 * through an off-screen image that it caches.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class Print2Device implements PrintControl {
    private ViewPanel viewPanel;

    /**
     * Print type handed to PrintFactory; 2 selects the table path that serializes before printing.
     * It stays 0 until initSettings sets it.
     */
    private int type = 0;
    private final PrinterJob printerJob;

    private PageFormat pageFormat = null;
    private PrintProviderBridge ppbridge = null;

    private final UserSettings userSettings;

    /**
     * PrinterJob.getPrinterJob throws SecurityException when a security manager forbids printing,
     * and the constructor turns that into a CancelPrintException.
     */
    public Print2Device(ViewPanel viewPanel, UserSettings userSettings) throws CancelPrintException {
        setContent(viewPanel);
        this.userSettings = userSettings;
        
        try {
            printerJob = PrinterJob.getPrinterJob();
        }
        catch (SecurityException sex) {
            throw new CancelPrintException("Printing is not allowed:"+sex.getMessage());
        }
    }

    /**
     * Any object that is not a ViewPanel fails the cast with ClassCastException, while null is
     * simply stored.
     */
    public void setContent(Object content) throws ClassCastException {
        viewPanel = (ViewPanel) content;
    }


    public void initSettings(int type) throws CancelPrintException {
        this.type = type;

        pageFormat = userSettings.getPageFormat("view");
        PageFormat newPageFormat = printerJob.pageDialog(pageFormat);


        // The check compares references: pageDialog returns the same object it was given when the
        // user cancels and a new one otherwise, so only an accepted choice is saved.
        if (newPageFormat != pageFormat) {
            userSettings.setPageFormat(newPageFormat, "view");

        }
        // A cancelled page dialog aborts the whole print, so doPrint should not be called
        // afterwards.
        if (newPageFormat == pageFormat) {
            throw new CancelPrintException("Printing cancelled from page settings dialog.");
        }
        pageFormat = newPageFormat;

    }

    public void doPrint() {
        // A new bridge is made for each print, and performPrint sets the field back to null when
        // it finishes.
        ppbridge = new PrintProviderBridge();
        try {
            // A separate job is fetched here, not the one used for the page dialog; the bridge
            // holds it until performPrint releases it.
            final PrinterJob printerJob = PrinterJob.getPrinterJob();
            printerJob.setPrintable(ppbridge, pageFormat);
            ppbridge.bindPrinterJob(printerJob);
            // printDialog returns false when the user cancels, and then nothing is printed.
            boolean commit = printerJob.printDialog();
            if ( commit ) {
                // Printing is deferred for type 2: doPrint returns while the table is still being
                // written, and SerializeEndListener later calls performPrint with the file and the
                // molecule count.
                if (type == 2) {
                    TableSerializer ts = new TableSerializer(viewPanel);
                    SerializeEndListener selst = new SerializeEndListener();
                    ts.addListener(selst);
                    ts.saveViewPanelInBackground();
                    
                }
                else {
                    // Types other than 2 take no serialized file, so the placeholder arguments
                    // null and -1 are passed.
                    performPrint(null, -1);
                }
            }
        }
        catch (InstantiationException instex) {
            viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
        }
        catch (SecurityException sex) {
            viewPanel.getErrorDisplay().error("Printing is not allowed.",sex);
            return;
        }
        catch (PrinterException pex) {
            viewPanel.getErrorDisplay().error("Printing failed.",pex);
        }
    }

    /**
     * Prints through the bound printer job with a print provider chosen by the current type.
     * @param tserFile table serialized file
     * @param tserMolcount molecule count of the table serialized file
     */
    private void performPrint(final File tserFile, final int tserMolcount) throws InstantiationException,
                                                            SecurityException,
                                                            PrinterException {
        // The bridge is null if doPrint never ran or if an earlier performPrint already consumed
        // it.
        if (ppbridge == null) {
            throw new PrinterException("PrintProviderBridge is null.");
        }
        PrintProvider printProvider = null;
        if (type == 2) {
            printProvider = new PrintFactory(viewPanel, tserFile, tserMolcount).createPrintProvider(type);
        }
        else {
            printProvider = new PrintFactory(viewPanel).createPrintProvider(type);
        }
        ppbridge.setPrintProvider(printProvider);
        // The job calls back the bridge's print(Graphics, PageFormat, int) for each page until it
        // returns NO_SUCH_PAGE.
        ppbridge.print();
        ppbridge.releasePrinterJob();
        ppbridge = null;
    }

    private class SerializeEndListener implements PropertyChangeListener {

		/**
		 * Other property names are ignored; on "fileSaveEnd" the listener detaches itself, so one
		 * serialization triggers exactly one print.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
            File tserialFile = null;
            int molcount = -1;

            String name = evt.getPropertyName();
            if (name != null && name.equals("fileSaveEnd")) {
                TableSerializer tableSerToClose = (TableSerializer) evt.getNewValue();
                tableSerToClose.removeListener(this);
                tserialFile = tableSerToClose.getFile();
                molcount = tableSerToClose.getMolCount();

                try {
                    performPrint(tserialFile, molcount);
                }
                catch (InstantiationException instex) {
                    viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
                }
                catch (SecurityException sex) {
                    viewPanel.getErrorDisplay().error("Printing is not allowed.",sex);
                    return;
                }
                catch (PrinterException pex) {
                    viewPanel.getErrorDisplay().error("Printing failed.",pex);
                }
            }
        }
    }

        /**
         * Printable given to the printer job; it renders each page through the current
         * PrintProvider into a white image and draws that image onto the printer graphics.
         */
        class PrintProviderBridge implements Printable {
        private PrintProvider printProvider = null;

            // cache the rendered page image to speed up printing
        private int cachedPage = -1;
        private BufferedImage cachedImage = null;

        private PrinterJob currentPrinterJob=null;

        void setPrintProvider(PrintProvider pp) {
            printProvider = pp;
        }

        public void print() throws PrinterException {
            currentPrinterJob.print();
        }

        public void bindPrinterJob(PrinterJob pj) {
            releasePrinterJob();
            currentPrinterJob=pj;
        }

        public void releasePrinterJob() {
           currentPrinterJob=null;
        }

        /**
         * The image size is the imageable area cut to whole points, so 451.8 by 697.9 gives a 451
         * by 697 image; the white fill supplies the page background.
         */
        private void createCachedImage(PageFormat pageFormat,int pageIndex) throws PrinterException {
            BufferedImage paperSizeImage = new BufferedImage((int)pageFormat.getImageableWidth(),(int)pageFormat.getImageableHeight(),BufferedImage.TYPE_3BYTE_BGR);
            Graphics g = paperSizeImage.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0,0,paperSizeImage.getWidth(),paperSizeImage.getHeight());
            printProvider.print(g, pageFormat,pageIndex);

            cachedPage=pageIndex;
            cachedImage=paperSizeImage;
        }

        /**
         * Returns true, meaning render again, unless the cached image is for the same page index
         * and has exactly the requested size.
         */
        private boolean isUpdateCachedImage(int w,int h,int pageIndex) {
            if ( (cachedImage != null) && (cachedPage == pageIndex) ) {
                final int ciw=cachedImage.getWidth();
                final int cih=cachedImage.getHeight();

                if ( (ciw ==w ) && (cih ==h) ) {
                    return false;
                }
            }
           return true;
        }


        public int print(Graphics graphics, PageFormat pageFormat,int pageIndex) throws PrinterException {
            // The job may ask for one index more than once; matching cachedPage keeps a repeated
            // request valid after the provider reports no more pages. With pages 0 and 1, a second
            // call for 1 still returns PAGE_EXISTS, while index 2 returns NO_SUCH_PAGE.
            if ( (pageIndex== cachedPage) || (printProvider.hasMorePages()) ) {
                final int piw = (int)pageFormat.getImageableWidth();
                final int pih = (int)pageFormat.getImageableHeight();

                final int ix = (int) pageFormat.getImageableX();
                final int iy = (int) pageFormat.getImageableY();


                int x = ix;
                int y = iy;
                graphics.translate(x,y);
                try {
                    if (isUpdateCachedImage(piw,pih,pageIndex)) {
                        createCachedImage(pageFormat,pageIndex);
                    }
                    graphics.drawImage(cachedImage,0,0,null);
                }
                catch (PrinterException pex) {
                    pex.printStackTrace();
                }
                graphics.translate(-x,-y);

                return Printable.PAGE_EXISTS;
            }
            return Printable.NO_SUCH_PAGE;
        }
	}
}
