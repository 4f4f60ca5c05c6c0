package beldetia.sss.search.matcher.regionalized;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This is the class which represents a tautomer region on the query and the target side alike.
 * 
 */
public class RegionRepresentative implements IRegion {

    int eCnt;
    private int regionId;
    int bondCnt;
    private HashSet<Regionalized.BondEndPoints> regionBondIndexes; // todo: verify if this is needed after the actual search is finished
    private ValenceChecker valenceChecker;
    private DataSgroup sg;

    
    public RegionRepresentative(Sgroup sg, Molecule originalMol, int regionId, Map<Integer, IRegion> bondIdToRepresentative) {
        if (!(sg instanceof DataSgroup)) {
            throw new IllegalArgumentException("tautomer region should be specified by datasgroup");
        }
        this.sg = (DataSgroup) sg;
        this.regionId = regionId;

        Set<MolAtom> sgAtoms = Sets.newHashSet(sg.getAtomArray());

        int bondCntReduntantlyCounted = 0;

        regionBondIndexes = new HashSet<Regionalized.BondEndPoints>();

        Molecule tautomerMol = sg.getParentMolecule();
        // Only bonds whose two ends are both in the sgroup count. Each such bond is seen once from
        // each end, so the tally is doubled.
        for (MolAtom a : sgAtoms) {
            int aIdx = tautomerMol.indexOf(a);

            Set<MolAtom> neigh = Sets.newHashSet(a.getLigands());
            neigh.retainAll(sgAtoms); // intersecting with the set of already known atoms -> so this is the bonds in the rezonance region
            bondCntReduntantlyCounted += neigh.size();

            for (MolAtom molAtom : neigh) {
                MolBond b = a.getBondTo(molAtom);
                int bIdx = tautomerMol.indexOf(b);
                // Writes into the caller's map, so every bond of this region points to this
                // representative.
                bondIdToRepresentative.put(bIdx, this);
                regionBondIndexes.add(new Regionalized.BondEndPoints(aIdx, tautomerMol.indexOf(molAtom), bIdx));
            }
        }

        eCnt = getElectronCnt(regionBondIndexes, originalMol);
        // The tally was doubled above, so halving it gives the real count. For example, a 3-atom
        // chain tallies 4, so bondCnt is 2.
        bondCnt = bondCntReduntantlyCounted / 2;
    }

    private int getElectronCnt(Set<Regionalized.BondEndPoints> regionBondIndexes, Molecule originalMol) {

        int eCount = 0; // this should be increased by electron count within this tautomer region; e.g.: C=C == 2 electrons; C(=O)OH == 2 electrons 

        HashSet<MolBond> aromaticBonds = new HashSet<MolBond>();
        for (Regionalized.BondEndPoints bEndp : regionBondIndexes) {
            MolBond bond = originalMol.getAtom(bEndp.larger).getBondTo(originalMol.getAtom(bEndp.smaller));
            // Non-aromatic bonds add their own maximum electron count one bond at a time. Aromatic
            // bonds are collected and counted together as one system.
            if (bond.getBondType() != BondType.AROMATIC) { // In the case of aromatic cycle, all of them are connected, so we should only keep track of the whole cycle
                eCount += AuxilaryRegion.of(bond).expansionConstraint().maxElectrons();
            } else {
                aromaticBonds.add(bond);
            }
        }
        if (!aromaticBonds.isEmpty()) {
            eCount += AromaticElectronCountCalculator.calculateAromaticElectronCount(originalMol, aromaticBonds);
        }

        return eCount;
    }

    @Override
    public String toString() {
        return String.format(" id: %d, eCnt: %d, bondCnt: %d", regionId, eCnt, bondCnt);
    }

    @Override
    public ExpansionConstraint expansionConstraint() {
        return ExpansionConstraint.TAUTOMER_REGION;
    }

    /**
     * This always throws; callers must not expand a representative directly.
     */
    public void expand(ExpansionConstraint constraint) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public int getElectronCount() {
        return eCnt;
    }

    @Override
    public boolean isLogical() {
        return false;
    }

    public void addValenceChecker(Molecule targetValenceGraph, Molecule kekuleOrigMol, EvolvingGenericTautomer evolvingGenericTautomer, RegionMatcher regionMatcher) {
        valenceChecker = new ValenceChecker(regionBondIndexes, targetValenceGraph, kekuleOrigMol, evolvingGenericTautomer, regionMatcher);
    }

    @Override 
    public ValenceChecker getValenceChecker() {
        return valenceChecker;
    }

    @Override
    public int hashCode() {
        // The hash depends only on regionId. Representatives that share an id share a hash.
        return 10+regionId; 
    }

    public Collection<? extends Regionalized.BondEndPoints> getRegionBonds() {
        return regionBondIndexes;
    }
    
    public DataSgroup getSgroup() {
        return sg;
    }

}
