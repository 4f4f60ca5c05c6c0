/*
 * Adds index-based access on top of the atom-based group. The parent constructor first rejects an
 * empty collection and indexes the attachments by atom. From the same collection, a set of
 * attachment indices and a map from attachment index to Attachment are then built. byIndex,
 * attachmentIndices and maxAttachmentIndex read only these two fields.
 */
package com.beldetia.virtuallib.sc.model.sdf;

import com.beldetia.virtuallib.sc.util.IntListSet;
import com.beldetia.virtuallib.sc.util.IntListSets;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;

public class IndexedAttachmentGroupImpl extends AttachmentGroupImpl implements IndexedAttachmentGroup {
    static final long serialVersionUID = 0;

    private final IntListSet attachmentIndices;
    private final ImmutableMap<Integer, Attachment> attachmentByIndex;

    public IndexedAttachmentGroupImpl(Collection<Attachment> attachments){
        super(attachments);

        // An attachment still carrying -1 (not yet assigned) is collected here like any other
        // index, so -1 also becomes a key in the map below.
        attachmentIndices = IntListSets.harvestUnique(attachments, new Function<Attachment, Integer>() {
            @Override
            public Integer apply(Attachment input) {
                return input.getAttachmentIndex();
            }
        });

        attachmentByIndex = IntListSets.harvestIndexedMapping(attachments, new Function<Attachment, Integer>() {
            @Override
            public Integer apply(Attachment input) {
                return input.getAttachmentIndex();
            }
        });

    }

    @Override
    public IntListSet attachmentIndices() {
        return attachmentIndices;
    }

    @Override
    public Attachment byIndex(int index) {
        // Unlike byAtom, a missing index is not turned into an exception: ImmutableMap.get returns
        // null. Callers must check for null or know that the index is present.
        return attachmentByIndex.get(index);
    }

    @Override
    public int maxAttachmentIndex() {
        return attachmentIndices.max();
    }
}
