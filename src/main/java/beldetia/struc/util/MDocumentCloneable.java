package beldetia.struc.util;

import beldetia.struc.MDocument;

/**
 * Object kept beside a document that refers to its atoms or bonds: it is cloned with the document,
 * and the clone's references are then moved over to the new document's structure.
 */
public interface MDocumentCloneable extends Cloneable {

    /** Returns a copy that still refers to the objects of the old document. */
    MDocumentCloneable clone();

    /** Replaces the references to objects of oldDoc with the corresponding objects of newDoc. */
    void updateReferences(MDocument oldDoc, MDocument newDoc);
}
