/*
 * Runs a screening benchmark of MACCS fingerprints over each directory named on the command line.
 * For every set it fingerprints one original molecule, then the ligands followed by the decoys,
 * and computes each one's binary Tanimoto dissimilarity to the original. BenchmarkData then ranks
 * these values and reports the first decoy position, enrichment at 1, 5 and 10 percent and at the
 * ligand count, and the ligand share of the top ten. The pass runs twice: first generating
 * fingerprints from SDF files, then parsing precomputed bit strings from matching .bfp files.
 * Result rows go to standard output, tab separated; progress goes to standard error.
 */
package com.beldetia.descriptors.fingerprints.maccs.cli;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.util.StringConversionUtility;
import beldetia.struc.Molecule;
import beldetia.util.DoubleIntQuickSort;

import com.beldetia.descriptors.fingerprints.maccs.Maccs;
import com.beldetia.descriptors.fingerprints.maccs.MaccsComparator;
import com.beldetia.descriptors.fingerprints.maccs.MaccsGenerator;
import com.beldetia.descriptors.fingerprints.maccs.MaccsParameters;
import com.beldetia.descriptors.fingerprints.maccs.Utils;
import com.beldetia.descriptors.metrics.BinaryMetrics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;

public class MaccsBenchmark {

	/**
	 * Relative path, so the set directories are resolved against the working directory.
	 */
	private final String basedir = "ALL";

