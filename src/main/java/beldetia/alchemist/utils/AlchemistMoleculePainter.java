package beldetia.alchemist.utils;

import beldetia.marvin.MolPrinter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Static utilities for drawing {@link Molecule} objects.
 */
public class AlchemistMoleculePainter {
    /**
     * Default display options: implicit hydrogens shown on heteroatoms, atom
     * mapping shown.
     */
    public static final int DEFAULT_DISPLAY_OPTIONS;

    /**
     * Default extended display options of the printer.
     */
    public static final int DEFAULT_DISPLAY_OPTIONS_EXT;
    
    /**
     * Configuration for hidden hydrogens
     */
    public static final int HIDE_IMPLICIT_HYDROGENS;

    static {
        // A fresh printer is used only to read its defaults; implicit hydrogens on heteroatoms
        // plus flag 0x1000 are added on top and the result is stored as the default options.
        MolPrinter mPrinter = new MolPrinter();
        mPrinter.setImplicitH("hetero");
        mPrinter.setDispopts(mPrinter.getDispopts() | 0x1000);

        DEFAULT_DISPLAY_OPTIONS = mPrinter.getDispopts();
        DEFAULT_DISPLAY_OPTIONS_EXT = mPrinter.getDispoptsExt();
        
        // A second fresh printer starts again from library defaults, so HIDE_IMPLICIT_HYDROGENS
        // differs from DEFAULT_DISPLAY_OPTIONS only in the implicit hydrogen setting.
        mPrinter = new MolPrinter();
        mPrinter.setImplicitH("off");
        mPrinter.setDispopts(mPrinter.getDispopts() | 0x1000);
        
        HIDE_IMPLICIT_HYDROGENS = mPrinter.getDispopts();
    }

    /**
     * Negative sentinels that mean "use the fallback": -1 leaves the printer's extended options
     * untouched, -2 selects DEFAULT_DISPLAY_OPTIONS.
     */
    public static final int EXTRA_DISPLAY_OPTIONS_NOT_SET = -1;
    public static final int DISPLAY_OPTIONS_NOT_SET = -2;

    // =========================================================================
    // = Public methods
    // =========================================================================
    public static void drawMolecule(Molecule molecule, Graphics graphics) {
        drawMolecule(0, 0, molecule, graphics);
    }

    /**
     * Draws molecule onto the graphics.
     * @param x the x offset
     * @param y the y offset
     * @param molecule
     * @param graphics
     */
    public static void drawMolecule(int x, int y, Molecule molecule, Graphics graphics) {
        // Without a size the drawing area defaults to 200 by 200 pixels.
        drawMolecule(x, y, molecule, graphics, 200,200);
    }
    
    public static void drawMolecule(Molecule molecule, Graphics graphics, int width, int height) {
        drawMolecule(0, 0, molecule, graphics,width,height);
    }
    
    public static void drawMolecule(Molecule molecule, Graphics graphics, int width, int height, int dispOpts, int extDispOpts) {
        drawMolecule(0, 0, molecule, graphics,width,height, dispOpts, extDispOpts);
    }
     /**
     * Draws molecule onto the graphics.
     * @param x the x offset
     * @param y the y offset
     * @param molecule
     * @param graphics
     * @param width width of the drawing area
     * @param height height of the drawing area
     */
    public static void drawMolecule(int x, int y, Molecule molecule, Graphics graphics, int width, int height) {
        drawMolecule(x,y,molecule,graphics, new Dimension(width,height));
    }
    
    public static void drawMolecule(int x, int y, Molecule molecule, Graphics graphics, int width, int height, int dispOpts, int extDispOpts) {
        drawMolecule(x,y,molecule,graphics, new Dimension(width,height), dispOpts, extDispOpts);
    }
   
    /**
     * Draws molecule onto the graphics.
     * @param molecule
     * @param graphics
     * @param size dimension of the drawing area
     */
    public static void drawMolecule(Molecule molecule, Graphics graphics, Dimension size) {
        drawMolecule(0, 0, molecule, graphics, size);
    }

    /**
     * Draws molecule onto the graphics.
     * @param molecule
     * @param graphics
     * @param size dimension of the drawing area
     * @param dispOpts display options
     */
    public static void drawMolecule(Molecule molecule, Graphics graphics, Dimension size,
            int dispOpts) {
        drawMolecule(0, 0, molecule, graphics, size, dispOpts);
    }

    /**
     * Draws molecule onto the graphics.
     * @param molecule
     * @param graphics
     * @param size dimension of the drawing area
     * @param dispOpts display options
     * @param dispOptsExt extended display options
     */
    public static void drawMolecule(Molecule molecule, Graphics graphics, Dimension size, int dispOpts, int dispOptsExt) {
        drawMolecule(0, 0, molecule, graphics, size, dispOpts, dispOptsExt);
    }

