package beldetia.sss.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.ScreenHandlerCreator;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Screens, hash codes and fingerprint similarity.
 */
public class ScreenTest {

    private static Molecule chain(int... atnos) {
        Molecule m = new Molecule();
        MolAtom prev = null;
        for (int z : atnos) {
            MolAtom a = new MolAtom(z);
            m.add(a);
            if (prev != null) {
                m.add(new MolBond(prev, a, 1));
            }
            prev = a;
        }
        return m;
    }

    @Test
    public void compositeScreenRejectsTargetsWithoutTheQueryAtoms() throws Exception {
        ScreenHandlerBytes h = ScreenHandlerCreator.constructScreenHandler().getBytesHandler();
        ScreenOptions o = new DefaultScreenOptions(new MolSearchOptions(2));
        // Query C-O: the C-C-O target is accepted, and the C-C-C target, which has no O, is
        // rejected.
        byte[] query = h.generateQueryDescriptor(chain(6, 8), o);
        assertTrue(h.accept(query, h.generateTargetDescriptor(chain(6, 6, 8)), o));
        assertFalse(h.accept(query, h.generateTargetDescriptor(chain(6, 6, 6)), o));
        byte[] twoOxygens = h.generateQueryDescriptor(chain(8, 6, 8), o);
        // The query has two O atoms, more than the target's one.
        assertFalse(h.accept(twoOxygens, h.generateTargetDescriptor(chain(6, 6, 8)), o));
    }

    @Test
    public void hashCodesDependOnStructureNotOnAtomOrder() {
        HashCode hc = new HashCode();
        // C-C-O and O-C-C are the same chain read backwards; C-O-C puts O in the middle.
        assertEquals(hc.getHashCode(chain(6, 6, 8)), hc.getHashCode(chain(8, 6, 6)));
        assertNotEquals(hc.getHashCode(chain(6, 6, 8)), hc.getHashCode(chain(6, 8, 6)));
    }

    @Test
    public void partialFingerprintBitsAreInTheFullFingerprint() {
        byte[] full = ScreenMol.fingerprint(chain(6, 8, 6, 7), 64, 4, 3, 0, false);
        // A fingerprint limited to atom 0 must set no bit that the full fingerprint lacks.
        byte[] part = ScreenMol.fingerprint(chain(6, 8, 6, 7), new int[] {0}, 64, 4, 3, 0, false);
        for (int i = 0; i < full.length; i++) {
            // Any bit left over is set only in the partial fingerprint.
            assertEquals("byte " + i, 0, part[i] & ~full[i]);
        }
    }

    @Test
    public void tanimotoCountsCommonBits() {
        // Common bits over union bits: 3 has bits 0 and 1 and 1 has bit 0, so 1/2; 1 and 2 share
        // no bit, so 0.
        assertEquals(1f, Similarity.getTanimoto(new byte[] {5, 0}, new byte[] {5, 0}), 0f);
        assertEquals(0.5f, Similarity.getTanimoto(new byte[] {3}, new byte[] {1}), 1e-6f);
        assertEquals(0f, Similarity.getTanimoto(new byte[] {1}, new byte[] {2}), 0f);
    }
}