	/**
	 * Arguments: a list of directories without any slashes. Necessary
	 * molecule files are implied: $basedir / dir / dir _orig.sdf -
	 * original ligand $basedir / dir / dir _ligands.sdf - binding ligands $basedir / dir /
	 * dir _decoys.sdf - non-binding ligands
	 *
	 * The files also exist in converted BFP formats: _orig.bfp _ligands.bfp _decoys.bfp
	 */
	public static void main(String[] args) {
		final long t0 = System.currentTimeMillis();
		MaccsBenchmark mb = new MaccsBenchmark();
		// Both lists are reused for every set and cleared at the start of each, so they never mix
		// molecules from two sets.
		List<Molecule> ml = new ArrayList<Molecule>();
		List<Maccs> fpl = new ArrayList<Maccs>();

		final MaccsParameters mp = (new MaccsParameters.Builder()).build();
		final MaccsGenerator mg = mp.getDescriptorGenerator();
		// One comparator serves both passes, so SDF and BFP results are scored with the same
		// metric.
		final MaccsComparator mc = mg.getBinaryMetricsComparator(BinaryMetrics.BINARY_TANIMOTO);

		// Entries line up with args by index; the table rows come out in argument order.
		BenchmarkData[] bmd = new BenchmarkData[args.length];
		for (int i = 0; i < args.length; ++i) {
			System.err.println("Processing " + args[i] + "...");
			bmd[i] = new BenchmarkData();
			bmd[i].name = args[i];

			String dirname = args[i];
			// For the argument abc on a system using slashes this gives ALL/abc/abc_orig.sdf.
			String origname = new StringBuilder().append(mb.basedir).append(File.separatorChar)
					.append(dirname).append(File.separatorChar).append(dirname).append("_orig.sdf")
					.toString();
			String ligandname = new StringBuilder().append(mb.basedir).append(File.separatorChar)
					.append(dirname).append(File.separatorChar).append(dirname)
					.append("_ligands.sdf").toString();
			String decoyname = new StringBuilder().append(mb.basedir).append(File.separatorChar)
					.append(dirname).append(File.separatorChar).append(dirname)
					.append("_decoys.sdf").toString();

			try {
				ml.clear();
				fpl.clear();
				System.err.println("Reading " + origname + "...");
				MolImporter mi = new MolImporter(origname);
				Molecule mol;
				// Only the first molecule of the orig file is read; it is the query every other
				// fingerprint is compared with.
				mol = mi.read();
				Maccs orig_fp = mg.generateDescriptor(mol);

				System.err.print("Reading " + ligandname + "...");
				mi = new MolImporter(ligandname);
				// read returns null at end of file, which ends the loop.
				while ((mol = mi.read()) != null) {
					ml.add(mol);
					Maccs fp = mg.generateDescriptor(mol);
					fpl.add(fp);
				}
				// Taken before any decoys are appended, so list indices 0 to nLigands-1 are
				// exactly the ligands; calculate relies on this to tell hits from decoys after
				// sorting.
				int nLigands = ml.size();
				bmd[i].nLigands = nLigands;
				System.err.println(" " + nLigands);

				System.err.print("Reading " + decoyname + "...");
				mi = new MolImporter(decoyname);
				while ((mol = mi.read()) != null) {
					ml.add(mol);
					Maccs fp = mg.generateDescriptor(mol);
					fpl.add(fp);
				}
				final int nMol = ml.size();
				double[] disVec = new double[nMol];
				int[] idx = new int[nMol];
				for (int j = 0; j < nMol; ++j) {
					disVec[j] = mc.calculateDissimilarity(orig_fp, fpl.get(j));
					// idx starts as the identity so that, once sorting has reordered disVec, each
					// entry still records which molecule it came from.
					idx[j] = j;
				}
				bmd[i].disVec = disVec;
				bmd[i].disIdx = idx;

				// Prints the decoy count and then the total.
				System.err.println(" " + (nMol - nLigands) + " " + nMol);
			} catch (MolFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Column order matches the row printed by calculate: firstFail, ratio_for_fail,
		// enrichment_1, enrichment_5, enrichment_10, enrichment_all, ratio_for_10.
		System.out.println("Set\tFF\tFR\tE1\tE5\tE10\tEa\tBM");
		for (int j = 0; j < bmd.length; ++j) {
			bmd[j].calculate();
		}

		// The second pass replaces the array with fresh records, so the first pass's results are
		// no longer reachable.
		bmd = new BenchmarkData[args.length];
		for (int i = 0; i < args.length; ++i) {
			System.err.println("Processing " + args[i] + "...");
			bmd[i] = new BenchmarkData();
			bmd[i].name = args[i];

			String dirname = args[i];
			String origname = new StringBuilder().append(mb.basedir).append(File.separatorChar)
					.append(dirname).append(File.separatorChar).append(dirname).append("_orig.bfp")
					.toString();
			String ligandname = new StringBuilder().append(mb.basedir).append(File.separatorChar)
					.append(dirname).append(File.separatorChar).append(dirname)
					.append("_ligands.bfp").toString();
			String decoyname = new StringBuilder().append(mb.basedir).append(File.separatorChar)
					.append(dirname).append(File.separatorChar).append(dirname)
					.append("_decoys.bfp").toString();

			try {
				ml.clear();
				fpl.clear();
				System.err.println("Reading " + origname + "...");
				FPReader fpr = new FPReader(origname);
				String fpS;
				// The first whitespace-separated token of the orig file is taken as the query's
				// bit string.
				fpS = fpr.next();
				Maccs orig_fp = Utils.bitSetToDescriptor(
						mg.getGuardObject(), StringConversionUtility.bitSetFromString(fpS));

				System.err.print("Reading " + ligandname + "...");
				fpr = new FPReader(ligandname);
				while (fpr.hasNext()) {
					fpS = fpr.next();
					Maccs fp = Utils.bitSetToDescriptor(
							mg.getGuardObject(), StringConversionUtility.bitSetFromString(fpS));
					fpl.add(fp);
				}
				// Counted from fpl because this pass never fills ml.
				int nLigands = fpl.size();
				bmd[i].nLigands = nLigands;
				System.err.println(" " + nLigands);

				System.err.print("Reading " + decoyname + "...");
				fpr = new FPReader(decoyname);
				while (fpr.hasNext()) {
					fpS = fpr.next();
					BitSet fpB = new BitSet(166);
					fpB = StringConversionUtility.bitSetFromString(fpS);
					Maccs fp = Utils.bitSetToDescriptor(mg.getGuardObject(), fpB);
					fpl.add(fp);
				}
				final int nMol = fpl.size();
				double[] disVec = new double[nMol];
				int[] idx = new int[nMol];
				for (int j = 0; j < nMol; ++j) {
					disVec[j] = mc.calculateDissimilarity(orig_fp, fpl.get(j));
					idx[j] = j;
				}
				bmd[i].disVec = disVec;
				bmd[i].disIdx = idx;

				System.err.println(" " + (nMol - nLigands) + " " + nMol);
			} catch (MolFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Same columns as the first table, marking rows from the .bfp pass.
		System.out.println("RDKit_Set\tFF\tFR\tE1\tE5\tE10\tEa\tBM");
		for (int j = 0; j < bmd.length; ++j) {
			bmd[j].calculate();
		}
		final long t = System.currentTimeMillis();
		// Whole seconds plus one, so 2500 ms prints 3 and 2000 ms also prints 3.
		System.err.println("All done in " + ((t - t0) / 1000 + 1) + " seconds.");
	}

	/**
	 * Holds one set's dissimilarities with their molecule indices and the figures calculate
	 * derives from them; calculate must run only after disVec and disIdx are set.
	 */
	private static final class BenchmarkData {

		String name = null;
		double[] disVec = null;
		int[] disIdx = null;
		int nLigands = 0;

		/**
		 * -1 means no decoy has been met yet.
		 */
		double firstFail = -1;
		double ratio_for_fail = 0;
		double ratio_for_all = 0;
		double ratio_for_10 = 0;

		double enrichment_1 = 0;
		double enrichment_5 = 0;
		double enrichment_10 = 0;
		double enrichment_all = 0;

		private void sortit() {
			// Reorders disVec and moves disIdx with it, so disIdx[k] names the molecule at rank k.
			DoubleIntQuickSort dqs = new DoubleIntQuickSort(+1, disVec, disIdx);
			dqs.qsort();
		}

		private void calculate() {
			sortit();
			final int nMol = disIdx.length;
			// Integer cut-offs; with 250 molecules they are 2, 12 and 25.
			int n1p = nMol / 100, n5p = nMol / 20, n10p = nMol / 10;
			int nOk = 0;
			System.err.println(n1p + " " + n5p + " " + n10p + " " + nLigands + " " + nMol);

			// r is the ligand fraction, the hit rate a random ranking would give; 10 ligands among
			// 100 molecules gives 0.1.
			double r = nLigands;
			r /= nMol;

			// Each checkpoint reads nOk before position i is counted, so it covers exactly the
			// first i positions.
			for (int i = 0; i < disIdx.length; ++i) {
				if (i == nLigands) {
					ratio_for_all = (double) (nOk);
					ratio_for_all /= nLigands;
					// With 10 ligands, 100 molecules and 8 ligands in the top 10 this is 8 / (0.1
					// * 10) = 8. If every molecule is a ligand, i never reaches nLigands and the
					// value stays 0.
					enrichment_all = (double) nOk / (r * nLigands);
				}
				// Share of ligands among the first ten positions; stays 0 when there are ten
				// molecules or fewer.
				if (i == 10) {
					ratio_for_10 = (double) (nOk);
					ratio_for_10 /= i;
				}
				// With fewer than 100 molecules n1p is 0, this fires at i = 0 and 0 / 0 gives NaN;
				// the same holds for n5p and n10p below 20 and 10 molecules.
				if (i == n1p) {
					enrichment_1 = (double) nOk / (r * n1p);
				}
				if (i == n5p) {
					enrichment_5 = (double) nOk / (r * n5p);
				}
				if (i == n10p) {
					enrichment_10 = (double) nOk / (r * n10p);
				}
				// An original index below nLigands marks a ligand, because ligands were added
				// first.
				if (disIdx[i] < nLigands) {
					nOk++;
				} else {
					if (firstFail == -1) {
						firstFail = i;
					}
				}
			}
			// Rank of the first decoy as a fraction of all molecules; if no decoy exists,
			// firstFail stays -1 and this is -1 / nMol.
			ratio_for_fail = firstFail;
			ratio_for_fail /= nMol;

			System.err.println("First failure in " + name + " is at " + firstFail + "(" + nLigands
					+ ")" + (ratio_for_fail * 100) + "%.");
			System.err.println("E 1% in " + name + " is: " + enrichment_1);
			System.err.println("E 5% in " + name + " is: " + enrichment_5);
			System.err.println("E 10% in " + name + " is: " + enrichment_10);
			System.err.println("E x% in " + name + " is: " + enrichment_all);
			System.err.println(name + "BenchMark: " + ratio_for_10);

			System.out.println(name + "\t" + firstFail + "\t" + ratio_for_fail + "\t"
					+ enrichment_1 + "\t" + enrichment_5 + "\t" + enrichment_10 + "\t"
					+ enrichment_all + "\t" + ratio_for_10);
		}
	}

	/**
	 * Loads a whole file in the constructor, splits it into whitespace-separated tokens and hands
	 * them out one at a time.
	 */
	private static class FPReader implements Iterator<String> {

		String fileName = null;
		File input = null;
		Maccs nextItem = null;
		int counter = 0;
		String[] fpStrings = null;

		FPReader(String fileName) throws IOException {
			this.fileName = fileName;
			input = new File(fileName);
			String readFP;
			readFP = FileUtils.readFileToString(input);
			// StringTokenizer with default delimiters splits on spaces, tabs and line breaks, so
			// each line may hold several fingerprints.
			StringTokenizer st = new StringTokenizer(readFP);
			fpStrings = new String[st.countTokens()];
			for (int i = 0; i < fpStrings.length; ++i) {
				fpStrings[i] = st.nextToken();
			}
		}

		@Override
		public boolean hasNext() {
			return (counter < fpStrings.length);
		}

		@Override
		public String next() {
			// Calling next past the last token throws ArrayIndexOutOfBoundsException; callers
			// check hasNext first.
			String fpS = fpStrings[counter];
			counter++;
			return fpS;
		}

		/**
		 * Does nothing, so tokens cannot be removed.
		 */
		@Override
		public void remove() {
			//empty
		}
	}
}
