/*
 * Aligns molecules to a fixed reference; Factory.createNew wraps a rigid aligner holding that
 * reference in an MCSAlignmentImpl.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import com.google.common.annotations.Beta;

@Beta
//CHECKSTYLE.SUPPRESS: HideUtilityCheck
public interface MCSAlignment {
    Molecule getReferenceMolecule();    
    MCSAlignmentResult align(Molecule m3D);    
    public static class Factory { 
        public static MCSAlignment createNew(Molecule reference) {
            AlignRigidEasy ar = new AlignRigidEasy();
            ar.setReference(reference);
            return new MCSAlignmentImpl(ar);
        }
    }
}
