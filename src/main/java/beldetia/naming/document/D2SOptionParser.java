/*
 * Turns a comma-separated option string into a D2S.Options object. It starts from the constructor
 * defaults and applies each option in order, so a later option overrides an earlier one:
 * "osr,-osra" switches Imago, OSRA and Clide on, then turns OSRA off again. Options that match
 * none of the D2S keywords are handed to NameImport for the nested n2s options. Anything still
 * unmatched either aborts parsing or is logged, depending on whether "ignoreunknownoptions" came
 * earlier in the string.
 */
package beldetia.naming.document;

import beldetia.marvin.io.formats.name.NameImport;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.document.osr.MockOSR;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Logger;

public class D2SOptionParser {

    
    @SuppressWarnings("serial")
    public static class UnknownOptionException extends Exception {

        public UnknownOptionException(String option) {
            super("Unknown option: " + option);
        }
        
    }

    /**
     * Returns fresh defaults for a null or empty string. Malformed numbers fail in different ways
     * depending on the option: a raw NumberFormatException, a RuntimeException with context, or
     * only a warning for timeout.
     */
    public static D2S.Options parseOptions(String options) throws UnknownOptionException {
        D2S.Options res = new D2S.Options();
        if (options == null || options.length() == 0) {
            return res;
        }
        {
            boolean ignoreUnknownOptions = false;
            // The ignore flag is local to this call and applies only to options after it, because
            // each option is checked as it is reached: "foo,ignoreunknownoptions" throws on foo,
            // but "ignoreunknownoptions,foo" only logs it.
            String[] opts = TextUtils.split(options, ',');
            for (String opt:opts) {
                if (opt.length() == 0) {
                    continue;
                }
                // The original spelling is kept for messages and for the case-sensitive values of
                // ignore=@, dir= and the n2s options; all keyword matching uses the lower-cased
                // copy.
                opt = opt.trim();
                String originalOption = opt;
                opt = opt.toLowerCase();
                boolean negative = false;
                boolean strictlyPositive = false;
                // A leading "-" negates the option and a leading "+" marks it strictly positive;
                // no prefix means positive. Among the D2S keywords, only "ocr" treats "+"
                // differently from no prefix.
                if (opt.startsWith("-")) {
                    negative = true;
                    opt = opt.substring(1);
                } else if (opt.startsWith("+")) {
                    opt = opt.substring(1);
                    strictlyPositive = true;
                }
                // enableCAS changes the shared n2sOptions object and returns the same Options
                // instance, so reassigning res changes nothing.
                if (opt.equals("cas")) {
                    res = res.enableCAS(!negative);
                } else if (opt.startsWith("smiles")) {
                    res.enableSmiles = !negative;
                } else if (opt.equals("strictstructureformats")) {
                    res.strictStructureFormats = !negative;
                } else if (opt.equals("noparabreak")) {
                    res.noParaBreak = !negative;
                } else if (opt.startsWith("inchi")) {
                    res.enableInChI = !negative;
                } else if (opt.equals("osr")) {
                    // The combined "osr" switch sets all three recognizers explicitly to On or Off
                    // and never restores Default.
                    D2S.Options.OnOffDefault value = negative ? D2S.Options.OnOffDefault.Off : D2S.Options.OnOffDefault.On;
                    res.enableImago = value;
                    res.enableOSRA = value;
                    res.enableClide = value;
                } else if (opt.equals("clide")) {
                    res.enableClide = negative ? D2S.Options.OnOffDefault.Off : D2S.Options.OnOffDefault.On;
                } else if (opt.startsWith("clidetimeout=")) {
                    String param = opt.substring("clidetimeout=".length());
                    res.clideTimeout = Integer.parseInt(param);
                } else if (opt.equals("osra")) {
                    res.enableOSRA = negative ? D2S.Options.OnOffDefault.Off : D2S.Options.OnOffDefault.On;
                } else if (opt.startsWith("osratimeout=")) {
                    String param = opt.substring("osratimeout=".length());
                    res.osraTimeout = Integer.parseInt(param);
                } else if (opt.equals("internalosra")) {
                    res.enableInternalOSRA = !negative;
                } else if (opt.equals("imago")) {
                    res.enableImago = negative ? D2S.Options.OnOffDefault.Off : D2S.Options.OnOffDefault.On;
                } else if (opt.equals("mockosr")) { // only for unit tests
                    res.enableMockOSR = MockOSR.DesiredResult.One;
                } else if (opt.equals("mockosr=null")) {
                    res.enableMockOSR = MockOSR.DesiredResult.Null;
                } else if (opt.startsWith("imagotimeout=")) {
                    String param = opt.substring("imagotimeout=".length());
                    res.imagoTimeout = Integer.parseInt(param);
                } else if (opt.equals("ocr")) {
                    res.enableOCR = !negative;
                    // "+ocr" enables OCR and also applies the ocr-only settings; a plain "ocr"
                    // only enables OCR.
                    if (strictlyPositive) {
                        D2SOptionParser.ocrOnly(res);
                    }
                } else if (opt.equals("ocronly")) {
                    D2SOptionParser.ocrOnly(res);
                } else if (opt.equals("osrrendered")) {
                    res.runOsrOnRenderedPDF = !negative;
                } else if (opt.startsWith("confidence=")) {
                    String c = opt.substring("confidence=".length());
                    double d = Double.parseDouble(c);
                    res.confidence = d;
                } else if (opt.equals("filterosr")) {
                    res.filterOSR = !negative;
                } else if (opt.startsWith("osrresolution=")) {
                    String r = opt.substring("osrresolution=".length());
                    res.osrResolution = Integer.parseInt(r);
                } else if (opt.equals("text")) {
                    res.enableText = !negative;
                } else if (opt.equals("ole")) {
                    res.enableOle = !negative;
                } else if (opt.equals("acronyms")) {
                    res.enableAcronyms = !negative;
                } else if (opt.equals("vernacular")) {
                    res.enableVernacular = !negative;
                } else if (opt.equals("substrates")) {
                    res.enableSubstrates = !negative;
                } else if (opt.startsWith("ignore=")) {
                    // The list is created on first use and shared by later ignore= options, so
                    // several of them add up instead of replacing each other.
                    String ignoreList = opt.substring("ignore=".length());
                    if (res.ignoreList == null) {
                        res.ignoreList = new HashSet<String>();
                    }
                    if (ignoreList.startsWith("@")) {
                        try {
                            // The file path is cut from the original option so its case is kept.
                            // Counting from the end also skips any "-" or "+" prefix. For example,
                            // "ignore=@Words.txt" has length 17 and "@words.txt" has length 10, so
                            // 17 - 10 + 1 = 8, which gives "Words.txt".
                            for (String line:IO.readLines(new File(originalOption.substring(originalOption.length() - ignoreList.length() + 1)))) {
                                res.ignoreList.add(line);
                            }
                        } catch (IOException e) {
                            // On a read failure the option does not fail; the warning is logged
                            // and the list keeps whatever it already held.
                            logger.warning(e.toString());
                        }
                    } else {
                        // Inline entries are lower-cased because they come from the lower-cased
                        // option, while lines read from a file are added exactly as written.
                        String[] toIgnore = TextUtils.split(ignoreList, ';');
                        res.ignoreList.addAll(Arrays.asList(toIgnore));
                    }
                } else if (opt.equals("ignoreadjacent")) {
                    res.ignoreAdjacent = true;
                } else if (opt.equals("mergeadjacent")) {
                    res.mergeAdjacent = true;
                } else if (opt.startsWith("contextradius=")) {
                    String val = opt.substring("contextradius=".length());
                    res.contextRadius = parseNumber(val, "context radius", originalOption);
                } else if (opt.equals("contextindex")) {
                    res.contextIndex = !negative;
                } else if (opt.startsWith("content-type=")) {
                    String val = opt.substring("content-type=".length());
                        res.contentType = val;
                } else if (opt.equals("metadata")) {
                    res.metadata = !negative;
                } else if (opt.equals("metadatamol")) {
                    res.metadataMol = !negative;
                } else if (opt.startsWith("timeout=")) {
                    String val = opt.substring("timeout=".length());
                    // An invalid timeout is reported to stderr and the log, and the previous value
                    // is kept, unlike the other numeric options, which throw.
                    try {
                        int length = Integer.parseInt(val);
                        res.timeout = length;
                    } catch (NumberFormatException e) {
                        String message = "Invalid timeout length: " + val;
                        System.err.println(message);
                        logger.warning(message);
                    }
                } else if (opt.startsWith("insidetag=")) {
                    // "insideTag=" has the same length as "insidetag=", so the tag name after it
                    // is cut out correctly; it is already lower-cased.
                    String tag = opt.substring("insideTag=".length());
                    res.insideTag(tag);
                } else if (opt.startsWith("startpage=")) {
                    String pageStr = opt.substring("startpage=".length());
                    int page = parsePage(pageStr, originalOption);
                    res.setStartPage(page);
                } else if (opt.startsWith("endpage=")) {
                    String pageStr = opt.substring("endpage=".length());
                    int page = parsePage(pageStr, originalOption);
                    res.setEndPage(page);
                } else if (opt.startsWith("page=")) {
                    String pageStr = opt.substring("page=".length());
                    int page = parsePage(pageStr, originalOption);
                    res.setStartPage(page);
                    res.setEndPage(page);
                } else if (opt.equals("pdfboxcharpos")) {
                    res.pdfboxCharPos = !negative;
                } else if (opt.equals("documentannotator")) {
                    res.documentAnnotator = !negative;
                } else if (opt.equals("pdf2html")) {
                    res.pdf2htmlEx = !negative;
                } else if (opt.startsWith("dir=")) {
                    // The directory path is cut from the original option so its case is kept.
                    File dir = new File(originalOption.substring("dir=".length()));
                    res.directory = dir;
                } else if (opt.equals("keepimages")) {
                    res.keepImages = !negative;
                } else if (opt.equals("discover")) {
                    res.discover = !negative;
                } else if (opt.equals("patentnumber")) {
                    res.resolvePatentNumbers = !negative;
                } else if (!NameImport.applyOption(originalOption, res.n2sOptions)) {

                    // make sure all options are really recognized
                    if (opt.equals("ignoreunknownoptions")) {
                        ignoreUnknownOptions = !negative;
                    } else if (!ignoreUnknownOptions) {
                        throw new UnknownOptionException(originalOption);
                    } else {
                        // ignore
                        logger.warning("Ignoring unknown option: " + originalOption);
                    }
                }
                
            }
        }
        return res;
    }

    /**
     * Disables OLE and all three image recognizers and sets the ocrOnly flag, but does not itself
     * enable OCR. Because it runs at the position of its option, a later "osra" turns OSRA back
     * on.
     */
    private static void ocrOnly(D2S.Options res) {
        res.ocrOnly = true;
        res.enableOle = false;
        D2S.Options.OnOffDefault ood = D2S.Options.OnOffDefault.Off;
        res.enableImago = ood;
        res.enableClide = ood;
        res.enableOSRA = ood;
    }

    private static int parsePage(String pageStr, String originalOption) {
        return parseNumber(pageStr, "page number", originalOption);
    }

    /**
     * Adds the option type and the original option text to the error message; parsePage and
     * contextradius parsing use it.
     */
    private static int parseNumber(String str, String type, String originalOption) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Invalid " + type + ": " + str + " in option " + originalOption);
        }        
    }
    
    private static final Logger logger = LoggingUtil.getLogger(D2SOptionParser.class);
}
