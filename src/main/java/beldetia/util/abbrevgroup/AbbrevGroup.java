/*
 * Holds one abbreviation group, built either from a tab-separated text line or from a ready
 * molecule, and hands out copies of its molecule on request. A group built from a line keeps the
 * raw text and parses it only when getMolecule is first called. The parsed result is cached behind
 * a soft reference, so it is parsed again if that reference is cleared. A group built from a
 * molecule keeps a hard reference to it instead. Equality rests on the dimension, the held
 * molecule's identity and the raw text; the two names take no part.
 */
package beldetia.util.abbrevgroup;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to represent an abbreviation or the other ion for a counter-ion
 */
public class AbbrevGroup {
	private String priorName;
	private String otherName;
	private String original;

	private SoftReference<Molecule> molRef;
	private int dimension;
	private Molecule hardReferencedMolecule = null;

	/**
	 * Captures the value after leftName= or leftname= up to the next tab, newline or end; the
	 * surrounding .* lets matches() accept the whole line.
	 */
	private static final Pattern LEFT_NAME_PATTERN = Pattern
			.compile(".*(?<=left[nN]ame=)([^\t]*)(?=(?:\t|\n|\r|$)).*");
	private static final Pattern RIGHT_NAME_PATTERN = Pattern
			.compile(".*(?<=right[nN]ame=)([^\t]*)(?=(?:\t|\n|\r|$)).*");

	public AbbrevGroup(String line, int dim) {
		
		original = line;
		molRef = null;
		
		dimension = dim;

		priorName = original.split("\t")[0];

		// A leftName field wins over a rightName one; for "Me\tleftName=CH3" priorName is "Me" and
		// otherName "CH3". With neither field, otherName stays null.
		Matcher m = LEFT_NAME_PATTERN.matcher(original);
		if (m.matches() && m.groupCount() > 0) {
			otherName = m.group(1);
		} else {
			m = RIGHT_NAME_PATTERN.matcher(original);
			if (m.matches() && m.groupCount() > 0) {
				otherName = m.group(1);
			} else {
				otherName = null;
			}
		}
	}
	
	public AbbrevGroup(String name, Molecule mol, int dim) {
		
		priorName = name;
		otherName = null;
		// With a non-null molecule, getMolecule answers from it and never parses this empty text.
		original = "";
		
		dimension = dim;
		hardReferencedMolecule = mol;
		
	}

	public Molecule getMolecule() {
		// Each molecule returned is a clone, so callers may change it without touching the held or
		// cached copy.
		if (hardReferencedMolecule != null) {
			return hardReferencedMolecule.clone();
		}
		// A cleared soft reference is dropped so the text is parsed again below.
		if (molRef != null && molRef.get() == null) {
			molRef = null;
		}
		if (molRef != null) {
			return molRef.get().clone();
		}

		try {
			MolImporter importer = new MolImporter(new ByteArrayInputStream(
					original.getBytes()), "abbrevgroup");
			try {
				Molecule mol = importer.read();
				// Cleaning brings the parsed molecule to the requested dimension before caching,
				// so later calls skip both the parse and the clean.
				if (mol.getDim() != dimension) {
					Cleaner.clean(mol, dimension, null);
				}
				molRef = new SoftReference<Molecule>(mol);
				return mol.clone();
			} finally {
				importer.close();
			}
		} catch (IOException e) {
			// A read failure is printed and reported as null, so callers must handle a null
			// molecule.
			e.printStackTrace();
			return null;
		}
	}
	
	public String getPriorName() {
		return priorName;
	}
	
	public String getOtherName() {
		return otherName;
	}
	
	public String getOriginalStringRepresentation() {
		return original;
	}
	
	public int getDimension() {
		return dimension;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + dimension;
		result = prime * result + ((hardReferencedMolecule == null) ? 0 : hardReferencedMolecule.hashCode());
		result = prime * result + ((original == null) ? 0 : original.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbbrevGroup other = (AbbrevGroup) obj;
		if (dimension != other.dimension)
			return false;
		// The held molecule is compared by identity, so groups built from equal but separate
		// molecules are unequal.
		if (hardReferencedMolecule == null) {
			if (other.hardReferencedMolecule != null)
				return false;
		} else if (hardReferencedMolecule != other.hardReferencedMolecule)
			return false;
		if (original == null) {
			if (other.original != null)
				return false;
		} else if (!original.equals(other.original))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("original:\t"+original+System.getProperty("line.separator"));
		sb.append("otherName:\t"+otherName+System.getProperty("line.separator"));
		sb.append("priorName:\t"+priorName+System.getProperty("line.separator"));
		sb.append("dim:\t"+dimension);
		return sb.toString();
	}

}
