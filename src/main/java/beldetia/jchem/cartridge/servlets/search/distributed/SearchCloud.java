/*
 * Holds a static, process-wide list of remote nodes and sends administrative calls to each in
 * turn. The list grows from a node list file kept next to the cartridge config file, and
 * changeNodeConfig can replace one entry by host:port. It is exposed as unmodifiable views typed
 * as admin, search or indexing nodes. Fan-out methods visit nodes in list order, and the first
 * RemoteException stops the loop, so later nodes are not reached.
 */
package beldetia.jchem.cartridge.servlets.search.distributed;

import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.distributed.AdminNode;
import beldetia.jchem.db.distributed.SearchDistributionException;
import beldetia.jchem.db.distributed.SearchNode;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The complete set of search service nodes.
 */
public abstract class SearchCloud {
    /**
     * Starts empty; refreshNodeList only adds and changeNodeConfig only replaces, so no method
     * here removes a node.
     */
    private static List<SearchAndIndexingNode> nodes = new ArrayList<SearchAndIndexingNode>();

    /**
     * Adds the search nodes of the node list file that are not known yet.
     */
    public static void refreshNodeList() throws SearchDistributionException {
        try {
            final List<String> nodeConfigList = readList();
            for (final SearchNode n : nodes) {
                // Known host ports are removed from the configured list so only new entries
                // remain: file lines a, b, c with node b already known add nodes for a and c.
                nodeConfigList.remove(n.getHostPort());
            }
            for (final String hostPort : nodeConfigList) {
                nodes.add(new SearchAndIndexingNodeRmi(hostPort));
            }
        } catch (Exception e) {
            // Every failure is wrapped, including the IllegalArgumentException thrown for a
            // missing property or a missing file.
            throw new SearchDistributionException("Error while refreshing node list", e);
        }
    }

    /**
     * Reads the file specified by the search.node.list.file configuration
     * property and splits it into lines (= list items).
     */
    private static List<String> readList() throws IOException {
        final List<String> l = new ArrayList<String>();
        BufferedReader br = new BufferedReader(new FileReader(getNodeListFile()));
        try {
            // Lines are kept exactly as read, with no trimming and no skipping.
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                l.add(line);
            }
        } finally {
            br.close();
        }
        return l;
    }
    private static File getNodeListFile() throws IOException {
        final String searchNodeListConfigValue =
            JccConfig.getInstance().getProperty("search.node.list.file");
        if (searchNodeListConfigValue == null) {
            throw new IllegalArgumentException("No node list given");
        }
        // The path is resolved against the directory of the file named by the system property: a
        // config file /opt/jcc/jcc.properties and a value nodes.txt give /opt/jcc/nodes.txt.
        final File f = new File(
            new File(System.getProperty("beldetia.jchem.cartridge.config.file")).getParent() +
            File.separator + searchNodeListConfigValue);
        if (!f.exists()) {
            throw new IllegalArgumentException("Node list file doesn't exist: " + f.getCanonicalPath());
        }
        return f;
    }

    public static List<? extends AdminNode> getAdminNodes() {
        // The same list is returned under three element types; the views are read-only but reflect
        // later additions and replacements.
        return Collections.unmodifiableList(nodes);
    }

    public static List<? extends SearchNode> getSearchNodes() {
        return Collections.unmodifiableList(nodes);
    }

    public static List<? extends IndexingNode> getIndexingNodes() {
        return Collections.unmodifiableList(nodes);
    }

    /**
     * Changes the config of a search node.
     */
    public static void changeNodeConfig(
            final String oldNodeConfig, final String newNodeConfig) {
        // Stays -1 unless an exact host:port match is found; the first match wins.
        int oldNodeIndex = -1;
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getHostPort().equals(oldNodeConfig)) {
                oldNodeIndex = i;
                break;
            }
        }
        if (oldNodeIndex == -1) {
            throw new IllegalArgumentException("Unknown node: " + oldNodeConfig);
        }
        final SearchAndIndexingNode newSearchNode = new SearchAndIndexingNodeRmi(newNodeConfig);
        // The node is replaced at the same index, so list order is kept and the old node object is
        // dropped.
        nodes.set(oldNodeIndex, newSearchNode);
    }

    /**
     * Sets the current user's password for all nodes.
     */
    public static void setPassword(final UserInfo userInfo) throws RemoteException {
        for (SearchNode node : nodes) {
            node.setPassword(userInfo);
        }
    }

    /**
     * Purges the cache of the given user (or all users) on every node.
     */
    public static void purgeCache(String userName, boolean all)
            throws RemoteException {
        for (SearchNode node : nodes) {
            node.getNodeAdmin().purgeCache(userName, all);
        }
    }

    /**
     * Sets the database login credentials on every node.
     */
    public static void setUserPassword(String login, String password)
            throws RemoteException {
        for (SearchNode node : nodes) {
            node.getNodeAdmin().setUserPassword(login, password);
        }
    }

    /**
     * Removes database login credentials.
     */
    public static void removeUserPassword() throws RemoteException {
        for (SearchNode node : nodes) {
            node.getNodeAdmin().removeUserPassword();
        }
    }

    public static List<GlobalMemoryInfo> getGlobalMemoryInfo() throws RemoteException {
        final List<GlobalMemoryInfo> gmiList = new ArrayList<GlobalMemoryInfo>();
        for (SearchNode node : nodes) {
            final GlobalMemoryInfo gmi = node.getNodeAdmin().getGlobalMemoryInfo();
            // Each result is tagged with its node's host:port before it is collected.
            gmi.node = node.getHostPort();
            gmiList.add(gmi);
        }
        return gmiList;
    }

    public static String getThreadDump() throws RemoteException {
        final StringBuilder sb = new StringBuilder();
        for (SearchNode node : nodes) {
            // A header and then the node's dump are appended for each node, with no separator
            // added between nodes.
            sb.append("Thread dump on node: " + node);
            sb.append(node.getNodeAdmin().threadDump());
        }
        return sb.toString();
    }
}
