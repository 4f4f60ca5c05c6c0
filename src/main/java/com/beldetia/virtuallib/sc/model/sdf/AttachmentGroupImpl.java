/*
 * Builds an immutable group of attachment points from a non-empty collection. The constructor
 * derives, once, a set of attachment atom indices, a set of attached atom indices and a map from
 * attachment atom index to its Attachment, all through IntListSets helpers. Lookups by atom,
 * membership tests, size and iteration only read these three fields, which never change after
 * construction. The string form lists both index sets, then one entry per attachment.
 */
package com.beldetia.virtuallib.sc.model.sdf;

import com.beldetia.virtuallib.sc.util.IntListSet;
import com.beldetia.virtuallib.sc.util.IntListSets;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class AttachmentGroupImpl implements AttachmentGroup{
    static final long serialVersionUID = 0;

    private final IntListSet attachmentAtoms;
    private final IntListSet attachedAtoms;
    private final ImmutableMap<Integer, Attachment> attachmentByAtom;

    /**
     * An empty collection is rejected before any helper runs, so every group is built from at
     * least one attachment.
     */
    public AttachmentGroupImpl(Collection<Attachment> attachments){
        if(attachments.isEmpty()){
            throw new IllegalArgumentException("No attachments specified");
        }

        // Attached atom indices go through harvestShared, unlike the attachment atom indices
        // below, which use harvestUnique and also key the lookup map.
        attachedAtoms = IntListSets.harvestShared(attachments, new Function<Attachment, Integer>() {
            @Override
            public Integer apply(Attachment input) {
                return input.getAttachedAtomIndex();
            }
        });

        attachmentAtoms = IntListSets.harvestUnique(attachments, new Function<Attachment, Integer>() {
            @Override
            public Integer apply(Attachment input) {
                return input.getAttachmentAtomIndex();
            }
        });


        // Keyed by the attachment atom index, the same key byAtom takes. A lookup therefore needs
        // the index of the R or Z pseudoatom, not the index of the atom bonded to it.
        attachmentByAtom = IntListSets.harvestIndexedMapping(attachments, new Function<Attachment, Integer>() {
            @Override
            public Integer apply(Attachment input) {
                return input.getAttachmentAtomIndex();
            }
        });
    }

    @Override
    public IntListSet attachmentAtoms() {
        return attachmentAtoms;
    }

    @Override
    public IntListSet attachedAtoms() {
        return attachedAtoms;
    }

    @Override
    public Attachment byAtom(int index) {
        // ImmutableMap.get returns null for an absent key, and that null becomes a
        // NoSuchElementException. For example, passing an attached atom index fails here unless
        // that index is also an attachment atom.
        Attachment ret = attachmentByAtom.get(index);
        if(ret == null){
            throw new NoSuchElementException("Atom " + index + " is not an attachment atom");
        }
        return ret;
    }

    @Override
    public Iterator<Attachment> iterator() {
        // Order follows the map built by harvestIndexedMapping. Because the map is immutable, the
        // returned iterator does not support removal.
        return attachmentByAtom.values().iterator();
    }

    @Override
    public String toString(boolean multiline, String prefix){
        // Each entry ends with sep, the last one included. Single-line output therefore ends with
        // a trailing comma and multiline output with a newline. Each attachment line gets ind
        // twice, which is eight spaces in multiline mode and two otherwise.
        String sep = multiline ? "\n" : ",";
        String ind = multiline ? "    " : " ";
        StringBuilder ret = new StringBuilder();
        ret.append(prefix).append("Attachemnt atoms:  ").append(attachmentAtoms).append(sep);
        ret.append(prefix).append("Attached atoms:    ").append(attachedAtoms).append(sep);
        ret.append(prefix).append("Attachments:").append(sep);
        for(Attachment a : this){
            ret.append(prefix).append(ind).append(ind).append(a).append(sep);
        }
        return ret.toString();
    }

    @Override
    public String toString(){
        return toString(false, "");
    }

    @Override
    public boolean isAttachmentAtom(int index) {
        return attachmentAtoms.contains(index);
    }

    @Override
    public int size() {
        // Counts the attachment atom set rather than the map, which keeps the count consistent
        // with isAttachmentAtom.
        return attachmentAtoms.size();
    }
}
