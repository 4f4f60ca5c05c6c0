/*
 * Shows a solubility result as a zoomable pH chart and reports the pointer position in chart
 * coordinates to property listeners. The inner chart component is built lazily in getChart, and
 * its mouse listeners are attached there, so they are attached only once. A right click opens a
 * menu that copies a snapshot of the chart to the clipboard. getDisplay offers the same snapshot
 * to outside code as a Drawable.
 */
package beldetia.calculations.ui.solubility.result;

import beldetia.calculations.ui.Drawable;
import beldetia.calculations.ui.solubility.SolubilityPredictionSettings;
import beldetia.calculations.ui.solubility.SolubilityUtility;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;

import com.beldetia.chart.gui.ZoomableChartComponent;
import com.beldetia.chart.model.Chart;
import com.beldetia.chart.model.ChartEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class SolubilityChartComponent extends JPanel{
    /**
     * Property fired on each pointer move over a valid chart, with a Point2D.Double in domain and
     * range units. The old value is null, so the event is never suppressed as unchanged.
     */
    public static final String PROPERTY_KEY_MOUSE_LOCATION = "mouseLocation";
    private ZoomableChartComponent chart;
    private final SolubilityPredictionSettings settings;

    public SolubilityChartComponent(SolubilityPredictionSettings settings) {
        super(new BorderLayout());
        this.settings = settings;
        this.add(getChart(), BorderLayout.CENTER);
    }
    
    /**
     * Lazily builds the chart on first call and returns the same instance afterwards, so the
     * listeners and options below are set once.
     */
    private ZoomableChartComponent getChart(){
        if(chart == null){
            chart = new ZoomableChartComponent();
            chart.setDoubleBuffered(true);
            chart.setMinimumSize(new Dimension(200,200));
            chart.setZoomPolicyType(ZoomableChartComponent.ZoomPolicyType.DEFAULT);
            chart.getOptions().setGridlineColor(new Color(220,220,220));
            chart.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent event) {
                    // Pixel coordinates are mapped to data values through the chart's transformer
                    // only when the options report valid, so no event is fired before a usable
                    // chart is set.
                    if(chart.getOptions().isValid()){
                        firePropertyChange(
                            PROPERTY_KEY_MOUSE_LOCATION, null, 
                            new Point2D.Double( getChart().getTransformer().getDomainElement(event.getPoint().x)
                                              , getChart().getTransformer().getRangeElement(event.getPoint().y)));
                    }
                }
            });
            chart.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                    // BUTTON3 is normally the right mouse button; other buttons leave the zoom
                    // behaviour untouched.
                    if(evt.getButton() == MouseEvent.BUTTON3){
                        getPopUpMenu(chart).show(evt.getComponent(),evt.getX(),evt.getY());
                    }
                }
            });
        }
        return chart;
    }
    
    /**
     * Builds a new Chart on every call and replaces the previous one, with a single red entry
     * built from the result. The Y-axis label takes the settings unit at the time of this call, so
     * a later unit change is shown only after the next call.
     */
    public void setSolubility(SolubilityResult solubilityResult){
        
        Chart chart = new Chart();
        chart.add(new ChartEntry(SolubilityUtility.createSource(solubilityResult), false, Color.red));
        
        chart.setAxisXName("pH");
        chart.setAxisYName(settings.getUnit().toString());
        
        getChart().setChart(chart);
        getChart().repaint();
    }
    
    /**
     * Paints the component into an RGB image at its current on-screen size. A width or height of
     * zero makes the BufferedImage constructor throw IllegalArgumentException.
     */
    private BufferedImage getImage(JComponent component) {
        BufferedImage image = new BufferedImage( component.getWidth()
                                               , component.getHeight()
                                               , BufferedImage.TYPE_INT_RGB);
        component.paint(image.getGraphics());
        
        return image;
    }
    
    /**
     * A new menu is built on each right click; its copy action snapshots the given target when
     * chosen, not when the menu opens.
     */
    private JPopupMenu getPopUpMenu(final JComponent target){
        JPopupMenu menu = new JPopupMenu("Menu");
        
        Action copyAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ClipboardHandler.putImageToClipboard(getImage(target));
            }
        };
        copyAction.putValue(Action.NAME, "Copy to clipboard");
        menu.add(new JMenuItem(copyAction));
        
        return menu;
    }

    /**
     * The Drawable renders the inner chart field, not this panel, and takes the image each time
     * getImage is called, so it reflects whatever is shown then.
     */
    public Drawable getDisplay(){
        return new Drawable() {
            @Override
            public Image getImage() {
                return SolubilityChartComponent.this.getImage(chart);
            }
        };
    }
}
