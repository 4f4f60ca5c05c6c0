package com.beldetia.markush.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Provides extra file utility methods.
 */
public class ExtendedFileUtils {

    private ExtendedFileUtils() {
        // prevents instantiation
    }

    /**
     * Tries to delete the specified file (see {@link FileUtils#deleteQuietly(File)}).
     * If the deletion fails then it registers the file to be deleted on exit
     * (see {@link FileUtils#forceDeleteOnExit(File)}).
     * @param file the file to delete, maybe null
     * @return true if the file or directory was deleted, otherwise false
     * @throws IOException in case of failure to register the delete on exit
     */
    public static boolean safeDelete(File file) throws IOException {
        // deleteQuietly returns false, with no exception, for a null file as well as for a failed
        // deletion.
        boolean result = FileUtils.deleteQuietly(file);
        if (!result && file != null) {
            // A failed deletion is postponed to JVM exit; the return value still reports that
            // nothing was deleted now.
            FileUtils.forceDeleteOnExit(file);
        }
        return result;
    }

    /**
     * Creates a new directory in the default temporary-file directory.
     * The prefix will be used as the prefix of the new directory (minimum 3 characters).
     * If the prefix is not given (or shorter than 3 characters), then the default "tmp"
     * prefix is used for the directory.
     * @param prefix the prefix of the directory
     * @return a new directory in the default temporary-file directory
     * @throws IOException if an error occurs when creating the temporary file for the
     * temporary directory or the directory can't be created
     */
    public static File createTempDirectory(String prefix) throws IOException {
        // A unique temp file is created and then deleted so its unique name can be reused as the
        // directory path.
        File tempDir = createAndDeleteTempFile(prefix);
        if (!tempDir.mkdir()) {
            throw new IOException("Unable to create directory " + tempDir);
        }
        return tempDir;
    }

    /**
     * Creates a new directory in the default temporary-file directory.
     * The directory will be a subdirectory of the 'parentDirName' folder.
     * The prefix will be used as the prefix of the new directory (minimum 3 characters).
     * If the prefix is not given (or shorter than 3 characters), then the default "tmp"
     * prefix is used for the directory.
     * @param parentDirName the name of the parent directory
     * @param prefix the prefix of the directory
     * @return a new directory for temporary files
     * @throws IOException if an error occurs when creating the temporary file for the
     * temporary directory or the directory can't be created
     */
    public static File createTempDirectory(String parentDirName, String prefix)
            throws IOException {
        File tempFile = createAndDeleteTempFile(prefix);
        File parentDir = new File(tempFile.getParentFile(), parentDirName);
        // The directory takes the unique file name but sits under parentDirName inside the temp
        // directory, and forceMkdir also creates that parent.
        File tempDir = new File(parentDir, tempFile.getName());
        FileUtils.forceMkdir(parentDir);
        if (!tempDir.mkdir()) {
            throw new IOException("Unable to create directory " + tempDir);
        }
        return tempDir;
    }

    /**
     * Creates a temporary file with the given prefix and deletes it.
     * @param prefix the prefix of the file
     * @return the reference to the temp file that just got deleted
     * @throws IOException if an error occurs when creating the temporary file
     */
    private static File createAndDeleteTempFile(String prefix) throws IOException {
        // File.createTempFile rejects prefixes shorter than 3 characters, so blank or short
        // prefixes are replaced with "tmp".
        String tmpPrefix = !StringUtils.isBlank(prefix) && prefix.length() >= 3 ? prefix : "tmp";
        File tempFile = File.createTempFile(tmpPrefix, "");
        FileUtils.forceDelete(tempFile);
        return tempFile;
    }

}
