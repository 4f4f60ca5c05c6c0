/*
 * Stores a fixed script of viewer commands as one string and hands it out as an in-memory byte
 * stream. The script loads a PDB file, then alternates "Key value" setting lines with "--" action
 * lines such as wait, rotateAnimated, setVisible, zoomAnimatedTo and shiftAnimated. The
 * one-argument constructor passes that stream straight to the event handler's processLog with
 * true, so building the object runs the demo. The empty constructor does nothing, and callers that
 * take that path must read the script themselves through getInputStream.
 */
package beldetia.marvin.space;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Class for the Animation demo.
 */

public class AnimationDemo {
	
        /**
         * Each command sits on its own line ending in "\n", except the last, which has no trailing
         * newline. Lines without a "--" prefix name a setting key followed by its value, such as a
         * colour, a draw type or a radius. Lines with the prefix name an action followed by
         * numeric arguments. Because the field is static and final, every instance and every
         * stream yields the same sequence. Editing the demo means editing only this string.
         */
        private static final String log =	"MarvinSpace Log File\n\n"
                                        +	"load beldetia/marvin/space/demo/1AID.pdb\n"
                                        +	"MacroMolecule.LineWidth 1\n"
                                        +	"Background.Color #003333\n"
                                        +	"Background.Smooth true\n"
                                        +	"--wait 1500\n"
                                        +	"--rotateAnimated 0 90 0\n"
                                        +	"--rotateAnimated 30 0 0\n"
                                        +	"--setVisible false 0 0 3\n"
                                        +	"--setVisible false 0 0 5\n"
                                        +	"Ligand.DrawType Stick\n"
                                        +	"--wait 0\n"
                                        +	"ShowSecondaryStructure Cartoon\n"
                                        +	"MacroMolecule.ColorType SecondaryStructure\n"
                                        +	"--wait 2000\n"
                                        +	"--wait 1000\n"
                                        +	"--setVisible false 0 0 0\n"
                                        +	"--setVisible false 0 0 1\n"
                                        +	"--setVisible false 0 0 6\n"
                                        +	"--wait 0\n"
                                        +	"--rotateAnimated 0 360 0\n"
                                        +	"Colors.SheetColor #ffff00\n"
                                        +	"Colors.CoilColor #33ff00\n"
                                        +	"--rotateAnimated 0 180 0\n"
                                        +	"Colors.HelixColor #ccffcc\n"
                                        +	"Colors.SheetColor #006600\n"
                                        +	"--rotateAnimated 0 180 0\n"
                                        +	"SecondaryStructure.ColorType Residue\n"
                                        +	"--rotateAnimated 0 360 0\n"
                                        +	"SecondaryStructure.ColorType Chain\n"
                                        +	"--rotateAnimated 0 360 0\n"
                                        +	"SecondaryStructure.ColorType Rainbow\n"
                                        +	"--rotateAnimated 0 360 0\n"
                                        +	"MacroMolecule.ColorType B-factor\n"
                                        +	"SecondaryStructure.ColorType B-factor\n"
                                        +	"--wait 2000\n"
                                        +	"--wait 1000\n"
                                        +	"--setVisible true 0 0 0\n"
                                        +	"--setVisible true 0 0 1\n"
                                        +	"--setVisible true 0 0 6\n"
                                        +	"--setVisible false 0 1 0\n"
                                        +	"--wait 2000\n"
                                        +	"Water.DrawType Ball\n"
                                        +	"Water.BallRadius 0.25\n"
                                        +	"ShowSurface Connolly\n"
                                        +	"Surface.ColorType B-factor\n"
                                        +	"--wait 0\n"
                                        +	"--setVisible false 0 0 0\n"
                                        +	"--setVisible false 0 0 1\n"
                                        +	"--rotateAnimated 0 360 0\n"
                                        +	"--wait 2000\n"
                                        +	"Ligand.DrawType Stick\n"
                                        +	"--zoomAnimatedTo 151 20\n"
                                        +	"--shiftAnimated 0 150 30\n"
                                        +	"Ligand.Hydrogens true\n"
                                        +	"Ligand.StickRadius 0.2\n"
                                        +	"--wait 500\n"
                                        +	"--zoomAnimatedTo 71 50\n"
                                        +	"--shiftAnimated 50 0 25\n"
                                        +	"--rotateAnimated 0 -16 0\n"
                                        +	"--rotateAnimated 16 0 0\n"
                                        +	"--wait 1000\n"
                                        +	"--wait 1000\n"
                                        +	"--setVisible false 0 0 6\n"
                                        +	"--setVisible false 0 0 4\n"
                                        +	"--setVisible false 0 0 2\n"
                                        +	"--setVisible false 0 2 0";

	/**
	 * Empty constructor.
	 * It is used if the class is sent to MSpacecreator being a <code>String</code> or <code>InputStrem</code>
	 */
	public AnimationDemo() {}

	/**
	 * Constructor for animated log file.
	 * @param eventHandler an instance of MSpaceEventHandler
	 */
	public AnimationDemo(MSpaceEventHandler eventHandler) {
		// The demo runs as a side effect of construction, and the stream is built before
		// processLog is called. Because getInputStream creates a new stream on each call,
		// constructing a second instance replays the script from its first line.
		eventHandler.processLog(getInputStream(), true);
	}

	/**
	 * Returns the stream of the animation demo.
	 * @return the stream of the animation demo.
	 */
	public InputStream getInputStream() {
		// getBytes() with no argument encodes using the platform default charset. The script holds
		// only ASCII characters, so any ASCII-compatible default gives the same bytes. Each call
		// wraps a fresh ByteArrayInputStream, so every caller starts reading at offset zero and no
		// read position is shared between callers. Closing a ByteArrayInputStream has no effect,
		// so leaving the stream unclosed releases nothing extra.
		return new ByteArrayInputStream(log.getBytes());
	}
}
