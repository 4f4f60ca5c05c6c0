/*
 * Lets the user set five chart colors (highlight, selection, predicted spectrum, reference
 * spectrum and integral) with one shared color chooser placed below a column of five rows. Each
 * row is built once by its lazy getter and holds a swatch, a label and a Select button, with the
 * swatch starting from the current value in the settings object. Pressing a row's button copies
 * the chooser's current color into that row's swatch and writes it straight to the settings
 * through the matching setter. Picking a color in the chooser alone changes nothing until a button
 * is pressed.
 */
package beldetia.calculations.ui.nmr.result;

import beldetia.calculations.ui.nmr.NMRPredictionSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NMRChartColorPicker extends JPanel {
	
	/**
	 * Single chooser shared by all five buttons; each button reads whatever color is selected in
	 * it at the moment of the click.
	 */
	private final JColorChooser chooser;
	
	/**
	 * Each row panel is created on the first call to its getter and cached in these fields, so
	 * repeated calls return the same component.
	 */
	private JPanel highlightColorPanel;
	
	private JPanel selectionColorPanel;

	private JPanel spectrumColorPanel;

	private JPanel referenceColorPanel;

    private JPanel integralColorPanel;
    
	private static final String BUTTON_TEXT = "Select";

	/**
	 * Read for the initial swatch colors and written by every button at the moment it is pressed.
	 */
	private final NMRPredictionSettings settings; 
	
	public NMRChartColorPicker(NMRPredictionSettings settings) {
	    super(new BorderLayout());
	    this.settings = settings;
	    chooser = new JColorChooser();
	    // Five rows in one column; the add order below fixes their top-to-bottom order,
	    // independent of the order the getters are declared in.
	    final JPanel selectedColorPanel = new JPanel(new GridLayout(5, 1));
	    selectedColorPanel.add(getHighlightColorPanel());
	    selectedColorPanel.add(getSelectionColorPanel());
	    selectedColorPanel.add(getSpectrumColorPanel());
	    selectedColorPanel.add(getReferenceColorPanel());
	    selectedColorPanel.add(getIntegralColorPanel());
	    add(selectedColorPanel, BorderLayout.NORTH);		    
	    add(chooser, BorderLayout.CENTER);
	    revalidate();
	}

	/**
	 * Builds the integral row: a 5-pixel strut on each side of the swatch, then the label, with
	 * horizontal glue pushing the button to the right edge.
	 */
	private Component getIntegralColorPanel() {
	    if (integralColorPanel == null) {
	        integralColorPanel = new JPanel();
            integralColorPanel.setLayout(new BoxLayout(integralColorPanel, BoxLayout.X_AXIS));
            final ColorRectangle colorLabel = new ColorRectangle();
            colorLabel.setBorder(BorderFactory.createLineBorder(Color.black));
            integralColorPanel.add(Box.createHorizontalStrut(5));
            integralColorPanel.add(colorLabel);
            integralColorPanel.add(Box.createHorizontalStrut(5));
            integralColorPanel.add(new JLabel("Integral function color"));
            integralColorPanel.add(Box.createHorizontalGlue());
            final JButton colorPickerButton = new JButton(BUTTON_TEXT);
            colorLabel.setBackground(settings.getIntegralColor());
            // The listener captures this row's own swatch; the null check leaves both swatch and
            // settings unchanged when the chooser reports no color.
            colorPickerButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (chooser.getSelectionModel().getSelectedColor() != null) {
                        colorLabel.setBackground(chooser.getSelectionModel().getSelectedColor());
                        settings.setIntegralColor(chooser.getSelectionModel().getSelectedColor());
                    }
                }
            });
            integralColorPanel.add(colorPickerButton);
	    }
        return integralColorPanel;
    }
	/**
	 * The highlight swatch is read from settings only here, at first construction, so changes made
	 * to the settings outside this panel do not show in the swatch.
	 */
	private JPanel getHighlightColorPanel() {
		if (highlightColorPanel == null) {
			highlightColorPanel = new JPanel();
			highlightColorPanel.setLayout(new BoxLayout(highlightColorPanel, BoxLayout.X_AXIS));
			final ColorRectangle colorLabel = new ColorRectangle();
			colorLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			highlightColorPanel.add(Box.createHorizontalStrut(5));
			highlightColorPanel.add(colorLabel);
			highlightColorPanel.add(Box.createHorizontalStrut(5));
			highlightColorPanel.add(new JLabel("Highlight color"));
			highlightColorPanel.add(Box.createHorizontalGlue());
			final JButton colorPickerButton = new JButton(BUTTON_TEXT);
			colorLabel.setBackground(settings.getHighlightColor());
			colorPickerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (chooser.getSelectionModel().getSelectedColor() != null) {
						colorLabel.setBackground(chooser.getSelectionModel().getSelectedColor());
						settings.setHighlightColor(chooser.getSelectionModel().getSelectedColor());
					}
				}
			});
			highlightColorPanel.add(colorPickerButton);
		}
		return highlightColorPanel;
	}
	
	/**
	 * Button and swatch are local to this call, so the selection row's listener updates only its
	 * own swatch and only setSelectionColor.
	 */
	private JPanel getSelectionColorPanel() {
		if (selectionColorPanel == null) {
			selectionColorPanel = new JPanel();
			selectionColorPanel.setLayout(new BoxLayout(selectionColorPanel, BoxLayout.X_AXIS));
			final ColorRectangle colorLabel = new ColorRectangle();
			colorLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			selectionColorPanel.add(Box.createHorizontalStrut(5));
			selectionColorPanel.add(colorLabel);
			selectionColorPanel.add(Box.createHorizontalStrut(5));
			selectionColorPanel.add(new JLabel("Selection color"));
			selectionColorPanel.add(Box.createHorizontalGlue());
			final JButton colorPickerButton = new JButton(BUTTON_TEXT);
			colorLabel.setBackground(settings.getSelectionColor());
			colorPickerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (chooser.getSelectionModel().getSelectedColor() != null) {
						colorLabel.setBackground(chooser.getSelectionModel().getSelectedColor());
						settings.setSelectionColor(chooser.getSelectionModel().getSelectedColor());
					}
				}
			});
			selectionColorPanel.add(colorPickerButton);
		}
		return selectionColorPanel;
	}
		
	/**
	 * Reference spectrum row, placed fourth in the grid and written through setReferenceColor; it
	 * uses the same strut, label and glue layout as the other rows.
	 */
	private JPanel getReferenceColorPanel() {
		if (referenceColorPanel == null) {
			referenceColorPanel = new JPanel();
			referenceColorPanel.setLayout(new BoxLayout(referenceColorPanel, BoxLayout.X_AXIS));
			final ColorRectangle colorLabel = new ColorRectangle();
			colorLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			referenceColorPanel.add(Box.createHorizontalStrut(5));
			referenceColorPanel.add(colorLabel);
			referenceColorPanel.add(Box.createHorizontalStrut(5));
			referenceColorPanel.add(new JLabel("Reference spectrum color"));
			referenceColorPanel.add(Box.createHorizontalGlue());
			final JButton colorPickerButton = new JButton(BUTTON_TEXT);
			colorLabel.setBackground(settings.getReferenceColor());
			colorLabel.setOpaque(true);
			colorPickerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (chooser.getSelectionModel().getSelectedColor() != null) {
						colorLabel.setBackground(chooser.getSelectionModel().getSelectedColor());
						settings.setReferenceColor(chooser.getSelectionModel().getSelectedColor());
					}
				}
			});
			referenceColorPanel.add(colorPickerButton);
		}
		return referenceColorPanel;
	}
	
	/**
	 * Predicted spectrum row, placed third in the grid although declared last; it reads and writes
	 * the spectrum color in the settings.
	 */
	private JPanel getSpectrumColorPanel() {
		if (spectrumColorPanel == null) {
			spectrumColorPanel = new JPanel();
			spectrumColorPanel.setLayout(new BoxLayout(spectrumColorPanel, BoxLayout.X_AXIS));
			final ColorRectangle colorLabel = new ColorRectangle();
			colorLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			spectrumColorPanel.add(Box.createHorizontalStrut(5));
			spectrumColorPanel.add(colorLabel);
			spectrumColorPanel.add(Box.createHorizontalStrut(5));
			spectrumColorPanel.add(new JLabel("Predicted spectrum color"));
			spectrumColorPanel.add(Box.createHorizontalGlue());
			final JButton colorPickerButton = new JButton(BUTTON_TEXT);
			colorLabel.setBackground(settings.getSpectrumColor());
			colorLabel.setOpaque(true);
			colorPickerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (chooser.getSelectionModel().getSelectedColor() != null) {
						colorLabel.setBackground(chooser.getSelectionModel().getSelectedColor());
						settings.setSpectrumColor(chooser.getSelectionModel().getSelectedColor());
					}
				}
			});
			spectrumColorPanel.add(colorPickerButton);
		}
		return spectrumColorPanel;
	}
	
	/**
	 * Fixed-size swatch whose only content is its opaque background, which each row sets to show a
	 * color.
	 */
	private class ColorRectangle extends JPanel {
		
		private static final int SIZE = 12;
		
		public ColorRectangle() {
			super();
			// SIZE << 1 doubles the width to give a 24 by 12 pixel rectangle; making preferred,
			// minimum and maximum the same keeps BoxLayout from stretching or shrinking it.
			setSize(new Dimension(SIZE << 1, SIZE));
			setPreferredSize(getSize());
			setMaximumSize(getSize());
			setMinimumSize(getSize());
			setOpaque(true);
		}
		
	}
	
}
