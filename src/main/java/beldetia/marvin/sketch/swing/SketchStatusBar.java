/*
 * Status bar of the sketch panel, holding a clean-dimension button, a label that marks unsaved
 * edits and any components supplied through the service loader. update copies the editor's state
 * into these widgets. Releasing the mouse on the dimension button switches the sketch panel's
 * dimension. Enabling or disabling the bar is pushed down to its children and to the pages panel.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.spi.ui.StatusBarComponent;
import beldetia.spi.MarvinServiceLoader;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

public class SketchStatusBar extends CommonStatusBar implements MouseListener {
    
    private static final long serialVersionUID = -1446485354473544523L;
    private SketchPanel sketchPanel;
    private JLabel modifiedLabel;
    public DimButton dimButton;

    public SketchStatusBar(SketchPanel skpan, PageActionProvider pagesActions) {
        super(pagesActions);
        sketchPanel = skpan;

        FlowLayout fl = new FlowLayout(FlowLayout.LEADING);
        fl.setVgap(0);
        setLayout(fl);

        dimButton = new DimButton(skpan.getCleanDim());
        add(dimButton);
        dimButton.addMouseListener(this);

        modifiedLabel = new JLabel("");
        Font f = dimButton.getFont();
        Font font = new Font(f.getName(), Font.PLAIN, f.getSize());
        modifiedLabel.setFont(font);
        add(modifiedLabel);
        
        for (StatusBarComponent comp : MarvinServiceLoader.loadService((StatusBarComponent.class))) {
            add(comp.getComponent(skpan), comp.getOrder());
        }

    }

    void update() {
        MolEditor med = sketchPanel.getEditor();

        boolean modified = med.isDocumentEdited();
        // " * " marks a document with unsaved edits; otherwise the label is emptied.
        modifiedLabel.setText(modified ? " * " : "");
        dimButton.setDim(sketchPanel.getCleanDim());
        update(med.getDocument());
        validate();
    }

    /**
     * Rebuilds only the dimension button, the edited label and, when requested, the pages panel.
     * Components loaded from the service loader in the constructor are not added again.
     */
    @Override
    public void relayout(boolean addPagesItems) {
        removeAll();
        add(dimButton);
        add(modifiedLabel);
        if (addPagesItems) {
            add(getPagesPanel());
        }
    }

    void setDim(int dim) {
        dimButton.setDim(dim);
    }

    @Override
    public void mouseEntered(MouseEvent ev) {
    }

    @Override
    public void mouseExited(MouseEvent ev) {
    }

    /**
     * A click on the dimension button hands focus back to the sketch canvas.
     */
    @Override
    public void mouseClicked(MouseEvent ev) {
        sketchPanel.changeFocus2Canvas();
    }

    @Override
    public void mousePressed(MouseEvent ev) {
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
        if (!this.isEnabled()) {
            return;
        }
        Object target = ev.getSource();

        if (target == dimButton) {
            // History recording is switched off around the dimension change, and the value
            // setHistorizeEnabled returned is restored afterwards. historize is then called once
            // after the change.
            boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
            sketchPanel.changeDim();
            sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
            sketchPanel.getEditor().historize(false);
        }
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Swing does not pass the enabled flag on to child components, so it is copied to each
        // direct child and, when a pages panel exists, to each of its children.
        super.setEnabled(enabled);
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; i++) {
            comps[i].setEnabled(enabled);
        }
        if (this.hasPagesPanel()) {
            comps = getPagesPanel().getComponents();
            for (int i = 0; i < comps.length; i++) {
                comps[i].setEnabled(enabled);
            }
        }
    }
}
