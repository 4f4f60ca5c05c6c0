/*
 * Holds a registry host and port, either given directly or parsed from a "host:port" string, and
 * prints them back in that same form.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.client;

/**
 * Hostname and port of the RMI registry
 */
public class RmiServerDesc {
    
    public static final String MASTERPROPERTY_KEY = "rmi.server";
    
    public String host = "localhost";
    public int port = 1099;
    
    public RmiServerDesc(String host, int port) {
        this.host = host;
        this.port = port;
    }
    
    /**
     * Text after the first colon is the port: "srv" and "srv:" keep the default 1099, "srv:2000"
     * sets 2000, and a non-numeric port throws NumberFormatException.
     */
    public RmiServerDesc(String connectString) {
        int colonPos = connectString.indexOf(':');
        if (colonPos == -1) {
            host = connectString;
        } else {
            host = connectString.substring(0, colonPos);
            String portStr = connectString.substring(colonPos + 1);
            if (portStr.length() > 0) {
                port = Integer.parseInt(portStr);
            }
        }
    }
    
    @Override
    public String toString() {
        return host + ":" + port;
    }
    
}
