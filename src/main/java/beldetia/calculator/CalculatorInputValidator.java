package beldetia.calculator;

import beldetia.calculations.CriticalErrorCalculation;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks molecules.
 *
 */
public class CalculatorInputValidator {

    /**
     * Errors.
     */
    public enum CalculatorError {

        /**
         * Input molecule is valid for calculation.
         */
        VALID("Molecule is valid for calculation."),
        /**
         * There is an error (query molecule).
         */
        QUERY("Calculation result is not defined for query molecules."),
        /**
         * There is an error (valence error).
         */
        VALENCE("Result cannot be calculated because molecule has valence error."),
        /**
         * There is an error (sru s-group).
         */
        SRUSGROUP("Calculation result is not defined for molecules with SRU S-groups."),
        /**
         * There is an error (pseudo atom).
         */
        PSEUDOATOM("Calculation result is not defined for molecules with pseudo atoms."),
        /**
         * There is an error (multicenter s-group).
         */
        MULTICENTER("Calculation result is not defined for molecules with multicenter S-groups."),
        /**
         * There is an error (coordinate bond).
         */
        COORDINATEBOND("Calculation result is not defined for molecules with coordinate bonds."),
        /**
         * There is an error (R-grouped molecule).
         */
        RGROUP("Calculation result is not defined for molecules with R-groups."),
        /**
         * There is an error (invalid molecule).
         */
        STRUCTURE("The input molecule is invalid."),
        /**
         * There no input molecule.
         */
        NOINPUT("No input molecule is set."),
        /**
         * There is an error (the structure is a reaction).
         */        
        REACTION("Calculation is not defined for reactions."),
        /**
         * Molecule has no carbon.
         */
        NO_C_ATOM("Molecule contains no carbon."),
        /**
         * Molecule has no hydrogen.
         */
        NO_H_ATOM("Molecule contains no hydrogen."),
        /**
         * Molecule is charged.
         */
        CHARGED("Calculation result is not defined for molecules with nonzero charge.");

        String msg = "";

        /**
         * Constructor
         *
         * @param msg error message
         */
        CalculatorError(String msg) {
            this.msg = msg;
        }

        /**
         * Gives an error message.
         *
         * @return error message
         */
        public String getMessage() {
            return msg;
        }
        
    }
    
    /**
     * Default check list.
     */
    private static List<CalculatorError> defaultCheckList = Arrays.asList(
        CalculatorError.QUERY,
        CalculatorError.SRUSGROUP,
        CalculatorError.PSEUDOATOM,
        CalculatorError.MULTICENTER, 
        CalculatorError.COORDINATEBOND
    );
    
    /**
     * Full check list.
     */
    private static List<CalculatorError> fullCheckList = Arrays.asList(
        CalculatorError.QUERY,
        CalculatorError.VALENCE,
        CalculatorError.SRUSGROUP,
        CalculatorError.PSEUDOATOM,
        CalculatorError.MULTICENTER,
        CalculatorError.COORDINATEBOND,
        CalculatorError.RGROUP,
        CalculatorError.STRUCTURE,
        CalculatorError.REACTION
    );    
    
    /**
     * Checks the specified molecule.
     *
     * @param mol input molecule
     * @return list of errors. If empty, molecule is valid for calculation.
     */
    public static List<CalculatorError> getErrorList(Molecule mol) {
        // Runs every check in the full list and collects all failures. NOINPUT, NO_C_ATOM,
        // NO_H_ATOM and CHARGED are not in the full list, so they are reported only when a
        // caller's list names them.
        return getErrorList(mol, true, getFullCheckList());
    }    

    /**
     * Checks the specified molecule.
     *
     * @param mol       molecule
     * @param checkList list of error types to check
     * @return list of errors
     * @see #getDefaultCheckList() 
     * @see #getFullCheckList() 
     */
    public static List<CalculatorError> getErrorList(Molecule mol, List<CalculatorError> checkList) {
        return getErrorList(mol, true, checkList);
    }    
    
    /**
     * Checks the specified molecule.
     *
     * @param mol       molecule
     * @return          first error of validation or 
     *                  CalculatorError.VALID if molecule is valid for calculation
     */
    public static CalculatorError checkMolecule(Molecule mol) {
        // The first error is decided by the fixed order of tests in the private getErrorList, not
        // by the order of the full list. A query molecule with a valence error yields QUERY.
        List<CalculatorError> errorList = getErrorList(mol, false, getFullCheckList());
        return errorList.isEmpty() ? CalculatorError.VALID : errorList.get(0);
    }

