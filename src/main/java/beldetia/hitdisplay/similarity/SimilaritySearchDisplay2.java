package beldetia.hitdisplay.similarity;

import beldetia.calculations.clean.Cleaner;
import beldetia.descriptors.DescriptorGenerator;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.descriptors.SimilarityException;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.sss.search.SearchException;
import beldetia.standardizer.Standardizer;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolHandler;

import java.awt.Color;
import java.text.ParseException;

public final class SimilaritySearchDisplay2 {
    private static final double RATIO = 0.5;
    static final int QUERY_HIT_BOND = 4;
    static final int QUERY_NON_HIT_BOND = 3;
    static final int QUERY_HIT_ATOM = 4;
    static final int QUERY_NON_HIT_ATOM = 3;
    private Standardizer standardizer;
    private MolDocOperator tdoc;

    /**
     * Sets the bond set to 1 for bonds in set 0 that have at least one end atom outside atom set 1.
     */
    private void colorBonds( Molecule qcol ) {
        MolBond[] bonds = qcol.getBondArray();
        int bondCount = bonds.length;
        for ( int bondIndex = 0; bondIndex < bondCount; bondIndex++ ) {
            if ( bonds[ bondIndex ].getSetSeq() == 0 ) {
                MolAtom atom1 = bonds[ bondIndex ].getAtom1();
                MolAtom atom2 = bonds[ bondIndex ].getAtom2();
                //to have different set value for only one or two non-hit atoms
                if ( atom1.getSetSeq() != 1 || atom2.getSetSeq() != 1 ) {
                    bonds[ bondIndex ].setSetSeq( 1 );
                }
            }
        }
    }

    /**
     * Returns Tanimoto dissimilarity of chemical fingerprints built from the default table sizes;
     * 0 means identical fingerprints.
     */
    private float getDissimilarityValue( Molecule q, Molecule t ) throws MDGeneratorException, SimilarityException {
        DescriptorGenerator gen = new DescriptorGenerator( "CF" );
        gen.setParameter( "Length", Integer.toString( 32
                                                            * TableTypeConstants.FP_DEFAULT_LENGTH_IN_INTS[ 0 ] ) );
        gen.setParameter( "BondCount", Integer.toString(
                TableTypeConstants.FP_DEFAULT_PATTERN_LENGTH[ 0 ] ) );
        gen.setParameter( "BitCount", Integer.toString(
                TableTypeConstants.FP_DEFAULT_BITS_PER_PATTERN[ 0 ] ) );
        gen.setStandardizer( standardizer );

        gen.generate( q );
        int[] fpQuery = gen.getAsIntArray();
        gen.generate( t );
        int[] fpTarget = gen.getAsIntArray();

        try {
            SimilarityCalculator<int[]> calc =
                    SimilarityCalculatorFactory.create( "Tanimoto" );
            calc.setQueryFingerprint( fpQuery );
            float dissimilarity =
                    calc.getDissimilarity( fpTarget );

            return dissimilarity;
        } catch ( ParseException e ) {
            throw new RuntimeException( "Invalid similarity metric!" );
            //should not happen, the metric is prescribed in this function
        }
    }

    /**
     * Cleans in the given dimension when the coordinates collapse in 2D, or in 3D when dim is 3;
     * an empty molecule throws.
     */
    private void cleanIfNeeded( Molecule m, int dim ) {
        if ( m.getAtomCount() < 1 ) {
            throw new IllegalArgumentException( "The molecule should contain at least one atom" );
        } else {
            // check for false 3D moldata
            BoundingBox2 box = new BoundingBox2( m );
            if ( ( ( dim == 3 ) && box.isDegenerateIn3D() ) || box.isDegenerateIn2D() ) {
                Cleaner.clean( m, dim, "" );
                box = new BoundingBox2( m );
            }
        }
    }

    /**
     * Displays the score of the target as a text on the mol doc.
     *
     * @param options specifies if it has to be displayed, and whether it is a similarity
     *         or a dissimilarity scores
     */
    private void displayValue( HitColoringAndAlignmentOptions options, float dissim ) {

        // Score display mode 1 shows nothing, mode 3 shows similarity as 1 minus dissimilarity,
        // mode 2 shows dissimilarity; any other mode throws.
        if ( options.getSimilarityScoreDisplay() == 1 ) {
            return;
        }
        float value = Float.NaN;
        String type = "SIMILARITY";
        if ( options.getSimilarityScoreDisplay() == 3 ) {
            value = 1 - dissim;
        } else if ( options.getSimilarityScoreDisplay() == 2 ) {
            value = dissim;
            type = "DISSIMILARITY";
        } else {
            throw new IllegalArgumentException( "Type should be either similarity or dissimilarity" );
        }

        tdoc.attachValueAsText( options.isQueryDisplay(), options.isDisplayLabelsAndBoxes(), value, type );
    }

