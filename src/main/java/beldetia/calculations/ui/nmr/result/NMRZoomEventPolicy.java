/*
 * Mouse handling for a zoomable spectrum chart: a drag pans the visible domain by the pixel
 * distance since the previous event, and the wheel zooms the domain one step per notch, or
 * rescales the visible range instead when Control or Meta is held. Drag and wheel handling replace
 * the parent's, which is not called. Press and release call the parent first and then start or end
 * the drag gesture.
 */
package beldetia.calculations.ui.nmr.result;

import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.gui.ZoomableChartComponent;
import com.beldetia.chart.gui.mousepolicy.ZoomMousePolicy;
import com.beldetia.chart.renderer.RenderOptions;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public class NMRZoomEventPolicy extends ZoomMousePolicy {

	private final ZoomableChartComponent component;
	/**
	 * Cursor position of the previous press or drag event, and null outside a gesture; a drag that
	 * finds it null only records its position and does not pan.
	 */
	private Point lastMouseLocation;

	public NMRZoomEventPolicy(final ZoomableChartComponent chart) {
		super(chart);
		component = chart;
	}

	@Override
	public void mouseReleased(MouseEvent earg) {
		super.mouseReleased(earg);
		lastMouseLocation = null;
	}

	@Override
	public void mousePressed(MouseEvent earg) {
		super.mousePressed(earg);
		lastMouseLocation = earg.getPoint();
	}

	@Override
	public void mouseDragged(MouseEvent earg) {
		if ((component.getOptions() != null) && !component.getOptions().isValid()) { // dont repaint on invalid options
			return;
		}
		// The offset is previous x minus current x, negated when the domain is drawn reversed, so
		// a 20-pixel drag to the right gives -20 on a normal axis.
		final int reverse = component.getTransformer().isReverseDomain() ? -1 : 1;
		if (lastMouseLocation != null) {
			translate(reverse * ((int) lastMouseLocation.getX() - earg.getX()));
		}
		lastMouseLocation = earg.getPoint();
	}

	private void translate(int dx) {
		final RenderOptions options = component.getOptions();
		Interval<Double> newDomain = options.getDomain();
		// The pixel offset becomes a domain offset by dividing by the horizontal ratio; with a
		// ratio of 10, dx = -20 shifts the domain by -2.
		final double transX = dx / component.getTransformer().getHorizontalRatio();
		newDomain = new Interval<>(options.getDomain().getMin() + transX, options.getDomain().getMax() + transX);

		// A shift that would leave the chart's full domain is dropped whole rather than clamped,
		// so panning stops at the edges: [0,10] moved by -2 to [-2,8] falls outside a domain
		// starting at 0 and stays [0,10].
		if (!component.getChart().getDomain().contains(newDomain)) {
			newDomain = options.getDomain();
		}
		component.setVisibleArea(newDomain, component.getOptions().getRange());
		component.repaint();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent earg) {
		// don't zoom on invalid appearance options
		if ((component.getOptions() != null) && !component.getOptions().isValid()) {
			return;
		}
		if (earg.isMetaDown() || earg.isControlDown()) {
			if (earg.getWheelRotation() > 0) {
				for (int i = 0; i < earg.getWheelRotation(); i++) {
					scaleUp();
				}
			} else {
				for (int i = 0; i > earg.getWheelRotation(); i--) {
					scaleDown();
				}
			}
		} else {
			if (earg.getWheelRotation() > 0) {
				for (int i = 0; i < earg.getWheelRotation(); i++) {
					zoomOut();
				}
			} else {
				for (int i = 0; i > earg.getWheelRotation(); i--) {
					zoomIn();
				}
			}
		}
	}

	private void zoomIn() {
		Interval<Double> newDomain = component.getVisibleDomain();
		// Each step trims a twentieth of the visible width from both ends, kept within the chart's
		// domain, so [0,100] becomes [5,95]; zoomOut widens [5,95] by 4.5 per side to [0.5,99.5].
		final double domainResize = (newDomain.getMax() - newDomain.getMin()) / 20;
		newDomain = new Interval<>(Math.max(component.getChart().getDomain().getMin(), newDomain.getMin() + domainResize),
				Math.min(component.getChart().getDomain().getMax(), newDomain.getMax() - domainResize));
		component.setVisibleArea(newDomain, component.getVisibleRange());
	}


	private void zoomOut() {
		Interval<Double> newDomain = component.getVisibleDomain();
		final double domainResize = (newDomain.getMax() - newDomain.getMin()) / 20;
		newDomain = new Interval<>(Math.max(component.getChart().getDomain().getMin(), newDomain.getMin() - domainResize),
				Math.min(component.getChart().getDomain().getMax(), newDomain.getMax() + domainResize));
		component.setVisibleArea(newDomain, component.getVisibleRange());
	}

	private void scaleDown() {
		Interval<Double> newRange = component.getVisibleRange();
		final double rangeResize = (newRange.getMax() - newRange.getMin()) / 20;
		// The visible range is pinned to the chart's range minimum and only its top moves by a
		// twentieth of the visible height, so [0,100] drops to [0,95].
		newRange = new Interval<>(component.getChart().getRange().getMin(),
				Math.min(component.getChart().getRange().getMax(), newRange.getMax() - rangeResize));
		component.setVisibleArea(component.getVisibleDomain(), newRange);
	}

	private void scaleUp() {
		Interval<Double> newRange = component.getVisibleRange();
		final double rangeResize = (newRange.getMax() - newRange.getMin()) / 20;
		newRange = new Interval<>(component.getChart().getRange().getMin(),
				Math.min(component.getChart().getRange().getMax(), newRange.getMax() + rangeResize));
		component.setVisibleArea(component.getVisibleDomain(), newRange);
	}
}
