/*
 * Rejects query structures that the substructure search does not support by throwing
 * IllegalArgumentException with a message that names the problem. validate runs four groups of
 * checks in a fixed order: R-group structure and R-logic, query properties on R-atoms and
 * attachment points, homology pseudo atoms in rings, and SMARTS queries when generic tautomer
 * search is switched on. The undefined R-atoms are collected once and shared by the R-logic check
 * and the neighbour check. A query passes only if every check returns normally.
 */
package beldetia.sss.search.util;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;

import com.beldetia.search.util.rgmol.RGroupLogic;
import com.beldetia.search.util.rgmol.RgMolChecker;
import com.beldetia.search.util.rgmol.RgMolPart;
import com.beldetia.search.util.rgmol.RgMolPartIterator;
import com.beldetia.search.util.rgmol.RgMolRingClassifier;
import com.beldetia.search.util.rgmol.RgMolRingClassifierFactory;
import com.beldetia.search.util.rgmol.RgMolValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Atomic number 134 denotes R-atoms, 138 denotes attachment points.
public class QueryValidator {

    /**
     * Not instantiable; every entry point is static.
     */
    private QueryValidator() {
    }

    /**
     * Returns normally only when all checks pass. The first failing check throws, so this order
     * decides which message a query with several problems reports.
     */
    public static void validate(final Molecule mol, final SearchSettings searchSettings) {
        checkRgQuery(mol);
        checkQueryProperties(mol);
        checkHomologiesInRing(mol);
        checkGenericTautomerSSS(mol, searchSettings);
    }

    private static void checkGenericTautomerSSS(final Molecule mol, final SearchSettings searchSettings) {
        // A null settings object is treated as generic tautomer search being off, so only the
        // structural checks apply.
        if (searchSettings == null || !searchSettings.isGenericTautomerSubstructureSearch()) {
            return;
        }

        // Any atom with a query string is rejected, and the bond loop below rejects bonds with a
        // query string using the same message.
        for (final MolAtom atom : mol.getAtomArray()) {
            if (atom.getQueryString() != null) {
                throw new IllegalArgumentException("Smarts atoms are not supported in generic tautomer substructure search.");
            }
        }


        for (final MolBond bond : mol.getBondArray()) {
            if (bond.getQuerystr() != null) {
                throw new IllegalArgumentException("Smarts atoms are not supported in generic tautomer substructure search.");
            }
        }
    }

    /**
     * Undefined R-atoms are collected before the R-logic check because that check rejects any of
     * them when R-logic is present. The collection step can itself throw for undefined R-atoms
     * inside R-group definitions.
     */
    private static void checkRgQuery(final Molecule mol) {
        RgMolValidator.validate(mol);
        final List<MolAtom> undefRAtoms = collectUndefinedRAtoms(mol);
        checkRgQueryWithRLogic(mol, undefRAtoms);
        checkUndefinedRAtomsNextToRAtoms(undefRAtoms);
    }

    private static void checkRgQueryWithRLogic(final Molecule mol, final List<MolAtom> undefRAtoms) {
        // Only R-group molecules with R-logic go through these checks. A plain Molecule skips
        // them, so its R-atoms are judged only by the neighbour check.
        if ((mol instanceof RgMolecule) && RgMoleculeUtil.hasRlogic((RgMolecule) mol)) {
            checkMoreConnectionsWithNontrivialOccurrence((RgMolecule) mol);
            checkRestHOnAttachmentNeighbors((RgMolecule) mol);
            if (!undefRAtoms.isEmpty()) {
                throw new IllegalArgumentException("Undefined R-groups are not supported together with R-logic conditions.");
            }
        }
    }

    private static void checkMoreConnectionsWithNontrivialOccurrence(final RgMolecule rgMol) {
        final Set<Integer> rgIndexesOptionalOccurrence = RgMolChecker.getRGroupsWithOptionalOccurrence(rgMol);
        for (final MolAtom atom : rgMol.getAtomArray()) {
            // An R-atom (134) with two or more bonds ties its group in at two or more places. If
            // that group is in the optional-occurrence set, the query fails; for example, an R1
            // atom bonded to two ring atoms fails when R1 is optional.
            if (atom.getAtno() == 134 && atom.getBondCount() >= 2) {
                // The optional set holds R-group indexes, not R-group numbers, so the atom's
                // number is converted with findRgroupIndex before the lookup.
                final int rgroupIndex = rgMol.findRgroupIndex(atom.getRgroup());
                if (rgIndexesOptionalOccurrence.contains(rgroupIndex)) {
                    throw new IllegalArgumentException("Optional occurrence of R-atoms with at least 2 attachments is not allowed.");
                }
            }
        }
    }

