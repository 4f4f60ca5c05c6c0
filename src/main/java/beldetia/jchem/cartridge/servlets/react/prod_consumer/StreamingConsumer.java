package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.formats.MolExporter;
import beldetia.jchem.interop.reactor.SynthCodeInfo;
import beldetia.struc.Molecule;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Returns the products to the caller through the output queue, as text in the requested format:
 * each product on its own, or the products of one reaction together (as one molecule, or as
 * dot-separated SMILES for the old jc_react call).
 */
public class StreamingConsumer extends ProductConsumer {
    private final LinkedBlockingQueue<Object> queue;
    private final boolean separateOutMols;
    private final String outFormat;
    private final boolean dotSeparatedSmiles;

    public StreamingConsumer(LinkedBlockingQueue<Object> queue, SynthCodeInfo synthCodeInfo,
            boolean separateOutMols, String outFormat, boolean dotSeparatedSmiles) {
        super(synthCodeInfo);
        this.queue = queue;
        this.separateOutMols = separateOutMols;
        this.outFormat = outFormat;
        this.dotSeparatedSmiles = dotSeparatedSmiles;
    }

    @Override
    public void consume(Molecule[] products) throws Exception {
        tagReactionId(products);
        // Separate output wins over dotSeparatedSmiles when both are set.
        if (separateOutMols) {
            for (Molecule p : products) {
                // put blocks while the queue is full. Each product is its own queue entry.
                queue.put(MolExporter.exportToFormat(p, outFormat));
            }
        } else if (dotSeparatedSmiles) {
            StringBuilder sb = new StringBuilder();
            for (Molecule p : products) {
                // Always SMILES here, whatever outFormat says. A dot goes between products, e.g.
                // "CCO" and "O" give "CCO.O".
                sb.append(sb.length() == 0 ? "" : ".").append(MolExporter.exportToFormat(p, "smiles"));
            }
            // An empty products array puts an empty string on the queue.
            queue.put(sb.toString());
        } else {
            // All products of the reaction end up in one molecule and one queue entry.
            Molecule all = new Molecule();
            for (Molecule p : products) {
                all.fuse(p.cloneMolecule());
            }
            queue.put(MolExporter.exportToFormat(all, outFormat));
        }
    }

    /** The queue is the caller's: the reactor ends it, nothing is held here. */
    @Override
    public void cleanup() {
    }
}
