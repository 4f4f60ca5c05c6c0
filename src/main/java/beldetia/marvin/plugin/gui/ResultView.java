package beldetia.marvin.plugin.gui;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The result view of a calculator plugin that shows one molecule with a chart and a text table:
 * the molecule (with its result labels) at the top under a row of commands, the chart in the
 * middle and the text below. The parts are set first, {@link #build()} lays them out; parts not
 * set are left out.
 */
public class ResultView extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final int MOL_SIZE = 300;

    private final String title;
    private final MolPanel parent;
    private Molecule mol;
    private String[] menu;
    private MarvinModule chart;
    private String text;

    /**
     * @param title  the title of the view (and of the viewer window it opens)
     * @param parent the panel the input comes from, or null
     */
    public ResultView(String title, MolPanel parent) {
        super(new BorderLayout());
        this.title = title;
        this.parent = parent;
        setName(title);
    }

    /** The molecule shown at the top, with its atoms' result labels. */
    public void setTopMolViewer(Molecule mol) {
        this.mol = mol;
    }

    /**
     * The names of the molecule's commands, shown as buttons above it: the first shows or hides
     * the result labels of the atoms, the second opens the molecule in a viewer window. A null
     * name leaves its command out.
     */
    public void setMenu(String[] names) {
        menu = names;
    }

    /**
     * The chart module. Its component is asked for with the command {@code "getComponent"}; a
     * module that gives none is left out.
     */
    public void setChart(MarvinModule chart) {
        this.chart = chart;
    }

    /** The text shown at the bottom in a fixed-width font (its {@code toString()}). */
    public void setBottomTextArea(Object text) {
        this.text = text == null ? null : text.toString();
    }

    /** Lays out the parts set so far. */
    public void build() {
        // Clears the earlier layout so that calling build() again does not add the parts twice.
        removeAll();
        if (mol != null) {
            add(createMolPart(), BorderLayout.NORTH);
        }
        Object c = chart == null ? null : chart.modfunc(new Object[] {"getComponent"});
        if (c instanceof Component) {
            add((Component) c, BorderLayout.CENTER);
        }
        if (text != null) {
            JTextArea area = new JTextArea(text);
            area.setEditable(false);
            area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            // One row per text line, kept between 1 and 10; for example, 25 lines give 10 rows and
            // the scroll pane shows the rest.
            area.setRows(Math.min(10, Math.max(1, text.split("\n").length)));
            // Without a chart the text takes the center, so it fills the free space.
            add(new JScrollPane(area), c instanceof Component ? BorderLayout.SOUTH : BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    private JPanel createMolPart() {
        // The toggle swaps between mol and this clone with its extra labels cleared.
        Molecule unlabelled = mol.cloneMolecule();
        unlabelled.clearExtraLabels();
        ViewPanel vp = new ViewPanel(null, mol.getDim(), null);
        vp.setTable(1, 1, 1, ":1:1:M:0:0:1:1:c:b:1:1", ":M:" + MOL_SIZE + ":" + MOL_SIZE);
        vp.setEditable(0);
        vp.setDetachable(false);
        // The view starts with the labelled molecule, which matches the toggle being created
        // selected.
        vp.setM(0, mol);
        JPanel part = new JPanel(new BorderLayout());
        part.add(vp, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        if (menu != null && menu.length > 0 && menu[0] != null) {
            JToggleButton labels = new JToggleButton(menu[0], true);
            labels.addActionListener(e -> vp.setM(0, labels.isSelected() ? mol : unlabelled));
            buttons.add(labels);
        }
        if (menu != null && menu.length > 1 && menu[1] != null) {
            JButton open = new JButton(menu[1]);
            open.addActionListener(e -> openViewer());
            buttons.add(open);
        }
        // The command row is added only when at least one command name was given.
        if (buttons.getComponentCount() > 0) {
            part.add(buttons, BorderLayout.NORTH);
        }
        return part;
    }

    /** Opens a copy of the molecule in a viewer window. */
    private void openViewer() {
        // This is null when the view is not in a window.
        Window owner = SwingUtilities.getWindowAncestor(this);
        MViewFrame frame = new MViewFrame(owner);
        frame.setMolPanel(parent);
        frame.setSketchDoc(new MDocument(mol.cloneMolecule()));
        // A dimension of 3 is kept; any other value opens as 2.
        frame.initNewPanel(mol.getDim() == 3 ? 3 : 2, title);
    }
}
