package beldetia.formats.documents.jchemexcel;

import java.io.InputStream;

/**
 * Single entry point for building workbook readers, so callers depend only on the IWorkbookReader
 * interface.
 */
public class WorkbookHandlerFactory {

    /**
     * Creates a workbook reader for an Excel file.
     * @param filePath the Excel file path
     * @return the workbook reader class to read the Excel file
     * @throws Exception the reading of the Excel file failed
     */
    public static IWorkbookReader createWorkbookReader(final String filePath) throws Exception {
        // Any failure from opening or parsing the file reaches the caller unchanged as an
        // Exception.
        return new WorkbookReader(filePath);
    }

    /**
     * Creates a workbook reader for an Excel stream.
     * @param inputStream the Excel file stream
     * @return the workbook reader class to read the Excel file
     * @throws Exception the reading of the Excel stream failed
     */
    public static IWorkbookReader createWorkbookReader(final InputStream inputStream) throws Exception {
        return new WorkbookReader(inputStream);
    }
}
