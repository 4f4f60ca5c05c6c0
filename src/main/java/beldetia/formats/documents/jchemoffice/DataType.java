package beldetia.formats.documents.jchemoffice;

/**
 * What a table cell holds.
 */
public enum DataType {
    /** text */
    Text,
    /** a structure, drawn as a picture that carries the structure code */
    Structure
}
