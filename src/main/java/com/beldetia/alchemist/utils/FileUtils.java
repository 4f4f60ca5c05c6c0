package com.beldetia.alchemist.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Various file utility methods.
 */
public final class FileUtils {
    /**
     * Determines whether the specified file is a zip file.
     * 
     * @param file the file
     * @return Returns true, if the file is zip file.
     */
    public static boolean isZipFile(
            File file) {
        // The reader starts as null so that the finally block can tell whether the file was ever
        // opened. If opening fails, there is nothing to close.
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            // A zip local file header begins with the bytes 50 4B 03 04 ("PK\3\4"). readInt reads
            // them big-endian as one int. A file shorter than four bytes throws EOFException,
            // which the catch turns into false.
            return (raf.readInt() == 0x504B0304);
        } catch (IOException e) {
            // A missing, unreadable or too-short file is reported as "not a zip" and never as an
            // error.
            return false;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    // Nothing to do.
                }
            }
        }
    }

    /**
     * Determines whether the specified file is a gzip file.
     * 
     * @param file the file
     * @return Returns true, if the file is gzip file.
     */
    public static boolean isGZipFile(
            File file) {
        RandomAccessFile raf = null;
        try {
            // Files under two bytes cannot hold the gzip magic number. Returning early also avoids
            // opening them at all.
            if (file.length() < 2) {
                return false;
            }
            raf = new RandomAccessFile(file, "r");
            byte[] data = new byte[2];
            raf.read(data);
            // The gzip magic number is 0x1F 0x8B. As signed Java bytes these are 31 and -117,
            // because 0x8B is 139 and 139 - 256 = -117.
            return (data[0] == 31) && (data[1] == -117);
        } catch (IOException e) {
            return false;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    // Nothing to do.
                }
            }
        }
    }

    /**
     * Extracts the entries of the specified zip file into a temporary file.
     * Similar to the {@link FileUtils#extractGZipFile(File) extractGZipFile}
     * method this one also creates temporary files
     * which are set to get deleted on exit.
     * 
     * @param file the zip file
     * @return the extracted temporary file
     * @see FileUtils#extractGZipFile(File)
     */
    public static File extractZipFile(
            File file) {
        // The one-argument form always schedules the temporary file for deletion when the JVM
        // exits.
        return extractZipFile(file, true);
    }

    /**
     * Extracts the entries of the specified zip file into a temporary file.
     * Each entry is written over the content of the previous one.
     * 
     * @param file the zip file
     * @param deleteOnExit whether the temporary file should be deleted on exit.
     * @return the extracted temporary file
     * @see FileUtils#extractGZipFile(File, boolean)
     */
    public static File extractZipFile(
            File file,
            boolean deleteOnExit) {
        File decompressed = null;
        ZipInputStream zis = null;
        try {
            // Creates the temporary output file.
            decompressed = File.createTempFile("tmp", "ext");
            if (deleteOnExit) {
                decompressed.deleteOnExit();
            }
            byte[] buf = new byte[1024];
            // Entry names are only inspected. Nothing is ever written to a path taken from the
            // archive; all content goes to the single temporary file.
            zis = new ZipInputStream(new FileInputStream(file));
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                String fileName = entry.getName();
                File newFile = new File(fileName);
                String directory = newFile.getParent();
                // Only a top-level name that exists as a directory on the local file system stops
                // the loop. It is resolved against the working directory, not the archive, and
                // entries after it are not extracted.
                if (directory == null) {
                    if (newFile.isDirectory()) {
                        break;
                    }
                }
                FileOutputStream fos = null;
                try {
                    // A new FileOutputStream truncates the file, so the temporary file keeps only
                    // the content of the last entry processed.
                    fos = new FileOutputStream(decompressed);
                    int n;
                    // On a ZipInputStream, read returns -1 at the end of the current entry, not
                    // the end of the archive. This loop therefore copies exactly one entry.
                    while ((n = zis.read(buf, 0, 1024)) > -1) {
                        fos.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    // A write failure for one entry is logged, and the loop goes on with the next
                    // entry.
                    Logger.getLogger(FileUtils.class.getName())
                            .log(Level.WARNING, "Zip extraction failure", e);
                } finally {
                    StreamHelper.closeStream(fos);
                }
                // closeEntry positions the stream at the next entry header before getNextEntry is
                // called.
                zis.closeEntry();
                entry = zis.getNextEntry();
            }
        } catch (IOException e) {
            Logger.getLogger(FileUtils.class.getName())
                    .log(Level.WARNING, "Zip extraction failure", e);
        } finally {
            StreamHelper.closeStream(zis);
        }
        // The result can be null only if the temporary file itself could not be created. Read or
        // format errors still return the partly written file.
        return decompressed;
    }

    /**
     * Decompresses the specified gzip file into a temporary file.
     * The temporary file is set to get deleted on exit.
     * 
     * @param file the gzip file
     * @return the extracted temporary file
     */
    public static File extractGZipFile(
            File file) {
        // The one-argument form always schedules the temporary file for deletion when the JVM
        // exits.
        return extractGZipFile(file, true);
    }

    /**
     * Decompresses the specified gzip file into a temporary file.
     * 
     * @param file the gzip file
     * @param deleteOnExit whether the temporary file should be deleted on exit.
     * @return the extracted temporary file
     */
    public static File extractGZipFile(
            File file,
            boolean deleteOnExit) {
        File decompressed = null;
        GZIPInputStream gzis = null;
        try {
            // Creates the temporary output file.
            decompressed = File.createTempFile("tmp", "ext");
            if (deleteOnExit) {
                decompressed.deleteOnExit();
            }
            FileOutputStream fos = null;
            // GZIPInputStream reads the gzip header in its constructor. A file without a valid
            // header fails here, and this outer catch handles it.
            gzis = new GZIPInputStream(new FileInputStream(file));
            byte[] buf = new byte[1024];
            try {
                fos = new FileOutputStream(decompressed);
                int read;
                // The copy stops on a return of 0 as well as on -1, the end of the stream.
                while ((read = gzis.read(buf, 0, 1024)) > 0) {
                    fos.write(buf, 0, read);
                }
            } catch (IOException e) {
                Logger.getLogger(FileUtils.class.getName())
                        .log(Level.WARNING, "GZip extraction failure", e);
            } finally {
                StreamHelper.closeStream(fos);
            }
        } catch (IOException e) {
            Logger.getLogger(FileUtils.class.getName())
                    .log(Level.WARNING, "GZip extraction failure", e);
        } finally {
            StreamHelper.closeStream(gzis);
        }
        // The result is null only when the temporary file could not be created. Decompression
        // errors are logged, not thrown.
        return decompressed;
    }

    /**
     * Gets the location URL for the specified class.
     * 
     * @param forClass the specified class
     * @return the location URL
     */
    public static URL getLocationURLFor(Class<?> forClass) {
        try {
            ProtectionDomain pd = forClass.getProtectionDomain();
            CodeSource cs = pd.getCodeSource();
            // Classes from the bootstrap loader, and some dynamically defined classes, have no
            // CodeSource, so null means "location unknown".
            if (cs == null) {
                return null;
            }
            return cs.getLocation();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Gets the folder containing the location (folder or jar file) of the specified class.
     * 
     * @param forClass the specified class
     * @return the folder for the class
     */
    public static String getFolderFor(Class<?> forClass) {
        URL url = getLocationURLFor(forClass);
        if (url != null) {
            try {
                // URL paths percent-encode characters such as spaces ("%20"), so the path is
                // decoded before it is used as a file name.
                File f = new File(URLDecoder
                        .decode(url.getPath(), "UTF-8"));
                String parentPath = f.getParent();
                // A trailing separator is removed so the result can be joined with a separator
                // without doubling it.
                if ((parentPath != null)
                        && (parentPath.endsWith("/") || parentPath.endsWith("\\"))) {
                    parentPath = parentPath.substring(0, parentPath.length()-1);
                }
                return parentPath;
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Appends the supported extension to the file.
     * 
     * @param file the file
     * @param filter the filter
     * @return the file with extension
     */
    public static File appendExtension(
            File file,
            FileFilter filter) {
        if (filter instanceof FileNameExtensionFilter) {
            String[] extension = ((FileNameExtensionFilter) filter).getExtensions();
            boolean found = false;
            for (int i = 0; i < extension.length && !found; i++) {
                // The match is a plain suffix test on the absolute path. It is case-sensitive and
                // does not require a dot, so "datasdf" matches the extension "sdf".
                if (file.getAbsolutePath().endsWith(extension[i])) {
                    found = true;
                }
            }
            // The first extension of the filter is the default one. A filter with no extensions
            // leaves the file unchanged.
            if (!found && extension.length > 0) {
                file = new File(file.getAbsolutePath() + "." + extension[0]);
            }
        }
        return file;
    }

    private FileUtils() {
        // Not called.
    }
}
