package beldetia.naming.document.patent;

import beldetia.naming.util.HTTP;

import java.io.IOException;

/**
 * Client of the European Patent Office's Open Patent Services (REST): fetches a document and
 * gives its text without the XML markup.
 */
class OPS {

    static final String BASE_URL = "https://ops.epo.org/3.2/rest-services/";

    private OPS() {
    }

    /**
     * @param path the service path, e.g. "published-data/publication/epodoc/EP1000000/claims"
     * @return the text of the answer, one line for each paragraph
     */
    static String fetch(String path) throws IOException {
        return toText(HTTP.readURL(BASE_URL + path));
    }

    /** The text content of XML: paragraphs end with a line break, markup is dropped. */
    static String toText(String xml) {
        // Order matters: processing instructions go first, then closing paragraph tags become line
        // breaks, and only then is all other markup dropped.
        String s = xml.replaceAll("(?s)<\\?.*?\\?>", "")
                .replaceAll("(?i)</(p|claim-text|heading|description-of-drawings)>", "\n")
                .replaceAll("(?s)<[^>]*>", "");
        // "&amp;" is decoded last, so "&amp;lt;" gives the text "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