    /**
     * Renumbers the set sequences of the bonds in the match, i.e. QUERY_HIT_BOND for all hit bonds,
     * QUERY_NON_HIT_BOND for all non-hit bonds.
     */
    private void renumberBondSets( Molecule m ) {
        // Expects bond sets of only 0 or 1, as left by colorBonds; any other value throws.
        for ( int i = 0; i < m.getBondCount(); i++ ) {
            MolBond bond = m.getBond( i );
            int seq = bond.getSetSeq();
            int newSeq = -1;
            if ( seq == 0 ) {
                newSeq = QUERY_HIT_BOND;
            } else if ( seq == 1 ) {
                newSeq = QUERY_NON_HIT_BOND;
            } else {
                throw new RuntimeException( "Unexpected bond set value!" );
            }
            bond.setSetSeq( newSeq );
        }
    }

    /**
     * Renumbers the set sequences of the atoms in the match, i.e. QUERY_HIT_ATOM for all hit atoms,
     * QUERY_NON_HIT_ATOM for all non-hit atoms.
     */
    private void renumberAtomSets( Molecule m ) {
        // Atom sets are reversed compared to bonds: set 1 means hit, set 0 means non-hit.
        for ( int i = 0; i < m.getAtomCount(); i++ ) {
            MolAtom atom = m.getAtom( i );
            int seq = atom.getSetSeq();
            int newSeq = -1;
            if ( seq == 1 ) {
                newSeq = QUERY_HIT_ATOM;
            } else if ( seq == 0 ) {
                newSeq = QUERY_NON_HIT_ATOM;
            } else {
                throw new RuntimeException( "Unexpected atom set value!" );
            }
            atom.setSetSeq( newSeq );
        }
    }

    /**
     * Works out the dissimilarity here, then hands off to the overload that takes it.
     */
    public Molecule getTargetWithQuery( final Molecule q,
                                        final Molecule t,
                                        final HitColoringAndAlignmentOptions opts,
                                        Standardizer standardizerToUse )
            throws MDGeneratorException, SearchException, SimilarityException {
        this.standardizer = standardizerToUse;
        float dissim = this.getDissimilarityValue( q, t );

        return this.getTargetWithQuery( q, t, opts, standardizerToUse, dissim );
    }

