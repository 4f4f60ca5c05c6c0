package com.beldetia.transformer.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.convoy.EndPacket;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.LinearNode;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.Packet;
import com.beldetia.convoy.Payload;
import com.beldetia.convoy.SimplePullStrategy;

/**
 * This node makes the implicit hydrogens explicit in the hit maps of search hits.
 */
public class HydrogenHandlerNode extends LinearNode<SearchHit, SearchHit> {

    public static final String TARGET_PORT_ID = "targetPort";
    public static final String RESULT_PORT_ID = "resultPort";

    /**
     * Creates the node.
     */
    public HydrogenHandlerNode() {
        super(
                new InputPort<SearchHit>(TARGET_PORT_ID, SearchHit.class),
                new OutputPort<SearchHit>(RESULT_PORT_ID, SearchHit.class),
                new SimplePullStrategy());
    }

    @Override
    protected Payload processNode(Payload input) {
        Payload output = new Payload(RESULT_PORT_ID);
        // The cast is unchecked: the input port only accepts SearchHit packets, so the popped
        // packet carries a SearchHit or is the end marker.
        Packet<SearchHit> searchHit = (Packet<SearchHit>) input.pop();

        // The end marker carries no data, so it is forwarded untouched to let downstream nodes
        // finish.
        if (!searchHit.equals(EndPacket.getInstance())) {
            explicitizeHitHydrogens(searchHit.getData());
        }

        output.push(searchHit);
        return output;
    }


    /**
     * Updates the given {@link SearchHit#getHits()} - that is part of the {@link SearchHit} instance - to include the indices
     * for hydrogens and adds the hydrogen atoms to the internal {@link SearchHit} {@link Molecule}.
     * <p/>
     * The new indices of the added hydrogen atoms are included in the hit map in the same position as the negative index
     * indicating the placeholder hydrogen.
     *
     * @param searchHit to process
     */
    public static void explicitizeHitHydrogens(SearchHit searchHit) {
        Molecule molecule = searchHit.getTarget();
        for (int[] hit : searchHit.getHits()) {
            for (int i = 0; i < hit.length; i++) {
                // A negative entry marks a hydrogen placeholder whose absolute value is the index
                // of its parent heavy atom, e.g. -3 means a hydrogen on atom 3.
                if (hit[i] < 0) {
                    // Atom 0 cannot be encoded as -0, so Integer.MIN_VALUE stands for it; negating
                    // MIN_VALUE would also overflow back to MIN_VALUE.
                    if (hit[i] == Integer.MIN_VALUE){
                        hit[i] = 0;
                    }
                    MolAtom parentAtom = molecule.getAtom(-hit[i]);
                    MolAtom expH = new MolAtom(1);
                    // Each placeholder gets its own new hydrogen, so two placeholders on one
                    // parent add two atoms. The hit arrays and the target molecule are modified in
                    // place.
                    molecule.add(expH);
                    molecule.add(new MolBond(parentAtom, expH));
                    // The placeholder is replaced by the new atom's index, so every entry in the
                    // hit becomes non-negative.
                    hit[i] = molecule.indexOf(expH);
                }
            }
        }
    }
}
