// Stand-in for the JAI codec class of the same name (Java Advanced Image I/O, not served by any
// Maven registry): only what TiffExport calls. It writes TIFF through the JDK's own javax.imageio
// TIFF writer (java.desktop, javax.imageio.plugins.tiff).
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes an image as an uncompressed TIFF file into a stream, with the extra fields of the
 * parameters (e.g. the resolution tags 282, 283 and 296) added to its directory.
 */
public class TIFFImageEncoder {

    private final OutputStream out;
    private final TIFFEncodeParam param;

    public TIFFImageEncoder(OutputStream out, TIFFEncodeParam param) {
        this.out = out;
        this.param = param;
    }

    /** Writes the image. */
    public void encode(RenderedImage image) throws IOException {
        // Unlike the JAI encoder, this ignores any compression setting and always writes with the
        // JDK writer's default parameters.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam wp = writer.getDefaultWriteParam();
            IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), wp);
            TIFFField[] extra = param != null ? param.getExtraFields() : null;
            if (extra != null && extra.length > 0) {
                TIFFDirectory dir = TIFFDirectory.createFromMetadata(meta);
                BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
                for (TIFFField f : extra) {
                    TIFFTag tag = tags.getTag(f.getTag());
                    if (tag == null) {
                        tag = new TIFFTag("Tag" + f.getTag(), f.getTag(), 1 << f.getType());
                    }
                    dir.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(tag, f.getType(), f.getCount(), f.getData()));
                }
                meta = dir.getAsMetadata();
            }
            writer.write(null, new IIOImage(image, null, meta), wp);
        } finally {
            writer.dispose();
        }
    }
}
