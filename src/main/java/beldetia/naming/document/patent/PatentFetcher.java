/*
 * Fetches a patent's full text from OPS by requesting its description and its claims under the
 * EPODOC form of the number, then joins the two responses with nothing between them. main does
 * this for the number given as the first argument and prints the result.
 */
package beldetia.naming.document.patent;

import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.util.logging.Logger;

/**
 *
 * Takes care of fetching the full text of patents.
 */
public class PatentFetcher {

    public static String fetch(PatentNumber patentNumber) throws IOException {
        logger.finer("Fetching text for patent " + patentNumber);

        String description = OPS.fetch("published-data/publication/epodoc/" + patentNumber.getEPODOC() + "/description");
        String claims = OPS.fetch("published-data/publication/epodoc/" + patentNumber.getEPODOC() + "/claims");
        String fullPatent = combine(description, claims);

        return fullPatent;
    }

    private static String combine(String description, String claims) {
        return description + claims;
    }


    /**
     * Expects at least one argument. args[0] is parsed as the patent number.
     */
    public static void main(String[] args) throws IOException {
        PatentNumber pn = new PatentNumber(args[0]);
        String contents = fetch(pn);
        System.out.println(contents);
    }


    private final static Logger logger = LoggingUtil.getLogger(PatentFetcher.class);
}