    private static void checkRestHOnAttachmentNeighbors(final RgMolecule rgMol) {
        final RGroupLogic[] logics = RGroupLogic.getAll(rgMol);
        final Set<Integer> restHIds = collectRestHIds(logics);
        for (final MolAtom atom : rgMol.getAtomArray()) {
            // An R-atom whose group has restH set is rejected as soon as any of its neighbours is
            // an attachment point (138).
            if (atom.getAtno() == 134) {
                if (restHIds.contains(atom.getRgroup())) {
                    for (final MolAtom molAtom : atom.getLigands()) {
                        if (molAtom.getAtno() == 138) {
                            throw new IllegalArgumentException("Nested R-atoms connected to attachment points cannot have restH property.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the optional-occurrence set, this set holds R-group ids, which are compared directly
     * with getRgroup().
     */
    private static Set<Integer> collectRestHIds(final RGroupLogic[] logics) {
        final Set<Integer> restHIds = new HashSet<>();
        for (final RGroupLogic rGroupLogic : logics) {
            if (rGroupLogic.restH) {
                restHIds.add(rGroupLogic.rgroupId);
            }
        }
        return restHIds;
    }

    /**
     * An undefined R-atom is one whose R-group number has no definition (findRgroupIndex below 0).
     * For R-group molecules only those in the root part are returned, and one inside a definition
     * throws at once. For a plain Molecule every R-atom counts as undefined, since it has no
     * definitions.
     */
    private static List<MolAtom> collectUndefinedRAtoms(final Molecule mol) {
        final List<MolAtom> result = new ArrayList<>();
        if (mol instanceof RgMolecule) {
            final RgMolecule rgMol = (RgMolecule) mol;
            final RgMolPartIterator partIterator = new RgMolPartIterator(rgMol);
            while (partIterator.hasNext()) {
                final RgMolPart part = partIterator.next();
                for (final MolAtom atom : part.getMol().getAtomArray()) {
                    if (atom.getAtno() == 134 && rgMol.findRgroupIndex(atom.getRgroup()) < 0) {
                        if (!part.isRoot()) {
                            throw new IllegalArgumentException("Nested undefined R-atoms are not supported: R" + atom.getRgroup() + ".");
                        }
                        result.add(atom);
                    }
                }
            }
        } else {
            for (final MolAtom atom : mol.getAtomArray()) {
                if (atom.getAtno() == 134) {
                    result.add(atom);
                }
            }
        }
        return result;
    }

    /**
     * Rejects an undefined R-atom bonded directly to any R-atom, defined or not. For example, an
     * undefined R5 bonded to R1 gives "Undefined R-atom R5 next to another R-atom R1 is not
     * supported."
     */
    private static void checkUndefinedRAtomsNextToRAtoms(final List<MolAtom> undefRAtoms) {
        for (final MolAtom undefRAtom : undefRAtoms) {
            for (final MolAtom neighbor : undefRAtom.getLigands()) {
                if (neighbor.getAtno() == 134) {
                    throw new IllegalArgumentException(String.format("Undefined R-atom R%d next to another R-atom R%d is not supported.", undefRAtom.getRgroup(), neighbor.getRgroup()));
                }
            }
        }
    }

    private static void checkQueryProperties(final Molecule mol) {
        checkQueryPropertiesOnSpecialAtoms(mol);
        checkRbStarPropertyInRGroupDefinitions(mol);
    }

    private static void checkQueryPropertiesOnSpecialAtoms(final Molecule mol) {
        for (final MolAtom atom : mol.getAtomArray()) {
            // R-atoms and attachment points may carry query property names, but only names
            // accepted by isStandardQueryProperty cause rejection; any other name passes.
            if ((atom.getAtno() == 134 || atom.getAtno() == 138)
                    && atom.getQPropNameSet() != null) {
                for (final String qprop : atom.getQPropNameSet()) {
                    if (isStandardQueryProperty(qprop)) {
                        throw new IllegalArgumentException("Query properties are not supported on R-atoms and attachment points.");
                    }
                }
            }
        }
    }

    /**
     * Uses exact, case-sensitive matching: "H" and "h" are both listed, while a name such as "HH"
     * or "rb2" does not match.
     */
    private static boolean isStandardQueryProperty(final String qprop) {
        return "H".equals(qprop) || "h".equals(qprop) || "v".equals(qprop) ||
                "X".equals(qprop) || "R".equals(qprop) || "r".equals(qprop) ||
                "rb".equals(qprop) || "s".equals(qprop)|| "D".equals(qprop) || "u".equals(qprop);
    }

    private static void checkRbStarPropertyInRGroupDefinitions(final Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolPart part;
            final RgMolPartIterator rgmi = new RgMolPartIterator((RgMolecule) mol);
            while (rgmi.hasNext()) {
                part = rgmi.next();
                // Root parts are skipped, so rb* is accepted in the root structure and rejected
                // only inside R-group member definitions.
                if (part.isRoot()) {
                    continue;
                }
                for (final MolAtom atom : part.getMol().getAtomArray()) {
                    // -2 is the value of the rb* query property
                    if (atom.getQPropAsInt("rb") == -2) {
                        throw new IllegalArgumentException("rb* query property is not supported in R-group definitions.");
                    }
                }
            }
        }
    }

    private static void checkHomologiesInRing(final Molecule mol) {
        final RgMolRingClassifier classifier = RgMolRingClassifierFactory.createClassifierAndClassify(mol);
        // The same index i selects both the atom and its ring membership, so the classifier's atom
        // order must follow getAtom. An atom is treated as a ring atom whenever its membership
        // canBeTrue.
        for (int i = 0; i < mol.getGraphUnion().getAtomCount(); ++i) {
            if (isHomologyNotSupportedInRing(mol.getAtom(i), classifier.getRingMembershipOfAtom(i).canBeTrue())) {
                throw new IllegalArgumentException("Only atomic and/or ringsegment homology groups are allowed in rings.");
            }
        }
    }

    /**
     * Returns true only for a pseudo atom in a ring whose alias is a homology group other than an
     * atomic, ring-segment, any-group or unknown one, and which lacks the equal-translation
     * property. Any non-pseudo atom or non-ring atom returns false.
     */
    public static boolean isHomologyNotSupportedInRing(final MolAtom atom, final boolean isRingAtom) {
        final String alias = atom.getAliasstr();
        if (atom.isPseudo() && isRingAtom && HomologyUtil.isHomology(alias)
                && !HomologyUtil.isAtomicHomology(alias)
                && !HomologyGroup.RING_SEGMENT.is(alias)
                && !HomologyGroup.ANY_GROUP.is(alias)
                && !HomologyGroup.UNKNOWN.is(alias)
                && !HomologyConversionUtil.hasEqualTranslationProperty(atom)) {
            return true;
        }
        return false;
    }
}
