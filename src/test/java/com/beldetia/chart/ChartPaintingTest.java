package com.beldetia.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.dataset.DataSourceFactory;
import com.beldetia.chart.dataset.DifferenceDataSource;
import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.dataset.SplineDataSource;
import com.beldetia.chart.gui.SelectableChartComponent;
import com.beldetia.chart.gui.mousepolicy.AreaSelectionMousePolicy;
import com.beldetia.chart.gui.painters.DefaultChartPainter;
import com.beldetia.chart.model.Chart;
import com.beldetia.chart.model.ChartEntry;
import com.beldetia.chart.model.Transformer;
import com.beldetia.chart.model.scaling.RelativeScaleModel;
import com.beldetia.chart.objects.LinkedText;
import com.beldetia.chart.renderer.ChartRenderer;
import com.beldetia.chart.renderer.LabelRenderer;
import com.beldetia.chart.renderer.RenderOptions;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.Test;

/**
 * The chart library without a screen: a chart of points painted into an image, the
 * coordinate transformation the renderers rest on, the point selection and the axis ticks.
 */
public class ChartPaintingTest {

    private static RenderOptions options(int width, int height) {
        RenderOptions o = new RenderOptions(new Interval<Double>(0.0, 100.0), new Interval<Double>(0.0, 10.0));
        o.setHorizontalPixels(new Interval<Integer>(0, width));
        o.setVerticalPixels(new Interval<Integer>(0, height));
        return o;
    }

    @Test
    public void pointsArePaintedWhereTheTransformerPutsThem() {
        DataSource<String> points = DataSourceFactory.createSource(new double[] {0, 2, 8, 10},
                new double[] {10, 50, 50, 90}, DataSet.ValueType.POINT);
        Chart chart = new Chart();
        chart.add(new ChartEntry(points, true, Color.red));
        assertEquals(new Interval<Double>(0.0, 10.0), chart.getDomain());
        assertEquals(new Interval<Double>(10.0, 90.0), chart.getRange());

        RenderOptions o = new RenderOptions(chart.getRange(), chart.getDomain());
        o.setHorizontalPixels(new Interval<Integer>(0, 200));
        o.setVerticalPixels(new Interval<Integer>(0, 100));
        Transformer t = new Transformer(o);
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, 200, 100);
        new DefaultChartPainter().paintChart(g, o, chart, new ChartRenderer(t), t);
        g.dispose();

