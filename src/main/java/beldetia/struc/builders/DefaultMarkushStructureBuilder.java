package beldetia.struc.builders;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.structure.MarkushStructureForBuilder;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.function.Consumer;

/**
 * Builds an {@link RgMolecule} over a root molecule or reaction; each R-group member builder
 * builds a {@link Molecule} that becomes a member of its definition when it is constructed.
 */
class DefaultMarkushStructureBuilder implements MarkushStructureBuilder<Integer, Integer> {

    /** The R-group molecule that the builders return. */
    static class BuiltRgMolecule extends RgMolecule implements MarkushStructureForBuilder {
        private static final long serialVersionUID = 1L;
    }

    private final BuiltRgMolecule rgmol = new BuiltRgMolecule();
    private final Consumer<RgMolecule> onConstruct;
    private final DocumentStyles styles;

    /**
     * @param root the root structure, a molecule or reaction built by a structure builder
     * @param onConstruct called with the structure by {@link #construct()}, or null
     * @param styles the drawing styles of the document the structure is built into, or null
     */
    DefaultMarkushStructureBuilder(Object root, Consumer<RgMolecule> onConstruct, DocumentStyles styles) {
        // Any root that is not a Molecule, null included, is rejected.
        if (!(root instanceof Molecule)) {
            throw new IllegalArgumentException("The root of a Markush structure must be a molecule or a reaction");
        }
        rgmol.setRoot((Molecule) root);
        this.onConstruct = onConstruct;
        this.styles = styles;
    }

    @Override
    public void setName(String name) {
        rgmol.setName(name);
    }

    @Override
    public MoleculeBuilder<Integer, Integer> createRgroupMemberBuilder(int rgroupId) {
        // A member joins R-group rgroupId only when its builder is constructed; a member builder
        // that is never constructed adds nothing.
        return new DefaultMoleculeBuilder(new Molecule(), m -> rgmol.addRgroup(rgroupId, m), styles);
    }

    @Override
    public void setRlogic(int rgroupId, String occurrence, boolean restH, int ifThenRgroupId) {
        // R-logic for an R-group with no definition yet is ignored, so it takes effect only after
        // a member of that group has been constructed.
        int i = rgmol.findRgroupIndex(rgroupId);
        if (i < 0) {
            return;
        }
        rgmol.setRlogicRange(i, occurrence);
        if (restH) {
            rgmol.setRestH(i);
        }
        // A dependent id of zero or less means none; an id with no definition is skipped as well.
        int k = ifThenRgroupId > 0 ? rgmol.findRgroupIndex(ifThenRgroupId) : -1;
        if (k >= 0) {
            rgmol.setDependentRgroupDefinition(i, k);
        }
    }

    @Override
    public MarkushStructureForBuilder construct() {
        if (onConstruct != null) {
            onConstruct.accept(rgmol);
        }
        return rgmol;
    }
}
