package beldetia.jchem.version;

import beldetia.jchem.db.RegenerationChecker;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility functions to get version-related information from the regeneration config file
 */
public class RegenConfigUtil {
    /**
     * Gets the latest table version based on regeneration-config.xml
     *
     * @param regenxmlPath Path to the regeneration-config.xml file, or null for the default one.
     * @return the latest version of a jchem table = the highest version tag id in the regeneration-config.xml file
     */
    public static TableVersion getLatestVersionFromXML(String regenxmlPath) {

        Document xml = RegenerationChecker.getXml(regenxmlPath);

        // Starting from version "0" means a file with no version tags yields "0", and any tag
        // whose id compares higher replaces it.
        TableVersion latestVersion = new TableVersion("0");

        Element root = xml.getDocumentElement();

        // getElementsByTagName searches all descendants, so version tags at any depth count, not
        // just direct children of the root.
        NodeList versionNodes = root.getElementsByTagName("version");

        for (int nodeInd = 0; nodeInd < versionNodes.getLength(); nodeInd++) {
            Element version = (Element) versionNodes.item(nodeInd);
            String versionId = version.getAttribute("id");
            TableVersion nodeVersion = new TableVersion(versionId);
            // Only a strictly greater id wins, so duplicate ids keep the first one seen.
            if (nodeVersion.compareTo(latestVersion) > 0) {
                latestVersion = nodeVersion;
            }
        }
        return latestVersion;
    }
}
