package beldetia.marvin.common.swing;

import static org.junit.Assert.assertEquals;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JPanel;

import org.junit.Test;

public class DnDTest {

    static int drops;

    static class CountingHandler implements DnDHandler {
        public void setDnD(DnD dnd) {}
        public void dragGestureRecognized(DragGestureEvent e) {}
        public void dragOver(DropTargetDragEvent e) {}
        public void drop(DropTargetDropEvent e) { drops++; }
        public void dragDropEnd(DragSourceDropEvent e) {}
    }

    @Test
    public void deserializedDnDPassesDropToItsHandler() throws Exception {
        DnD dnd = new DnD(new CountingHandler(), new JPanel(), null, null, DnD.DROP, null, 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(dnd);
        }
        DnD copy = (DnD) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        drops = 0;
        copy.drop(null);
        assertEquals(1, drops);
    }
}
