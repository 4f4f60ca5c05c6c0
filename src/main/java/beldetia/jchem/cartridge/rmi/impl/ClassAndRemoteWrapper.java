/*
 * Pairs a server implementation class with the remote object made from it; the remote object
 * starts unset unless one is given, and can be set later so that one instance is reused.
 */
package beldetia.jchem.cartridge.rmi.impl;

import java.rmi.Remote;

public class ClassAndRemoteWrapper {
    private Class<?> classObj;
    private Remote remoteObj;

    public ClassAndRemoteWrapper(Class<?> objClass) {
        this.classObj = objClass;
    }
    public ClassAndRemoteWrapper(Class<?> objClass, Remote objRemote) {
        this.classObj = objClass;
        this.remoteObj = objRemote;
    }

    public Class<?> getClassObj() {
        return classObj;
    }

    public Remote getRemoteObj() {
        return remoteObj;
    }

    public void setRemoteObj(Remote remoteObj) {
        this.remoteObj = remoteObj;
    }

    @Override
    public String toString() {
        return "ClassWithRemote [classObj=" + classObj + ", remoteObj=" + remoteObj + "]";
    }
}
