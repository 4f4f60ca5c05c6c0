/*
 * Pulls molecules from a MoleculeIterator and merges them into one molecule graph, or adds them as
 * members of an R-group. The inner MolIterator does the selection: it skips to the positions given
 * by the optional IntRange, replaces R-group molecules with their root, and drops molecules the
 * optional MolFilter rejects. Each loading method reads from it until it returns null. Before
 * fusing, every fragment is brought to a common dimension by cleanIfNeeded. An iterator must be
 * set before loading, and each pass advances both the shared iterator and the range.
 */
package beldetia.marvin.util;

import beldetia.common.util.IntRange;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.MolFilter;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class MolFragLoader
{
    private MoleculeIterator m_iterator = null;
    private IntRange m_range = null;
    private MolFilter m_filter = null;
    /**
     * Shared filters that accept a molecule only when MolImportUtil.countAttachments reports
     * exactly one (or, below, two) attachments.
     */
    public static MolFilter FILTER_ONE_ATTACHMENT =
            new RgroupAttachmentCountFilter(1);
    public static MolFilter FILTER_TWO_ATTACHMENTS =
            new RgroupAttachmentCountFilter(2);
    
    public static class RgroupAttachmentCountFilter implements MolFilter
    {
        private int iAttachmentCount = 0;
        
        public RgroupAttachmentCountFilter(int ac)
        {
            iAttachmentCount = ac;
        }
        
        public boolean accept(Molecule mol)
        {
            return MolImportUtil.countAttachments(mol) == iAttachmentCount;
        }
    }
    
    class MolIterator
    {
        /**
         * One-based position of the last molecule read, so the gap to the next range value is the
         * number of reads needed.
         */
        private int molIndex = 0;
        
        Molecule next()
        {
            Molecule mol = null;

            for (;;)
            {
                int count = 1;
        
                if (m_range != null)
                        
                {
                    if (!m_range.hasNext())
                        return null;
                    int next = m_range.next();
                    // Example: with molIndex 0 and a range yielding 3 then 5, the first pass reads
                    // three molecules and keeps the third, and the next pass reads two more and
                    // keeps the fifth. A value not above molIndex gives a count of zero or less,
                    // and nothing is read.
                    count = next - molIndex;
                    molIndex = next;
                }

                for (int i = 0; i < count; ++i)
                {
                    if (!m_iterator.hasNext())
                        return null;
                    // A failed read becomes null, which the check below skips instead of ending
                    // the whole load.
                    try { mol = m_iterator.next(); }
                    catch (NoSuchElementException ex) { mol = null; }
                }
                if (mol == null)
                    continue;

                // An R-group molecule is replaced by its root, so the filter and the later fusing
                // see only the root structure.
                if (mol instanceof RgMolecule)
                    mol = ((RgMolecule)mol).getRoot();
                
                if (m_filter != null && !m_filter.accept(mol))
                    continue;
            
                return mol;
            }
        }
    }
            
        
    public MolFragLoader() { }

    public MolFragLoader(MolImporter importer)
    {
        this(MoleculeIteratorFactory.getMoleculeIterator(importer));
    }

    public MolFragLoader(MoleculeIterator iterator)
    {
        setIterator(iterator);
    }

    public void setImporter(MolImporter importer)
    {
        setIterator(MoleculeIteratorFactory.getMoleculeIterator(importer));
    }

    public void setIterator(MoleculeIterator iterator)
    {
        m_iterator = iterator;
    }

    public void setRange(IntRange range)
    {
        m_range = range;
    }

    public void setFilter(MolFilter filter)
    {
        m_filter = filter;
    }

    public Molecule loadFrags()
    {
        return loadFrags(true);
    }

    public Molecule loadFrags(boolean arrange)
    {
        Molecule mol = new Molecule();
        // -1 means the dimension is taken from the first fragment loaded.
        loadFrags(mol, -1, arrange);
        return mol;
    }

    public void loadFrags(MoleculeGraph mol, boolean arrange)
    {
        loadFrags(mol, mol.getDim(), arrange);
    }

    public void loadFrags(MoleculeGraph mol, int dim, boolean arrange)
    {
        MolIterator molIterator = new MolIterator();
        Molecule frag = null;
        
        if (arrange)
        {
            ArrayList<MoleculeGraph> fragList = new ArrayList<MoleculeGraph>();
            // A non-empty target goes first in the list so the arrangement places the new
            // fragments around it; the fuse loop then starts at index 1 so the target is not fused
            // into itself. Example: a non-empty target plus two fragments gives three entries, and
            // only entries 1 and 2 are fused.
            if (!mol.isEmpty())
                fragList.add(mol);
            while ((frag = molIterator.next()) != null)
            {
                if (dim == -1) //dim not set
                    dim = frag.getDim();
                cleanIfNeeded(frag, dim);
                fragList.add(frag);
            }
            cleanIfNeeded(mol, dim);
            MoleculeGraph[] frags = new MoleculeGraph[fragList.size()];
            fragList.toArray(frags);
            // A dimension of 0 has no coordinates to arrange, so arrangement is skipped.
            if (dim != 0) // 2D/3D
                CleanUtil.arrangeMolecules(frags, 2, -1);            
            for (int i = (mol.isEmpty() ? 0 : 1); i < frags.length; ++i)
                mol.fuse(frags[i]);
        }
        else
        {
            // Without arrangement the target is cleaned up front when the dimension is known;
            // otherwise this happens when the first fragment fixes the dimension.
            if (dim != -1)
                cleanIfNeeded(mol, dim);
            while ((frag = molIterator.next()) != null)
            {
                if (dim == -1)
                {
                    dim = frag.getDim();
                    cleanIfNeeded(mol, dim);
                }
                cleanIfNeeded(frag, dim);
                mol.fuse(frag);
            }
        }
    }

    public void loadRgroupMembers(RgMolecule mol, int rgroupID)
    {
        MolIterator molIterator = new MolIterator();
        Molecule frag = null;
        // Members take the dimension of the R-group molecule they are added to.
        int dim = mol.getDim();
        while ((frag = molIterator.next()) != null)
        {
            cleanIfNeeded(frag, dim);
            mol.addRgroup(rgroupID, frag);
        }
    }
    
    public void arrangeRgroupMembers(RgMolecule mol)
    {
        CleanUtil.arrangeComponents(mol);
    }

    /**
     * Only a differing dimension triggers work. A non-zero target runs clean, so a 2D fragment
     * loaded with dim 3 gets clean(3, null). A target of 0 only relabels the dimension.
     */
    private static void cleanIfNeeded(MoleculeGraph m, int dim)
    {
        if (dim != m.getDim())
            if (dim != 0)
                m.clean(dim, null);
            else
                m.setDim(0);
    }
}
