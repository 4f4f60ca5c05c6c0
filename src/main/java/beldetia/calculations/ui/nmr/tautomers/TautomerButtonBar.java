/*
 * Builds a bar of toggle buttons for the tautomers marked as needed, giving each button an HTML
 * tooltip with its name, a picture of its structure and its share of the summed multipliers.
 * setContents filters the list, recomputes the shared total in distribution, hands the filtered
 * list to the superclass and then attaches one tooltip per button by position; createTooltip
 * relies on that total being set first. Each picture is drawn into a 400 by 400 image, written to
 * a temporary PNG file and referenced from the tooltip through a file URL.
 */
package beldetia.calculations.ui.nmr.tautomers;

import beldetia.calculations.ui.ButtonBar;
import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JToggleButton;

public class TautomerButtonBar extends ButtonBar<TautomerInfo> {

    /**
     * Sum of the multipliers of the needed items from the last setContents call; createTooltip
     * divides by it to turn one multiplier into a percentage.
     */
    private double distribution = 0;
    /**
     * Two decimals with grouping, so in an English locale 12.3456 prints as 12.35; used for the
     * weight percentage in tooltips.
     */
    private final DecimalFormat formatter = new DecimalFormat("#,##0.00");

    @Override
    public void setContents(List<TautomerInfo> contentList) {
        if (contentList == null || contentList.isEmpty()) {
            super.setContents(contents);
        } else {
            // Only items whose needed flag is set get a button, so the indices used below refer to
            // this filtered list, not to contentList.
            List<TautomerInfo> contents = new ArrayList<TautomerInfo>();
            for (TautomerInfo content : contentList) {
                if (content.isNeeded()) {
                    contents.add(content);
                }
            }
            distribution = 0;
            for (TautomerInfo content : contents) {
                // The total is summed afresh on each call, so every percentage uses only the
                // current contents.
                distribution += content.getMultiplier();
            }
            super.setContents(contents);
            // Buttons and filtered items are paired by position: the i-th button gets the tooltip
            // of the i-th needed item.
            for (int i = 0; i < contentButtons.size(); ++i) {
                contentButtons.get(i).setToolTipText(createTooltip(contents.get(i)));
            }
        }
    }

    private String createTooltip(TautomerInfo tautomerInfo) {
        StringBuilder result = new StringBuilder("<html>"
                + "<body bgcolor=\"#FFFFFF\" text=\"#000000\">");
        result.append("<b>Name: </b>");
        result.append(tautomerInfo.getName());
        result.append("<br>");
        result.append("<b>Molecule: </b>");
        try {
            // A new temporary file is created for every tooltip; if creating or writing it fails,
            // the Molecule line stays without a picture and the tooltip is still built.
            File tempFile = File.createTempFile("nmr", "tooltipImage");
            ImageIO.write(getImage(400, 400, tautomerInfo.getTautomer()), "png",
                    tempFile);
            result.append(getImageTag(tempFile));
        } catch (IOException ex) {
        }
        // Example: multipliers 30 and 10 give a distribution of 40, so the first item shows 100 *
        // 30 / 40 = 75.00%.
        final double distributionPercent = 100d * tautomerInfo.getMultiplier() / distribution;
        result.append("<br>");
        result.append("<b>Weight: </b>");
        result.append(formatter.format(distributionPercent));
        result.append("%</body></html>");
        return result.toString();
    }

    private String getImageTag(File file) {
        if (file != null) {
            String imagePath = null;
            try {
                // The absolute path is URL-encoded as UTF-8, turning separators and spaces into
                // escapes before it is placed after the file:/ prefix.
                imagePath = URLEncoder.encode(file.getAbsolutePath(), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
            }
            return "<img alt=\"image\" " + "src=\"file:/" + imagePath + "\">";
        } else {
            return "";
        }
    }

    /**
     * Renders the molecule with atom numbers onto a transparent, premultiplied ARGB image of the
     * given size, at the largest scale maxScale allows for that size.
     */
    private BufferedImage getImage(int width, int height, Molecule molecule) {
        BufferedImage target = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB_PRE);
        MolPrinter printer = new MolPrinter();
        printer.setBackgroundColor(Color.white);
        printer.setDisplayQuality(1);
        printer.setAtomNumbersVisible(true);

        Dimension size = new Dimension(target.getWidth(), target.getHeight());
        printer.setMol(molecule);
        printer.setScale(printer.maxScale(size));
        printer.setTransparent(true);
        printer.paint(target.getGraphics(), new Rectangle(size));
        return target;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (contentButtons != null) {
            for (JToggleButton button : contentButtons) {
                button.setBackground(enabled?Color.white:Color.LIGHT_GRAY);
            }
        }
    }
}
