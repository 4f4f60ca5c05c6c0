/*
 * Exchanges molecules as PDF. Export calls PDFExchange with the molecule and properties and
 * returns the bytes as a stream for any requested flavor, bypassing the inherited image rendering
 * and size scaling. Import hands the clipboard stream to PDFExchange. The main flavor becomes
 * application/pdf, and the native name depends on the platform.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.modules.osx.PDFExchange;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class PDFTransferable extends ImageTransferable
{
    /**
     * Creates a new instance of PDFTransferable
     */
    public PDFTransferable()
    {
        try {
            // If creation fails, the inherited image flavor stays in place.
            flavor = new DataFlavor("application/pdf");
        } catch (ClassNotFoundException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", e);
        }
        format = "pdf";
    }
    
    @Override
    public void registerNativeNames()
    {
         SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
         // macOS uses its own native type name for PDF; other systems use PDF.
         if (BasicEnvironment.isMacOs())
         {
             map.addUnencodedNativeForFlavor(flavor, "com.adobe.pdf");
             map.addFlavorForUnencodedNative("com.adobe.pdf", flavor);
         }
         else
         {
             map.addUnencodedNativeForFlavor(flavor, "PDF");
             map.addFlavorForUnencodedNative("PDF", flavor);
         }
     }

    @Override
    public Object getDataToClipboard(DataFlavor dataFlavor)
    {
        return new ByteArrayInputStream(PDFExchange.exportToPdf(molecule, properties));
    }

    @Override
    protected Object getDataFromClipboard(DataFlavor dataFlavor)
    {
        InputStream pdf = null;
        pdf = getInputStreamFromClipboard();
        return PDFExchange.importFromPDF(pdf);
    }
}
