/*
 * Imports a whole SKC input as one document rather than molecule by molecule. An initMolImport
 * overload wraps the record's raw bytes in a DataInputStream. readDocument then parses that stream
 * into a node tree and lets SkcTreeParser build the graphical structure into the given document.
 * Afterwards it post-processes the main molecule's S-groups and stereo flags and rescales 2D
 * coordinates. setOptions must run before readDocument, because the S-group flag is read when the
 * tree parser is created.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.skc.skcimport.SkcParser;
import beldetia.marvin.io.formats.skc.skcimport.SkcTreeParser;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.builders.graphical.DefaultGraphicalStructureBuilderFactory;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class for importing molecular structures in Skc format.
 * Structures are read as whole documents.
 */
public class SkcImportModule extends MolImportModule {

    /**
     * Set only by initMolImport and read by readDocument, so an initMolImport overload must be
     * called first.
     */
    private transient DataInputStream istream;

    //Enable or disable S-group fixing upon import
    private transient boolean fixSgroups = false;

    /**
     * Not supported for this format.
     * @param mol the molecule
     * @return never returns normally
     * @throws UnsupportedOperationException always
     */
    @Override
    public boolean readMol(Molecule mol) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Method is not supported for SKC format.");
    }

    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }

    @Override
    public void initMolImport(MRecord rec, String fname) throws MolFormatException, IOException {
        //This method we use to avoid the copying of data from a molinputstream to a bytearrayaoutputstream
        String enc = rec.getEncoding();
        // Uses the raw bytes stored on the record (SkcRecordReader sets them with setMolBytes)
        // rather than its Base64 text form.
        byte[] molData = rec.getMolBytes();
        InputStream bais = new ByteArrayInputStream(molData);
        MolInputStream mis = new MolInputStream(bais, rec.getFormat(), enc, fname);
        initMolImport(mis);

    }

    @Override
    public void initMolImport(MolInputStream in) throws MolFormatException, IOException {
        istream = new DataInputStream(in);
    }

    @Override
    public boolean isDocumentImporter() {
        return true;
    }


    @Override
    public MDocument readDocument(MDocument doc) throws IOException {
        SkcTreeNode root = SkcParser.read(istream);
        // The parser receives fixSgroups here, so a later call to setOptions has no effect on this
        // document.
        SkcTreeParser<Integer, Integer> skcImport = new SkcTreeParser<Integer, Integer>(root, fixSgroups);
        skcImport.readGraphicalStructure(new DefaultGraphicalStructureBuilderFactory(doc));
    
        doc.setInputFormat("skc");

        // The post-processing runs only when the main graph is a plain Molecule; other graph kinds
        // skip straight to rescaling.
        if (doc.getMainMoleculeGraph() instanceof Molecule){
            Molecule mol = (Molecule)doc.getMainMoleculeGraph();
            //fix sgroup
            mol.setInputFormat("skc");
            // Runs once the whole structure is built. Superatom S-groups get their attachment
            // points computed, and every atom of every S-group is valence-checked.
            for (Sgroup sg : mol.getSgroupArray()) {
                if (sg instanceof SuperatomSgroup) {
                    ((SuperatomSgroup)sg).calculateAttachmentPoints();
                }
                for (MolAtom atom : sg.getAtomArray()){
                    atom.valenceCheck();
                }
            }
            MoleculeUtil.checkAbsolute(mol);
        }
        // Runs after the S-group fixes, so scaling applies to the finished document.
        rescaleIfRequired(doc);
        return doc;
    }

    /**
     * Scales a 2D main molecule so that its measured bond length maps to 1.54. Example: a reported
     * length of 1.65 lies outside the narrow window around 0.825, so blen becomes 1.65 and c =
     * 1.54 / 1.65 ≈ 0.933. Since |c − 1| > 0.001, the whole document is transformed by that
     * factor. It returns false when there are no bonds or the length is zero, and true otherwise,
     * even when nothing changes.
     */
    private boolean rescaleIfRequired(MDocument doc) {
        MoleculeGraph g = doc.getMainMoleculeGraph();
        Molecule m = g instanceof Molecule ? (Molecule)g : null;
        if (m != null && m.getBondCount() == 0) {
            return false;
        }
        if (m != null && m.getDim() == 2) {
            double xyzScale = 0;
            double blen = .825;
            double c = xyzScale;
            // Measures on a clone with S-groups ungrouped, so the original molecule's groups stay
            // intact.
            Molecule clone = m.cloneMolecule();
            clone.ungroupSgroups();
            if (m.getBondCount() > 0) {
                double l = clone.bondlength();
                // A zero length means the coordinates carry no geometry. Every atom is moved to
                // the origin, the molecule is marked as 0-dimensional, and no scaling is done.
                if (l == 0) {
                    MoleculeGraph u = m.getGraphUnion();
                    for (int i = 0; i < u.getAtomCount(); i++) {
                        u.getAtom(i).setXYZ(0, 0, 0);
                    }
                    m.setDim(0);
                    return false;
                }
                // Lengths within 0.00005 of 0.825 keep the default, which yields c = 1.54 / 0.825
                // ≈ 1.867.
                if (l < .82495 || l > .82505) {
                    blen = l;
                }
            }
            xyzScale = c = 1.54 / blen;
            // Skips the transform when the factor is within 0.001 of 1, to avoid a needless change
            // of coordinates.
            if (Math.abs(c - 1) > .001) {
                CTransform3D t = new CTransform3D();
                t.m00 = c;
                t.m11 = c;
                t.m22 = c;
                t.m33 = c;
                doc.transform(t);
            }
        }
        return true;
    }

    @Override
    public void setOptions(String options) {
        // Only the exact string "Fsg" turns S-group fixing on. Any other string, including one
        // that contains "Fsg" among other options, leaves the flag unchanged, and nothing here
        // resets it to false.
        if ("Fsg".equals(options))
            fixSgroups = true;
    }
}