    public Molecule getTargetWithQuery( final Molecule q,
                                        final Molecule t,
                                        final HitColoringAndAlignmentOptions opts,
                                        Standardizer standardizerToUse,
                                        float dissim )
            throws SearchException, SimilarityException, MDGeneratorException {
        HitColoringAndAlignmentOptions localOpts = (HitColoringAndAlignmentOptions) opts.clone();
        // With coloring off, coloring still runs but all colors are black, so the set numbers
        // later stages rely on are still assigned.
        if ( !localOpts.isColoringEnabled() ) {
            localOpts.setHitColor( Color.BLACK );
            localOpts.setHitHomologyColor( Color.BLACK );
            localOpts.setNonHitColor( Color.BLACK );
            localOpts.setNonHitColor3D( Color.BLACK );
            localOpts.setColoringEnabled( true );
        }

        this.standardizer = standardizerToUse;

        // work on copies so that the input molecules are not modified
        Molecule qcol = q.cloneMoleculeWithDocument();
        Molecule tcol = t.cloneMoleculeWithDocument();

        // if 3D info is not valid clean both molecules
        int dim = 2;
        if ( qcol.getDim() == 3 || tcol.getDim() == 3 ) {
            dim = 3;
        }
        cleanIfNeeded( qcol, dim );
        cleanIfNeeded( tcol, dim );

        // getting the match
        SimilarityStandardizer standardQ = new SimilarityStandardizer( qcol, standardizer );
        SimilarityStandardizer standardT = new SimilarityStandardizer( tcol, standardizer );

        Match match = null;
        SimilarityMatchCalculator mapper = null;
        // Substructure search is tried only when the fingerprints are identical; otherwise, or
        // when it finds nothing, the next fallbacks run.
        if ( dissim == 0.0F ) {
            mapper = new SSSMatchCalculator( standardQ, standardT );
            match = mapper.run();
        }

        boolean isQueryAndTargetSwitchedInMatch = false;

        if ( match == null ) {
            // the target may be a substructure of the query: search with the roles switched
            if ( getDissimilarityValue( standardT.getStandardMol(), standardQ.getStandardMol() ) == 0.0F ) {
                mapper = new SSSMatchCalculator( standardT, standardQ );
                match = mapper.run();

                isQueryAndTargetSwitchedInMatch = true;
            }
        }

        if ( match == null ) {
            // Maximum common substructure is the last fallback when neither molecule is a
            // substructure of the other.
            mapper = new McsMatchCalculator( standardQ, standardT );
            match = mapper.run();
        }

        // here the target is aligned onto the original query, or the query onto the target
        // when the roles were switched in the match
        if ( localOpts.getAlignmentMode() == 1 ) {
            if ( !isQueryAndTargetSwitchedInMatch ) {
                new MolHandler( qcol ).align( tcol, match.getQueryToTargetMap() );
            } else {
                new MolHandler( tcol ).align( qcol, match.getQueryToTargetMap() );
            }
        }

        // here colors are added to the original target and the original query;
        // should color AFTER align, because it changes coordinates of the mols
        if ( localOpts.isColoringEnabled() ) {
            Molecule coloredQuerySide = HitDisplayUtil.colorHit( match.getSubstructureQuery(), match.getQuery(), match.getMatchingToQueryMap(), localOpts );
            Molecule coloredTargetSide = HitDisplayUtil.colorHit( match.getSubstructureTarget(), match.getTarget(), match.getMatchingToTargetMap(), localOpts );
            // When the roles were switched, the two colored sides are swapped back so qcol holds
            // the query again.
            qcol = !isQueryAndTargetSwitchedInMatch ? coloredQuerySide : coloredTargetSide;
            tcol = !isQueryAndTargetSwitchedInMatch ? coloredTargetSide : coloredQuerySide;
            colorBonds( qcol );
            colorBonds( tcol );
        }

        tdoc = new MolDocOperator( tcol );
        if ( localOpts.isDisplayLabelsAndBoxes() ) {
            tdoc.drawLabelAndBox( "Target" );
        }
        displayValue( localOpts, dissim );

        if ( localOpts.isQueryDisplay() ) {
            //query has to be shrinked not to overlap with target

            CTransform3D transform = new CTransform3D();
            // Example: RATIO 0.5 halves the query's coordinates, and the same ratio scales its
            // fonts later.
            transform.setScale( RATIO );
            qcol.transform( transform );
            MolDocOperator qdoc = new MolDocOperator( qcol );

            if ( localOpts.isDisplayLabelsAndBoxes() ) {
                qdoc.drawLabelAndBox( "Query" );
            }

            MolDocOperator.alignMolecule( qdoc, tdoc );
            // Renumbering must follow colorBonds, since it accepts only sets 0 and 1 and throws on
            // any other value.
            renumberAtomSets( qcol );
            renumberBondSets( qcol );

            fuseMolecules( tcol, qcol );
            tdoc.setColors( localOpts.getHitColor().getRGB(), localOpts.getNonHitColor().getRGB() );
            tdoc.resizeSmallQueryFonts( RATIO );
        }
        return tcol;
    }

    /**
     * Copies the document objects of <code>qcol</code> (except the first one) into the
     * document of <code>tcol</code>, then fuses <code>qcol</code> into <code>tcol</code>.
     *
     * @param tcol molecule receiving the atoms, bonds and document objects
     * @param qcol molecule being fused
     */
    private void fuseMolecules( Molecule tcol, Molecule qcol ) {
        MDocument tdoc = tcol.getDocument();
        MDocument qdoc = qcol.getDocument();
        // Document object 0 is skipped; the rest are copied from last to first before the atoms
        // are fused.
        for ( int docIndex = qdoc.getObjectCount() - 1; docIndex > 0; docIndex-- ) {
            tdoc.addObject( qdoc.getObject( docIndex ) );
        }
        tcol.fuse( qcol );
    }
}
