/*
 * Holds two aligned molecules with their volume intersection and shape Tanimoto scores; the
 * getters return the stored molecule instances as given.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.text.DecimalFormat;

public final class ShapeAlignmentResult implements AlignmentResult {

    private final Molecule mol1;
    private final Molecule mol2;

    private final double volumeIntersection;
    private final double shapeTanimoto;



    ShapeAlignmentResult(Molecule mol1, Molecule mol2, double volumeIntersection, double shapeTanimoto) {
        this.mol1 = mol1;
        this.mol2 = mol2;

        this.volumeIntersection = volumeIntersection;
        this.shapeTanimoto = shapeTanimoto;
    }


    @Override
    public Molecule getMolecule1Aligned() {
        return mol1;
    }

    @Override
    public Molecule getMolecule2Aligned() {
        return mol2;
    }

    public double getVolumeIntersection() {
        return volumeIntersection;
    }

    public double getShapeTanimoto() {
        return shapeTanimoto;
    }

    @Override
    public Molecule toMolecule() {
        // Copying mol1 keeps the stored molecule unchanged by fuse; the result carries both scores
        // as two-decimal text properties.
        Molecule ret = mol1.cloneMolecule();
        ret.fuse(mol2);


        DecimalFormat f = new DecimalFormat("0.00");
        ret.setProperty("Volume intersection score", f.format(volumeIntersection));
        ret.setProperty("Shape Tanimoto",  f.format(shapeTanimoto));

        return ret;
    }

    @Override
    public String toString() {
        // Uses the same two-decimal format as the properties written by toMolecule.
        DecimalFormat f = new DecimalFormat("0.00");
        StringBuilder sb = new StringBuilder();
        sb.append("Volume intersection score: ").append(f.format(volumeIntersection));
        sb.append(" Shape Tanimoto: ").append(f.format(shapeTanimoto));
        return sb.toString();
    }
}