    /**
     * Checks the specified molecule.
     *
     * @param mol       molecule
     * @param checkList list of error types to check
     * @return          first error of validation or 
     *                  CalculatorError.VALID if molecule is valid for calculation
     * @see #getDefaultCheckList() 
     * @see #getFullCheckList() 
     */
    public static CalculatorError checkMolecule(Molecule mol, List<CalculatorError> checkList) {
        // The caller's list only selects which tests count, and its order is ignored. NOINPUT, if
        // listed, wins over every other error for an atom-less molecule.
        List<CalculatorError> errorList = getErrorList(mol, false, checkList);
        return errorList.isEmpty() ? CalculatorError.VALID : errorList.get(0);
    }

    /**
     * Gives the default list of error types to check.
     *
     * @return default check list
     */
    public static List<CalculatorError> getDefaultCheckList() {
        // The shared static list itself is returned. It is fixed-size, and replacing an element
        // through it changes the default for every later caller.
        return defaultCheckList;
    }
    
    /**
     * Gives the list of all (supported) error types to check.
     *
     * @return full check list
     */
    public static List<CalculatorError> getFullCheckList() {
        return fullCheckList;
    }
    
    //------------------------- PRIVATE or PROTECTED methods -------------------
    
    /**
     * Checks the specified molecule.
     *
     * @param mol molecule
     * @param getAll true if all errors must be found, or false if
     * only the first error required to decide whether molecule is valid for
     * calculation or not
     * @param checkList list of error types to check
     * @return one error if parameter getAll is false, 
     *         list of all errors otherwise. 
     *         Empty list if molecule is valid for calculation.
     *         getErrorList uses this method
     */
    private static List<CalculatorError> getErrorList(Molecule mol, boolean getAll, List<CalculatorError> checkList) {

        // Errors are appended in the order of the tests below, so the result order is fixed
        // whatever order checkList has.
        List<CalculatorError> errorList = new ArrayList<CalculatorError>();
        // mol must not be null here, since isEmpty and the later tests dereference it. When all
        // errors are collected, an empty molecule still runs the remaining tests, and NO_C_ATOM
        // and NO_H_ATOM will then also be reported if listed.
        if(checkList.contains(CalculatorError.NOINPUT) && isEmpty(mol)) {
            errorList.add(CalculatorError.NOINPUT);
            if(!getAll) {
                return errorList;
            }
        }
        // The molecule test runs before the list lookup, so these scans run even for error types
        // the caller did not ask for.
        if (isQuery(mol) && checkList.contains(CalculatorError.QUERY)) {
            errorList.add(CalculatorError.QUERY);
            if (!getAll) {
                return errorList;
            }
        }
        if (isPseudoAtom(mol) && checkList.contains(CalculatorError.PSEUDOATOM)) {
            errorList.add(CalculatorError.PSEUDOATOM);
            if (!getAll) {
                return errorList;
            }
        }
        if (containsSRUSgroup(mol) && checkList.contains(CalculatorError.SRUSGROUP)) {
            errorList.add(CalculatorError.SRUSGROUP);
            if (!getAll) {
                return errorList;
            }
        }
        if (containsMulticenterSgroup(mol) && checkList.contains(CalculatorError.MULTICENTER)) {
            errorList.add(CalculatorError.MULTICENTER);
            if (!getAll) {
                return errorList;
            }
        }
        if (containsCoordinateBond(mol) && checkList.contains(CalculatorError.COORDINATEBOND)) {
            errorList.add(CalculatorError.COORDINATEBOND);
            if (!getAll) {
                return errorList;
            }
        }
        if (isRgrouped(mol) && checkList.contains(CalculatorError.RGROUP)) {
            errorList.add(CalculatorError.RGROUP);
            if (!getAll) {
                return errorList;
            }
        }
        // Since the molecule test comes first, valenceCheck is called on mol even when VALENCE is
        // not in checkList, and its valence state is updated either way.
        if (hasValenceError(mol) && checkList.contains(CalculatorError.VALENCE)) {
            errorList.add(CalculatorError.VALENCE);
            if (!getAll) {
                return errorList;
            }
        }
        if (mol.isReaction() && checkList.contains(CalculatorError.REACTION)) {
            errorList.add(CalculatorError.REACTION);
            if (!getAll) {
                return errorList;
            }
        }
        // Here the list lookup comes first, so the atom scans run only when these error types are
        // requested.
        if (checkList.contains(CalculatorError.NO_C_ATOM) && !hasCarbon(mol)) {
            errorList.add(CalculatorError.NO_C_ATOM);
            if (!getAll) {
                return errorList;
            }
        }
        if (checkList.contains(CalculatorError.NO_H_ATOM) && !hasHydrogen(mol)) {
            errorList.add(CalculatorError.NO_H_ATOM);
            if (!getAll) {
                return errorList;
            }
        }
        if (checkList.contains(CalculatorError.CHARGED) && !isNeutral(mol)) {
            errorList.add(CalculatorError.CHARGED);
            if (!getAll) {
                return errorList;
            }
        }
        return errorList;
    }
    
