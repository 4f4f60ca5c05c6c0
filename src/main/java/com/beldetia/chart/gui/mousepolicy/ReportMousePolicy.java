/*
 * Adds notes to the area-selection policy. Releasing the right button asks for text in a dialog;
 * unless it is cancelled or left empty, a linked text holding the pixel point and its domain and
 * range values is added, then repainted. Releases of other buttons keep the area-selection
 * behaviour.
 */
package com.beldetia.chart.gui.mousepolicy;

import com.beldetia.chart.gui.ZoomableChartComponent;
import com.beldetia.chart.objects.LinkedText;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JOptionPane;

public class ReportMousePolicy
        extends AreaSelectionMousePolicy {

    public ReportMousePolicy(ZoomableChartComponent component) {
        super(component);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3) {
            String result = JOptionPane.showInputDialog(component, "Please provide a note:");
            if (result != null && !result.isEmpty()) {
                component.getChart()
                        .addObject(new LinkedText(component.getChart(),
                                result, e.getPoint(),
                                new Point2D.Double(component.getTransformer().getDomainElement(e.getPoint().x),
                                        component.getTransformer().getRangeElement(e.getPoint().y))));
                component.repaint();
            }
        } else {
            super.mouseReleased(e);
        }
    }
}
