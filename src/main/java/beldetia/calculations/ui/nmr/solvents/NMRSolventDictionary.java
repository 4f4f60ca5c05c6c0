/*
 * Loads every molecule from a bundled solvent file once, when the class is initialized, and
 * indexes each by its HTML property as the solvent name. Callers get the sorted name list, the
 * stored molecule, or a spectrum computed from that molecule for one nucleus.
 */
package beldetia.calculations.ui.nmr.solvents;

import beldetia.calculations.nmr.NMRCalculator;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NMRSolventDictionary {

	private static final String SOLVENT_PATH = "/beldetia/calculations/ui/nmr/solvents/solvents.mrv";
	private static final Map<String, List<Double>> SOLVENTS_1H = new HashMap<>();
	private static final Map<String, List<Double>> SOLVENTS_13C = new HashMap<>();
	private static final Map<String, Molecule> SOLVENT_MOLS = new HashMap<>();
	private static final List<String> SOLVENT_NAMES = new ArrayList<>();

	/**
	 * Parses a colon-separated property such as "1.5:2.25" into [1.5, 2.25]. A missing or empty
	 * property yields an empty list, and a non-numeric part throws NumberFormatException, which
	 * the initializer does not catch.
	 */
	private static List<Double> getShifts(Molecule molecule, String type) {
		List<Double> result = new ArrayList<>();
		String token = MPropHandler.convertToString(molecule.properties(), type);
		if ((token != null) && !token.isEmpty()) {
			String[] shifts = token.split(":");
			for (String shift : shifts) {
				result.add(Double.parseDouble(shift));
			}
		}
		return result;
	}

	static {
		MolImporter importer = null;
		try {
			importer = new MolImporter(NMRSolventDictionary.class.getResourceAsStream(SOLVENT_PATH));
			Molecule tempMol = null;
			boolean endReached;
			// Reads until read() returns null. A format or I/O error stops the loop but keeps the
			// solvents read so far. A repeated name adds a second list entry, while the maps keep
			// the later molecule.
			for (endReached = (tempMol = importer.read()) == null; !endReached; endReached = (tempMol = importer.read()) == null) {
				final String name = MPropHandler.convertToString(tempMol.properties(), "HTML");
				SOLVENT_NAMES.add(name);
				SOLVENTS_1H.put(name, getShifts(tempMol, "1H"));
				SOLVENTS_13C.put(name, getShifts(tempMol, "13C"));
				SOLVENT_MOLS.put(name, tempMol);
			}
		} catch (MolFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (importer != null) {
				try {
					importer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Collections.sort(SOLVENT_NAMES);
	}

	/**
	 * A new calculator is built on each call for the requested nucleus; an unknown name returns
	 * null.
	 */
	public static NMRSpectrum getSolventSpectrum(final String name, final NMRSpectrum.Nucleus nucleus) {
		final Molecule molecule = SOLVENT_MOLS.get(name);
		if (molecule == null) {
			return null;
		}
		NMRCalculator.Builder builder = new NMRCalculator.Builder();
		builder.setNucleus(nucleus);
		final NMRCalculator calculator = builder.build();
		final NMRSpectrum result = calculator.calculate(molecule);
		result.setName(name);
		return result;
	}

	public static List<String> getSolventNames() {
		// Returns a copy, so callers cannot reorder or change the shared name list.
		return new ArrayList<>(SOLVENT_NAMES);
	}

	public static Molecule getSolvent(String name) {
		return SOLVENT_MOLS.get(name);
	}
}
