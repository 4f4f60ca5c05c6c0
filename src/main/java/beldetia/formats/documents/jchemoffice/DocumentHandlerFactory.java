package beldetia.formats.documents.jchemoffice;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DocumentHandlerFactory {

    /**
     * Creates a Document writer object for specified file type
     * @param documentType Type of document to be created
     * @param filePath The path of the new document file
     * @throws LicenseException, Exception
     */
    public static IDocumentWriter createDocumentWriter(
            DocumentType documentType,
            String filePath) throws Exception{
        
        // The license is checked before the type, so an unlicensed call fails even for an
        // unsupported type.
        validateLicense();
        if(documentType == DocumentType.PPT){
            return new PowerPointDocumentWriter(filePath);
        }
        else if(documentType == DocumentType.Word){
            return new WordDocumentWriter(filePath);
        }
        // Reached for a null or unhandled document type.
        throw new IllegalArgumentException();
    }

    /**
     * Creates a Document writer object for specified file type
     * @param documentType Type of document to be created
     * @param inputStream The original doc's stream
     * @param outputStream The target doc's stream
     * If the outputStream is null an in-memory stream is used
     * @throws LicenseException, Exception
     */
    public static IDocumentWriter createDocumentWriter(
            DocumentType documentType, 
            InputStream inputStream,
            OutputStream outputStream) throws Exception{
        validateLicense();

        // A null output stream is replaced with an in-memory buffer; the written bytes are then
        // not reachable from the caller.
        if (outputStream == null){
            outputStream = new ByteArrayOutputStream();
        }

        if(documentType == DocumentType.PPT){
            return new PowerPointDocumentWriter(inputStream, outputStream);
        }
        else if(documentType == DocumentType.Word){
            return new WordDocumentWriter(inputStream, outputStream);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Creates a Document writer object for specified file type
     * @param documentType Type of document to be created
     * @param outputStream The target doc's stream
     * If the outputStream is null an in-memory stream is used
     * @throws LicenseException, Exception
     */
    public static IDocumentWriter createDocumentWriter(
            DocumentType documentType,
            OutputStream outputStream) throws Exception{
        validateLicense();
        if (outputStream == null){
            outputStream = new ByteArrayOutputStream();
        }

        if (documentType == DocumentType.PPT){
            return new PowerPointDocumentWriter(outputStream);
        }
        else if (documentType == DocumentType.Word){
            return new WordDocumentWriter(outputStream);
        }
        throw new IllegalArgumentException();
    }

    private static void validateLicense() throws LicenseException{
        // Throws LicenseException when the named license is not valid; readers are created without
        // this check.
        LicenseHandler.getInstance().checkLicense("JChem for Office");
    }



    /**
     * Creates a Document reader object for specified file type
     * @param documentType Type of the document to read
     * @param filePath Path of the document file
     * @throws Exception
     */
    public static IDocumentReader createDocumentReader(
            DocumentType documentType, 
            String filePath) throws Exception{
        // Readers need no license, unlike writers.
        if (documentType == DocumentType.PPT){
            return new PowerPointDocumentReader(filePath);
        }
        else if(documentType == DocumentType.Word){
            return new WordDocumentReader(filePath);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Creates a Document reader object for specified file type
     * @param documentType Type of the document to read
     * @param inputStream Stream of the document file
     * @throws Exception
     */
    public static IDocumentReader createDocumentReader(
            DocumentType documentType, 
            InputStream inputStream) throws Exception{
        if(documentType == DocumentType.PPT){
            return new PowerPointDocumentReader(inputStream);
        }
        else if(documentType == DocumentType.Word){
            return new WordDocumentReader(inputStream);
        }
        throw new IllegalArgumentException();
    }

}
