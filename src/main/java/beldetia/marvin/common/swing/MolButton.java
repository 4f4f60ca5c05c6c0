package beldetia.marvin.common.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A button that shows a structure (the applet's "M" button standing for a sketcher window). With style
 * {@link #STYLE_TOGGLE} a click toggles its selection. While the pointer is over it, a 3D structure
 * turns by the rotation step every tenth of a second.
 */
public class MolButton extends JComponent implements MouseListener {

    private static final long serialVersionUID = 1L;

    /** A push button. */
    public static final int STYLE_PUSH = 1;
    /** A toggle button. */
    public static final int STYLE_TOGGLE = 2;

    /** Width of the frame around the structure, in pixels. */
    private static final int FRAME = 3;

    private Molecule mol;
    private MolPainter painter;
    private final int borderWidth;
    private int style = STYLE_PUSH;
    private boolean selected;
    private boolean over;
    private double rotDiff;
    private Dimension reqSize;
    /**
     * Fires every 100 ms while the pointer is over the button. It starts on enter and stops on
     * exit, and turn() skips every tick until a painter, a 3D structure and a nonzero step are all
     * set.
     */
    private final Timer spin = new Timer(100, e -> turn());

    /**
     * @param mol the structure shown (may be set later)
     * @param borderWidth width of the line around the button
     */
    public MolButton(Molecule mol, int borderWidth) {
        this.mol = mol;
        this.borderWidth = borderWidth;
        addMouseListener(this);
    }

    /** The size left for the structure in a button of the given size. */
    public static Dimension paintSize(Dimension d) {
        // Never below 1, so a painter fitted to this size never gets an empty area. For example,
        // 40x30 gives 34x24.
        return new Dimension(Math.max(1, d.width - 2 * FRAME), Math.max(1, d.height - 2 * FRAME));
    }

    public void setMol(Molecule m) {
        mol = m;
        repaint();
    }

    /** The painter that draws the structure (fitted by the owner to {@link #paintSize}). */
    public void setPainter(MolPainter p) {
        painter = p;
        repaint();
    }

    /** {@link #STYLE_PUSH} or {@link #STYLE_TOGGLE}. */
    public void setStyle(int s) {
        style = s;
    }

    /** The angle (radians) a 3D structure turns by in each step while the pointer is over it. */
    public void setRotDiff(double d) {
        rotDiff = d;
    }

    /** The size the button asks its container for. */
    public void setReqSize(Dimension d) {
        // Copied so later changes to the caller's Dimension don't move the button; revalidate
        // makes the layout ask for the new size.
        reqSize = new Dimension(d);
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        return reqSize != null ? reqSize : super.getPreferredSize();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
        repaint();
    }

    private void turn() {
        if (painter == null || mol == null || mol.getDim() != 3 || rotDiff == 0) {
            return;
        }
        CTransform3D t = new CTransform3D();
        // Turns about the vertical (y) axis, so the structure spins left to right by rotDiff each
        // tick.
        t.setRotation(0, 1, 0, rotDiff);
        painter.transform(t, false);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(getBackground() != null ? getBackground() : Color.white);
        g2.fillRect(0, 0, getWidth(), getHeight());
        if (painter != null && mol != null) {
            // Translated and clipped to the area inside the frame, so the painter draws from (0,0)
            // in a paintSize-sized area and cannot paint over the border.
            Graphics2D sub = (Graphics2D) g2.create(FRAME, FRAME, getWidth() - 2 * FRAME, getHeight() - 2 * FRAME);
            sub.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            painter.paintMolecule(sub, mol);
            sub.dispose();
        }
        g2.setColor(selected ? Color.blue : over ? Color.darkGray : Color.gray);
        // Draws at least one line even for a border width of 0 or less, and one more when
        // selected. Width 2 and selected gives 3 nested rectangles, each 1 pixel further in.
        for (int i = 0; i < Math.max(1, borderWidth) + (selected ? 1 : 0); i++) {
            g2.drawRect(i, i, getWidth() - 1 - 2 * i, getHeight() - 1 - 2 * i);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (style == STYLE_TOGGLE) {
            // A push button keeps its selection unchanged on a click.
            setSelected(!selected);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        over = true;
        spin.start();
        repaint();
    }

    /** Ends the hover state (also called by the applet after a toggle, with a null event). */
    @Override
    public void mouseExited(MouseEvent e) {
        // The event may be null, so this must not read it.
        over = false;
        spin.stop();
        repaint();
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }
}
