package beldetia.struc.builders.graphical;

import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalStructureBuilderFactory;
import beldetia.struc.MDocument;
import beldetia.struc.builders.DefaultDocumentBuilder;
import beldetia.struc.builders.DefaultStructureBuilderFactory;

/**
 * Creates the builders of structures and of the document they are drawn in: the document builder
 * fills the given {@link MDocument}.
 */
public class DefaultGraphicalStructureBuilderFactory extends DefaultStructureBuilderFactory
        implements GraphicalStructureBuilderFactory<Integer, Integer> {

    /**
     * Every document builder created here fills this one document.
     */
    private final MDocument doc;

    /** @param doc the document that the document builders fill */
    public DefaultGraphicalStructureBuilderFactory(MDocument doc) {
        this.doc = doc;
    }

    @Override
    public DocumentBuilder<Integer, Integer> createDocumentBuilder() {
        // Each call returns a new builder, and all of them write into the same document given to
        // the constructor.
        return new DefaultDocumentBuilder(doc);
    }
}
