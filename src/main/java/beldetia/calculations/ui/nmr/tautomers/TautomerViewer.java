/*
 * Shows a molecule in a molecule viewer, with a tautomer button bar above it and previous and next
 * arrow labels at its sides. The bar and arrows stay hidden until the prediction target reports,
 * through a "tautomersChanged" or "moleculeChanged" event, a tautomer list with more than one
 * entry. Picking a tautomer on the bar tells the target which index is selected. Each child is
 * created once by a lazy getter. Drawing, selection, highlighting and tooltip calls are passed
 * straight to the viewer.
 */
package beldetia.calculations.ui.nmr.tautomers;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.ui.Drawable;
import beldetia.calculations.ui.nmr.NMRPredictionSettings;
import beldetia.calculations.ui.nmr.NMRPredictionTarget;
import beldetia.calculations.ui.nmr.result.NMRMoleculeViewer;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TautomerViewer extends JPanel implements Drawable {
	// buttons
	private TautomerButtonBar tautomerButtonBar;
    private NMRMoleculeViewer viewer;
    private JLabel nextButton;
    private JLabel previousButton;
    
	// prediction settings
	private final NMRPredictionSettings settings;
	private final NMRPredictionTarget target;

	// icons
	private static final Icon NEXT_ICON = new ImageIcon(TautomerViewer.class.getResource("/beldetia/icons/marvin/calculations/nmr/next.png"));
	private static final Icon PREVIOUS_ICON = new ImageIcon(TautomerViewer.class.getResource("/beldetia/icons/marvin/calculations/nmr/previous.png"));

	public TautomerViewer(NMRPredictionSettings settings, NMRPredictionTarget target) {
		super(new BorderLayout());

		this.settings = settings;
		this.target = target;

		// The background is set before the children are built, because the getters copy
		// getBackground() into the button bar colour and into the arrow labels.
		setBackground(Color.white);
		add(getTautomerSelector(), BorderLayout.NORTH);
		add(getViewer(), BorderLayout.CENTER);
		add(getPreviousButton(), BorderLayout.WEST);
		add(getNextButton(), BorderLayout.EAST);

		// The listener is registered on the target's support object, and both event names lead to
		// a full refresh of the bar's contents and of the visibility of the bar and arrows.
		target.getSupport().addPropertyChangeListener(new  PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("tautomersChanged".equals(evt.getPropertyName()) ||
						"moleculeChanged".equals(evt.getPropertyName())) {

					setTautomerList(TautomerViewer.this.target.getTautomers());
				}
				
			}
		});
	}

    private NMRMoleculeViewer getViewer() {
    	if (viewer == null) {
            viewer = new NMRMoleculeViewer(settings);
            // Every viewer event is re-fired from this panel with the same name and values, so
            // listeners on the panel receive them.
            viewer.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                	firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
                }
            });
        }
        return viewer;
    }

    private TautomerButtonBar getTautomerSelector() {
    	if (tautomerButtonBar == null) {
			tautomerButtonBar = new TautomerButtonBar();
			tautomerButtonBar.setButtonColor(getBackground());
			tautomerButtonBar.setPreferredSize(new Dimension(24, 24));

			tautomerButtonBar.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Only the "selectionChanges" event is handled; it passes the index of the
					// bar's selected tautomer to the target.
					if (evt.getPropertyName().equals("selectionChanges")) {
						TautomerViewer.this.target.setSelected(tautomerButtonBar.getSelected().getIndex());
					}
				}
			});
			tautomerButtonBar.setVisible(false);
    	}
		return tautomerButtonBar;
	}

	/**
	 * A null list and a single-entry list both hide the bar and both arrows, but a null list also
	 * leaves the bar's contents unchanged.
	 */
	private void setTautomerList(List<TautomerInfo> tautomers) {
		if (tautomers != null) {
			getTautomerSelector().setContents(tautomers);
			getTautomerSelector().setVisible(tautomers.size() > 1);
			getPreviousButton().setVisible(tautomers.size() > 1);
			getNextButton().setVisible(tautomers.size() > 1);
		} else {
			getTautomerSelector().setVisible(false);
			getPreviousButton().setVisible(false);
			getNextButton().setVisible(false);
		}
	}

	private JLabel getNextButton() {
		if (nextButton == null) {
			nextButton = new JLabel(NEXT_ICON);
			nextButton.setBackground(getBackground());
			nextButton.setPreferredSize(new Dimension(24, 24));

			nextButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent event) {
					getTautomerSelector().selectNext();
				}
			});
			nextButton.setVisible(false);
		}
		return nextButton;
	}

	private JLabel getPreviousButton() {
		if (previousButton == null) {
			previousButton = new JLabel(PREVIOUS_ICON);
			previousButton.setBackground(getBackground());
			previousButton.setPreferredSize(new Dimension(24, 24));

			previousButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent event) {
					getTautomerSelector().selectPrevious();
				}
			});
			previousButton.setVisible(false);
		}
		return previousButton;
	}

	@Override
	public BufferedImage getImage() {
        // Returns the viewer's image, so the arrows and the button bar are not part of it.
        return getViewer().getImage();
    }

    public Molecule getMolecule() {
        return getViewer().getMolecule();
    }

    public void select(Multiplet multiplet) {
        getViewer().select(multiplet);
    }

    public void highlight(Multiplet multiplet) {
        getViewer().highlight(multiplet);
    }

	public void selectAtomPair(int atomIndex, int atomIndex2) {
		getViewer().selectAtomPair(atomIndex, atomIndex2);
	}

	public void updateAtomLabels() {
		getViewer().updateAtomLabels();
	}

    public void setMolecule(Molecule molecule, Multiplet[] multiplets, boolean keepSelection) {
        getViewer().setMolecule(molecule, multiplets, keepSelection);
    }

	/**
	 * Overridden so the tooltip is set on the embedded viewer rather than on this panel.
	 */
	@Override
	public void setToolTipText(String toolTipText) {
		getViewer().setToolTipText(toolTipText);
	}
}
