/*
 * Turns one raw query input into a list of records, each pairing a query's source text with either
 * a parsed molecule or a parsed fingerprint, never both. getQueriesWithSource is the only public
 * entry point and picks one of three paths. Null or empty input yields a single record with a null
 * string and an empty molecule. In fingerprint mode the text is split on line breaks and each line
 * is parsed; in structure mode every molecule the importer reads is kept together with the text it
 * grabbed for that record.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.descriptors.InHouseDefaultParser;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.db.TableType;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.Molecule;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Combines the source query of each individual SingleQueryHandler with
 * the parsed query structure or query fingerprint.
 */
public class QueryWithSource {
    private static Logger LOGGER = Logger.getLogger(QueryWithSource.class.getName());

    /**
     * Null only in the record built for null or empty input; otherwise it holds the exact line or
     * grabbed record text the data was parsed from.
     */
    private final String queryString;
    private final Molecule queryMolecule;
    /**
     * Exactly one of queryMolecule and queryFp is non-null, as fixed by the two constructors;
     * consumers test the molecule for null to choose the path.
     */
    private final int[] queryFp;

    // for Query Fingerprints type index
    private QueryWithSource(String queryString, int[] queryFp) {
        this.queryString = queryString;
        this.queryMolecule = null;
        this.queryFp = queryFp;
    }

    // for Query Structures type index
    private QueryWithSource(String queryString, Molecule queryMolecule) {
        this.queryString = queryString;
        this.queryMolecule = queryMolecule;
        this.queryFp = null;
    }

    public String getQueryString() {
        return queryString;
    }

    public Molecule getQueryMolecule() {
        return queryMolecule;
    }

    public int[] getQueryFp() {
        return queryFp;
    }

    public static List<QueryWithSource> getQueriesWithSource(final InputData query,
                boolean isFingerprints, final SearchOptions searchOptions,
                final int tableType) throws Exception {
        // Any one of these four conditions short-circuits the method, so neither the fingerprint
        // check nor SMARTS detection runs for empty input.
        if ((query == null) || query.isNull() || query.isEmpty() ||
                JCartBasicSqlFunctions.isEmptySmiles(query)) {
            // The empty Molecule is non-null, so a consumer that treats a null molecule as
            // fingerprint mode sends this record down the structure path.
            return Lists.newArrayList(new QueryWithSource(null, new Molecule()));
        }
        if (isFingerprints) {
            // 3: similarity search
            if (searchOptions.getSearchType() != 3) {
                throw new IllegalArgumentException(
                    "Only similarity search is supported with the fingerprint index subtype.");
            }
            return extractQueryFingerprints(query.getAsString());
        }
        // Whether the input is read as SMARTS depends on the search options and on whether the
        // table's legacy code equals the query-structures code.
        final boolean isSmartsQuery =
            SearchUtil.isSmartsQuery(searchOptions, tableType == TableType.QUERY_STRUCTURES.getLegacyCode());
        return extractQueryMols(query, isSmartsQuery);
    }

    private static List<QueryWithSource> extractQueryFingerprints(
            String queryFingerprints) throws Exception {
        List<QueryWithSource> queryWithSources = new ArrayList<QueryWithSource>();
        // The delimiters "\r\n" make any run of CR and LF one separator and skip empty lines, so
        // "a\r\n\r\nb" gives the two tokens "a" and "b"; input made only of line breaks gives an
        // empty list.
        StringTokenizer t = new StringTokenizer(queryFingerprints, "\r\n");
        while (t.hasMoreTokens()) {
            final String nextToken = t.nextToken();
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("query fp=" + nextToken);
            }
            QueryWithSource queryWithSource =
                new QueryWithSource(nextToken, getFingerPrint(nextToken));
            queryWithSources.add(queryWithSource);
        }
        return queryWithSources;
    }

    private static int[] getFingerPrint(final String queryFingerprint) throws ParseException {
        // A ParseException on any line propagates, so the caller gets no partial list.
        return InHouseDefaultParser.string2IntArray(queryFingerprint);
    }

    private static List<QueryWithSource> extractQueryMols(
            final InputData queryStructure,
            final boolean isSmartsQuery) throws IOException {
        List<QueryWithSource> queriesWithSource = new ArrayList<QueryWithSource>();
        // The whole input is loaded into memory as bytes before import starts.
        final ByteArrayInputStream bis = new ByteArrayInputStream(queryStructure.getAsByteArray());
        try {
            final MolImporter molimp = new MolImporter(bis);
            try {
                // The query mode is set before the first read so that every molecule in the input
                // is parsed under it.
                molimp.setQueryMode(isSmartsQuery);
                // read returns null at end of input; each molecule is stored with the record text
                // the importer grabbed for it.
                for (Molecule mol = molimp.read(); mol != null;
                        mol = molimp.read()) {
                    final String structure = molimp.getGrabbedMoleculeString();
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.log(Level.FINER, "query=" + structure);
                    }
                    QueryWithSource queryWithSource = new QueryWithSource(structure, mol);
                    queriesWithSource.add(queryWithSource);
                }
            } finally {
                // The nested finally blocks close the importer and then the stream, even when read
                // throws part way through.
                molimp.close();
            }
        } finally {
            bis.close();
        }
        return queriesWithSource;
    }
}
