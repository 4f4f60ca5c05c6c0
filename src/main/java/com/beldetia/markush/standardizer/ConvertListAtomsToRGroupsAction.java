package com.beldetia.markush.standardizer;

import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;

import java.util.List;

/**
 * Converter action replacing all atom lists with R-groups, i.e. each atom in a list will become one
 * fragment of a new R-group. Other atom properties of the list atom like charge, isotope mass etc.
 * will be ignored. Wildcard and recursive atoms (A, Q, *, L, ...) will NOT be converted. The
 * frag input FragmentModel is modified accordingly.
 * 
 */
public final class ConvertListAtomsToRGroupsAction implements MarkushStandardizerAction {

    private int nextRGroupId;
    private FragmentModel fragModel;

    @Override
    public void run(FragmentModel fragModel) {
        this.fragModel = fragModel;
        // R-group ids for converted list atoms start after the highest id already used, so new
        // R-groups never collide with existing ones.
        nextRGroupId = FragmentModelUtils.findNextRGroupId(fragModel);
        for (Molecule fragment : fragModel) {
            if (!MarkushStandardizerUtils.isProtected(fragment)) {
                // 128: atom list
                List<MolAtom> listAtoms = MoleculeUtils.collectAtoms(fragment, MolAtom.LIST);
                for (MolAtom listAtom : listAtoms) {
                    // Each list atom gets its own new R-group, even when two atoms carry the same
                    // element list.
                    convertListAtom(listAtom);
                }
            }
        }
    }

    private void convertListAtom(MolAtom listAtom) {
        // One single-atom fragment per element in the list, all under the same R-group id; charge,
        // isotope and other atom properties are not carried over.
        for (int atno : listAtom.getList()) {
            fragModel.addFragment(nextRGroupId, createFragment(listAtom, atno));
        }
        // 134: R-group atom
        MolAtom rAtom = new MolAtom(MolAtom.RGROUP);
        rAtom.setRgroup(nextRGroupId);
        // The R atom replaces the list atom in place, so the existing bonds stay attached to it.
        listAtom.set(rAtom);
        // The id is advanced only after the atom is replaced, so the fragments added above and
        // this R atom share one id.
        nextRGroupId++;
    }

    private static Molecule createFragment(MolAtom listAtom, int atno) {
        Molecule fragment = new Molecule();
        MolAtom atom = new MolAtom(atno);
        fragment.add(atom);
        // Attachment point i+1 matches bond i, so a list atom with 2 bonds yields a fragment with
        // attachment points 1 and 2 whose bond types follow the original bonds.
        for (int i = 0; i < listAtom.getBondCount(); i++) {
            MolImportUtil.addCleanedRgroupAttachmentPoint(atom, i + 1, listAtom.getBond(i)
                .getType());
        }
        return fragment;
    }
}
