package beldetia.formats.documents.jchemoffice;

/**
 * Types of Supported Document Formats
 */
public enum DocumentType {
    
    /**
     * Microsoft PowerPoint Format
     */
    PPT,
    
    /**
     * Microsoft Word Format
     */
    Word
}
