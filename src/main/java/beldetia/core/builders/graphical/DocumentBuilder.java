package beldetia.core.builders.graphical;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.structure.DocumentForBuilder;
import beldetia.core.structure.StructureForBuilder;

import java.awt.Font;

/**
 * Builds a document: its structure (a molecule, reaction or Markush structure, whose builders
 * also set how it is drawn) and its drawn objects.
 *
 * @param <A> type identifying the atoms
 * @param <B> type identifying the bonds
 */
public interface DocumentBuilder<A, B> {

    /** Sets the default font of the document's texts and labels. */
    void setDefaultFontType(Font font);

    /** Creates the builder of the document's molecule. */
    MoleculeBuilder<A, B> createMoleculeBuilder();

    /** Creates the builder of the document's reaction. */
    ReactionBuilder<A, B> createReactionBuilder();

    /** Creates the builder of the document's Markush structure over the given root structure. */
    MarkushStructureBuilder<A, B> createMarkushStructureBuilder(StructureForBuilder root);

    /** Creates the builder of a drawn object (line, rectangle, bracket, arrow). */
    GraphicalObjectBuilder createGraphicalObjectBuilder();

    /** Creates the builder of a text box. */
    TextBoxBuilder createTextBoxBuilder();

    /** Returns the document built. */
    DocumentForBuilder construct();
}
