package beldetia.marvin.modules.win.ole;

/**
 * A document of the OLE server that puts a structure on the Windows clipboard as an embeddable object
 * (with its EMF picture, molfile and MRV data) and reads one back.
 */
public interface OLEDocument {

    /** False once a COM call has failed; the server is then not used again. */
    boolean isUsable();

    /** The MRV source of the OLE object on the clipboard, or null. */
    String oleFromClipboard();

    /** Puts the data set so far on the clipboard as one OLE object. */
    void oleToClipboard();

    /** The picture as base64 EMF text (older servers). */
    void setEMFDatas(String imgData);

    /** The picture as EMF bytes. */
    void setEMFPictureStream(byte[] imgStream);

    /**
     * The structure as molfile text, one of the data sets the OLE object carries.
     */
    void setMOLData(String molStr);

    /**
     * The structure as MRV source, the format oleFromClipboard returns.
     */
    void setMrvData(String mrvStr);
}
