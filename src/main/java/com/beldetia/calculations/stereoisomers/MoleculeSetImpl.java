/*
 * Keeps one molecule per distinct cxsmiles:u string made by StereoisomerIterator.toFormat, so two
 * molecules that write out the same string count as one entry.
 */
package com.beldetia.calculations.stereoisomers;

import beldetia.struc.Molecule;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoleculeSetImpl implements MoleculeSet {

    private static final Log LOG = LogFactory.getLog(MoleculeSetImpl.class);

    /**
     * Keyed by that string; the first molecule stored under a key is the one kept.
     */
    private final HashMap<String, Molecule> molecules = new HashMap<>();

    @Override
    public boolean add(final Molecule mol) {
        final String key = StereoisomerIterator.toFormat(mol, "cxsmiles:u");
        // A duplicate key leaves the stored molecule in place and returns false.
        if (!molecules.containsKey(key)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Add the molecule to set, key: " + key);
            }
            molecules.put(key, mol);
            return true;
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("The set already contains the molecule, key: " + key);
            }
            return false;
        }
    }

    @Override
    public boolean contains(Molecule mol) {
        return molecules.containsKey(StereoisomerIterator.toFormat(mol, "cxsmiles:u"));
    }

    @Override
    public int size() {
        return molecules.size();
    }

    @Override
    public Collection<Molecule> allMolecules() {
        // A live view of the map's values, in no defined order.
        return molecules.values();
    }

}
