/*
 * Groups fragments that attach to the same set of scaffold R indices and searches for single-atom
 * extensions that several fragments share. addFragment admits a fragment only if its Z indices
 * equal this definition's indices and each bond order matches the scaffold's; it also adds the
 * fragment's real atom count to a running total. allSingleAtomExtensions asks every fragment for
 * its one-atom growths and drops duplicates. scoreExtensions then matches each candidate against
 * every fragment and keeps those matched by two or more, each with a gain score. Progress counts
 * go to standard error.
 */
package com.beldetia.virtuallib.sc.model.sdf;

import com.beldetia.virtuallib.sc.util.IntListSet;
import com.beldetia.virtuallib.sc.util.IntMatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * R group definition: a set of attachment indices of a scaffold and the
 * fragments which can be attached at them.
 */
public class RgDefiniton implements Serializable{
    static final long serialVersionUID = 0;

    private static final Log LOG = LogFactory.getLog(RgDefiniton.class);

    /**
     * Also serves as the exact Z index set every added fragment must carry; addFragment compares
     * the two with equals.
     */
    private final IntListSet attachmentIndices;
    /**
     * Filled only through addFragment. A fragment's position in this list is its bit number in
     * ScoredExtension.fragmentCompatibility.
     */
    private final List<RgFrag> fragments;

    // Scaffold providing the R attachment points
    private final Scaffold scaffold;

    // Sum of the real atom counts of the contained fragments
    private int totalRealAtomCount;

    /**
     * Null arguments fail in Preconditions.checkNotNull with a NullPointerException. An empty
     * index set is rejected, so every definition has at least one attachment point.
     */
    public RgDefiniton(Scaffold scaffold, IntListSet indices){
        Preconditions.checkNotNull(indices);
        Preconditions.checkNotNull(scaffold);
        if(indices.isEmpty()){
            throw new IllegalArgumentException("No R index specified");
        }
        this.scaffold = scaffold;
        attachmentIndices = indices;
        fragments = new ArrayList<>();
        totalRealAtomCount = 0;
    }

