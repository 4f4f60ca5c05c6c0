/*
 * Maps a configuration element's identifier to a fixed chemical reaction pattern and, for removal
 * entries, to a separate search mode. All of the work happens in the overridden id setter. After
 * the base class stores the id, a case-insensitive chain of comparisons picks one pattern constant
 * and hands it to setStructure. Ids in the first group rewrite charges and bonds between matched
 * atoms and leave the search options alone. Every other id, whether it is recognized or not, falls
 * into a second group that may set a deletion pattern and always installs a new full-fragment
 * search options object. Because assigning the id configures the element, any structure or options
 * a caller sets before setId can be overwritten by it.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;

/**
 * Encapsulates all non-standard transformation element.
 *
 */
public class PreconfiguredTransformElement extends TransformElement {

    /**
     * Each constant is a reaction SMARTS. Query atoms come before ">>" and the replacement comes
     * after it. Atom map numbers such as ":1" and ":2" tie an atom on the left to its counterpart
     * on the right, so it keeps its identity while its charge and bonds change. The text between
     * the vertical bars is passed along with the pattern and is not read by this class. Here a
     * positive nitrogen with two hydrogens, bound to carbon and to a singly connected negative
     * oxygen, becomes a neutral N=O.
     */
    private static final String NITROSO_STRUCTURE = "[#6][NH2+:1][O;X1-:2]>>[#6][N:1]=[O:2] |(-7.95,.49,;-6.41,.49,;-5.64,1.83,;3.01,.26,;4.6,.26,;5.32,1.59,)|";
    /**
     * Worked trace: the left side is O=N=O with map numbers 3, 1 and 2. On the right, atom 2 is a
     * singly bound negative oxygen, atom 1 is a positive nitrogen and atom 3 stays double bonded.
     * One double bond thus becomes a charge-separated single bond, and the three atoms stay the
     * same.
     */
    private static final String NITRO_STRUCTURE = "[O:3]=[N:1]=[O:2]>>[#8-:2][N+:1]=[O:3] |(-5.89,.26,;-4.35,.26,;-2.81,.26,;5.5,.45,;4.17,-.33,;2.83,.45,)|";
    private static final String TERTIARY_N_OXIDE_STRUCTURE = "[#6]-[#7;X4:1]=[O:2]>>[#6][N+:1][O-:2] |(-7.85,.58,;-6.31,.58,;-5.54,1.91,;2.04,.56,;3.58,.56,;4.35,1.9,)|";
    private static final String AROMATIC_N_OXIDE_STRUCTURE = "[n:1]=[O:2]>>[N+:1][#8-:2] |(-6.74,.67,;-6.02,2,;4.15,.61,;4.92,1.95,)|";
    private static final String NITRONE_NITRONATE_STRUCTURE = "C=[N:1]=[O:2]>>[#8-:2][N+:1]=C |(-7,.74,;-5.41,.74,;-4.69,2.07,;4.41,1.99,;3.64,.65,;2.1,.65,)|";
    /**
     * The positive charge moves from the three-connected carbon (map 1) to the three-connected
     * nitrogen (map 2), and their single bond becomes a double bond.
     */
    private static final String IMINIUM_STRUCTURE = "[#6;X3+:1]-[#7;X3:2]>>[C:1]=[N+:2] |(-6.24,1.52,;-4.72,1.52,;3.73,1.63,;5.27,1.63,)|";
    private static final String NITRILIUM_STRUCTURE = "[C;X2+:1]=[N;X2:2]>>[C:1]#[N+:2] |(-6.3,1.52,;-4.72,1.56,;2.34,1.67,;3.86,1.67,)|";
    private static final String DIAZONIUM_STRUCTURE = "[#6][N:1]=[N+:2]>>[#6][N+:1]#[N:2] |(-7.49,.75,;-5.95,.75,;-4.41,.75,;1.92,1.01,;3.46,1.01,;5,1.01,)|";
    /**
     * The negative carbon and the positive nitrogen of C–N+≡N become C=N+=N-. Atom 3 gains the
     * negative charge, and the triple bond drops to a double bond.
     */
    private static final String DIAZO_STRUCTURE = "[#6;X3-:1][N;X2+:2]#[N;X1:3]>>[C:1]=[N+:2]=[#7-:3] |(-8.07,.81,;-6.53,.81,;-4.99,.81,;1.87,.75,;3.41,.75,;4.95,.75,)|";
    private static final String AZIDE_STRUCTURE = "[N;X2-:1][N;X2+:2]#[N;X1:3]>>[N:1]=[N+:2]=[#7-:3] |(-8.22,1.5,;-6.68,1.45,;-5.14,1.45,;3.35,1.62,;4.89,1.62,;6.43,1.62,)|";
    private static final String ISOCYANATE_STRUCTURE = "[N+:1][C-:2]=[O:3]>>[N:1]=[C:2]=[O:3] |(-8.86,1.68,;-7.32,1.63,;-5.78,1.63,;2.14,1.54,;3.68,1.54,;5.22,1.54,)|";
    /**
     * The unmapped [#6] atoms only restrict where the pattern matches. Just sulfur (map 1) and
     * oxygen (map 2) carry numbers, and the S+–O- pair becomes a neutral S=O.
     */
    private static final String SULFON_STRUCTURE = "[#6][S;X3+:1]([#6])[#8-:2]>>[#6][S:1]([#6])=[O:2] |(-9.33,1.22,;-8.93,2.71,;-9.7,4.04,;-7.39,2.71,;-.28,4.16,;.49,2.83,;.09,1.34,;2.03,2.83,)|";
    private static final String SULFINE_STRUCTURE = "[#6]C([#6])=[S+:1][#8-:2]>>[#6]C([#6])=[S:1]=[O:2] |(-9.97,-2.12,;-9.2,-.78,;-9.97,.55,;-7.66,-.78,;-6.12,-.78,;1.9,.63,;2.67,-.71,;1.9,-2.04,;4.21,-.71,;5.75,-.71,)|";
    private static final String SULFONIUM_YLIDE_STRUCTURE = "[#6][S-:1]([#6])[C+:2]>>[#6][S:1]([#6])=[C:2] |(-7.86,.41,;-7.09,-.92,;-7.86,-2.25,;-5.55,-.92,;2.03,-2.05,;2.8,-.71,;2.03,.62,;4.34,-.71,)|";
    private static final String SULFOXIDE_STRUCTURE = "[#6][S+:1]([#6])([#8-:2])=O>>[#6][S:1]([#6])(=[O:2])=O |(-8.93,4.25,;-8.93,2.71,;-8.93,1.17,;-7.39,2.71,;-10.47,2.71,;.49,4.37,;.49,2.83,;.49,1.29,;2.03,2.83,;-1.05,2.83,)|";
    private static final String SULFOXONIUM_YLIDE_STRUCTURE = "[#6][S+:1]([#6])([#8-:2])=C>>[#6][S:1]([#6])(=C)=[O:2] |(-8.93,4.25,;-8.93,2.71,;-8.93,1.17,;-7.39,2.71,;-10.47,2.71,;.49,4.37,;.49,2.83,;.49,1.29,;-1.05,2.83,;2.03,2.83,)|";
    private static final String PHOSPHONIC_STRUCTURE = "[#6][P+:1]([O;X2])([O;X2])[#8-:2]>>[#6][P:1](O)(O)=[O:2] |(-10.47,2.71,;-8.93,2.71,;-8.93,4.25,;-8.93,1.17,;-7.39,2.71,;-1.05,2.83,;.49,2.83,;.49,4.37,;.49,1.29,;2.03,2.83,)|";
    private static final String PHOSPHONIUM_YLIDE_STRUCTURE = "[#6][P-:1]([#6])([#6])[C+:2]>>[#6][P:1]([#6])([#6])=[C:2] |(-10.17,1.96,;-8.63,1.96,;-8.63,3.5,;-8.63,.42,;-7.09,1.96,;-.86,1.95,;.68,1.95,;.68,3.49,;.68,.41,;2.22,1.95,)|";
    private static final String SELENITE_STRUCTURE = "[O;X2][Se+:1]([O;X2])[#8-:2]>>O[Se:1](O)=[O:2] |(-12.69,3.77,;-11.92,2.44,;-12.69,1.11,;-10.38,2.44,;-4.2,3.46,;-3.43,2.12,;-4.2,.79,;-1.89,2.12,)|";
    private static final String SILICATE_STRUCTURE = "[O;X2][Si+:1]([O;X2])[#8-:2]>>O[Si:1](O)=[O:2] |(-12.69,3.77,;-11.92,2.44,;-12.69,1.11,;-10.38,2.44,;-4.2,3.46,;-3.43,2.12,;-4.2,.79,;-1.89,2.12,)|";
    /**
     * Removal patterns have nothing after ">>", so no atom on the left has a counterpart on the
     * right. Each pattern describes a fragment to delete, not a rewrite. Here the chain has [#6]
     * at both ends and five aliphatic carbons in between.
     */
    private static final String REMOVE_HEPTANE = "[#6:1][C:2][C:3][C:4][C:5][C:6][#6:7]>> |(-26.07,4.01,;-24.74,4.78,;-23.4,4.01,;-22.07,4.78,;-20.74,4.01,;-19.4,4.78,;-18.07,4.01,)|";
    private static final String REMOVE_TBUTANOL = "[H:6][O:5][C:2]([#6:1])([#6:3])[#6:4]>> |(-21.89,4.39,;-22.66,5.72,;-24.2,5.72,;-25.74,5.72,;-24.2,7.26,;-24.2,4.18,)|";
    private static final String REMOVE_2BUTANONE = "[#6:1][C:2][C:3]([#6:4])=[O:5]>> |(-25.3,8.36,;-23.97,9.13,;-22.63,8.36,;-21.3,9.13,;-22.63,6.82,)|";
    private static final String REMOVE_CYCLOHEXANE = "[C:1]1[C:2][C:3][C:4][C:5][C:6]1>> |(-16.23,5.12,;-17.56,4.35,;-17.56,2.8,;-16.23,2.03,;-14.89,2.8,;-14.89,4.35,)|";
    private static final String REMOVE_CYCLOHEPTANE = "[C:1]1[C:2][C:3][C:4][C:5][C:6][C:7]1>> |(-7.03,5.84,;-6.68,4.34,;-7.64,3.13,;-9.18,3.13,;-10.15,4.34,;-9.8,5.84,;-8.41,6.5,)|";
    private static final String REMOVE_12DICHLOROETHANE = "[Cl:3][C:2][C:1][Cl:4]>> |(-17.9,6.16,;-19.24,6.93,;-20.57,6.16,;-21.9,6.93,)|";
    private static final String REMOVE_DIISOPROPYLETHER = "[#6:1][C:2]([#6:4])[O:3][C:5]([#6:6])[#6:7]>> |(-31.41,4.34,;-30.07,5.11,;-30.07,6.65,;-28.74,4.34,;-27.4,5.11,;-26.07,4.34,;-27.4,6.65,)|";
    private static final String REMOVE_12DIMETHOXYETHANE = "[#6:4][O:3][C:2][C:1][O:5][#6:6]>> |(-20.58,8.25,;-21.92,7.48,;-23.25,8.25,;-24.58,7.48,;-25.92,8.25,;-27.25,7.48,)|";
    private static final String REMOVE_NNDIMETHYLACETAMIDE = "[#6:1][N:2]([#6:3])[C:4]([#6:5])=[O:6]>> |(3.93,1.05,;2.59,.28,;2.59,-1.26,;1.26,1.05,;-.08,.28,;1.26,2.59,)|";
    private static final String REMOVE_14DIOXANE = "[C:2]1[C:3][O:4][C:5][C:6][O:1]1>> |(-20.91,5.67,;-20.91,4.12,;-19.58,3.35,;-18.25,4.12,;-18.25,5.67,;-19.58,6.44,)|";
    private static final String REMOVE_1METHYL2PYRROLIDINONE = "[#6:1][N:2]1[C:3][C:4][C:5][C:6]1=[O:7]>> |(3.77,1.65,;2.31,1.17,;1.83,-.29,;.29,-.29,;-.19,1.17,;1.06,2.08,;1.06,3.62,)|";
    private static final String REMOVE_TBUTYLMETHYLETHER = "[#6:1][O:2][C:3]([#6:4])([#6:5])[#6:6]>> |(.21,-2.31,;1.54,-1.54,;1.54,,;1.54,1.54,;3.08,-0,;)|";
    /**
     * Pyridine and xylene are written in Kekulé form with alternating double bonds. Their bar
     * block has an extra entry before the parenthesized list, and both are passed on unchanged.
     */
    private static final String REMOVE_PYRIDINE = "[C:1]1=[C:6][C:5]=[N:4][C:3]=[C:2]1>> |c:0,2,4,(-20.84,6.16,;-19.51,5.39,;-19.51,3.85,;-20.84,3.08,;-22.18,3.85,;-22.18,5.39,)|";
    private static final String REMOVE_XYLENE = "[#6]C1=C([#6])C=CC=C1>> |c:1,4,6,(-1.33,2.31,;,1.54,;1.33,2.31,;1.33,3.85,;2.67,1.54,;2.67,,;1.33,-.77,;)|";
    /**
     * Water and the alcohol and acid patterns list hydroxyl hydrogens explicitly as [H]. Those
     * hydrogens are therefore part of the fragment the pattern names.
     */
    private static final String REMOVE_WATER = "[H:1][O:2][H:3]>> |(-23.76,6.6,;-22.43,5.83,;-21.09,6.6,)|";
    private static final String REMOVE_METHANOL = "[H:3][O:2][#6:1]>> |(-20.95,2.57,;-21.72,3.91,;-23.26,3.91,)|";
    private static final String REMOVE_ETHANOL = "[H:3][O:2][C:1][#6:4]>> |(-20.95,2.57,;-21.72,3.91,;-23.26,3.91,;-24.03,5.24,)|";
    private static final String REMOVE_PROPANOL = "[H:3][O:2][C:1][C:4][#6:5]>> |(-20.95,2.57,;-21.72,3.91,;-23.26,3.91,;-24.03,5.24,;-25.57,5.24,)|";
    private static final String REMOVE_ISOPROPANOL = "[H:3][O:2][C:1]([#6:4])[#6:5]>> |(-20.95,2.57,;-21.72,3.91,;-23.26,3.91,;-24.03,5.24,;-24.03,2.57,)|";
    private static final String REMOVE_BUTANOL = "[H:6][O:5][C:4][C:3][C:2][#6:1]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,;-28.28,5.95,)|";
    private static final String REMOVE_ACETIC_ACID = "[H:4][O:3][C:2]([#6:1])=[O:5]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-24.28,3.64,)|";
    private static final String REMOVE_FORMIC_ACID = "[H:3][O:2][C:1]=[O:4]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-24.28,3.64,)|";
    private static final String REMOVE_PENTANE = "[#6:4][C:3][C:2][C:1][#6:5]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,)|";
    private static final String REMOVE_HEXANE = "[#6:4][C:3][C:2][C:1][C:5][#6:6]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,;-28.28,5.95,)|";
    private static final String REMOVE_BENZENE = "[C:1]1=[C:6][C:5]=[C:4][C:3]=[C:2]1>> |(-23.92,7.26,;-22.59,6.49,;-22.59,4.95,;-23.92,4.18,;-25.26,4.95,;-25.26,6.49,)|";
    private static final String REMOVE_TOLUENE = "[#6:7][C:1]1=[C:6][C:5]=[C:4][C:3]=[C:2]1>> |(-23.65,8.47,;-23.65,6.93,;-22.32,6.16,;-22.32,4.62,;-23.65,3.85,;-24.98,4.62,;-24.98,6.16,)|";
    private static final String REMOVE_DIETHYL_ETHER = "[#6:4][C:3][O:2][C:1][#6:5]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,)|";
    private static final String REMOVE_CHLOROFORM = "[Cl:2][C:1]([Cl:3])[Cl:4]>> |(-21.62,5.18,;-22.95,5.95,;-22.95,7.49,;-24.28,5.18,)|";
    private static final String REMOVE_ETHYL_ACETATE = "[#6:4][C:3][O:2][C:1]([#6:5])=[O:6]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,;-25.62,7.49,)|";
    private static final String REMOVE_DICHOLORMETHANE = "[Cl:1][C:3][Cl:2]>> |(-24.28,5.18,;-22.95,5.95,;-21.62,5.18,)|";
    private static final String REMOVE_ACETONE = "[#6:1][C:2]([#6:3])=[O:4]>> |(-24.28,5.18,;-22.95,5.95,;-21.62,5.18,;-22.95,7.49,)|";
    private static final String REMOVE_ACETONITRILE = "[#6:3][C:1]#[N:2]>> |(-24.42,5.72,;-22.88,5.72,;-21.34,5.72,)|";
    private static final String REMOVE_DIMETHYL_FORMAMIDE = "[#6:4][N:3]([#6:5])[C:2]=[O:1]>> |(-21.62,5.18,;-22.95,5.95,;-22.95,7.49,;-24.28,5.18,;-25.62,5.95,)|";
    private static final String REMOVE_DIMETHYL_SULFOXIDE = "[#6:1][S:2]([#6:3])=[O:4]>> |(-24.28,5.18,;-22.95,5.95,;-21.62,5.18,;-22.95,7.49,)|";
    private static final String REMOVE_TETRAHYDROFURANE = "[C:3]1[C:4][C:5][O:1][C:2]1>> |(-23.82,4.55,;-22.27,4.55,;-21.8,6.01,;-23.05,6.92,;-24.29,6.01,)|";
    private static final String REMOVE_DIOXANE = "[C:2]1[C:3][O:4][C:5][C:6][O:1]1>> |(-23.99,6.33,;-23.99,4.78,;-22.66,4.01,;-21.33,4.78,;-21.33,6.33,;-22.66,7.1,)|";

