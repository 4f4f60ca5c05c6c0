/*
 * Paints a stacked area chart: each summary entry's values are added onto running per-location
 * sums, so every series sits on top of the ones before it. Depending on what applyProperties read,
 * render fills the band between the previous and new sums, strokes the new top line, or does both,
 * while distance never reports a hit.
 */
package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.dataset.SummaryDataSource;
import com.beldetia.chart.model.Transformer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.util.Arrays;
import java.util.Map;

/**
 * Renderer for the stacked area chart.
 */
public class SummaryRenderer implements DataSetRenderer {

	public static final String PROPERTY_ALPHA = "alpha";
	
	public static final String PROPERTY_DRAW_OUTLINE = "summaryOutline";
	
	public static final String PROPERTY_FILL_AREA = "fillArea";
	
	private int alpha = 255;

	private Color selectionColor = null;
	
	private boolean draw = true;
	private boolean fill = false;

	@Override
	public void render(Graphics graphics, DataSet<?> dataSet, Transformer transformer) {
		if (dataSet.isEmpty()) {
			return;
		}

		final Graphics2D g2d = (Graphics2D) graphics.create();

		// The first entry fixes the number of locations and the base value from which all series
		// are stacked.
		final SummaryDataSource.SummaryEntry firstEntry = ((SummaryDataSource.SummaryEntry) dataSet.get(0).getData());

		GeneralPath topLine = null;
		GeneralPath bottomLine = null;

		// running sum of the stacked values at each location
		double[] linePositions = new double[firstEntry.getLocations().size()];
		// E.g. base 0 with series [2, 3] then [1, 1] gives sums [2, 3] and then [3, 4].
		Arrays.fill(linePositions, firstEntry.getBaseValue());

		for (final DataSetEntry<?> dataSetEntry : dataSet) {

			topLine = null;

			// Entries with other data are skipped and leave the sums unchanged.
			if (!(dataSetEntry.getData() instanceof SummaryDataSource.SummaryEntry)) {
				continue;
			}

			final SummaryDataSource.SummaryEntry entry = (SummaryDataSource.SummaryEntry) dataSetEntry.getData();

			// The lower edge uses the sums before this series is added and runs right to left, so
			// it must be built before the loop below changes linePositions.
			if (fill) {
				bottomLine = null;
				for (int i = linePositions.length - 1; i >= 0; i--) {
					if (bottomLine == null) {
						bottomLine = new GeneralPath();
						bottomLine.moveTo(
								transformer.getHorizontalPixel(entry.getLocations().get(i).doubleValue()),
								transformer.getVerticalPixel(linePositions[i]));
					} else {
						bottomLine.lineTo(
								transformer.getHorizontalPixel(entry.getLocations().get(i).doubleValue()),
								transformer.getVerticalPixel(linePositions[i]));
					}
				}
			}

			for (int i = 0; i < entry.getValues().size(); i++) {
				linePositions[i] += entry.getValues().get(i);
				if (topLine == null) {
					topLine = new GeneralPath();
					topLine.moveTo(
							transformer.getHorizontalPixel(entry.getLocations().get(i).doubleValue()),
							transformer.getVerticalPixel(linePositions[i]));
				} else {
					topLine.lineTo(
							transformer.getHorizontalPixel(entry.getLocations().get(i).doubleValue()),
							transformer.getVerticalPixel(linePositions[i]));
				}
			}

			if (fill) {
				g2d.setColor(entry.getColor());

				if (selectionColor != null) {
					g2d.setColor(selectionColor);
				}

				// The alpha property is applied only to the fill; the outline below resets the
				// color without it.
				g2d.setColor(new Color(
						g2d.getColor().getRed(), 
						g2d.getColor().getGreen(),
						g2d.getColor().getBlue(), 
						alpha));

				final GeneralPath shape = new GeneralPath();
				shape.append(topLine, false);
				// Connecting the lower edge joins the top line's last point to the lower edge's
				// rightmost point, closing the band.
				shape.append(bottomLine, true);
				
				g2d.fill(shape);
			}
			
			if (draw) {
				g2d.setColor(entry.getColor());

				if (selectionColor != null) {
					g2d.setColor(selectionColor);
				}

				g2d.draw(topLine);
			}
		}

		g2d.dispose();
	}

	@Override
	public double distance(final Point point, final DataSet<?> source, final Transformer transformer) {
		// Always MAX_VALUE, so no stacked area is ever reported as near a point.
		return Double.MAX_VALUE;
	}

	@Override
	public void applyProperties(final Map<String, Object> properties) {
		// The selection color is cleared on every call, while alpha, fill and outline keep their
		// previous values when their keys are absent.
		this.selectionColor = null;
		if (properties != null) {
			if (properties.containsKey("selectionColor")) {
				this.selectionColor = (Color) properties.get("selectionColor");
			}
			if (properties.containsKey(PROPERTY_ALPHA)) {
				this.alpha = (Integer) properties.get(PROPERTY_ALPHA);
			}
			
			if (properties.containsKey(PROPERTY_FILL_AREA)) {
				this.fill = (Boolean) properties.get(PROPERTY_FILL_AREA);
			}
			
			if (properties.containsKey(PROPERTY_DRAW_OUTLINE)) {
				this.draw = (Boolean) properties.get(PROPERTY_DRAW_OUTLINE);
			}
		}
	}
}
