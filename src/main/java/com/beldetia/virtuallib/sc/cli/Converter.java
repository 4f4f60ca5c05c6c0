/*
 * Reads an SDF stream from stdin, treating the first molecule as the scaffold and every later one
 * as a fragment. Fragments can be filtered by reactant id. They are grouped through
 * `ParseSdf.addToGroup`, sharing its standardization and grouping rules. For each group, every
 * fragment's single-atom extensions are enumerated. Duplicates within the group are skipped, and
 * each new candidate is tested against all of the group's fragments. Candidates compatible with
 * two or more fragments are printed with their scores to stdout. Progress marks and messages go to
 * stderr.
 */
package com.beldetia.virtuallib.sc.cli;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.beust.jcommander.JCommander;
import com.beldetia.virtuallib.sc.model.sdf.RgDefiniton;
import com.beldetia.virtuallib.sc.model.sdf.RgFrag;
import com.beldetia.virtuallib.sc.model.sdf.Scaffold;
import com.beldetia.virtuallib.sc.model.sdf.ScaffoldExtension;
import com.beldetia.virtuallib.sc.util.IntListSet;
import com.beldetia.virtuallib.sc.util.IntMatch;
import com.google.common.collect.ArrayListMultimap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SDF converter.
 *
 */
public final class Converter {

    private static final Log LOG = LogFactory.getLog(Converter.class);

    private Converter() {
    }

    public static void main(String[] args) throws IOException {
        ConverterParameters p = new ConverterParameters();

        // Only parsing happens here. There is no help check in this command.
        new JCommander(p, args);

        // An empty id list means no filtering. Otherwise only fragments whose reactant id is in
        // the list are kept.
        if (!p.rid.isEmpty()) {
            System.err.println("Will read only fragment ids " + p.rid.toString());
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Reading SDF scaffold/fragment definitions from stdin.");
        }

        // Fragments grouped by their Z attachment indices, as ParseSdf groups them.
        Map<IntListSet, RgDefiniton> groups = new HashMap<IntListSet, RgDefiniton>();

        System.err.println("Importing library from stdin");

        // Reads stdin until `read()` returns null. The importer is closed in the outer finally
        // even if grouping or scoring throws.
        MolImporter importer = new MolImporter(System.in);
        try {
            // The first molecule is the scaffold, every later one a fragment; ct counts the
            // fragments read.
            int ct = 0;
            Scaffold s = null;
            Molecule m;
            while ((m = importer.read()) != null) {
                // Standardizing first means both the scaffold and the fragments are built from
                // molecules with explicit hydrogens removed.
                ParseSdf.standardize(m);
                if (s == null) {
                    s = new Scaffold(m);
                    continue;
                }
                RgFrag f = new RgFrag(m);
                // The id filter applies only to fragments. The first molecule always becomes the
                // scaffold.
                if (p.rid.isEmpty() || p.rid.contains(f.getReactantId())) {
                    // Throws IllegalArgumentException and stops the run if this fragment's Z index
                    // set partially overlaps an existing group.
                    ParseSdf.addToGroup(groups, s, f);
                    ct += 1;
                }
            }

                System.err.println("  done; imported fragments count ct: " + ct);
                System.err.println();

                System.err.println("Enumerate growth candidates");
                System.err.println();

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Groups recognized:");
                    for (Map.Entry<?, RgDefiniton> e : groups.entrySet()) {
                        LOG.debug(e.getValue().toString(true));
                    }
                }

                // 1-based group number used in output. Groups come in HashMap iteration order,
                // which is not tied to input order.
                int gno = 0;

                for (Map.Entry<?, RgDefiniton> e : groups.entrySet()) {
                    gno += 1;
                    System.err.println();
                    System.err.println();
                    System.err.println("Process group " + gno + " fragments: " + e.getValue().getFragments().size() +
                            " total atoms: " + e.getValue().getTotalRealAtomCount());
                    System.err.println();

                    // Built anew for each group, so duplicate detection never spans two groups.
                    // Keyed by SMILES for a quick first filter.
                    ArrayListMultimap<Object, ScaffoldExtension> multimap = ArrayListMultimap.create();
                    // `extList` and `fragComp` grow in step. Entry k of `fragComp` holds the
                    // fragment compatibility bits of entry k of `extList`.
                    List<ScaffoldExtension> extList = new ArrayList<ScaffoldExtension>();
                    List<BitSet> fragComp = new ArrayList<BitSet>();

                    RgDefiniton def = e.getValue();

                    for (int fno = 0; fno < def.getFragments().size(); fno += 1) {
                        RgFrag f = def.getFragments().get(fno);

                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Enumerate growth candidates from fragment #" + fno +
                                    " (" + f.getReactantId() + ") " +
                                    f.toCxSmiles());
                        }

                        List<ScaffoldExtension> ex = f.constructSingleAtomExtensions(0);

                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Constructed candidates:");

                            for (ScaffoldExtension ext : ex) {
                                LOG.trace(ext.getCxSmiles());
                            }
                        }

