package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Check if given structure is probably an incorrectly imported structure
 * because of incorrect optical character recognition procedure.
 *
 */
@CheckerInfo(name = "OCR Error Checker", localMenuName = "OCR Errors",
		description = "Detects drawings that are probably not chemical structures, often resulted from "
				+ "incorrect optical scanning of documents",
		noErrorMessage = "No OCR error found",
		oneErrorMessage = "OCR error found",
		moreErrorMessage = "OCR errors found",
		severity = CheckerSeverity.ERROR,
		actionStringToken = "ocr",
		helpText = "Checker detects structures imported incorrectly from optical character recognition procedure")
public class OCRErrorChecker extends AbstractStructureChecker {

	/**
	 * These sub-checkers are only used to measure what fraction of bonds or atoms have drawing
	 * faults; their own results are never returned.
	 */
	AliasChecker aliasChecker = new AliasChecker();
    /**
     * Same as the other checkers, but the angle checker is built with a parameter of 0.1.
     */
    BondAngleChecker angleChecker = new BondAngleChecker(0.1);
    BondLengthChecker lengthChecker = new BondLengthChecker();
    OverlappingAtomsChecker overlappingAtomsChecker = new OverlappingAtomsChecker();
    OverlappingBondsChecker overlappingBondsChecker = new OverlappingBondsChecker();

	public OCRErrorChecker(){
		// The name set here replaces the annotation name in the results.
		super(StructureCheckerErrorType.DOODLE);
		setName("OCR Error");
	}
	
	/**
	 * Only 2D drawings can be OCR artefacts, so dimension 0 and 3 are skipped.
	 */
	@Override
	protected StructureCheckerResult check1(Molecule molecule){
		if(molecule.getDim() == 0 || molecule.getDim() == 3){		
			return null;
		}

        // Both tests must hold. The result carries no atoms or bonds and a count of 1, so it flags
        // the whole molecule.
        if(compoundsLookLikeDoodle(molecule) && hasTooManyDrawingProblem(molecule)){
            return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(),
                    new ArrayList<MolBond>(), getErrorType(), molecule,
                    getDescription(), getName(), getLocalMenuName(), getHelpText(),
                    getIcon(), 1);
        }

		return null;
	}

	/**
	 * Checks the drawing
	 * @param molecule
	 * @return returns true if is probably not a drawn chemical structure otherwise false
	 */
	private boolean hasTooManyDrawingProblem(Molecule molecule){
		// Each ratio is measured against the count of the parts that checker reports, and any
		// single ratio over its limit is enough. For example, 8 bad lengths in 10 bonds gives 0.8,
		// which is over 0.74.
		return getProblemPercent(molecule, lengthChecker, molecule.getBondCount()) > 0.74
			|| getProblemPercent(molecule, angleChecker, molecule.getBondCount()) > 0.89
			|| getProblemPercent(molecule, overlappingBondsChecker, molecule.getBondCount()) > 0.49
			|| getProblemPercent(molecule, overlappingAtomsChecker, molecule.getAtomCount()) > 0.49;
	}

	/**
	 * Calculates the percent of errors in the molecule using the checker
	 * @param molecule the molecule to check
	 * @param checker the checker to use
	 * @param maxCount original count of the checked parts in the molecule
	 * @return the ratio of the reported atoms and bonds to maxCount, 0 if nothing was reported
	 */
    private static double getProblemPercent(Molecule molecule, StructureChecker checker,
			int maxCount){
        StructureCheckerResult result = checker.check(molecule);
        // With no bonds this divides by zero; a non-null result then gives Infinity or NaN. The
        // sum can go above 1 if the checker reports both atoms and bonds.
        return result == null ? 0 : (double)(result.getBonds().size() + result.getAtoms().size()) / maxCount;
	}

    /**
     *  We assume, that if the compound is incorrectly imported from a picture, it could be something
     *  which doesn't look like a real structure.
     *  Such a compound has less than 4 oxygens and less than 4 iodines, few heteroatoms
     *  (none, one in a structure of at most 10 atoms, or less than 1.5%),
     *  and either more than 90% hydrogens+carbons or less than 15 atoms.
     *
     *  If the structure contains too many alias errors it is treated as a doodle anyway.
     * @param molecule
     * @return true if the compound looks like a doodle otherwise false
     */
    private boolean compoundsLookLikeDoodle(Molecule molecule){
        int h = 0;
        int c = 0;
        int o = 0;
        int i = 0;
        int heteroAtom = 0;
        int aliasCount = 0;

        for(int j = 0 ; j < molecule.getAtomCount() ; j++){
            final MolAtom atom = molecule.getAtom(j);
            int atno = atom.getAtno();
            if(atno == 1){
				++h;
			} else if(atno == 6){
				++c;
			} else if(atno == 8){
				++o;
			} else if(atno == 53){
				++i;
			} else if(atno < 128){
				++heteroAtom;
			} else {
				++aliasCount;
			}
        }

        final int atomCount = molecule.getAtomCount() - aliasCount;
        // More than 5% of all atoms, aliases included, flagged by the alias checker marks the
        // molecule as a doodle whatever the other counts are.
        boolean hasAliasErrors = getProblemPercent(molecule, aliasChecker, molecule.getAtomCount()) > 0.05;
        // A molecule made only of aliases has an atomCount of 0. The divisions then give NaN or
        // Infinity, and only the atomCount < 15 branch can apply.
        return (o < 4 && i < 4) // less than 4 oxygen and less than 4 iodine
            &&
            (
                (
                  // no heteroatom, or a single heteroatom in a small structure
                  heteroAtom == 0 || (heteroAtom == 1 && atomCount <= 10)
                  || ((double)heteroAtom / atomCount < 0.015) // less than 1.5% heteroatom
                )
                && ((((double)(h + c))/(atomCount)) > 0.9 // H+C > 90%
                || atomCount < 15 // or total number of atoms less than 15
            )
        ) || hasAliasErrors;
    }
}