    /**
     * Checks whether the molecule contains hydrogen atoms or not.
     *
     * @param mol molecule
     * @return true if one or more hydrogen atom is found in the molecule,
     * false otherwise
     */
    private static boolean hasHydrogen(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Counts both explicit hydrogen atoms and implicit hydrogens. A methane drawn as one
            // carbon with 4 implicit hydrogens returns true.
            if (mol.getAtom(i).getAtno() == 1 || mol.getAtom(i).getImplicitHcount() > 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks whether the molecule contains carbon atoms or not.
     *
     * @param mol molecule
     * @return true if one or more carbon atom is found in the molecule,
     * false otherwise
     */
    private static boolean hasCarbon(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Only explicit carbon atoms count; an empty molecule returns false.
            if (mol.getAtom(i).getAtno() == 6) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks whether the molecule is query molecule or a simple molecule.
     *
     * @param mol input molecule
     * @return true if query molecule, false otherwise
     */
    protected static boolean isQuery(Molecule mol) {
        return mol.isQuery();
    }

    /**
     * Checks whether the molecule contains pseudo atom(s) or not.
     *
     * @param mol input molecule
     * @return true if pseudo atom found, false otherwise
     */
    protected static boolean isPseudoAtom(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).isPseudo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the molecule contains multicenter s-group(s) or not.
     *
     * @param mol input molecule
     * @return true if the molecule contains multicenter s-group, false otherwise
     */
    protected static boolean containsMulticenterSgroup(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            // 14: multicenter S-group type
            if (mol.getSgroup(i).getType() == 14) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks whether the molecule contains SRU s-group(s) or not.
     *
     * @param mol input molecule
     * @return true if the molecule contains SRU s-group, false otherwise
     */
    protected static boolean containsSRUSgroup(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            // 2: SRU S-group type
            if (mol.getSgroup(i).getType() == 2) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks whether the molecule contains coordinate bond(s) or not.
     *
     * @param mol input molecule
     * @return true if the molecule contains coordinate bond, false otherwise
     */
    protected static boolean containsCoordinateBond(MoleculeGraph mol) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            // 9: coordinate bond type
            if (mol.getBond(i).getType() == 9) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks whether the molecule is R-grouped.
     *
     * @param mol input molecule
     * @return true if there is explicit R-group or atom with R#
     */
    protected static boolean isRgrouped(Molecule mol) {
        // Only RgMolecule instances can be reported as R-grouped; any other Molecule returns false
        // here.
        if(mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;

            // Either an R-group definition or a single R-group atom is enough.
            if(rgmol.getRgroupCount() > 0) {
               return true; 
            }
            // Scan direction does not affect the result; the loop stops at the first R-group atom
            // found.
            for(int i=mol.getAtomCount()-1;i>=0;i--) {                
                // 134: atomic number used for R-group atoms
                if(rgmol.getAtom(i).getAtno() == 134) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the molecule has valence error or not. The method calls
     * valenceCheck() method of Molecule and CriticalErrorCalculation.calculate()
     * of beldetia.calculations package, and returns with true if 1) valence check,
     * 2) CriticalErrorCalculation.calculate() or 3) both return with error
     *
     * @param mol input molecule
     * @return true if molecule contains at least one valence error
     */
    protected static boolean hasValenceError(Molecule mol) {
        // valenceCheck must run first so that hasValenceError reflects the current structure and
        // not a stale result.
        mol.valenceCheck();
        // Short-circuit: CriticalErrorCalculation runs only when no valence error was already
        // found.
        return mol.hasValenceError() || CriticalErrorCalculation.calculate(mol);
    }

    /**
     * Checks whether the molecule is neutral or not.
     *
     * @param mol input molecule
     * @return true if molecule is neutral, false otherwise
     */
    protected static boolean isNeutral(Molecule mol) {
        // Only a total formal charge of exactly zero counts as neutral.
        if (mol.getFormalCharge() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the molecule is empty of not.
     * @param mol input molecule
     * @return true if the atom count of the molecule
     *         is zero
     */
    protected static boolean isEmpty(Molecule mol) {        
        // Only the atom count is tested, so a molecule with bonds or S-groups but no atoms still
        // counts as empty.
        if(mol.getAtomCount() == 0) {
            return true;
        }
        return false;
    }
}
