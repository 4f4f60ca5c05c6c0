/*
 * Counts the structures a Markush enumeration yields, applying the runtime filter during
 * enumeration and the post filter here to each produced structure, with the count capped by a
 * limit.
 */
package com.beldetia.markush.enumeration;

import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import com.google.common.base.Preconditions;

public final class FilteredLibrarySizeCalculator {

    private static final int DEFAULT_LIMIT = 10000;

    private FilteredLibrarySizeCalculator() {
    }

    public static int calculateLibrarySize(Molecule mol, MolFilter runtimeFilter, MolFilter postFilter) throws PluginException {
        return calculateLibrarySize(mol, runtimeFilter, postFilter, DEFAULT_LIMIT);
    }

    public static int calculateLibrarySize(Molecule mol, MolFilter runtimeFilter, MolFilter postFilter, int limit) throws PluginException {
        Preconditions.checkNotNull(mol);
        Preconditions.checkNotNull(runtimeFilter);
        Preconditions.checkNotNull(postFilter);

        // The filter and molecule are set before run, which produces the structures read in the
        // loop below.
        final MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
        plugin.setFilter(runtimeFilter);
        plugin.setMolecule(mol);
        plugin.run();

        int counter = 0;
        // The loop stops once the counter exceeds the limit, so with limit 10000 at most 10001
        // accepted structures are counted.
        while (plugin.hasMoreStructures() && counter <= limit) {
            if (postFilter.accept(plugin.getNextStructure())) {
                counter++;
            }
        }

        // Minus one signals that more than limit structures passed; exactly limit still returns
        // limit.
        return counter <= limit ? counter : -1;
    }
}
