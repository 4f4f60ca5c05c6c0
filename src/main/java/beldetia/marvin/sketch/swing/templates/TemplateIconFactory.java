/*
 * Renders template molecules into square, transparent icons through one shared painter owned by a
 * lazily created singleton. Each public call builds a new painter and loads the template's
 * molecule into it with the display options applied. It then paints into an ABGR image of the
 * requested side length. Both public methods are synchronized because preparing and painting share
 * the painter and presetScale fields, so the two steps must not interleave between callers.
 * Templates with a left abbreviation also get a small blue bracket mark in the lower-left corner.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.MolPrinter;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.templates.Template;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class TemplateIconFactory {

	private MolPrinter painter = null;

	/**
	 * Set by preparePainter to the options' simple-molecule scale for a lone atom or bond,
	 * otherwise -1; a value at or below zero tells createIcon to fit the molecule to the icon.
	 */
	private double presetScale = -1;

	private TemplateIconFactory(){
		createPainter();
	}

	private void createPainter() {
		painter = new MolPrinter();
		painter.setTransparent(true);
		painter.setImplicitH("off");
		painter.setMarginInPt(2.0);
	}

	public synchronized Icon getIcon(Template template, TemplateDisplayOption options)  {
		preparePainter(template, options);
		return createIcon(options.getSize(), isGroup(template));
	}

	private void preparePainter(Template template, TemplateDisplayOption options) {
		// A new painter on every call means the 20 pt margin set for an earlier group icon does
		// not carry over to the next icon.
		createPainter();
		Molecule mol = template.getMolecule();
		// A molecule with dimension 0 is cleaned into 2D on a clone; any other molecule is used as
		// returned by the template.
		mol = fixMolecule(mol);
		mol.expandSgroups(2);
		presetScale = getSimpleMoleculeScale(options, mol);
		painter.setScale(presetScale);
		// Mode 1 expands and mode 2 contracts S-groups and records the choice in the sgroupState
		// property; any other mode keeps the state left by expandSgroups(2).
		if(options.getDisplayMode() == 1) {
			mol.setProperty("sgroupState", "expand");
			mol.expandSgroups();
		}
		else if(options.getDisplayMode() == 2) {
			mol.setProperty("sgroupState", "contract");
			mol.contractSgroups();
		}
		painter.setAtomSize(options.getAtomSize());
		painter.setBackgroundColor(options.getBackground());

		// Icons smaller than 30 pixels are loaded through setMolTemplate, larger ones through
		// setMol.
		if (options.getSize() < 30) {
			painter.setMolTemplate(mol);
		} else {
			painter.setMol(mol);
		}
	}

	private Molecule fixMolecule(Molecule mol) {
		if((mol != null && mol.getDim() == 0)){
			Molecule cloneMol = mol.clone();
			Cleaner.clean(cloneMol, 2);
			return cloneMol;
		}
		return mol;
	}

	private double getSimpleMoleculeScale(TemplateDisplayOption options, Molecule mol) {
		if(MoleculeDrawingUtil.isAtom(mol) || MoleculeDrawingUtil.isBond(mol)) {
			return options.getSimpleMoleculeScale();
		}
		return -1;
	}

	private Icon createIcon(int size, boolean group) {
		if (group) {
			painter.setMarginInPt(20);
		}
		BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR) ;
		Graphics2D graphics = result.createGraphics();
		graphics.setClip(0, 0, size, size);

		Dimension dim = new Dimension(size, size);
		double scale = presetScale;
		// With no preset scale, the painter's largest fitting scale for size × size is used,
		// capped at DEFAULT_PAINT_SCALE so small molecules are not enlarged past the default; a
		// preset scale is used unchanged.
		if(scale <= 0) {
			scale = painter.maxScale(dim);
			if(scale > MolPainterCommon.DEFAULT_PAINT_SCALE){
				scale = MolPainterCommon.DEFAULT_PAINT_SCALE;
			}
		}
		painter.setScale(scale);
		painter.paint(graphics, dim);

		if(group) {
			markAsGroup(graphics, size);
		}

		graphics.dispose();
		return new ImageIcon(result);
	}

	private boolean isGroup(Template template) {
		return template.getLeftAbbreviation()!=null;
	}

	/**
	 * Draws a "[ ]" pair 5 pixels tall, left bracket on x 0–1 and right on x 3–4; for a 24-pixel
	 * icon it spans y 19 to 23.
	 */
	private void markAsGroup(Graphics2D graphics, int size) {
		graphics.setColor(Color.blue);
		int x1 = 0;
		int x2 = 1;
		int x3 = 3;
		int x4 = 4;
		int y1 = size-1;
		int y2 = size-5;
		graphics.drawLine(x2, y2, x1, y2);	
		graphics.drawLine(x1, y2, x1, y1);
		graphics.drawLine(x1, y1, x2, y1);
		graphics.drawLine(x3, y1, x4, y1);
		graphics.drawLine(x4, y1, x4, y2);
		graphics.drawLine(x4, y2, x3, y2);
	}

	/**
	 * The holder class is initialized on the first getInstance call, so the single factory is
	 * created lazily and once, guarded by class initialization.
	 */
	private static class SingletonHolder { 
		private static final TemplateIconFactory INSTANCE = new TemplateIconFactory();
	}

	public static TemplateIconFactory getInstance() {
		return SingletonHolder.INSTANCE;	
	}

	/**
	 * Side length of tooltip icons in pixels; TemplateToolBar adds its margin to this to size the
	 * tooltip.
	 */
	public static final int DEFAULT_TOOLTIP_IMAGE_SIZE = 120;

	/**
	 * Synchronized like getIcon, so it does not race with getIcon on the shared painter.
	 */
	public synchronized Icon getTooltipIcon(Template template,
			TemplateDisplayOption displayOptions) {
		preparePainter(template, displayOptions);

		return createIcon(DEFAULT_TOOLTIP_IMAGE_SIZE, isGroup(template));
	}

}
