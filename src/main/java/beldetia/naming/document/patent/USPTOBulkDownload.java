/*
 * Downloads one week's zipped archive of US grant full texts, or first spools it to a temporary
 * file when caching is requested. It then reads the first zip entry line by line, cuts it into
 * documents at a closing line chosen by the year, and hands each document with its derived ID to a
 * PatentProcessor. getSinglePatentContent scans a week with a processor that throws the private
 * Result exception when the ID matches, which stops the scan and carries the text out to the
 * caller.
 */
package beldetia.naming.document.patent;

import beldetia.util.IO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

/**
 * Downloads the weekly US patent grant full text archives and passes
 * each patent document to a {@link PatentProcessor}.
 */
public class USPTOBulkDownload {

    /**
     * The same value is used for both the connect and the read timeout: 60 * 1000 ms, which is one
     * minute.
     */
    private static int httpTimeout = 60 * 1000;

    /**
     * The year is the first four characters of date and the short date is everything from the
     * third character on. For example, "20130129" gives year 2013, prefix "ipg" and the file
     * ipg130129.zip. Years up to 2004 use "pg" and close each document with </PATDOC>.
     */
    public static void processWeek(String date, boolean cache, PatentProcessor processor) {
        String year = date.substring(0, 4);
        int yearInt = Integer.parseInt(year);
        String prefix;
        String close;
        if (yearInt <= 2004) {
            prefix = "pg";
            close = "</PATDOC>";
        } else {
            prefix = "ipg";
            close = "</us-patent-grant>";
        }
        String shortDate = date.substring(2);
        URL url;
        try {
            // 2005 and later: URLs are like http://storage.googleapis.com/patents/grant_full_text/2013/ipg130129.zip
            // up to 2004: URLs are like http://storage.googleapis.com/patents/grant_full_text/2001/pg010102.zip
            url = new URL("http://storage.googleapis.com/patents/grant_full_text/" + year + "/" + prefix + shortDate + ".zip");
        } catch (MalformedURLException e) {
            // Checked exceptions are rethrown unchecked, so callers of processWeek declare
            // nothing.
            throw new RuntimeException(e);
        }

        try {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(httpTimeout);
            connection.setReadTimeout(httpTimeout);
            InputStream in = connection.getInputStream();
            // Stays null unless caching, so the delete at the end only runs for a spooled file.
            File fileCache = null;
            if (cache) {
                ReadableByteChannel rbc = Channels.newChannel(in);
                fileCache = File.createTempFile("BeldeTia-uspto", ".zip");
                // Covers the case where an exception skips the explicit delete further down.
                fileCache.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(fileCache);
                FileChannel dest = fos.getChannel();
                // transferFrom returns the number of bytes it moved, and the loop advances pos by
                // that count. The loop stops on the first call that moves zero bytes.
                for (long pos = 0, count; (count = dest.transferFrom(rbc, pos, Long.MAX_VALUE)) > 0; pos += count) {
                    System.err.println("Read " + count + " bytes");
                }
                fos.close();
                in = new FileInputStream(fileCache);
            }
            in = new BufferedInputStream(in);
            ZipInputStream zin = new ZipInputStream(in);
            // Only the first entry of the archive is positioned, so only that entry is read.
            zin.getNextEntry();

            processWeek(date, zin, processor, close);

            if (fileCache != null) {
                fileCache.delete();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Captures the text between file=" and .XML" on a header line. For example, file="ABC.XML"
     * gives ABC as the document ID.
     */
    private static Pattern filePattern = Pattern.compile(".*file=\"(.*)\\.XML\".*");

    /**
     * Older-format documents carry their number right after this tag sequence.
     */
    private static final String ST32_ID_PREFIX = "<B110><DNUM><PDAT>";

    private static void processWeek(String date, ZipInputStream zin, PatentProcessor processor, String close) throws IOException {
        // The entry is decoded as UTF-8.
        BufferedReader r = new BufferedReader(new InputStreamReader(zin, IO.UTF8));

        StringBuilder text = new StringBuilder(1024);
        String docID = null;

        String line;
        while ((line = r.readLine()) != null) {
            // Blank lines are skipped only while no text has been collected, so blank lines
            // between documents are not kept but blank lines inside a document are.
            if (text.length() > 0 || line.length() > 0) {
                text.append(line).append('\n');
            }

            // Newer-format header line: the ID comes from its file attribute.
            if (line.startsWith("<us-patent-grant ")) {
                Matcher m = filePattern.matcher(line);
                if (m.find()) {
                    docID = m.group(1);
                }
            } else if (line.startsWith(ST32_ID_PREFIX)) {
                line = line.substring(ST32_ID_PREFIX.length());
                String num = line.substring(0, line.indexOf('<'));
                // For example, "<B110><DNUM><PDAT>06123456</PDAT>" in week "20010102" gives the ID
                // US06123456-20010102.
                docID = "US" + num + "-" + date;
            } else if (line.equals(close)) {
                processor.process(docID, text.toString());
                text.setLength(0);
                docID = null;
            }
        }
    }
    
    /**
     * Receives each document's ID and full text, in archive order.
     */
    public static abstract class PatentProcessor {
        public abstract void process(String docID, String contents);
    }
    
    /**
     * An exception is used so a match found inside the callback can leave processWeek, which
     * offers no other way to stop early.
     */
    private static class Result extends RuntimeException {
        String value;
        Result(String value) {
            this.value = value;
        }
    }

    /**
     * Builds the ID from the country code, a literal "0", the number and the week. For example,
     * "US", 6123456 and "20010102" give US06123456-20010102. The whole week is downloaded without
     * caching.
     */
    static String getSinglePatentContent(String week, final PatentNumber patent) {
        final String target = patent.getCountryCode() + "0" + patent.getNumber() + "-" + week;
        try {
            processWeek(week, false, new PatentProcessor() {
                @Override
                public void process(String patentID, String contents) {
                    if (patentID.equals(target)) {
                        throw new Result(contents);
                    }
                }
            });
            // Reached only when the whole week was read without a match.
            return null;
        } catch (Result r) {
            return r.value;
        }
    }
}