    /**
     * Adds a fragment to this R definition
     */
    public void addFragment(RgFrag fragment){

        // Sanity check: indices
        if(!attachmentIndices.equals(fragment.zAttachments().attachmentIndices())){
            // The indices must match exactly as sets. A definition for R1 and R2 rejects a
            // fragment with only Z1, and also one with Z1, Z2 and Z3.
            throw new IllegalArgumentException("Attachment mismatch. Got: "
                    + fragment.zAttachments().attachmentIndices().toString()
                    + ", expected: " + attachmentIndices.toString());
        }

        // Sanity check: bond order at each attachment point
        for(int i : attachmentIndices){
            // Pairs the scaffold R attachment and the fragment Z attachment that carry the same
            // index. For example, an R1 on a double bond rejects a fragment whose Z1 hangs on a
            // single bond.
            Attachment sa = scaffold.rAttachments().byIndex(i);
            Attachment fa = fragment.zAttachments().byIndex(i);
            if(sa.getBondOrder() != fa.getBondOrder()){
                throw new IllegalArgumentException("Bond order mismatch. Scaffold attachment point: "
                        + sa.toString() + " fragment attachment point: "
                        + fa.toString());
            }
        }

        // Reached only after both checks pass, so a rejected fragment leaves both the list and the
        // atom count unchanged.
        fragments.add(fragment);

        // Accumulate statistics
        totalRealAtomCount += fragment.getRealAtomCount();
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<RgFrag> getFragments() {
        return fragments;
    }

    public String toString(boolean multiline){
        String sep = multiline ? "\n" : ",";
        String ind = multiline ? "    " : " ";
        StringBuilder ret = new StringBuilder();
        ret.append("R definition").append(sep);
        ret.append(ind).append("Attachment indices: ").append(attachmentIndices).append(sep);
        ret.append(ind).append("Fragment count:     ").append(fragments.size()).append(sep);
        return ret.toString();
    }

    public IntListSet getIndices() {
        return attachmentIndices;
    }

    @Override
    public String toString(){
        return toString(false);
    }

    public int getTotalRealAtomCount() {
        return totalRealAtomCount;
    }

    /**
     * Pairs a candidate extension with the reactant id of the fragment that first produced it.
     */
    public static class EnumeratedExtension{
        public final ScaffoldExtension extension;
        public final String parent;
        public EnumeratedExtension(ScaffoldExtension extension, String parent){
            this.extension = extension;
            this.parent = parent;
        }
    }
    /**
     * Bit i of fragmentCompatibility is set when fragment i of the list matched. compatibleCount
     * equals the number of set bits, and impHCount sums the implicit hydrogen substitutions over
     * those matches.
     */
    public static class ScoredExtension extends EnumeratedExtension{
        public final BitSet fragmentCompatibility;
        public final int compatibleCount;
        public final int impHCount;
        public final int gain;
        public ScoredExtension(EnumeratedExtension e, BitSet fragmentCompatibility, int compatibleCount, int implHCount, int gain){
            super(e.extension, e.parent);
            this.fragmentCompatibility = fragmentCompatibility;
            this.compatibleCount = compatibleCount;
            this.impHCount = implHCount;
            this.gain = gain;
        }
        public static final Comparator<ScoredExtension> byGainDecreasing(){
            return new Comparator<ScoredExtension>() {
                @Override
                public int compare(ScoredExtension o1, ScoredExtension o2) {
                    // Positive when o2 has the larger gain, so sorting puts the highest gain
                    // first. For example, gains 5 and 2 give -3, which places 5 before 2.
                    return o2.gain - o1.gain;
                }
            };
        }
        public static final Comparator<ScoredExtension> byCompatibleCountDecreasing(){
            return new Comparator<ScoredExtension>() {
                @Override
                public int compare(ScoredExtension o1, ScoredExtension o2) {
                    // Same ordering rule as byGainDecreasing, applied to the number of matching
                    // fragments.
                    return o2.compatibleCount - o1.compatibleCount;
                }
            };
        }
    }



    /**
     * Scans the extensions for matches to fragments
     * @return List of extensions with at least two compatible fragments (gain would be positive)
     */
    public List<ScoredExtension> scoreExtensions(List<EnumeratedExtension> in){
        ImmutableList.Builder<ScoredExtension> ret = new ImmutableList.Builder<>();
        int searchCount = 0;
        System.err.println("[+: Candidate mathes multiple fragments; .: Candidate matches single fragment] ");
        for(EnumeratedExtension e : in){
            BitSet compf = new BitSet(fragments.size());
            int comp = 0;
            int totimph = 0;
            for(int fr = 0; fr < fragments.size(); ++fr){
                RgFrag frag = fragments.get(fr);
                if(LOG.isTraceEnabled()){
                    LOG.trace("    Compare to " + frag.toCxSmiles());
                }
                // Only two things are used: whether a match exists, and the first match. Any
                // further matches from the iterator are ignored.
                Iterator<IntMatch> it = e.extension.iterateFragmentMatches(frag);
                // Counts match attempts, so the total is the candidate count times
                // fragments.size().
                ++searchCount;
                if(it.hasNext()){
                    ++comp;
                    // The implicit hydrogen count is taken from the first match only and summed
                    // over all matching fragments.
                    totimph += e.extension.calculateImplicitHSubstitutionCount(frag, it.next());
                    compf.set(fr);
                }
            }
            // A candidate matched by no fragment aborts the whole scoring with an exception rather
            // than being skipped.
            if(comp == 0){
                throw new IllegalStateException("No compatible fragments. " + e.extension.getCxSmiles() + " reactant " + e.parent);
            }
            // With a single match, (comp - 1) is 0, so the atom term of the gain vanishes. Such
            // candidates only show up in the progress output and are not returned.
            if(comp == 1){
                System.err.print(".");
                continue;
            }
            System.err.print("+");
            // The extension's real atoms are counted once for each matching fragment beyond the
            // first, minus the summed implicit hydrogen substitutions. For example, 3 matching
            // fragments, an extension of 2 real atoms and 1 substituted hydrogen give (3 - 1) * 2
            // - 1 = 3.
            int gain = (comp - 1)*e.extension.getRealAtomCount() - totimph;
            ret.add(new ScoredExtension(e, compf, comp, totimph, gain));
        }
        System.err.println();
        System.err.println("    Search count: " + searchCount);
        return ret.build();
    }
    /**
     * Enumerates all possible single atom growths from the fragemnts. Duplicates are filtered.
     * @return List of all possible single-atom extensions for the given fragments
     */
    public List<EnumeratedExtension> allSingleAtomExtensions(){
        int nonUniqueCandidates = 0;
        int uniqueCandidates = 0;
        int searchCount = 0;
        List<ScaffoldExtension> extList = new ArrayList<>();
        // Kept parallel to extList: entry i is the reactant id of the fragment whose candidate
        // became entry i of extList.
        List<String> extParent = new ArrayList<>();
        // Passed to every fragment as the first free R number. For example, indices {1, 2} give 3.
        int firstR = attachmentIndices.max() + 1;

        for(int fno = 0; fno < fragments.size(); ++fno){
            RgFrag f = fragments.get(fno);
            if(LOG.isTraceEnabled()){
                LOG.trace("Enumerate growth candidates from fragment #" + fno + " (" + f.getReactantId() + ") " + f.toCxSmiles());
            }
            List<ScaffoldExtension> ex = f.constructSingleAtomExtensions(firstR);
            if(LOG.isTraceEnabled()){
                LOG.trace("Constructed candidates:");
                for(ScaffoldExtension ext : ex){
                    LOG.trace(ext.getCxSmiles());
                }
            }

            for(ScaffoldExtension ext: ex){
                ++nonUniqueCandidates;
                if(LOG.isTraceEnabled()){
                    LOG.trace("Filter growth candidate: " + ext.getCxSmiles());
                }
                boolean duplicate = false;
                // Each candidate is compared with every unique candidate kept so far, so the work
                // grows roughly with the square of the candidate count. searchCount reports how
                // many comparisons were made.
                for(ScaffoldExtension ep : extList){
                    if(LOG.isTraceEnabled()){
                        LOG.trace("    Compare with:       " + ep.getCxSmiles());
                    }
                    ++searchCount;
                    if(ext.matchesToExtension(ep)){
                        if(LOG.isTraceEnabled()){
                            LOG.trace("     DUPLICATE");
                        }
                        duplicate = true;
                        break;
                    }
                }
                // Only the first of several equivalent candidates is kept, so its parent is the
                // earliest fragment in list order that produced it.
                if(!duplicate){
                    if(LOG.isTraceEnabled()){
                        LOG.trace("    Unique");
                    }
                    ++uniqueCandidates;
                    extList.add(ext);
                    extParent.add(f.getReactantId());
                }
            }
        }

        System.err.println("    Non unique candidates: " + nonUniqueCandidates);
        System.err.println("    Search count:          " + searchCount);
        System.err.println("    Unique candidates:     " + uniqueCandidates);

        // Zips the two parallel lists into immutable EnumeratedExtension pairs, keeping the order
        // in which the candidates were found.
        ImmutableList.Builder<EnumeratedExtension> ret = new ImmutableList.Builder<>();
        for(int i = 0; i < extList.size(); ++i){
            ret.add(new EnumeratedExtension(extList.get(i), extParent.get(i)));
        }
        return ret.build();
    }

}
