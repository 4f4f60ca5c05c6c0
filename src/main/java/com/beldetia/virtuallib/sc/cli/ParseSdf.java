/*
 * Reads an SDF file and standardizes each molecule. It can also copy every standardized molecule
 * to a second SDF file. The first molecule becomes the scaffold, which can be serialized to its
 * own file. Later molecules become fragments, filtered by reactant id and gathered into groups
 * keyed by their Z attachment index sets. Each group can then be serialized to a file whose name
 * encodes its ordinal, fragment count and Z indices, for later use by `ConvertGroup`.
 * `standardize` and `addToGroup` are shared with `Converter`, so both commands clean and group
 * input the same way.
 */
package com.beldetia.virtuallib.sc.cli;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beust.jcommander.JCommander;
import com.beldetia.virtuallib.sc.model.sdf.RgDefiniton;
import com.beldetia.virtuallib.sc.model.sdf.RgFrag;
import com.beldetia.virtuallib.sc.model.sdf.Scaffold;
import com.beldetia.virtuallib.sc.util.IntListSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SDF parser.
 *
 */
public final class ParseSdf {

    private static final Log LOG = LogFactory.getLog(ParseSdf.class);

    private ParseSdf() {
    }

    public static void main(String[] args) throws IOException, FileNotFoundException {
        ParseSdfParameters p = new ParseSdfParameters();
        JCommander c = new JCommander(p, args);

        if (p.help) {
            c.usage();
            return;
        }

        System.err.println("Read input SDF from " + p.in);

        // The input stream is closed in the outer finally, together with the optional
        // standardized-structure exporter.
        InputStream is = new BufferedInputStream(new FileInputStream(p.in));

        MolExporter wstd;
        if (p.wstd != null) {
            System.err.println("Write standardized structures to " + p.wstd);
            wstd = new MolExporter(p.wstd, "sdf");

        } else {
            wstd = null;
        }

        try {
            MolImporter importer = new MolImporter(is);
            int ct = 0;

            Molecule m = null;
            Map<IntListSet, RgDefiniton> groups = new HashMap<IntListSet, RgDefiniton>();

            Scaffold s = null;

            while ((m = importer.read()) != null) {

                standardize(m);

                // Written before the reactant-id filter, so the standardized SDF holds every input
                // molecule, filtered ones included.
                if (wstd != null) {
                    wstd.write(m);
                }

                // Counts every molecule read. Only the first one (ct == 1) is treated as the
                // scaffold.
                ct += 1;

                if (ct == 1) {
                    // scaffold
                    s = new Scaffold(m);

                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Scaffold imported");
                        LOG.trace(s.toString(true));
                    }

                    if (p.sout != null) {
                        System.err.println("Write serialized scaffold to " + p.sout);
                        // `writeObject` needs `Scaffold` and all it references to be Serializable,
                        // or it throws NotSerializableException.
                        ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(p.sout)));
                        try {
                            oos.writeObject(s);
                        } finally {
                            oos.close();
                        }
                        System.err.println("  done");
                    }

                    continue;
                }

                // fragment
                RgFrag f = new RgFrag(m);

                if (!p.rid.isEmpty() && !p.rid.contains(f.getReactantId())) {
                    continue;
                }

                if (LOG.isTraceEnabled()) {
                    LOG.trace("Fragment imported");
                    LOG.trace(f.toString(true));
                }

                // `s` is non-null here because the first molecule always sets it before any
                // fragment is reached.
                addToGroup(groups, s, f);
            }

            if (p.gout != null) {
                int i = 0;

                // Group order, and so the `-g` ordinal in file names, follows HashMap iteration
                // and not input order.
                for (RgDefiniton g : groups.values()) {
                    StringBuilder nb = new StringBuilder();
                    // Name example: prefix `out`, ordinal 0, 12 fragments, Z indices {1,3} gives
                    // `out-g0-12-Z1-Z3.bin`.
                    nb.append(p.gout + "-g" + i + "-" + g.getFragments().size());

                    for (int z : g.getIndices().ascending()) {
                        nb.append("-Z" + z);
                    }

                    nb.append(".bin");
                    String fname = nb.toString();

                    System.err.println("Write group " + i + " to " + fname);
                    ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fname)));
                    try {
                        oos.writeObject(g);
                    } finally {
                        oos.close();
                    }
                    System.err.println("  done");

                    i += 1;
                }
            }
        } finally {

            if (wstd != null) {
                wstd.close();
            }

            is.close();
        }

    }

    /** Removes the explicit hydrogens and clears the atom and bond flags and mass numbers. */
    static void standardize(Molecule m) {
        // Iterates from the last atom down, so removing atom i does not shift the indices of atoms
        // not yet visited.
        for (int i = m.getAtomCount() - 1; i >= 0; --i) {
            MolAtom a = m.getAtom(i);

            if (a.getAtno() == 1) {
                m.removeAtom(i);
            } else {
                // clear the lower seven atom flag bits and the mass number
                a.setFlags(0, 127);
                a.setMassno(0);
            }
        }

        for (int i = 0; i < m.getBondCount(); i += 1) {
            MolBond b = m.getBond(i);

            // clear all bond flags except the lowest four bits
            b.setFlags(0, -16);
        }
    }

    /** Adds the fragment to the group of its Z attachment indices, making the group if new. */
    static void addToGroup(Map<IntListSet, RgDefiniton> groups, Scaffold s, RgFrag f) {
        // The indices are normalized to ascending order, so every fragment with the same Z index
        // set lands on one map key.
        IntListSet ri = f.zAttachments().attachmentIndices().ascending();

        if (groups.containsKey(ri)) {
            groups.get(ri).addFragment(f);

        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("New group with attachments: " + ri);
            }

            // add new group
            for (IntListSet e : groups.keySet()) {
                if (ri.intersects(e)) {
                    throw new IllegalArgumentException("Fragment " + f.toString() + " partially overlap group " + e.toString());
                }
            }

            // Each group keeps a reference to the shared scaffold and its own Z index set.
            RgDefiniton d = new RgDefiniton(s, ri);
            d.addFragment(f);
            groups.put(ri, d);
        }
    }
}
