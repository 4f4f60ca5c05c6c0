package beldetia.sss.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.junit.Test;

/**
 * Reaction queries match reactant to reactant and product to product.
 */
public class ReactionSearchTest {

    private static RxnMolecule reaction(String reactant, String product) {
        RxnMolecule r = new RxnMolecule();
        r.addComponent(TestStructures.mol(reactant), RxnMolecule.REACTANTS);
        r.addComponent(TestStructures.mol(product), RxnMolecule.PRODUCTS);
        return r;
    }

    private static boolean matches(Molecule q, Molecule t) throws SearchException {
        beldetia.sss.search.pipeline.SearchSettings s = new beldetia.sss.search.pipeline.SearchSettings(new MolSearchOptions(2));
        s.searchHitMode = beldetia.sss.search.pipeline.SearchSettings.SearchHitMode.HITS;
        BaseMolSearchCore core = new BaseMolSearchCore(s);
        core.setQueryMolStack(new beldetia.sss.search.molstack.MolStack(q));
        core.setTargetMolStack(new beldetia.sss.search.molstack.MolStack(t));
        // True on the first hit; the reaction goes onto the stack whole.
        return core.findNextHit() != null;
    }

    @Test
    public void rolesMustAgree() throws Exception {
        RxnMolecule target = reaction("CCO", "CC=O");
        // C–O lies in the reactant CCO and C=O in the product CC=O, so every component matches
        // within its own role.
        assertTrue(matches(reaction("CO", "C=O"), target));
        // the oxidized form is a product, not a reactant
        assertFalse(matches(reaction("C=O", "CO"), target));
    }
}
