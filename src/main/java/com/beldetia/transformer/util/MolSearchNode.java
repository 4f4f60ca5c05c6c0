package com.beldetia.transformer.util;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import com.beldetia.convoy.DefaultPacket;
import com.beldetia.convoy.EndPacket;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.LinearNode;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.Packet;
import com.beldetia.convoy.Payload;
import com.beldetia.convoy.SimplePullStrategy;
import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A node to perform substructure search.
 *
 */
public class MolSearchNode extends LinearNode<Molecule, SearchHit> {

    public static final String TARGET_PORT_ID = "targetPort";
    public static final String RESULT_PORT_ID = "resultPort";

    private final SimpleSearcher search;
    private final boolean enableOverlappingHits;

    /**
     * Creates a msearch node with the given parameters
     * @param query to use
     * @param options to use
     * @param enableOverlappingHits to set
     */
    public MolSearchNode(Molecule query, MolSearchOptions options, boolean enableOverlappingHits) {
        super(new InputPort<Molecule>(TARGET_PORT_ID, Molecule.class),
              new OutputPort<SearchHit>(RESULT_PORT_ID, SearchHit.class),
              new SimplePullStrategy());

        this.enableOverlappingHits = enableOverlappingHits;

        // A null options argument falls back to the defaults below.
        MolSearchOptions searchOptions = (options == null) ? getDefaultSearchOptions() : options;

        search = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.BASIC, searchOptions);
        search.setQuery(query);
    }

    protected static MolSearchOptions getDefaultSearchOptions() {
        // The defaults give an order-sensitive search with undefined R atoms set to 0.
        MolSearchOptions searchOptions = new MolSearchOptions(2);
        searchOptions.setOrderSensitiveSearch(true);
        searchOptions.setUndefinedRAtom(0);
        return searchOptions;
    }

    /**
     * Creates a msearch node with the given query
     * @param query
     */

    public MolSearchNode(Molecule query) {
        // Overlapping hits are enabled by default.
        this(query, null, true);
    }

    @Override
    protected Payload processNode(Payload input) {
        Payload result = new Payload(RESULT_PORT_ID);
        // The cast is unchecked; the packet is either the end marker or carries a Molecule.
        Packet<? extends Molecule> packet = (Packet<? extends Molecule>) input.pop();

        // The end marker is passed on without searching so downstream nodes can terminate.
        if (EndPacket.getInstance().equals(packet)) {
            result.push(packet);
            return result;
        }

        Molecule target = packet.getData();
        // This must run before the target is set on the searcher, so the search sees the converted
        // abbreviation groups.
        convertContractedGroups(target);

        search.setTarget(target);
        SearchHit h = new SearchHit(target, findAllHits(search, target));

        result.push(new DefaultPacket<SearchHit>(h, SearchHit.class));
        return result;
    }

    /**
     * Converts abbreviation groups in the entity.
     *
     * @param molecule aggregate
     */
    private static void convertContractedGroups(final Molecule molecule) {
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            // Groups in expansion state 2 are switched to state 3; groups in other states are left
            // as they are.
            if (molecule.getSgroup(i).getXState() == 2) {
                molecule.getSgroup(i).setXState(3);
            }
        }
    }


    /**
     * Search for all hits within the target molecule. If overlapping hits are disabled,
     * the atoms of earlier hits are excluded from the further search.
     *
     * @param search
     * @param target
     * @return matches
     */
    private List<int[]> findAllHits(SimpleSearcher search, Molecule target) {
        List<int[]> hits = new ArrayList<int[]>();
        if(target == null) {
            return hits;
        }
        // This accumulates the atom indices of every hit found so far, for use as the exclusion
        // list.
        int[] allHitsInOne = new int[0];

        try {
            beldetia.sss.search.SearchHit hit;
            while ( (hit = search.findNextHit()) != null){
                if (!enableOverlappingHits) {
                    //If enableOverlappingHits is disabled, the atoms of all hits so far
                    //are excluded from the further search
                    int[] tmpHit = new int[allHitsInOne.length];
                    // The growing array is rebuilt on every hit. For example, earlier hits [1,2]
                    // and a new hit [5,6] give [1,2,5,6].
                    System.arraycopy(allHitsInOne, 0, tmpHit, 0, tmpHit.length);
                    allHitsInOne = new int[tmpHit.length + hit.getSingleHit().length];
                    System.arraycopy(tmpHit, 0, allHitsInOne, 0, tmpHit.length);
                    System.arraycopy(hit.getSingleHit(), 0, allHitsInOne, tmpHit.length, hit.getSingleHit().length);
                    // Resetting the target with the excluded atoms restarts the search, so later
                    // hits cannot reuse any atom already matched.
                    search.setTarget(target, allHitsInOne);
                }
                hits.add(hit.getSingleHit());
            }
        }
        catch (SearchException e) {
            // Any search failure discards hits already found and yields an empty list, not a
            // partial one.
            return new ArrayList<int[]>(); //Empty list
        }
        return hits;
    }
}
