/*
 * Turns a molecule into image bytes sized from a cell format, and never passes an exception to the
 * caller. The IMoleculeData overload reads the molecule and hands it to the Molecule overload.
 * That overload asks MolExporter for a JPEG at twice the cell size. When reading or export fails,
 * generateErrorImage draws a red message at the cell's own size. If that encoding fails too, it
 * tries a blank image and then an empty array.
 */
package beldetia.formats.documents.jchemoffice;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.image.encoder.JpegEncoder;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

final class MolConverter{
    
    public static byte[] convertMolToImage(IMoleculeData moleculeData, ICellFormat format){
        byte[] molImage = null;
        try{
            Molecule molecule = moleculeData.getMolecule();
            molImage = MolConverter.convertMolToImage(molecule, format);
        }catch(Exception exception){
            // Only a failure while reading the molecule gets here, because the overload below
            // catches its own export errors.
            molImage = generateErrorImage(format); 
        }
        return molImage;
    }
    
    public static byte[] convertMolToImage(Molecule molecule, ICellFormat format){
        byte[] molImage = null;
        try{
            int width = format.getWidth();
            int height = format.getHeight();
            // Normal Resolution * 2 --> High Quality
            String imageFormat =  String.format("jpeg:w%d,h%d", width * 2, height * 2); 
            // For a default 100 by 100 cell the request is "jpeg:w200,h200".
            molImage = MolExporter.exportToBinFormat(molecule, imageFormat);
        } catch(Exception exception){
            molImage = generateErrorImage(format);
        }
        return molImage;
    }
    
    static byte[] generateErrorImage(ICellFormat format){
        // Add error message
        String errorMessage = "Invalid molecule!";

        // Image general format
        BufferedImage bufferedImage = new BufferedImage(format.getWidth(),
                format.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

        Graphics graphics = bufferedImage.getGraphics();
        
        // Transparent background
        graphics.setColor(new Color(0, 0, 0, 1));
        // An alpha of 1 out of 255 makes this fill almost fully transparent.
        graphics.fillRect(0, 0, format.getWidth(), format.getHeight());

        graphics.setColor(Color.RED);
        graphics.setFont(new Font("Arial", Font.PLAIN, 10));

        // The y value is the text baseline, so the message sits near the top-left corner.
        graphics.drawString(errorMessage, 10, 10);
        try{
            // Returns an encoded JPEG, the same image format as the success path.
            return toJpeg(bufferedImage);
        }catch(Exception excption){
            BufferedImage bufferedImageEmpty = new BufferedImage(
                    format.getWidth(), 
                    format.getHeight(), 
                    BufferedImage.TYPE_4BYTE_ABGR);
            try{
                // This is a second try with an image that has nothing drawn on it.
                return toJpeg(bufferedImageEmpty);
            }catch(IOException ioException){
                return new byte[0];
            }
        }
    }

    /**
     * Uses a new encoder on each call, so no encoder state is shared between images.
     */
    private static byte[] toJpeg(BufferedImage image) throws IOException{
        JpegEncoder encoder = new JpegEncoder();
        encoder.setImage(image);
        return encoder.encode();
    }
}
