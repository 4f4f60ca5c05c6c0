/*
 * Runs four attachment checks of RgroupAttachmentChecker on the molecule and reports one error per
 * R-group ID that the checker's R-group infos list as invalid, plus one if the scaffold check
 * threw. The atoms and bonds for the result are copied from the checker after all four checks have
 * run.
 */
package beldetia.checkers;

import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.util.rgmol.RgroupAttachmentChecker;
import com.beldetia.search.util.rgmol.RgroupAttachmentException;
import com.beldetia.search.util.rgmol.RgroupInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Checker that detects invalid or inconsistent attachment points of R-groups and R-group atoms.
 */
@CheckerInfo(name = "R-group Attachment Error Checker",
        localMenuName = "R-group Attachment Error",
        description = "Detects molecules containing invalid or inconsistent R-group attachments",
        noErrorMessage = "No R-group attachment errors found",
        oneErrorMessage = "R-group has attachment error",
        moreErrorMessage = "R-groups have attachment errors",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "rgroupattachmenterror",
        helpText = "Checker detects invalid or inconsistent attachment points of R-groups and R-group atoms.")
public class RgroupAttachmentErrorChecker extends AbstractStructureChecker {

    public RgroupAttachmentErrorChecker() {
        super(StructureCheckerErrorType.RGROUP_ATTACHMENT_ERROR);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        RgroupAttachmentChecker checker = new RgroupAttachmentChecker(molecule);
        boolean errorOnScaffold = false;
        // Each check sits in its own try block so an exception from one never skips the later
        // ones; only the scaffold check's exception is recorded, the others are dropped here.
        try {
            checker.checkAttachmentAtomsOnScaffold();
        } catch (RgroupAttachmentException e) {
            errorOnScaffold = true;
        }
        try {
            checker.checkIllegalAttachmentPoints();
        } catch (RgroupAttachmentException ignored) {}
        try {
            checker.checkInconsistentAttachmentBonds(true);
        } catch (RgroupAttachmentException ignored) {}
        try {
            checker.checkInconsistentAttachmentBondsOfBridges(true);
        } catch (RgroupAttachmentException ignored) {}

        List<Integer> rgroupIds = RgroupInfo.collectInvalidRgroupIds(checker.getRgroupInfos());
        // E.g. two invalid R-group IDs and a scaffold failure give 3; with no invalid IDs and no
        // scaffold failure, null is returned.
        int errorCount = rgroupIds.size() + (errorOnScaffold ? 1 : 0);
        if (errorCount == 0) {
            return null;
        }
        // The checker's collections are copied into new lists for the result.
        List<MolAtom> atoms = new ArrayList<MolAtom>(checker.getAtoms());
        List<MolBond> bonds = new ArrayList<MolBond>(checker.getBonds());

        return new RgroupCheckerResult(this, StructureCheckerErrorType.RGROUP_ATTACHMENT_ERROR,
                atoms, bonds,
                rgroupIds,
                molecule,
                getErrorDescription(errorCount),
                getName(),
                getLocalMenuName(),
                getHelpText(),
                getIcon(),
                errorCount);
    }
}
