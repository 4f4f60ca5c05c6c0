package beldetia.struc;

/**
 * A stereo descriptor of a molecule: its kind ({@link CIPType}), its value ({@link CIPValue}) and
 * the stereo active parts (active atom plus ligand indexes) it refers to.
 * <p>
 * The recognizer produces descriptors holding the raw parity-based values
 * (for example {@link CIPValue.TetrahedralStereoValue}); the CIP calculator turns them into
 * descriptors holding the IUPAC labels (for example {@link CIPValue.TetrahedralStereoIUPACValue}),
 * with the ligands of each part listed in CIP priority order.
 */
public interface CIPStereoDescriptorIface {

    /** The kinds of stereo descriptors. */
    enum CIPType {
        /** Tetrahedral stereo center (R/S). */
        TETRAHEDRAL,
        /** Double bond stereo (E/Z). */
        CISTRANS,
        /** Axial stereo of allenes and similar cumulated systems (M/P). */
        AXIAL,
        /** Atropisomerism of a hindered single bond (M/P). */
        ATROP
    }

    /**
     * Common type of descriptor values. Each descriptor kind has a parity-based value enum and an
     * IUPAC label enum.
     */
    interface CIPValue {

        /** Parity of a tetrahedral center as the recognizer finds it. */
        enum TetrahedralStereoValue implements CIPValue {
            /**
             * The parity enums share the constant names UNKNOWN and WIGGLY with their IUPAC
             * counterparts, so only ODD and EVEN need an actual CIP computation.
             */
            ODD, EVEN, UNKNOWN, WIGGLY
        }

        /** CIP label of a tetrahedral center; lower case for pseudo-asymmetric centers. */
        enum TetrahedralStereoIUPACValue implements CIPValue {
            /**
             * Enum names are case sensitive, so R and r are distinct constants; valueOf("r") does
             * not give R.
             */
            R, S, r, s, UNKNOWN, WIGGLY
        }

        /** Relative position of the reference ligands on a double bond. */
        enum CisTransStereoValue implements CIPValue {
            CIS, TRANS, UNKNOWN, WIGGLY
        }

        /** CIP label of a double bond; seqCis/seqTrans for pseudo-asymmetric ones. */
        enum CisTransStereoIUPACValue implements CIPValue {
            /**
             * seqCis and seqTrans are mixed-case names, and name() returns them exactly as
             * written.
             */
            E, Z, seqCis, seqTrans, UNKNOWN, WIGGLY
        }

        /** Parity of a stereo axis as the recognizer finds it. */
        enum AxialStereoValue implements CIPValue {
            ODD, EVEN, UNKNOWN, WIGGLY
        }

        /** CIP label of a stereo axis; lower case for pseudo-asymmetric axes. */
        enum AxialStereoIUPACValue implements CIPValue {
            /**
             * As with the tetrahedral labels, M and m are different constants.
             */
            M, P, m, p, UNKNOWN, WIGGLY
        }

        /** Parity of an atropisomeric bond as the recognizer finds it. */
        enum AtropStereoValue implements CIPValue {
            ODD, EVEN, UNKNOWN, WIGGLY
        }

        /** CIP label of an atropisomeric bond; lower case for pseudo-asymmetric ones. */
        enum AtropStereoIUPACValue implements CIPValue {
            /**
             * Same labels as the axial enum, but a separate type, so the two descriptor kinds
             * cannot be mixed up through their values.
             */
            M, P, m, p, UNKNOWN, WIGGLY
        }
    }

    /** Returns the kind of this descriptor. */
    CIPType getType();

    /** Returns the value of this descriptor; the implementations narrow the type. */
    CIPValue getStereoValue();

    /**
     * Returns the stereo active parts: one for a tetrahedral center, two (one per end) for
     * cis/trans, axial and atrop descriptors.
     */
    StereoActivePart[] getStereoActiveParts();
}
