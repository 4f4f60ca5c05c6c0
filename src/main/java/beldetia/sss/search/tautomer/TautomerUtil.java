/*
 * Creates generic tautomers and manages the "BEC" data groups that mark generic tautomer regions.
 * GenericTautomerizer runs the tautomerization plugin on a clone and then
 * AlternatingRingSegmentConverter. If the plugin cannot or does not succeed, it keeps the clone
 * and null index maps. decorateGenericTautomerRegions uses FragmentAwareGenericTautomerizator and
 * its backward map to copy those groups onto the input atoms; undecorateGenericTautomerRegions
 * ungroups them again. anyBondize turns the groups' bonds into aliphatic-marked any-bonds, and
 * getCheckedRegion excludes the groups' atoms from a search layer.
 */
package beldetia.sss.search.tautomer;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.sss.search.matcher.AliphaticBondMatcherFactory;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.Feature;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Utility class for tautomer manipulation.
 *
 */
public class TautomerUtil {

    private static final Logger logger = Logger.getLogger(TautomerUtil.class.getName());

    /**
     * Decides if something can be tautomerized.
     *
     * @param mol to check
     * @return whether it is possible to tautomerize the molecule
     */
    public static boolean isTautomerizable(TautomerizationPlugin tp, Molecule mol) {
        // Molecules with a polymer group are rejected before the plugin is asked; any
        // PluginException from the check also means false.
        if (PolymerUtil.hasPolymerSgroup(mol)) {
            return false;
        }
        try {
            tp.checkMolecule(mol);
        } catch (PluginException ex) {
            return false;
        }
        return true;
    }

    /**
     * Class for generating a tautomer for a structure, as well as keeping the index maps produced
     * by the tautomer generation.
     *
     */
    public static class GenericTautomerizer {

        private Molecule tauMol;
        private int[] mapFwd;
        private int[] mapBwd;

        public GenericTautomerizer(Molecule mol, int pathLength) {
            TautomerizationPlugin tautomerizationPlugin = new TautomerizationPlugin();
            createGenericTautomer(mol, tautomerizationPlugin, pathLength);
        }

        /**
         * The plugin settings must be in place before isTautomerizable, because the check runs on
         * this configured plugin.
         */
        private void createGenericTautomer(Molecule mol, TautomerizationPlugin tp, int pathLength) {
            Molecule workingMol = removeDoubleBondMarking(mol);
            tp.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
            tp.setTakeGenericTautomer(true);
            switchOffAllProtects(tp);
            tp.setRingChainTautomerizationAllowed(false);
            tp.setMaximumTautomerizationPathLength(pathLength);
            try {
                // Null maps tell FragmentAwareGenericTautomerizator.modifyBwdMap to keep the
                // identity mapping of the unchanged clone.
                if (!isTautomerizable(tp, workingMol)) {
                    this.tauMol = workingMol;
                    this.mapFwd = null;
                    this.mapBwd = null;
                    return;
                }
                tp.setMolecule(workingMol);
                tp.run();
                Molecule genericTautomer = tp.getStructure(0);
                // The conversion edits the first generic tautomer in place before it is stored, so
                // the stored index maps describe the converted structure.
                AlternatingRingSegmentConverter.executeConversion(genericTautomer);
                this.tauMol = genericTautomer;
                this.mapFwd = tp.getOldNewIndexMap();
                this.mapBwd = tp.getNewOldIndexMap();
            } catch (Exception e) {
                // Falls back to the molecule name if the export fails, then keeps the clone with
                // null maps, as in the non-tautomerizable case.
                String stringRepr = workingMol.getName();
                try {
                    stringRepr = MolExporter.exportToFormat(workingMol, "mrv");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                logger.warning("Generic tautomer generation threw exception:" + e.getClass().getName()
                        + " on molecule: \n" + stringRepr + "\npath length: " + pathLength);
                this.tauMol = workingMol;
                this.mapFwd = null;
                this.mapBwd = null;
            }

        }

        private static Molecule removeDoubleBondMarking(Molecule mol) {
            Molecule molClone = mol.clone();
            for (MolBond bond : molClone.getBondArray()) {
                // Clears bit 0x200 on every bond of the clone only, so the caller's molecule is
                // not changed.
                bond.setFlags(bond.getFlags() & (~0x200));
            }
            return molClone;
        }

        /**
         * @return the tauMol
         */
        public Molecule getTautomer() {
            return tauMol;
        }

        /**
         * @return the mapFwd
         */
        public int[] getFwdMap() {
            return mapFwd;
        }

        /**
         * @return the mapBwd
         */
        public int[] getBwdMap() {
            return mapBwd;
        }

    }

    public static void switchOffAllProtects(TautomerizationPlugin tp) {
        tp.setProtectAllTetrahedralStereoCenters(false);
        tp.setProtectAromaticity(false);
        tp.setProtectCharge(false);
        tp.setProtectDoubleBondStereo(false);
        tp.setProtectEsterGroups(false);
        tp.setProtectLabeledTetrahedralStereoCenters(false);
    }
    