        // the point at (2, 50) is red in the middle row, an empty spot stays white
        int x = t.getHorizontalPixel(2.0);
        int y = t.getVerticalPixel(50.0);
        assertEquals(40, x);
        assertEquals(50, y);
        Color c = new Color(image.getRGB(x, y));
        assertTrue(c.toString(), c.getRed() > 200 && c.getGreen() < 100 && c.getBlue() < 100);
        assertEquals(Color.white.getRGB(), image.getRGB(130, 83));
    }

    @Test
    public void transformationBothWaysAndReversed() {
        Transformer t = new Transformer(options(200, 100));
        assertEquals(20.0, t.getHorizontalRatio(), 1e-9);
        assertEquals(1.0, t.getVerticalRatio(), 1e-9);
        assertEquals(0, t.getHorizontalPixel(0.0));
        assertEquals(100, t.getVerticalPixel(0.0));
        assertEquals(0, t.getVerticalPixel(100.0));
        assertEquals(2.5, t.getDomainElement(t.getHorizontalPixel(2.5)), 1e-9);
        assertEquals(75.0, t.getRangeElement(t.getVerticalPixel(75.0)), 1e-9);
        t.setReverseDomain(true);
        assertEquals(200, t.getHorizontalPixel(0.0));
        assertEquals(150, t.getHorizontalPixel(2.5));
        assertEquals(2.5, t.getDomainElement(150), 1e-9);
    }

    @Test
    public void aClickSelectsTheNearestPoint() {
        DataSource<String> points = DataSourceFactory.createSource(new double[] {1, 5, 9},
                new double[] {10, 50, 90}, DataSet.ValueType.POINT);
        RenderOptions o = new RenderOptions(new Interval<Double>(10.0, 90.0), new Interval<Double>(1.0, 9.0));
        o.setHorizontalPixels(new Interval<Integer>(0, 80));
        o.setVerticalPixels(new Interval<Integer>(0, 80));
        List<Area<Double>> selection = points.getSelectionModel().getSelection(5.5, 45, new Transformer(o));
        assertEquals(1, selection.size());
        assertTrue(selection.get(0).contains(5.0, 50.0));
        assertTrue(!selection.get(0).contains(9.0, 90.0));
        assertEquals(points, points.getSelectionModel().getSelectedSource());
        DataSource<String> none = DataSourceFactory.createSource(new double[0], new double[0], DataSet.ValueType.POINT);
        assertNull(none.getSelectionModel().getSelection(5, 45, new Transformer(o)));
    }

    @Test
    public void aNegativeRasterPointOnACellEdgeFillsItsOwnCell() {
        DataSource<String> raster = DataSourceFactory.createSource(new double[] {-2}, new double[] {-2},
                DataSet.ValueType.RASTER);
        Chart chart = new Chart();
        chart.add(new ChartEntry(raster, true, Color.red));
        RenderOptions o = new RenderOptions(new Interval<Double>(-20.0, 0.0), new Interval<Double>(-20.0, 0.0));
        o.setHorizontalPixels(new Interval<Integer>(0, 200));
        o.setVerticalPixels(new Interval<Integer>(0, 200));
        Transformer t = new Transformer(o);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, 200, 200);
        new DefaultChartPainter().paintChart(g, o, chart, new ChartRenderer(t), t);
        g.dispose();

        // the cell of (-2, -2) spans -2..-1 on both axes, pixels 180..189 across and 10..19 down
        Color inside = new Color(image.getRGB(184, 14));
        assertTrue(inside.toString(), inside.getRed() > 200 && inside.getGreen() < 100);
        assertEquals(Color.white.getRGB(), image.getRGB(184, 24));
    }

    @Test
    public void anEmptyLabelIsDrawnAsNothing() {
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        new LabelRenderer().drawText(g, 0, 0, "");
        g.dispose();
        assertEquals(0, image.getRGB(5, 5) & 0xffffff);
    }

    @Test
    public void ticksAtRoundSteps() {
        RelativeScaleModel m = new RelativeScaleModel(0, 0, 10, 10);
        assertArrayEquals(new double[] {0, 1, 2, 3, 4, 5, 6, 7}, m.getTicks(new Interval<Double>(0.0, 7.3), true), 1e-9);
        assertArrayEquals(new double[] {-20, -10, 0, 10, 20, 30, 40, 50}, m.getTicks(new Interval<Double>(-25.0, 55.0), false), 1e-9);
        assertArrayEquals(new double[] {-20, 0, 20, 40}, new RelativeScaleModel(0, 0, 5, 5).getTicks(new Interval<Double>(-25.0, 55.0), false), 1e-9);
        RelativeScaleModel fixed = new RelativeScaleModel(0.25, 0, 10, 10);
        assertArrayEquals(new double[] {0.25, 0.5, 0.75}, fixed.getTicks(new Interval<Double>(0.1, 0.8), true), 1e-9);
        assertNotNull(new RenderOptions().getGridScaler());
    }

    @Test
    public void theDifferenceOfFunctionsThatDoNotOverlapIsEmpty() {
        SplineDataSource left = new SplineDataSource(new Point2D.Double(0, 0),
                new Point2D.Double(1, 5), new Point2D.Double(2, 0));
        SplineDataSource right = new SplineDataSource(new Point2D.Double(3, 0),
                new Point2D.Double(4, 5), new Point2D.Double(5, 0));
        assertTrue(new DifferenceDataSource(left, right).getDataSet(0.5, new Area<Double>(
                new Interval<Double>(0.0, 5.0), new Interval<Double>(-10.0, 10.0))).isEmpty());
    }

    @Test
    public void theDifferenceOfFunctionsThatOnlyTouchIsEmpty() {
        SplineDataSource left = new SplineDataSource(new Point2D.Double(0, 0),
                new Point2D.Double(1, 5), new Point2D.Double(2, 0));
        SplineDataSource right = new SplineDataSource(new Point2D.Double(2, 0),
                new Point2D.Double(3, 5), new Point2D.Double(4, 0));
        assertTrue(new DifferenceDataSource(left, right).getDataSet(0.5, new Area<Double>(
                new Interval<Double>(0.0, 5.0), new Interval<Double>(-10.0, 10.0))).isEmpty());
    }

    @Test
    public void aSplineWithNarrowerPointsIsSampledOnTheNewPoints() {
        SplineDataSource spline = new SplineDataSource(new Point2D.Double(0, 0),
                new Point2D.Double(5, 5), new Point2D.Double(10, 0));
        spline.setPoints(new Point2D.Double(2, 0), new Point2D.Double(5, 5), new Point2D.Double(8, 0));
        DataSet<Double> set = spline.getDataSet(1.0, new Area<Double>(
                new Interval<Double>(0.0, 10.0), new Interval<Double>(-10.0, 10.0)));
        assertEquals(2.0, set.get(0).getLocation(), 1e-9);
    }

    @Test
    public void aLeftDragStartingNextToANoteMovesTheNoteInBothSelectionModes() {
        DataSource<String> points = DataSourceFactory.createSource(new double[] {0, 10},
                new double[] {0, 10}, DataSet.ValueType.POINT);
        Chart chart = new Chart();
        chart.add(new ChartEntry(points, true, Color.red));
        SelectableChartComponent c = new SelectableChartComponent();
        c.setChart(chart);
        c.setSize(200, 100);
        c.getOptions().setHorizontalPixels(new Interval<Integer>(0, 200));
        c.getOptions().setVerticalPixels(new Interval<Integer>(0, 100));
        LinkedText note = new LinkedText(chart, "note", new Point(20, 20), new Point2D.Double(5.0, 5.0));
        chart.addObject(note);
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        int x = 17;
        for (AreaSelectionMousePolicy.Mode mode : new AreaSelectionMousePolicy.Mode[] {
                AreaSelectionMousePolicy.Mode.RECTANGLE_SELECTING, AreaSelectionMousePolicy.Mode.LASSO_SELECTING}) {
            c.setMode(mode);
            c.paint(image.getGraphics()); // lays the note's box out at its location
            // press 3 pixels left of the box, drag 60 to the right, release
            int[] ids = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED};
            for (int i = 0; i < 3; i++) {
                c.dispatchEvent(new MouseEvent(c, ids[i], 0, MouseEvent.BUTTON1_DOWN_MASK,
                        x + (i == 0 ? 0 : 60), 25, 1, false, MouseEvent.BUTTON1));
            }
            x += 60;
            c.paint(image.getGraphics());
            assertEquals(mode.toString(), 0.0, note.distance(new Point(x + 4, 25), c.getOptions(), c.getTransformer()), 1e-9);
        }
        assertNull(c.getSelectedAreas());
    }
}
