package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.chemical.ChemicalTargets;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Factory of the target collectors the tools use in their hit tests.
 */
public class Collectors {

    /** The atoms of the main molecule (all R-group members too). */
    public static TargetCollector atomCollector() {
        return new TargetCollector() {
            @Override
            public Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations t) {
                // A new list is built on every call, so the targets always reflect the document at
                // the time of the hit test.
                List<Hitable> result = new ArrayList<Hitable>();
                // The graph union supplies atoms of every member graph.
                for (MolAtom a : graphOf(doc).getAtomArray()) {
                    result.add(ChemicalTargets.atomTarget(a, t));
                }
                return result;
            }
        };
    }

    /** The bonds of the main molecule. */
    public static TargetCollector bondCollector() {
        return new TargetCollector() {
            @Override
            public Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations t) {
                List<Hitable> result = new ArrayList<Hitable>();
                // Bonds also come from the graph union, matching the atom collector.
                for (MolBond b : graphOf(doc).getBondArray()) {
                    result.add(ChemicalTargets.bondTarget(b, t));
                }
                return result;
            }
        };
    }

    /** The S-groups of the main molecule. */
    public static TargetCollector sgroupCollector(final FontSettings fontSettings) {
        return new TargetCollector() {
            @Override
            public Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations t) {
                List<Hitable> result = new ArrayList<Hitable>();
                // S-groups are read from the main graph only, not the union. A main graph that is
                // not a Molecule gives no S-group targets.
                MoleculeGraph g = doc.getMainMoleculeGraph();
                if (g instanceof Molecule) {
                    Molecule m = (Molecule) g;
                    for (int i = 0; i < m.getSgroupCount(); i++) {
                        result.add(ChemicalTargets.sgroupTarget(m.getSgroup(i), t, fontSettings));
                    }
                }
                return result;
            }
        };
    }

    /** The graphical objects of the document (not the structure itself). */
    public static TargetCollector mObjectCollector() {
        return new TargetCollector() {
            @Override
            public Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations t) {
                List<Hitable> result = new ArrayList<Hitable>();
                for (int i = 0; i < doc.getObjectCount(); i++) {
                    MObject o = doc.getObject(i);
                    // The structure object is skipped because its atoms and bonds come from the
                    // atom and bond collectors.
                    if (!(o instanceof MChemicalStruct)) {
                        result.add(ChemicalTargets.mObjectTarget(o, t));
                    }
                }
                return result;
            }
        };
    }

    /** The control points of the graphical objects of the document. */
    public static TargetCollector mPointCollector() {
        return new TargetCollector() {
            @Override
            public Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations t) {
                List<Hitable> result = new ArrayList<Hitable>();
                for (int i = 0; i < doc.getObjectCount(); i++) {
                    MObject o = doc.getObject(i);
                    if (o instanceof MChemicalStruct) {
                        continue;
                    }
                    // Each control point is a separate target. An object with no points
                    // contributes nothing.
                    for (int j = 0; j < o.getPointCount(); j++) {
                        result.add(ChemicalTargets.mPointTarget(o.getPoint(j), t));
                    }
                }
                return result;
            }
        };
    }

    /**
     * Charge targets depend on how atom labels are laid out, hence the labeller and font settings.
     */
    public static TargetCollector chargeCollector(AtomLabeller labeller, FontSettings fontSettings) {
        return new ChargeCollector(labeller, fontSettings);
    }

    /**
     * The weights and source atoms are passed on as they are. Through the varargs, source may be
     * empty.
     */
    public static TargetCollector atomPairCollector(double[] weights, MolAtom... source) {
        return new AtomPairCollector(weights, source);
    }

    public static TargetCollector noStructureCollector(FontSettings fontSettings) {
        return new NoStructureCollector(fontSettings);
    }

    /**
     * Shared by the atom and bond collectors, so both always cover the same graph.
     */
    private static MoleculeGraph graphOf(MDocument doc) {
        MoleculeGraph g = doc.getMainMoleculeGraph();
        return g.getGraphUnion();
    }
}
