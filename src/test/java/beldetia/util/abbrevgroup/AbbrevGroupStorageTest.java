package beldetia.util.abbrevgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.Test;

/** The built-in abbreviated groups: one superatom group each, with its attachment points. */
public class AbbrevGroupStorageTest {

    private final AbbrevGroupStorage storage = new AbbrevGroupStorage();

    @Test
    public void groupsAreSuperatomsWithTheirAttachmentPoints() {
        assertTrue(storage.getAbbreviationNames().containsAll(java.util.Arrays.asList("Boc", "Ph", "COOH", "Ala")));
        Molecule boc = storage.getAbbrevGroup("Boc");
        // Boc comes expanded, with 7 atoms inside its superatom group.
        assertEquals(7, boc.getAtomCount());
        SuperatomSgroup sg = (SuperatomSgroup) boc.getSgroup(0);
        assertEquals("Boc", sg.getSubscript());
        assertEquals(1, sg.getAttachmentPointCount());
        // Ala has two attachment points.
        assertEquals(2, ((SuperatomSgroup) storage.getAbbrevGroup("Ala").getSgroup(0)).getAttachmentPointCount());

        // Contracting replaces the group's atoms with one SgroupAtom.
        boc.contractSgroups();
        assertEquals(1, boc.getAtomCount());
        assertTrue(boc.getAtom(0) instanceof SgroupAtom);
        // every call gives a new molecule
        assertEquals(7, storage.getAbbrevGroup("Boc").getAtomCount());
    }

    @Test
    public void namesAreFoundIgnoringCaseUnknownOnesGiveNull() {
        // The lookup ignores case, but the subscript keeps the stored spelling "Ph".
        assertEquals("Ph", ((SuperatomSgroup) storage.getAbbrevGroup("ph").getSgroup(0)).getSubscript());
        assertNull(storage.getAbbrevGroup("NoSuchGroup"));
        // A null name gives null, not an exception.
        assertNull(storage.getAbbrevGroup(null));
    }
}