    /**
     * Returns one flag per atom of the internal search layer, all true by default. When tautomer
     * stereo is ignored and a generic tautomer layer exists, each atom in a "BEC" group is mapped
     * into the internal layer and set to false.
     */
    public static boolean[] getCheckedRegion(MolStack molStack, boolean ignoreTautomerStereo) {
        boolean[] result = new boolean[molStack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL)];
        Arrays.fill(result, true);
        if (ignoreTautomerStereo && molStack.isLayerDefined(MolStack.LayerName.TAUTOMER_REPRESENTATION)) {
            ChemicalStructure genericTautomerChemicalStructure = molStack.getMol(MolStack.LayerName.TAUTOMER_REPRESENTATION);
            if (genericTautomerChemicalStructure.canRepresent(Feature.GENERIC_TAUTOMER)) {
                Molecule genericTautomer = genericTautomerChemicalStructure.asMolecule();
                MolStackMapper tautomerToInternal = molStack.getMapper(MolStack.LayerName.TAUTOMER_REPRESENTATION, MolStack.LayerName.SEARCH_INTERNAL);
                int sgroupCount = genericTautomer.getSgroupCount();
                for (int i = 0; i < sgroupCount; i++) {
                    Sgroup sgroup = genericTautomer.getSgroup(i);
                    if (sgroup.getSgroupType() == SgroupType.DATA && ((DataSgroup) sgroup).getFieldName().equals("BEC")) {
                        for (int j = 0; j < sgroup.getAtomCount(); j++) {
                            MolAtom atom = sgroup.getAtom(j);
                            int indexOfAtom = genericTautomer.indexOf(atom);
                            // The mapper converts the atom's index in the tautomer layer into its
                            // index in the internal search layer.
                            result[tautomerToInternal.getIndex(indexOfAtom)] = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    
    /**
     * Creates a generic tautomer for input molecule of certain path length.
     */
    public static Molecule createGenericTautomer(final Molecule mol, int pathLength) {
        return new GenericTautomerizer(mol, pathLength).getTautomer();
    }

    /**
     * For a molecule with generic tautomer(s) marked it turns the bonds of the marked sgroup(s) into any bonds,
     * marking them as aliphatic.
     */
    public static Molecule anyBondize(Molecule mol) {
        // Works on a clone with its document, so the input is unchanged.
        Molecule decorated = mol.cloneMoleculeWithDocument();
        for (Sgroup sgroup : getTautomerSgroups(decorated)) {
             for (MolBond bond : sgroup.getBondArray()) {
                    // Bonds of type 3 or lower are marked aliphatic while they still have their
                    // old type, and then set to type 0.
                    if (bond.getType() <= 3) {
                        AliphaticBondMatcherFactory.AliphaticBondMatcher.markAliphaticBond(decorated,decorated.indexOf(bond));
                        bond.setType(0);
                    }
                }
        }
        return decorated;
    }

    /**
     * Retrieves the data groups identifying generic tautomer regions, if any
     */
    public static Collection<Sgroup> getTautomerSgroups(Molecule m) {
        // Returns an empty list when the molecule has no data group with field name "BEC"; the
        // list is separate from the molecule's own group array.
        List<Sgroup> tautomerGroups = Lists.newArrayList();
        for (Sgroup group : m.getSgroupArray()) {
            if (group.getSgroupType() == SgroupType.DATA && ((DataSgroup)group).getFieldName().equals("BEC")) {
                tautomerGroups.add(group);
            }
        }
        return tautomerGroups;
    }
    
    /**
     * Fragmentation type 0 is passed through to Molecule.findFrags. Each "BEC" group of the
     * generic tautomer is rebuilt on a clone of the input, so the input itself gets no groups.
     */
    public static ChemicalStructure decorateGenericTautomerRegions(ChemicalStructure target, int pathLength) {
        Molecule input = target.asMolecule();
        Molecule output = input.cloneMoleculeWithDocument();
        //we create a fragment aware generic tautomer and provide an inverse index-converter map
        FragmentAwareGenericTautomerizator tautomerizator =
                new FragmentAwareGenericTautomerizator(input, 0, pathLength);
        Molecule genericTautomer = tautomerizator.getTautomer();
        int[] bwdMap = tautomerizator.getBwdMap();

        for (Sgroup sgroup : getTautomerSgroups(genericTautomer)) {
            Sgroup newSg = createCorrespondingSgroupInOriginalMol(output, genericTautomer, bwdMap, sgroup);
            output.addSgroup(newSg, true);
        }
        return new MoleculeGraphWrapper(output);
    }

    private static Sgroup createCorrespondingSgroupInOriginalMol(Molecule origMol,
            Molecule genericTautomer, int[] bwdMap, Sgroup tautomerSgroup) {
        // The clone brings along atoms and bonds that must be removed before the input's atoms are
        // added.
        Sgroup newSg = tautomerSgroup.cloneSgroup(origMol, null);
        removeCloneJunk(newSg);
        for (MolAtom atom : tautomerSgroup.getAtomArray()) {
            int newIndex = genericTautomer.indexOf(atom);
            int origIndex = bwdMap[newIndex]; // backward map for generic tautomerizator
            // A negative backward index means the tautomer atom has no input atom, so the group
            // cannot be carried over.
            if (origIndex < 0) {
                throw new IllegalStateException("Should have got the backward map");
            }
            newSg.add(origMol.getAtom(origIndex));
        }
        return newSg;
    }

    private static void removeCloneJunk(Sgroup newSg) {
        // Removes atoms from the last index down, so each removal leaves the remaining lower
        // indices in place.
        for(int i = newSg.getAtomCount() - 1; i >= 0 ; i--) {
            newSg.removeAtom(newSg.getAtom(i));
        }
        newSg.removeBonds();
    }

    /**
     * For a molecule with generic regions marked, it ungroups sgroups
     */
    public static ChemicalStructure undecorateGenericTautomerRegions(ChemicalStructure target) {
        Molecule input = target.asMolecule();
        Molecule output = input.cloneMoleculeWithDocument();
        // The loop runs over the separate list from getTautomerSgroups, so ungrouping from output
        // does not disturb it.
        for (Sgroup sgroup : getTautomerSgroups(output)) {
            output.ungroupSgroup(sgroup);
        }
        return new MoleculeGraphWrapper(output);
    }

}
