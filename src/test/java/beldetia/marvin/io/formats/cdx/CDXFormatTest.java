package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Binary CDX and CDXML read into the same molecules. */
public class CDXFormatTest {

    /** Writes a small CDX file. */
    private static final class Cdx {
        /**
         * The bytes are in file order. The tests read them back with toByteArray.
         */
        final ByteArrayOutputStream o = new ByteArrayOutputStream();

        /**
         * Header: the 8-character signature, four fixed bytes, then 16 zero bytes before the first
         * object.
         */
        Cdx() {
            o.writeBytes("VjCD0100".getBytes(StandardCharsets.ISO_8859_1));
            o.writeBytes(new byte[] {4, 3, 2, 1});
            o.writeBytes(new byte[16]);
        }

        /**
         * Writes 16 bits, low byte first. For example, 0x8001 is written as 0x01 then 0x80.
         */
        Cdx s(int v) {
            o.write(v & 255);
            o.write((v >> 8) & 255);
            return this;
        }

        /**
         * An object starts with its 16-bit tag, followed by a 32-bit little-endian id.
         */
        Cdx obj(int tag, int id) {
            s(tag);
            o.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id).array());
            return this;
        }

        /**
         * Property layout: tag, 16-bit byte length, then each int as 32 bits little-endian. Two
         * ints give a length of 8.
         */
        Cdx prop(int tag, int... ints) {
            ByteBuffer b = ByteBuffer.allocate(4 * ints.length).order(ByteOrder.LITTLE_ENDIAN);
            for (int x : ints) {
                b.putInt(x);
            }
            s(tag).s(b.capacity());
            o.writeBytes(b.array());
            return this;
        }

        /**
         * A property whose value is a single 16-bit number, so its length is 2.
         */
        Cdx prop16(int tag, int v) {
            return s(tag).s(2).s(v);
        }

        /**
         * The position is written y first, then x, each shifted left by 16: x=100 is written as
         * 100<<16. The element is written only when it is not carbon, which the reader takes as
         * the default. The final 0 closes the node.
         */
        Cdx node(int id, int x, int y, int element) {
            obj(CDXConstants.kCDXObj_Node, id).prop(CDXConstants.kCDXProp_2DPosition, y << 16, x << 16);
            if (element != 6) {
                prop16(CDXConstants.kCDXProp_Node_Element, element);
            }
            return s(0);
        }

        /**
         * Order 1 and display 0 are not written at all, so the reader has to supply them as
         * defaults.
         */
        Cdx bond(int id, int b, int e, int order, int display) {
            obj(CDXConstants.kCDXObj_Bond, id).prop(CDXConstants.kCDXProp_Bond_Begin, b)
                    .prop(CDXConstants.kCDXProp_Bond_End, e);
            if (order != 1) {
                prop16(CDXConstants.kCDXProp_Bond_Order, order);
            }
            if (display != 0) {
                prop16(CDXConstants.kCDXProp_Bond_Display, display);
            }
            return s(0);
        }
    }

    @Test
    public void binaryFragmentIsRead() throws Exception {
        Cdx c = new Cdx();
        c.obj(CDXConstants.kCDXObj_Document, 1).obj(CDXConstants.kCDXObj_Page, 2).obj(CDXConstants.kCDXObj_Fragment, 3);
        // Cl lies 14 units east of the centre C, the other C 14 units west, and N 14 units toward
        // smaller y.
        c.node(4, 100, 100, 6).node(5, 114, 100, 17).node(6, 86, 100, 6).node(7, 100, 86, 7);
        // Display 6 on bond 8 is expected to read as an up wedge, and order 4 on bond 9 as a
        // triple bond.
        c.bond(8, 4, 5, 1, 6).bond(9, 4, 6, 4, 0).bond(10, 4, 7, 1, 0);
        // These three zero tags close the fragment, the page and the document, in that order.
        c.s(0).s(0).s(0);
        Molecule m = new Molecule();
        new CDXObjectReader().readMol(CDXParser.parseCDX(c.o.toByteArray()), m);
        assertEquals(4, m.getAtomCount());
        assertEquals(17, m.getAtom(1).getAtno());
        assertEquals(MolBond.TRIPLE, m.getBond(1).getType());
        assertEquals(StereoConstants.UP, m.getBond(0).getFlags() & StereoConstants.STEREO1_MASK);
        assertEquals(2, m.getDim());
        // points are scaled to a 1.54 bond, y up
        assertEquals(1.54, m.getBond(0).getLength(), 1e-6);
        // N has the smaller file y, but it must come out with the larger y, so the y axis is
        // flipped on reading.
        assertTrue(m.getAtom(3).getY() > m.getAtom(0).getY());
    }

    @Test
    public void exportedCdxIsReadBack() throws Exception {
        // The third input is a reaction, so the CDX round trip has to keep the reaction arrow.
        for (String smi : new String[] {"C[C@H](N)C(=O)[O-].[Na+]", "[13CH3]c1ccccc1Cl", "CC(=O)O.OCC>>CC(=O)OCC"}) {
            Molecule m = MolImporter.importMol(smi);
            byte[] cdx = (byte[]) MolExporter.exportToObject(m, "cdx");
            Molecule r = MolImporter.importMol(cdx);
            // The expected value is the canonical SMILES of a fresh import, not the input text.
            // The input string is only the failure message.
            assertEquals(smi, MolExporter.exportToFormat(MolImporter.importMol(smi), "smiles"),
                    MolExporter.exportToFormat(r, "smiles"));
        }
    }

    @Test
    public void notCdxIsRejected() {
        // The first input has no CDX signature, and the second is shorter than any header.
        for (byte[] b : new byte[][] {"hello world, this is not cdx data".getBytes(), new byte[3]}) {
            try {
                CDXParser.parseCDX(b);
                fail();
            } catch (MolFormatException expected) {
                // no signature
            }
        }
        Cdx c = new Cdx();
        // A Name property claims 200 bytes, but the file ends right after the length.
        c.obj(CDXConstants.kCDXObj_Document, 1).obj(CDXConstants.kCDXObj_Fragment, 2).s(CDXConstants.kCDXProp_Name).s(200);
        try {
            CDXParser.parseCDX(c.o.toByteArray());
            fail();
        } catch (MolFormatException expected) {
            // truncated property
        }
    }

    @Test
    public void cdxmlAbbreviationsAndReactionsAreRead() throws Exception {
        // Node 12 is a nickname with its own fragment. Its external connection point 24 is bonded
        // to 21, so 21 takes the place of node 12 in bond 13. The scheme step names fragment 10 as
        // reactant and fragment 30 as product.
        String cdxml = "<?xml version=\"1.0\"?>\n<CDXML><page id=\"1\">"
                + "<fragment id=\"10\"><n id=\"11\" p=\"100 100\"/>"
                + "<n id=\"12\" p=\"114 100\" NodeType=\"Nickname\"><fragment id=\"20\">"
                + "<n id=\"21\" p=\"0 0\"/><n id=\"22\" p=\"14 0\" Element=\"8\"/><n id=\"23\" p=\"0 14\" Element=\"8\"/>"
                + "<n id=\"24\" p=\"-14 0\" NodeType=\"ExternalConnectionPoint\"/>"
                + "<b id=\"25\" B=\"21\" E=\"22\" Order=\"2\"/><b id=\"26\" B=\"21\" E=\"23\"/><b id=\"27\" B=\"24\" E=\"21\"/>"
                + "</fragment><t><s>COOH</s></t></n><b id=\"13\" B=\"11\" E=\"12\"/></fragment>"
                + "<fragment id=\"30\"><n id=\"31\" p=\"200 100\" Element=\"8\"/></fragment>"
                + "<scheme id=\"40\"><step id=\"41\" ReactionStepReactants=\"10\" ReactionStepProducts=\"30\"/></scheme>"
                + "</page></CDXML>";
        MDocument doc = MolImporter.importDoc(cdxml.getBytes(StandardCharsets.UTF_8));
        RxnMolecule rxn = (RxnMolecule) doc.getMainMoleculeGraph();
        Molecule acid = rxn.getReactant(0);
        // Canonical SMILES are compared, so atom order and the way the nickname is expanded do not
        // matter.
        assertEquals(MolExporter.exportToFormat(MolImporter.importMol("CC(O)=O"), "smiles"),
                MolExporter.exportToFormat(acid, "smiles"));
        // The COOH nickname stays as a single sgroup labelled with its text.
        assertEquals(1, acid.getSgroupCount());
        assertEquals("COOH", acid.getSgroup(0).getSubscript());
        assertEquals(1, rxn.getProductCount());
    }
}
