package com.beldetia.markush.standardizer;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;

import java.util.Set;

/**
 * Action to remove unused R-label/fragment from the fragment model. A bridge of the fragment model
 * is unused if its R-label is not in use. The fragment model is modified accordingly.
 * 
 */
public class RemoveUnusedRGroupsAction implements MarkushStandardizerAction {

    @Override
    public void run(FragmentModel fragModel) {
        Set<Integer> usedRGroupIds = FragmentModelUtils.collectUsedRGroupIds(fragModel);
        for (int rGroupId : fragModel.getRGroupIds()) {
            // An unused R-label that is a bridge removes the whole bridge, not just the R-group.
            if (!usedRGroupIds.contains(rGroupId)) {
                if (fragModel.isBridge(rGroupId)) {
                    fragModel.removeBridge(fragModel.getBridgeId(rGroupId));
                } else {
                    fragModel.removeRGroup(rGroupId);
                }
            }
        }
    }
}
