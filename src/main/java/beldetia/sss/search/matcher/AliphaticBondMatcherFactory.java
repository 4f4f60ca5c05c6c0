/*
 * Lets a bond-by-bond substructure search refuse to map query bonds onto target bonds that were
 * flagged as aliphatic beforehand. markAliphaticBond tags a bond by attaching a data Sgroup that
 * holds the bond's two atoms and carries a fixed marker field name. The matcher built by create
 * scans the target's Sgroups for such a marker on each candidate bond. It keeps no search state,
 * so a match result depends only on the bond pair given.
 */
package beldetia.sss.search.matcher;

import beldetia.struc.BondType;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;

public class AliphaticBondMatcherFactory implements BondMatcherFactory {

    @Override
    public AliphaticBondMatcher create(StructureCarrier query, StructureCarrier target) {
        return new AliphaticBondMatcher(
                query.getStructure().asMolecule(),
                target.getStructure().asMolecule());
    }

    public static class AliphaticBondMatcher implements BondMatcher {

        /**
         * Marks the given bond of the molecule as aliphatic.
         */
        public static void markAliphaticBond(Molecule molecule, int bondIndex) {
            AliphaticMarker.mark(molecule, bondIndex);
        }

        private final Molecule queryMolecule;
        private final Molecule targetMolecule;

        private AliphaticBondMatcher(Molecule queryMolecule, Molecule targetMolecule) {
            this.queryMolecule = queryMolecule;
            this.targetMolecule = targetMolecule;
        }

        @Override
        public boolean match(BondPair bondPair, int level) {
            // The pair is rejected only when the target bond carries the marker and the query bond
            // is neither a non-aromatic covalent bond nor a query bond; an unmarked target bond
            // matches any query bond type.
            BondType bondType = queryMolecule.getBond(bondPair.qBondIdx).getBondType();

            return !AliphaticMarker.isMarkedBond(
                    targetMolecule,
                    bondPair.tBondIdx)
                    || bondType.isNonAromaticCovalentBond()
                    || bondType.isQueryBond();
        }

        @Override
        public void stepBack(int toLevel) {
        }

        private static class AliphaticMarker {

            private static final String MARKER = "ALIPHATIC";

            /**
             * Marks the bond by adding a data Sgroup containing both of its
             * atoms.
             */
            public static void mark(Molecule molecule, int bondIndex) {

                DataSgroup markerGroup = (DataSgroup) SgroupFactory.createSgroup(molecule, SgroupType.DATA);
                MolBond bond = molecule.getBond(bondIndex);

                markerGroup.add(bond.getAtom1());
                markerGroup.add(bond.getAtom2());
                markerGroup.setFieldName(MARKER);

                molecule.addSgroup(markerGroup, false);
            }

            public static boolean isMarkedBond(Molecule molecule, int bondIndex) {
                MolBond bond = molecule.getBond(bondIndex);

                for (Sgroup group : molecule.getSgroupArray()) {
                    if (group instanceof DataSgroup
                            && MARKER.equals(((DataSgroup) group).getFieldName())) {

                        MolBond[] bonds = group.getBondArray();

                        // A marker group counts for this bond only when the group reports exactly
                        // this one bond, compared by identity.
                        if (bonds.length == 1 && bonds[0] == bond) {
                            return true;
                        }
                    }
                }

                return false;
            }
        }
    }

}