    /**
     * Draws molecule onto the graphics.
     * @param x the x offset
     * @param y the y offset
     * @param molecule
     * @param graphics
     * @param size dimension of the drawing area
     */
    public static void drawMolecule(int x, int y, Molecule molecule, Graphics graphics, Dimension size) {
        drawMolecule(x, y, molecule, graphics, size, DEFAULT_DISPLAY_OPTIONS);
    }

    /**
     * Draws molecule onto the graphics.
     * @param x the x offset
     * @param y the y offset
     * @param molecule
     * @param graphics
     * @param size dimension of the drawing area
     * @param dispOpts display options
     */
    public static void drawMolecule(int x, int y, Molecule molecule, Graphics graphics, Dimension size,
            int dispOpts) {
        drawMolecule(x, y, molecule, graphics, size, dispOpts, EXTRA_DISPLAY_OPTIONS_NOT_SET);
    }

    /**
     * Draws molecule onto the graphics.
     * @param x the x offset
     * @param y the y offset
     * @param molecule
     * @param graphics
     * @param size dimension of the drawing area
     * @param dispOpts display options
     * @param extDispOpts extended display options
     */
    public static void drawMolecule(int x, int y, Molecule molecule, Graphics graphics,Dimension size,
            int dispOpts, int extDispOpts) {

        Molecule mol = molecule;
        // A molecule with no coordinates (dimension 0) is cleaned in 2D on a clone, so the
        // caller's molecule is not changed.
        if (mol.getDim() == 0) {
            mol = molecule.cloneMolecule();
            mol.clean(2, null);
        }
        MolPrinter mPrinter = new MolPrinter(mol);
        // The scale is the largest that fits the molecule into size, so the drawing fills the area
        // whatever its original coordinates.
        mPrinter.setScale(mPrinter.maxScale(size));
        if (dispOpts != DISPLAY_OPTIONS_NOT_SET) {
            mPrinter.setDispopts(dispOpts);
        } else {
            mPrinter.setDispopts(DEFAULT_DISPLAY_OPTIONS);
        }
        if (extDispOpts != EXTRA_DISPLAY_OPTIONS_NOT_SET) {
            mPrinter.setDispoptsExt(extDispOpts);
        }

        drawMolecule(x, y, mPrinter, graphics, size);
    }

    /**
     * Draws molecule onto the graphics
     * @param mPrinter
     */
    public static void drawMolecule(int x, int y, MolPrinter mPrinter, Graphics graphics, Dimension size) {
        // Drawing happens on a copy of the graphics, so the translation does not leak to the
        // caller; the copy is disposed afterwards.
        Graphics2D g2d = (Graphics2D) graphics.create();
        g2d.translate(x, y);        
        mPrinter.paint(g2d, new Rectangle(size));
        g2d.dispose();
    }

    /**
     * Draws a document onto the graphics 
     * @param doc
     * @param graphics
     */
    public static void drawDocument(MDocument doc, Graphics graphics, Dimension size) {
        drawDocument(doc, graphics, size, DEFAULT_DISPLAY_OPTIONS, DEFAULT_DISPLAY_OPTIONS_EXT);
    }
    
    /**
     * Draws a document onto the graphics 
     * @param doc
     * @param graphics
     */
    public static void drawDocument(MDocument doc, Graphics graphics, Dimension size, int dispOpts, int extDispOpts) {
        
        // Unlike drawMolecule, this cleans the document's own molecule in place, so the caller's
        // document gains 2D coordinates.
        if (doc.getMainMoleculeGraph().getDim() == 0) {
            // Checker marks are saved before cleaning and added back after it, so they still
            // appear in the drawing.
            MDocument.CheckerMark[] marks = doc.getCheckerMarks();
            doc.getMainMoleculeGraph().clean(2, null);
            if (marks != null) {
                for (int i = 0; i < marks.length; i++) {
                    doc.addCheckerMark(marks[i]);
                }
            }
        }
        
        Graphics2D g2d = (Graphics2D) graphics.create();
        
        MolPainterCommon common = new MolPainterCommon();
        common.setDispopts(dispOpts);
        common.setDispoptsExt(extDispOpts);
        
        MolPainter painter = new MolPainter(common);
        painter.setBackground(Color.WHITE);
        painter.setCentralized(true);
        
        // Screen size and bounds must be set before maxScale is computed, because the scale is
        // taken from the document's bounds against this size.
        painter.setScreen(size);
        painter.setBoundsFor(doc);
        painter.setScale(painter.maxScale(size));
        painter.paintDocument(g2d, doc, null);
        
        g2d.dispose();
    }
}