                        for (ScaffoldExtension ext : ex) {
                            if (LOG.isTraceEnabled()) {
                                LOG.trace("  New growth candidate: " + ext.getCxSmiles());
                            }

                            boolean duplicate = false;

                            // Equal SMILES alone is not enough. A candidate is a duplicate only if
                            // `matchesToExtension` holds for one of the stored candidates with
                            // that SMILES.
                            if (multimap.containsKey(ext.getSmiles())) {

                                for (ScaffoldExtension ep : multimap.get(ext.getSmiles())) {
                                    if (LOG.isTraceEnabled()) {
                                        LOG.trace("    Compare with:       " + ep.getCxSmiles());
                                    }

                                    if (ext.matchesToExtension(ep)) {
                                        if (LOG.isTraceEnabled()) {
                                            LOG.trace("     DUPLICATE");
                                        }
                                        duplicate = true;
                                        break;
                                    }
                                }
                                // This continue skips only the duplicate candidate, so the
                                // fragment's remaining candidates are still examined.
                                if (duplicate) {
                                    continue;
                                }
                            }

                            if (!duplicate) {

                                if (LOG.isTraceEnabled()) {
                                    LOG.trace("Unique growth candidate; check fragment compatibility");
                                }

                                int comp = 0;
                                int tot = 0;
                                int totimph = 0;
                                // Bit fr is set when fragment fr of this group has at least one
                                // match for the candidate.
                                BitSet compf = new BitSet(def.getFragments().size());

                                for (int fr = 0; fr < def.getFragments().size(); fr += 1) {
                                    RgFrag frag = def.getFragments().get(fr);

                                    if (LOG.isTraceEnabled()) {
                                        LOG.trace("    Compare to " + frag.toCxSmiles());
                                    }

                                    tot += 1;
                                    // Only the first match is used, both to decide compatibility
                                    // and to count implicit hydrogen substitutions for that
                                    // fragment.
                                    Iterator<IntMatch> it = ext.iterateFragmentMatches(frag);

                                    if (it.hasNext()) {
                                        comp += 1;
                                        totimph += ext.calculateImplicitHSubstitutionCount(frag, it.next());
                                        compf.set(fr);
                                    }
                                }

                                // A candidate with no compatible fragment at all aborts the whole
                                // run with an exception naming the candidate and its source
                                // reactant.
                                if (comp == 0) {
                                    throw new IllegalStateException("No compatible fragments. " +
                                            ext.getCxSmiles() + " " +
                                            "reactant " + f.getReactantId() + " " +
                                            f.toCxSmiles());

                                } else if (comp == 1) {
                                    // Candidates matching exactly one fragment are marked with a
                                    // dot and not stored. A later identical candidate is therefore
                                    // scored again rather than skipped.
                                    System.err.print(".");

                                } else { // add
                                    // Gain example: comp 4, size 3, totimph 2 gives (4-1)*3-2 = 7.
                                    System.out.println(ext.getCxSmiles() +
                                            " Group " + gno +
                                            " " +
                                            "reactant " + f.getReactantId() + " " +
                                            "size " + ext.getRealAtomCount() +
                                            " compatible " + comp + " / " + tot +
                                            " toth " + totimph +
                                            " gain " + ((comp - 1) * ext.getRealAtomCount() - totimph));

                                    // Only candidates kept here enter the duplicate index, so
                                    // later matches against them are skipped.
                                    multimap.put(ext.getSmiles(), ext);
                                    extList.add(ext);
                                    fragComp.add(compf);
                                    System.err.println("+");

                                }
                            }
                        }
                    }
                }
            } finally {
                // Runs on both normal and exceptional exit, so the stdin importer is always
                // closed.
                importer.close();
        }
    }
}
