package beldetia.core.builders.graphical;

import beldetia.core.builders.StructureBuilderFactory;

/**
 * Creates the builders of the structures and documents an importer of drawn documents reads.
 *
 * @param <A> type identifying the atoms
 * @param <B> type identifying the bonds
 */
public interface GraphicalStructureBuilderFactory<A, B> extends StructureBuilderFactory<A, B> {

    /** Creates the builder of the document. */
    DocumentBuilder<A, B> createDocumentBuilder();
}
