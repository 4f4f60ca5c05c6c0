package beldetia.formats.documents.jchemoffice;

import java.io.IOException;

/**
 * A table cell of an Office document, drawn from a cell of the table model.
 */
interface IOfficeCell {

    /** Draws the cell's text or structure picture into the document. */
    void drawCell() throws IOException;
}
