/*
 * Tool whose payload is one MObject, given at construction and never null. getMol hands out a new
 * Molecule whose fresh MDocument holds object.clone() rather than the held instance. All four
 * mouse handlers do nothing and report no change. Because the field is transient, writeObject and
 * readObject serialize it themselves behind a one-byte format version.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A tool to handle MObjects.
 */
public class MObjectSM extends SketchMode {

    private static final long serialVersionUID = 8408081115999010988L;
    /**
     * Excluded from default serialization; writeObject and readObject handle it.
     */
    private transient MObject object;

    public MObjectSM(MolEditor e, ToolOwner owner, MObject mobject) {
        super(e, owner);

        // Null is rejected here, so later code dereferences object without checks.
        if (mobject == null) {
            throw new NullPointerException("MObjectSM cannot be constructed with a null MObject");
        }
        object = mobject;
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[] {
                Collectors.atomCollector(),
                Collectors.bondCollector(),
                Collectors.mPointCollector(),
                Collectors.mObjectCollector(),
        };
    }
    
    
    /**
     * return a cloned molecule containing the MObject
     */
    @Override
    public Molecule getMol() {
        // Each call builds a new Molecule and MDocument; the document constructed on m receives
        // the clone, and m is returned.
        Molecule m = new Molecule();
        MDocument doc = new MDocument(m);
        doc.addObject(object.clone());
        return m;
    }

    @Override
    public boolean canPointToMObject() {
        return true;
    }

    @Override
    public boolean canPointToAtom() {
        return true;
    }

    @Override
    public boolean canPointToBond() {
        return true;
    }

    @Override
    public boolean canPointToSgroup() {
        return true;
    }

    @Override
    public boolean containedObjectEquals(EditorTool o) {
        if (o != null && o instanceof MObjectSM) {
            MObjectSM mso = (MObjectSM) o;
            // Identity comparison: two tools holding equal but distinct MObjects are not equal.
            return mso.object == object;
        } else {
            return false;
        }
    }

    public MObject getMObject() {
        return object;
    }

    @Override
    public int buttonDown(boolean dblClk, int modiff, MouseEvent ev) {
        return 0;
    }

    @Override
    public int buttonUp(int modiff, boolean doHist, MouseEvent ev) {
        return 0;
    }

    @Override
    public boolean pointerMove(int modiff, MouseEvent ev) {
        return false;
    }

    @Override
    public boolean pointerDrag(int modiff, MouseEvent ev) {
        return false;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Format version 0 is written before the object; readObject rejects any larger value with
        // an IOException.
        byte version = 0;
        oos.writeByte(version);
        oos.writeObject(object);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException(
                        "Cannot deserialize sketcher object with future version (" + version + ")");
        }
        object = (MObject) ois.readObject();
    }
}
