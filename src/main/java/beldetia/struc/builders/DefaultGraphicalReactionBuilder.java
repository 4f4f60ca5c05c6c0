package beldetia.struc.builders;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalReactionBuilder;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRArrow;

import java.util.function.Consumer;

/**
 * A reaction builder of a document: its components are drawn with the document's styles, a
 * reaction arrow built by its graphical builders becomes the arrow of the reaction, and other
 * drawn objects go to the document.
 */
class DefaultGraphicalReactionBuilder extends DefaultReactionBuilder
        implements GraphicalReactionBuilder<Integer, Integer> {

    DefaultGraphicalReactionBuilder(Consumer<RxnMolecule> onConstruct, DocumentStyles styles) {
        super(onConstruct, styles);
    }

    @Override
    public GraphicalObjectBuilder createGraphicalBuilder() {
        // Only an MRArrow becomes the reaction arrow; every other drawn object is added to the
        // document, so styles must not be null here.
        return new DefaultGraphicalObjectBuilder(o -> {
            if (o instanceof MRArrow) {
                reaction.setReactionArrow((MRArrow) o);
            } else {
                styles.doc.addObject(o);
            }
        });
    }
}
