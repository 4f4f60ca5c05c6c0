/*
 * Polyline tool: a LineSM in polyline mode with a fresh MPolyline template, so clicks keep
 * extending one polyline until a double-click. It adds only a version byte to serialization.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.graphics.MPolyline;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PolylineSM extends LineSM
{
	private static final long serialVersionUID = 4787981184558760404L;

	public PolylineSM(MolEditor editor, ToolOwner owner)
	{
		super(editor, owner, new MPolyline(), true);
	}

	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeByte(0); // stream version
	}

	private void readObject(ObjectInputStream ois) throws IOException
	{
		int version = ois.readByte();
		// Versions above 0 are rejected; nothing else is read here.
		if (version > 0) throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
	}
}
