package beldetia.struc.builders;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.TextBoxBuilder;
import beldetia.core.structure.DocumentForBuilder;
import beldetia.core.structure.StructureForBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Font;

/**
 * Builds into an {@link MDocument}: the structure constructed becomes the document's main
 * structure, and the drawn objects and text boxes are added to it. Atom and bond colors, fonts
 * and thicknesses go to the document's atom and bond sets.
 */
public class DefaultDocumentBuilder implements DocumentBuilder<Integer, Integer> {

    private final MDocument doc;
    private final DocumentStyles styles;

    /** @param doc the document to fill */
    public DefaultDocumentBuilder(MDocument doc) {
        this.doc = doc;
        // One styles object is shared by every builder made here, so all parts of the structure
        // draw on the same atom and bond sets.
        this.styles = new DocumentStyles(doc);
    }

    @Override
    public void setDefaultFontType(Font font) {
        // Text box builders read the default font when they are created, so it must be set before
        // createTextBoxBuilder is called.
        styles.defaultFont = DocumentStyles.toMFont(font);
    }

    @Override
    public MoleculeBuilder<Integer, Integer> createMoleculeBuilder() {
        // Each structure builder passes its result to setStructure, which makes it the document's
        // main structure.
        return new DefaultMoleculeBuilder(new Molecule(), this::setStructure, styles);
    }

    @Override
    public ReactionBuilder<Integer, Integer> createReactionBuilder() {
        return new DefaultGraphicalReactionBuilder(this::setStructure, styles);
    }

    @Override
    public MarkushStructureBuilder<Integer, Integer> createMarkushStructureBuilder(StructureForBuilder root) {
        return new DefaultMarkushStructureBuilder(root, this::setStructure, styles);
    }

    @Override
    public GraphicalObjectBuilder createGraphicalObjectBuilder() {
        return new DefaultGraphicalObjectBuilder(doc::addObject);
    }

    @Override
    public TextBoxBuilder createTextBoxBuilder() {
        return new DefaultTextBoxBuilder(doc::addObject, styles.defaultFont);
    }

    private void setStructure(MoleculeGraph g) {
        doc.setMainMoleculeGraph(g);
    }

    @Override
    public DocumentForBuilder construct() {
        // Because this is a method reference, the object count is read from the document on each
        // call, not when construct runs.
        return doc::getObjectCount;
    }
}
