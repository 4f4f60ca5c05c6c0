/*
 * Fixed-size Swing icon that paints one of two things. It paints either a private copy of a
 * molecule through a supplied molecule painter, or a single drawing object through a painter
 * chosen by the object's class. The size comes only from the constructor and is never derived from
 * the content. The size-only constructor leaves both sources null, so such an icon paints nothing.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.GraphicsPresentationChooser;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.Serializable;

import javax.swing.Icon;

public class MolIcon implements Icon, Serializable {

    private static final long serialVersionUID = -4256190830063435603L;
    private MObject mObject = null;
    private MDocument document = null;
    private MolPainter molPainter = null;
    private int iconWidth = 0;
    private int iconHeight = 0;
    private GraphicsPresentationChooser grPres;
    

    public MolIcon(int w, int h) {
        iconWidth = w;
        iconHeight = h;
    }

    public MolIcon(Molecule m, MolPainter p, int w, int h) {
        this(w, h);
        // The molecule is cloned, so later edits to the caller's molecule do not change what the
        // icon shows.
        document = new MDocument(m.clone());
        molPainter = p;
    }

    public MolIcon(MObject mo, int w, int h) {
        this(w, h);
        mObject = mo;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The origin is shifted to the icon position for painting and shifted back at the end, so
        // the caller's Graphics keeps its original translation.
        g.translate(x, y);
        if (document != null) {
            molPainter.paintDocument((Graphics2D) g, document, null);
        } else if (mObject != null) {
            CTransform3D t = new CTransform3D();
            t.setIdentity();
            // The presentation chooser is created on the first paint of a drawing object and
            // reused on later paints.
            if(grPres == null) {
                grPres = new GraphicsPresentationChooser();
            }
            GraphicsPainter gp = grPres.getGraphicsPainter(mObject.getClass());
            // Drawing objects are painted with an identity transform and black as the color
            // argument, so they keep their own coordinates.
            gp.paint(mObject, (Graphics2D) g, t, new MolPainterCommon(), false, Color.black, null, null);
        }
        g.translate(-x, -y);
    }

    @Override
    public int getIconWidth() {
        return iconWidth;
    }

    @Override
    public int getIconHeight() {
        return iconHeight;
    }
}
