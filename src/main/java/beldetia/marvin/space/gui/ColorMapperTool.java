package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.ColorPaletteUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Toolbar part that chooses the palette surfaces are coloured with by a mapped property (for
 * example the electrostatic potential) and shows that palette as a colour bar labelled with the
 * lowest and highest mapped value. Choosing a palette recolours the surfaces of the scene.
 */
public class ColorMapperTool extends JPanel {
    /**
     * Up to three decimals with no trailing zeros. -0.12345 shows as "-0.123" and 2.0 as "2".
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("0.###");

    private final GraphicScene graphicScene;
    private final JComboBox<String> chooser = new JComboBox<>(ColorPaletteUtil.getBuiltInPaletteNames());
    private final JLabel minLabel = new JLabel("0");
    private final JLabel maxLabel = new JLabel("0");
    private final ColorBar bar = new ColorBar();
    private double minimum;
    private double maximum;
    /**
     * Set while the palette is changed from code, so the listener skips recolouring the scene.
     */
    private boolean adjusting;

    public ColorMapperTool(GraphicScene graphicScene) {
        super(new BorderLayout(2, 0));
        this.graphicScene = graphicScene;
        setBorder(BorderFactory.createTitledBorder("Color mapping"));
        // The combo index is the palette id, so the order of the names must match the ids. The
        // listener is not yet added, so this selection recolours nothing.
        chooser.setSelectedIndex(ColorPaletteUtil.RAINBOW);
        chooser.addActionListener(e -> {
            // The bar is repainted even while adjusting, so it always shows the selected palette.
            bar.repaint();
            // A null scene is allowed; the tool then only shows the palette.
            if (!adjusting && this.graphicScene != null)
                this.graphicScene.getEventHandler().changePalette(chooser.getSelectedIndex());
        });
        JPanel range = new JPanel(new BorderLayout(2, 0));
        range.add(minLabel, BorderLayout.WEST);
        range.add(bar, BorderLayout.CENTER);
        range.add(maxLabel, BorderLayout.EAST);
        add(chooser, BorderLayout.NORTH);
        add(range, BorderLayout.CENTER);
        setMaximumSize(new Dimension(180, 60));
        // Calls the override below, which also disables the chooser and the labels and greys the
        // bar.
        setEnabled(false); // there is no mapped surface at the start
    }

    /** Selects a built-in palette (an id of {@link ColorPaletteUtil}) without recolouring; -1 is ignored. */
    public void setPalette(int id) {
        // Out-of-range ids, including -1, leave the selection unchanged.
        if (id < 0 || id >= chooser.getItemCount())
            return;
        adjusting = true;
        try {
            chooser.setSelectedIndex(id);
        } finally {
            adjusting = false;
        }
    }

    /** The id of the selected palette. */
    public int getPalette() {
        return chooser.getSelectedIndex();
    }

    /** Sets the value shown at the low end of the colour bar. */
    public void setMinimum(double min) {
        minimum = min;
        minLabel.setText(FORMAT.format(min));
    }

    /** Sets the value shown at the high end of the colour bar. */
    public void setMaximum(double max) {
        maximum = max;
        maxLabel.setText(FORMAT.format(max));
    }

    public double getMinimum() {
        return minimum;
    }

    public double getMaximum() {
        return maximum;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        chooser.setEnabled(enabled);
        minLabel.setEnabled(enabled);
        maxLabel.setEnabled(enabled);
        bar.repaint();
    }

    /** The selected palette drawn from left (minimum) to right (maximum). */
    private class ColorBar extends JComponent {
        ColorBar() {
            setPreferredSize(new Dimension(60, 12));
        }

        @Override
        protected void paintComponent(Graphics g) {
            int w = getWidth();
            if (!ColorMapperTool.this.isEnabled()) {
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(0, 0, w, getHeight());
                return;
            }
            // The palette spans pixel 0 to w-1, so the left edge gets the minimum colour and the
            // right edge the maximum. For w=60 the range is 0..59. Math.max keeps the range
            // non-empty when w is 0 or 1.
            Palette p = new Palette(chooser.getSelectedIndex(), 0, Math.max(1, w - 1));
            for (int x = 0; x < w; x++) {
                float[] c = p.getColor(x);
                g.setColor(new Color(c[0], c[1], c[2]));
                g.drawLine(x, 0, x, getHeight());
            }
        }
    }
}
