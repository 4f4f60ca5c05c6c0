package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;
import com.sun.media.jai.codecimpl.TIFFImageEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * TIFF image exporter
 * 
 */
public class TiffExport extends ImageExport {

    /**
     * Perform export - Note: we utilize the JAI project.
     * 
     * @param mol
     *            Molecule
     * @return byte array
     * @throws MolExportException
     *             if an error occurs while conversion
     */
    public Object convert(Molecule mol) throws MolExportException {
        // The cast assumes super.convert produced a BufferedImage for this format.
        BufferedImage img = (BufferedImage) super.convert(mol);
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        TIFFEncodeParam encodeParams = prepareEncodingParameters();

        TIFFImageEncoder tiffEncoder = new TIFFImageEncoder(os, encodeParams);

        try {
            tiffEncoder.encode(img);
        } catch (IOException ex) {
            // Only the message is kept; the cause and its stack trace are lost.
            throw new MolExportException(ex.getMessage());
        }

        return os.toByteArray();
    }

    private TIFFEncodeParam prepareEncodingParameters() {
        TIFFEncodeParam encodeParams = new TIFFEncodeParam();
        // A fresh TIFFEncodeParam normally has no extra fields, so this usually starts from an
        // empty list.
        List<TIFFField> extraFields = preloadAlreadySetExtraFields(encodeParams);
        addDPIInformationToExtrafields(extraFields);
        encodeParams.setExtraFields(extraFields.toArray(new TIFFField[] {}));
        return encodeParams;
    }

    private void addDPIInformationToExtrafields(List<TIFFField> extraFields) {
        // Supply the dpi information through the X/Y_RESOLUTION fields
        // (tags 282 and 283).
        // The constructors require 2D long arrays: first dimension is for
        // numerous data (e.g.: multiple white/black point pairs).
        // Second dimension is for the dpi value and magnifier
        extraFields.add(new TIFFField(282,
                TIFFField.TIFF_RATIONAL, 1, new long[][] { { getDPI(), 1 } }));

        extraFields.add(new TIFFField(283,
                TIFFField.TIFF_RATIONAL, 1, new long[][] { { getDPI(), 1 } }));
        // Supply the resolution units (tag 296)
        // (2: dpi, 3: pixels per centimeter = dpi / 2.54)
        extraFields.add(new TIFFField(296,
                TIFFField.TIFF_SHORT, 1, new char[] { 2 }));
    }

    private List<TIFFField> preloadAlreadySetExtraFields(
            TIFFEncodeParam encodeParams) {
        List<TIFFField> list = new ArrayList<TIFFField>();

        TIFFField[] oldExtraFields = encodeParams.getExtraFields();
        if (oldExtraFields != null) {
            for (TIFFField tf : oldExtraFields) {
                list.add(tf);
            }
        }
        return list;
    }

    /**
     * Linear in imageScale. For example, a scale of 36 gives 36 / 18 * 72 = 144 dpi. The cast
     * truncates, so a scale below 0.25 gives 0.
     */
    private long getDPI() {
        // 72 dpi corresponds to a scale of 18
        return (long) (imageScale / 18.0 * 72.0);
    }
}
