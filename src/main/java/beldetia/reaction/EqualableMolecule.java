/*
 * Wraps a Molecule so it can be compared and hashed by structure, for example in hash-based
 * collections. Two reaction molecules are compared through their product arrays via
 * EqualableMoleculeArray. Other molecules are compared by a duplicate search that ignores
 * stereochemistry. The hash is computed on first use and then kept, so later changes to the
 * wrapped molecule are not reflected in it.
 */
package beldetia.reaction;

import beldetia.sss.SearchConstants;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decorator of non-immutable Molecule objects that equals using Perfect search.
 */
public class EqualableMolecule extends Molecule {

    private final static Logger logger = Logger.getLogger(EqualableMolecule.class.getName());
    
    // max search depth for computing hash codes
    private final static int HASHCODE_RECURSION_LEVEL = 15;

    private Molecule mol = null;

    /**
     * Zero means not yet computed. A molecule whose hash really is 0 is rehashed on every call.
     */
    private int hashcode = 0;

    public EqualableMolecule(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMolecule() {
        return mol;
    }

    /**
     * A new searcher is built on each equals call: duplicate search with general aromatization,
     * query atom order kept.
     */
    private SimpleSearcher initPerfectSearcher() {
        MolSearchOptions searchOptions = new MolSearchOptions(SearchConstants.DUPLICATE);
        searchOptions.setKeepQueryOrder(true);
        // ignore stereochemistry
        searchOptions.setStereoSearchType(0);

        return SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL,searchOptions);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EqualableMolecule)) {
            return false;
        }

        EqualableMolecule other = (EqualableMolecule) o;

        // Equality is compared through products only when both sides are reactions. A reaction
        // against a plain molecule falls through to the structure search.
        if (mol instanceof RxnMolecule && other.mol instanceof RxnMolecule) {
            EqualableMoleculeArray molArray = new EqualableMoleculeArray(((RxnMolecule) mol).getProducts());
            EqualableMoleculeArray otherMolArray = new EqualableMoleculeArray(((RxnMolecule) other.mol).getProducts());
            return molArray.equals(otherMolArray);
        } else {

            try {
                SimpleSearcher perfectSearcher = initPerfectSearcher();
                // Ring information is computed on both molecules before they enter the search.
                mol.getSSSR();
                perfectSearcher.setTarget(mol);
                other.mol.getSSSR();
                perfectSearcher.setQuery(other.mol);
                // Equal means the search finds at least one hit of the other molecule in this one.
                return perfectSearcher.findNextHit() != null;
            } catch (SearchException e) {
                logger.log(Level.SEVERE, "Error occured during search.", e);
                // Search errors are logged and count as not equal.
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        if (hashcode == 0) {
            regenHashCode();
        }
        return hashcode;
    }

    private void regenHashCode() {
        // Same split as equals: reactions hash through their products, others through a structural
        // hash of depth HASHCODE_RECURSION_LEVEL.
        if (mol instanceof RxnMolecule) {
            EqualableMoleculeArray ema = new EqualableMoleculeArray(((RxnMolecule) mol).getProducts());
            hashcode = ema.hashCode();
        } else {
            hashcode = new HashCode().getHashCode(mol, HASHCODE_RECURSION_LEVEL);
        }
    }

    @Override
    public String toString() {
        return mol.toFormat("cxsmiles:u");
    }

}
