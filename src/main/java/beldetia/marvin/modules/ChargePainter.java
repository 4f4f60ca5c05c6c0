package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Paints charge signs to atoms.
 * The charge is not painted if it is already shown by an Sgroup.
 */
public class ChargePainter {

	private static Logger LOG = Logger.getLogger(ChargePainter.class.getName());

	/**
	 * The pattern matches a subscript whose first or last character is '+' or '-', for example
	 * "+3" or "SO4-". The '|' inside the brackets also counts as a match character.
	 */
	private static final Pattern CHARGE_IN_LABEL = Pattern.compile("(^[\\+|\\-].*)|(.*[\\+|\\-]$)");

	final private Graphics2D graphics;
	private CTransform3D transformMatrix;

	final private FontSettings fontSettings;
	private boolean useCircledCharge;
	private Area atomLabelArea;
	
	public ChargePainter(Graphics2D g, CTransform3D transformMatrix, FontSettings fontSettings, boolean useCircledCharge,  Area atomLabelArea) {
		this.graphics = g;
		this.fontSettings = fontSettings;
		this.transformMatrix = transformMatrix;
		this.useCircledCharge = useCircledCharge;
		this.atomLabelArea = atomLabelArea;
	}

	/**
	 * paint a new charge sign to the atom
	 * @param atom
	 *            the data will be extracted from the atom
	 */
	public void paintChargeToAtom(MolAtom atom) {
		Area chargeSign = ChargeSignFactory.createChargeSign(atom.getCharge(), fontSettings.getSmallFont(), graphics.getFontRenderContext(), useCircledCharge);
		ChargeContext ctx = new ChargeContext(atom, transformMatrix, chargeSign, atomLabelArea);
		ChargePositionCalculator calc = new ChargePositionCalculator(ctx);
		// The sign shape comes from ChargeSignFactory at the small font size, then is moved next
		// to the atom label so it avoids the label area.
		Area positionedChargeSign = calc.getPositionedChargeArea(); // calculates where should we paint the sign 

		graphics.fill(positionedChargeSign);
		// Debug outlines are drawn only when this logger's own level is exactly FINER. An
		// inherited level or FINEST does not trigger them.
		if (LOG.getLevel() == Level.FINER) {
			debugRectangle(calc.getJoinPosition(),3, Color.BLUE);
			debugRectangle(calc.getChargePosition(),2, Color.CYAN);
			Rectangle2D b = positionedChargeSign.getBounds2D();
			DPoint3 c = new DPoint3(b.getX(), b.getY(),0);
			debugEllipse(c,(int) b.getWidth(), (int) b.getHeight(), Color.LIGHT_GRAY);
			Rectangle2D ba = atomLabelArea.getBounds2D();
			DPoint3 ca = new DPoint3(ba.getX(), ba.getY(),0);
			debugEllipse(ca,(int) ba.getWidth(), (int) ba.getHeight(), Color.LIGHT_GRAY);
		}
	}

	private void debugRectangle(DPoint3 p, int w, Color c) {
		// The previous colour is restored so debug drawing does not change the colour used for
		// later painting.
		Color bkp = graphics.getColor();
		graphics.setColor(c);
		graphics.drawRect((int)p.x-(w/2), (int)p.y-(w/2), w, w);
		graphics.setColor(bkp);
	}
	private void debugEllipse(DPoint3 p, int w, int h, Color c) {
		Color bkp = graphics.getColor();
		graphics.setColor(c);
		graphics.drawOval((int)p.x, (int)p.y, w, h);
		graphics.setColor(bkp);
	}

	/**
	 * Check if we should paint the charge at this time.
	 * If the first or last character of the Sgroup sub script is a "+" or "-" char then
	 * the atom's charge already printed in the sgroup label so return false here.
	 */
	public static boolean isChargeVisible(MolAtom a) {
		if (a instanceof SgroupAtom) {
			SgroupAtom sa = (SgroupAtom) a;
			if (CHARGE_IN_LABEL.matcher(sa.getSgroup().getSubscript()).matches()) {
				return false;
			}
		}
		// Only atoms whose parent is a Molecule are checked for an Sgroup. The smallest enclosing
		// Sgroup decides, and charge location 2 means the Sgroup shows the charge.
		if (a.getParent() instanceof Molecule) {
			Molecule mol = (Molecule) a.getParent();
			Sgroup sg = mol.findSmallestSgroupContaining(a);
			if (null != sg) {
				if (sg.getChargeLocation() == 2) {
					/*
					 * charge is displayed by Sgroup
					 */
					return false;
				}
			}
		}
		return true;
	}
}
