/*
 * Builds Swing file-chooser filters for the structure formats that MFileFormatUtil reports. A
 * static block fills a shared map from format to extension filter once, at class load. The open
 * and save entry points pass fixed capability and forbidden-capability masks to one private
 * builder, which picks formats, reuses or refreshes cached filters, sorts them by description and,
 * for opening, puts an all-structures filter first. Text and CSV filters are built fresh on each
 * call.
 */
package com.beldetia.alchemist.marvin.utils;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class FileFilterFactory {

    /**
     * Shared by every call and keyed by format; it is written both by the static block and by
     * createFileFilters.
     */
    private static final Map<MFileFormat, FileFilter> FILE_FILTER_CACHE = new HashMap<MFileFormat, FileFilter>();

    private static final String ALL_STRUCTURE_FILES = "ALL_STRUCTURE_FILES";

    static {
        // Both masks are zero here, unlike in the open and save calls. Formats without extensions
        // are skipped, and a format whose description or extensions the filter constructor rejects
        // is logged at FINE and left out of the cache.
        final MFileFormat[] formats = MFileFormatUtil.findFormats(null, 0, 0);
        for (int i = 0; i < formats.length; i++) {
            if (formats[i].getExtensions() != null && formats[i].getExtensions().length > 0) {
                try {
                    final FileNameExtensionFilter fileFilter = new FileNameExtensionFilter(formats[i].getDescription(), formats[i].getExtensions());
                    FILE_FILTER_CACHE.put(formats[i], fileFilter);
                } catch (IllegalArgumentException e) {
                    Logger.getLogger(FileFilterFactory.class.getName()).log(Level.FINE, "Can not create filter for " + formats[i].getName(), e);
                }
            }
        }
    }

    // format capability flags and forbidden capability mask for importing
    public static FileFilter[] createOpenFileFilters() {
        return createFileFilters(2L, 386L, true);
    }

    /**
     * Same masks as createOpenFileFilters, but only formats with one of the given extensions (case
     * ignored) are listed, and the leading filter covers just those extensions.
     */
    public static FileFilter[] createOpenFileFilers(String... extensions) {
        return createFileFilters(2L, 386L, true, extensions);
    }

    // format capability flags and forbidden capability mask for exporting
    public static FileFilter[] createSaveFileFilters() {
        return createFileFilters(1L, 385L, false);
    }

    /**
     * Like createSaveFileFilters, but limited to formats with one of the given extensions; no
     * leading all-structures filter is added.
     */
    public static FileFilter[] createSaveFileFilers(String... extensions) {
        return createFileFilters(1L, 385L, false, extensions);
    }

    private static FileFilter[] createFileFilters(long capabilities, long forbiddenCapabilities, boolean all, String... extensions) {
        final MFileFormat[] formats = MFileFormatUtil.findFormats(null, capabilities, forbiddenCapabilities);
        final List<FileFilter> fileFilters = new ArrayList<FileFilter>(formats.length);
        FileFilter fileFilter;
        for (int i = 0; i < formats.length; i++) {
            // With no extensions every returned format is selected; otherwise a format is selected
            // when any of its extensions equals any requested one, ignoring case, so a request for
            // "SDF" matches a format listing "sdf".
            boolean addFormat = extensions.length == 0;
            for (int j = 0; j < extensions.length && !addFormat; j++) {
                final String[] exts = formats[i].getExtensions();
                for (int k = 0; k < exts.length && !addFormat; k++) {
                    if (exts[k].equalsIgnoreCase(extensions[j])) {
                        addFormat = true;
                    }
                }
            }
            // Selected formats reuse the cached filter, so repeated calls return the same filter
            // objects.
            if (addFormat && FILE_FILTER_CACHE.containsKey(formats[i])) {
                fileFilters.add(FILE_FILTER_CACHE.get(formats[i]));
            } else if (formats[i].getExtensions() != null && formats[i].getExtensions().length > 0) {
                // A format missing from the cache, or one not selected, gets a new filter that
                // overwrites its cache entry; a format without extensions is skipped.
                fileFilter = new FileNameExtensionFilter(formats[i].getDescription(), formats[i].getExtensions());
                FILE_FILTER_CACHE.put(formats[i], fileFilter);
                if (addFormat) {
                    fileFilters.add(fileFilter);
                }
            }
        }
        // Sorted by description in String natural order, which is case-sensitive.
        Collections.sort(fileFilters, new Comparator<FileFilter>() {

            @Override
            public int compare(FileFilter o1, FileFilter o2) {
                return o1.getDescription().compareTo(o2.getDescription());
            }
        });

        if (all) {
            // Without extensions the leading filter is a MolFileFilter built from the
            // ALL_STRUCTURE_FILES key; with extensions it is an extension filter over exactly the
            // requested ones.
            final FileFilter allFilter = (extensions.length == 0) ? new MolFileFilter(ALL_STRUCTURE_FILES) : new FileNameExtensionFilter("All Structure Files", extensions);
            if (!fileFilters.contains(allFilter)) {
                // Index 0 puts it ahead of the sorted format filters, so it is the first choice in
                // the list.
                fileFilters.add(0, allFilter);
            }
        }

        return fileFilters.toArray(new FileFilter[fileFilters.size()]);
    }

    public static FileFilter createTextFileFilter() {
        return new FileNameExtensionFilter("Text file (*.txt)", "txt");
    }

    public static FileFilter createCSVFileFilter() {
        return new FileNameExtensionFilter("Comma separated values (*.csv)", "csv");
    }

    private FileFilterFactory() {
        //Private constructor
    }

}
