/*
 * Gives a chart component click selection and hover highlighting. Each click or move asks for the
 * data sources nearest the pointer and passes the first one to setSelection or setHighlight,
 * together with the pointer converted to domain and range values. Each behaviour runs only when
 * enabled; clicks and moves also need valid options. Leaving the component passes null source and
 * position to the highlight.
 */
package com.beldetia.chart.gui.mousepolicy;

import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.gui.DefaultChartComponent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

public class DefaultMousePolicy
        extends MouseAdapter
        implements MousePolicy {

    private final DefaultChartComponent component;

    public DefaultMousePolicy(DefaultChartComponent component) {
        this.component = component;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (component.isSelectionEnabled()) {
            if (!component.getOptions().isValid()) {
                return;
            }
            List<DataSource<?>> list = component.getNearest(e.getPoint());
            // A null list or null first entry leaves selection and highlight unchanged.
            if (list != null && list.get(0) != null) {
                DataSource<?> source = list.get(0);
                component.setSelection(source,
                        component.getTransformer().getDomainElement(e.getPoint().x),
                        component.getTransformer().getRangeElement(e.getPoint().y));
            }
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (component.isHighlightEnabled()) {
            if (!component.getOptions().isValid()) {
                return;
            }
            List<DataSource<?>> list = component.getNearest(e.getPoint());
            if (list != null && list.get(0) != null) {
                DataSource<?> source = list.get(0);
                component.setHighlight(source,
                        component.getTransformer().getDomainElement(e.getPoint().x),
                        component.getTransformer().getRangeElement(e.getPoint().y));
            }
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (component.isHighlightEnabled()) {
            component.setHighlight(null, null);
        }
    }
}
