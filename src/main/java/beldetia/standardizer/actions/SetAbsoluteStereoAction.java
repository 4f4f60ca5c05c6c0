/*
 * Brings the molecule's absolute-stereo flag in line with whether ReactionUtil considers absolute
 * stereo relevant, setting it when relevant and clearing it otherwise.
 */
package beldetia.standardizer.actions;

import beldetia.reaction.ReactionUtil;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

@StandardizerActionInfo(
        name = "Set Absolute Stereo",
        description = "Sets absolute stereo of the molecule",
        actionStringToken = "setabsolutestereo",
        iconPath = "/beldetia/standardizer/actions/icons/absolute_stereo24.png",
        xmlToken = "SetAbsoluteStereo",
        tags = "Stereo",
        helpText = "Sets absolute stereo of the molecule"
)
public class SetAbsoluteStereoAction extends AbstractStandardizerAction {

    public SetAbsoluteStereoAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        Changes changes = new Changes(molecule);

        // Each check fires only when flag and relevance disagree, so an already consistent
        // molecule is reported unmodified; relevance is evaluated again for the second check
        // rather than cached.
        if (ReactionUtil.isAbsoluteStereoRelevant(molecule) && !molecule.isAbsStereo()) {
            molecule.setAbsStereo(true);
            changes.setModified(true);
        }
        if (!ReactionUtil.isAbsoluteStereoRelevant(molecule) && molecule.isAbsStereo()) {
            molecule.setAbsStereo(false);
            changes.setModified(true);
        }

        return changes;
    }

}
