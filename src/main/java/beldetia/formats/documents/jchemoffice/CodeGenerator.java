package beldetia.formats.documents.jchemoffice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base64;

abstract class CodeGenerator implements ICodeGenerator{

    private static final String _beldetiaStr = "BeldeTia";
    private static final String _separatorChar = "|";
    
    
    
    
    // <editor-fold defaultstate="collapsed" desc=" Methods ">
    /**
     * Generates a code string for the specified Molecule
     */
    public static String generateCode(IMoleculeData data) throws IOException{
        // A fresh random UUID is used for each call, so encoding the same molecule twice yields
        // two different ids.
        UUID uuid = UUID.randomUUID(); 
        String randomUUIDString = uuid.toString();
        
        byte[] compressed = compressByteArray(data.getStructure());
        byte[] encodedStructure = Base64.encodeBase64(compressed);
        
        // Layout is BeldeTia{uuid} format|base64, for example "BeldeTia{...} mol|eJz..."; the
        // parsers below rely on the closing brace, the single space after it and the first bar.
        return String.format("%s{%s} %s%s%s",  
            _beldetiaStr, 
                randomUUIDString, 
            data.getFormat(), 
            _separatorChar, 
            new String(encodedStructure));
    }
    
    /**
     * Gets an Id string from the specified code string
     * @param code Code string of the molecule
     * @return Id key of the molecule
     */
     public static String getIdFromCode(String code){
        if (StringUtil.IsNullOrEmpty(code)){
            return null;
        }
        // Returns the prefix through the first closing brace, e.g. "BeldeTia{uuid}"; with no brace
        // indexOf gives -1 and the result is empty.
        return code.substring(0, code.indexOf("}") + 1);
     }
    /**
     * Gets molecule coding string from the specified code string
     * @param code Code string of the molecule
     * @return Molecule's coded string
     */
     public static String getMolCodeFromCode(String code){
        if (StringUtil.IsNullOrEmpty(code)){
            return null;
        }
        // Keeps the leading space after the brace, so the result starts with " format|".
        return code.substring(code.indexOf("}") + 1);
     }
     /**
     * Gets molecule format string from the specified code string
     * @param code Code string of the molecule
     * @return Molecule's format string
     */
     public static String getMolFormatFromCode(String code){
         if (StringUtil.IsNullOrEmpty(code)){
            return null;
        }
        try{
            // The +2 skips the brace and the space; if the bar is missing or precedes the brace,
            // substring throws and null is returned.
            return code.substring(code.indexOf("}") + 2, code.indexOf(_separatorChar));
        }
        catch(Exception ex){
            return null;
        }
     }
    /**
     * Gets string of the molecule structure from a Molecule in a code string
     * @param code Code string of the molecule
     * @return Molecule's data stream string
     */
    public static String getMolStringFromCode(String code) throws Throwable{
         if (StringUtil.IsNullOrEmpty(code)){
            return null;
        }
        // Without a bar indexOf gives -1, so the whole code string is taken as Base64.
        String compressedCodedString = code.substring(code.indexOf(_separatorChar) + 1);
        byte[] decodedCompressedArray = Base64.decodeBase64(compressedCodedString);
        // An empty decode means no payload, reported as null rather than an empty string.
        if (decodedCompressedArray.length == 0){
            return null;
        }
        byte[] decompressedByteArray = decompressByteArray(decodedCompressedArray);
        // Bytes are decoded with the platform default charset, matching getBytes in
        // compressByteArray only when both run with the same default.
        return new String(decompressedByteArray);  
    }
    // </editor-fold>
    
    
    //<editor-fold defaultstate="collapsed" desc=" Helper Methods ">
    private static byte[] compressByteArray(String data){
         Deflater compressor = new Deflater();
         compressor.setLevel(Deflater.DEFAULT_COMPRESSION);

         // Uses the platform default charset; see the decoding in getMolStringFromCode.
         byte[] input = data.getBytes();
         compressor.setInput(input);
         compressor.finish();

         ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
         byte[] buf = new byte[1024];
         // finish() was called, so deflate keeps emitting into the 1 KB buffer until the whole
         // stream, trailer included, is written.
         while (!compressor.finished()) {
           int count = compressor.deflate(buf);
           bos.write(buf, 0, count);
         }
         
         try {
             bos.close();
         }catch(IOException ex){
         }

         byte[] compressedData = bos.toByteArray();
        
         return compressedData;
     }
    private static byte[] decompressByteArray(byte[] data) throws DataFormatException {
        int t = data.length;
        ByteArrayOutputStream baos = null;
        Inflater decompressor = new Inflater();
        decompressor.setInput(data);

        // Create an expandable byte array to hold the decompressed data
        baos = new ByteArrayOutputStream();

        // Decompress the data
        byte[] tmp = new byte[4*1024];
        // Closing a ByteArrayOutputStream has no effect on later writes, so closing inside the
        // loop does not lose data.
        while (!decompressor.finished()) {
          int size = decompressor.inflate(tmp);
          if (size == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
              throw new DataFormatException("Incomplete compressed data");
          }
          baos.write(tmp, 0, size);
          try{
            if (baos != null){
                baos.close();
            }
          }catch(Exception ex){
          }
        }

        return baos.toByteArray();
    }
    //</editor-fold>
}
