/*
 * Defines the shared state and contract of a cluster: a core molecule, the member molecules added
 * so far, and the composer options. Subclasses decide how molecules are scored and added, and
 * which fragment model and R-group context they supply.
 */
package com.beldetia.markush.composer;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a cluster of compounds sharing a common core.
 */
abstract class Cluster {

    /**
     * Not final, so subclasses can replace the core as molecules are added.
     */
    Molecule core;
    final List<Molecule> molecules;
    final MarkushComposerOptions options;


    Cluster(Molecule core, MarkushComposerOptions options) {
        this.core = core;
        this.options = options;
        this.molecules = new ArrayList<Molecule>();
    }


    final Molecule getCore() {
        return core;
    }


    final List<Molecule> getMolecules() {
        return molecules;
    }


    final int size() {
        return molecules.size();
    }


    abstract void add(Molecule mol);

    abstract int getScore(Molecule mol);

    abstract boolean isTopLevel();

    abstract boolean hasPredifinedRGroups();

    abstract ComposerFragmentModel createFragmentModel();

    abstract RGroupContext getRGroupContext();

}