    /**
     * Overriding the setter makes id assignment the trigger for configuration. Nothing is reset
     * when the id matches no known name, so a structure that was set earlier stays in place for an
     * unknown id.
     */
    @Override
    public void setId(String id) {
        // This must run first, because every comparison below reads the id back through getId
        // rather than using the parameter.
        super.setId(id);

        // Each comparison ignores case but needs the whole string to match, so "TransformDiazo"
        // does not catch "TransformDiazonium". Since no two ids are equal ignoring case, branch
        // order never decides which one wins. For example, "transformnitro" selects
        // NITRO_STRUCTURE.
        if (getId().equalsIgnoreCase("TransformNitroso")) {
            setStructure(NITROSO_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformNitro")) {
            setStructure(NITRO_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformTertiaryNOxide")) {
            setStructure(TERTIARY_N_OXIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformAromaticNOxide")) {
            setStructure(AROMATIC_N_OXIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformNitroneNitronate")) {
            setStructure(NITRONE_NITRONATE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformIminium")) {
            setStructure(IMINIUM_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformNitrilium")) {
            setStructure(NITRILIUM_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformDiazonium")) {
            setStructure(DIAZONIUM_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformDiazo")) {
            setStructure(DIAZO_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformAzide")) {
            setStructure(AZIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformIsocyanate")) {
            setStructure(ISOCYANATE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSulfon")) {
            setStructure(SULFON_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSulfine")) {
            setStructure(SULFINE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSulfoniumYlide")) {
            setStructure(SULFONIUM_YLIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSulfoxide")) {
            setStructure(SULFOXIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSulfoxoniumYlide")) {
            setStructure(SULFOXONIUM_YLIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformPhosphonic")) {
            setStructure(PHOSPHONIC_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformPhosphoniumYlide")) {
            setStructure(PHOSPHONIUM_YLIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSelenite")) {
            setStructure(SELENITE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSilicate")) {
            // The transform group ends here. Ids that match one of these branches set a pattern
            // and leave the element's search options exactly as they were.
            setStructure(SILICATE_STRUCTURE);
        } else {
            // Any id outside the transform list reaches this block, including an unknown one such
            // as "Foo". For such an id the structure is left untouched, but the search options
            // below are still replaced.
            if (getId().equalsIgnoreCase("RemoveHeptane")) {
                setStructure(REMOVE_HEPTANE);
            } else if (getId().equalsIgnoreCase("RemovetButanol")) {
                setStructure(REMOVE_TBUTANOL);
            } else if (getId().equalsIgnoreCase("Remove2Butanone")) {
                setStructure(REMOVE_2BUTANONE);
            } else if (getId().equalsIgnoreCase("RemoveCyclohexane")) {
                setStructure(REMOVE_CYCLOHEXANE);
            } else if (getId().equalsIgnoreCase("RemoveCycloheptane")) {
                setStructure(REMOVE_CYCLOHEPTANE);
            } else if (getId().equalsIgnoreCase("Remove12Dichloroethane")) {
                setStructure(REMOVE_12DICHLOROETHANE);
            } else if (getId().equalsIgnoreCase("RemoveDiisopropylEther")) {
                setStructure(REMOVE_DIISOPROPYLETHER);
            } else if (getId().equalsIgnoreCase("Remove12Dimethoxyethane")) {
                setStructure(REMOVE_12DIMETHOXYETHANE);
            } else if (getId().equalsIgnoreCase("RemoveNNDimethylacetamide")) {
                setStructure(REMOVE_NNDIMETHYLACETAMIDE);
            } else if (getId().equalsIgnoreCase("Remove14Dioxane")) {
                setStructure(REMOVE_14DIOXANE);
            } else if (getId().equalsIgnoreCase("Remove1Methyl2pyrrolidinone")) {
                setStructure(REMOVE_1METHYL2PYRROLIDINONE);
            } else if (getId().equalsIgnoreCase("RemovetButylMethylEther")) {
                setStructure(REMOVE_TBUTYLMETHYLETHER);
            } else if (getId().equalsIgnoreCase("RemovePyridine")) {
                setStructure(REMOVE_PYRIDINE);
            } else if (getId().equalsIgnoreCase("RemoveXylene")) {
                setStructure(REMOVE_XYLENE);
            } else if (getId().equalsIgnoreCase("RemoveWater")) {
                setStructure(REMOVE_WATER);
            } else if (getId().equalsIgnoreCase("RemoveMethanol")) {
                setStructure(REMOVE_METHANOL);
            } else if (getId().equalsIgnoreCase("RemoveEthanol")) {
                setStructure(REMOVE_ETHANOL);
            } else if (getId().equalsIgnoreCase("RemovePropanol")) {
                setStructure(REMOVE_PROPANOL);
            } else if (getId().equalsIgnoreCase("RemoveIsopropanol")) {
                setStructure(REMOVE_ISOPROPANOL);
            } else if (getId().equalsIgnoreCase("RemoveButanol")) {
                setStructure(REMOVE_BUTANOL);
            } else if (getId().equalsIgnoreCase("RemoveAceticAcid")) {
                setStructure(REMOVE_ACETIC_ACID);
            } else if (getId().equalsIgnoreCase("RemoveFormicAcid")) {
                setStructure(REMOVE_FORMIC_ACID);
            } else if (getId().equalsIgnoreCase("RemovePentane")) {
                setStructure(REMOVE_PENTANE);
            } else if (getId().equalsIgnoreCase("RemoveHexane")) {
                setStructure(REMOVE_HEXANE);
            } else if (getId().equalsIgnoreCase("RemoveBenzene")) {
                setStructure(REMOVE_BENZENE);
            } else if (getId().equalsIgnoreCase("RemoveToluene")) {
                setStructure(REMOVE_TOLUENE);
            } else if (getId().equalsIgnoreCase("RemoveDiethylEther")) {
                setStructure(REMOVE_DIETHYL_ETHER);
            } else if (getId().equalsIgnoreCase("RemoveChloroform")) {
                setStructure(REMOVE_CHLOROFORM);
            } else if (getId().equalsIgnoreCase("RemoveEthylAcetate")) {
                setStructure(REMOVE_ETHYL_ACETATE);
            } else if (getId().equalsIgnoreCase("RemoveDicholormethane")) {
                setStructure(REMOVE_DICHOLORMETHANE);
            } else if (getId().equalsIgnoreCase("RemoveAcetone")) {
                setStructure(REMOVE_ACETONE);
            } else if (getId().equalsIgnoreCase("RemoveAcetonitrile")) {
                setStructure(REMOVE_ACETONITRILE);
            } else if (getId().equalsIgnoreCase("RemoveDimethylFormamide")) {
                setStructure(REMOVE_DIMETHYL_FORMAMIDE);
            } else if (getId().equalsIgnoreCase("RemoveDimethylSulfoxide")) {
                setStructure(REMOVE_DIMETHYL_SULFOXIDE);
            } else if (getId().equalsIgnoreCase("RemoveTetrahydrofurane")) {
                setStructure(REMOVE_TETRAHYDROFURANE);
            } else if (getId().equalsIgnoreCase("RemoveDioxane")) {
                // If no removal name matches, the chain ends without setting a structure. Control
                // still continues to the options replacement.
                setStructure(REMOVE_DIOXANE);
            }
            // removal elements get their own search options
            MolSearchOptions modifiedOptions = new MolSearchOptions(SearchConstants.FULL_FRAGMENT);
            // The new object is created with the full-fragment search type, then passed to the
            // element's current options through clonecopyOptions before the swap. The current
            // options must already exist here, because calling a method on a null result of
            // getSearchOptions would throw a NullPointerException.
            getSearchOptions().clonecopyOptions(modifiedOptions);
            // This installs the new object in place of the old one. Each call with a non-transform
            // id builds a fresh instance, so repeated calls never leave two elements holding the
            // same options object from this code path.
            setSearchOptions(modifiedOptions);
        }
    }
}
