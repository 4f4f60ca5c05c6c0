/*
 * Takes one fragment group saved earlier as a serialized `RgDefiniton`, prints its summary and
 * enumerates single-atom growth candidates. It can write those candidates to a file. It then
 * scores them, sorts them by compatible fragment count in descending order, and can write the
 * scored list as well. Last, it picks extensions greedily so that each new pick covers at least
 * two fragments not covered by earlier picks. It reports each pick and the total covered count on
 * stderr.
 */
package com.beldetia.virtuallib.sc.cli;

import com.beust.jcommander.JCommander;
import com.beldetia.virtuallib.sc.model.sdf.RgDefiniton;
import com.beldetia.virtuallib.sc.util.BitSets;
import com.beldetia.virtuallib.sc.util.MoreLists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.List;

public final class ConvertGroup {

	private ConvertGroup() {
	}
	
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		ConvertGroupParameters p = new ConvertGroupParameters();
		// JCommander fills `p` from `args` during construction. The help flag is checked only
		// after that parse.
		JCommander c = new JCommander(p, args);
		
		if (p.help) {
			c.usage();
			return;
		}
		
		System.err.println("Read serialized group data from " + p.in);
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(p.in)));
		RgDefiniton group;
		try {
			// The stream must hold exactly an `RgDefiniton` as its first object. Any other class
			// fails the cast, and an unknown class raises ClassNotFoundException from `main`.
			group = (RgDefiniton) ois.readObject();
			System.err.println("    done.");
			System.err.println();
		} finally {
			ois.close();
		}
		
		System.err.println();
		System.err.println();
		System.err.println("Group info:");
		System.err.println("    Z attachments:         " + group.getIndices().toString());
		System.err.println("    fragment count:        " + group.getFragments().size());
		System.err.println("    total real atom count: " + group.getTotalRealAtomCount());
		System.err.println();
		
		System.err.println("Enumerate all single atom based growth candidates");
		List<RgDefiniton.EnumeratedExtension> ex = group.allSingleAtomExtensions();
		System.err.println("    Done, count: " + ex.size());
		System.err.println();
		
		if (p.gc != null) {
			System.err.println("Export unique growth candidates to " + p.gc);
			// Autoflush is off, so nothing reaches the file until `close()` in the finally block
			// flushes the buffer.
			PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(p.gc)), false, "UTF-8");
			try {
				for (RgDefiniton.EnumeratedExtension e : ex) {
					ps.println(e.extension.getCxSmiles() + e.parent);
				}
				System.err.println("  Done");
				System.err.println();
			} finally {
				ps.close();
			}
		}
		
		System.err.println("Score growth candidates");
		// Sorting puts the candidate with the highest compatible count at index 0. The greedy pick
		// below depends on this ordering.
		List<RgDefiniton.ScoredExtension> se = MoreLists.createSorted(group.scoreExtensions(ex), RgDefiniton.ScoredExtension.byCompatibleCountDecreasing());
		System.err.println("    Done, count: " + se.size());
		
		if (p.sgc != null) {
			System.err.println("Export scored candidates to " + p.sgc);
			PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(p.sgc)), false, "UTF-8");
			try {
				for (RgDefiniton.ScoredExtension e : se) {
					// Gain example: compatibleCount 3, real atom count 2, impHCount 1 gives
					// (3-1)*2-1 = 3.
					ps.println(e.extension.getCxSmiles() + 
							" reactant " + e.parent +
							" size " + e.extension.getRealAtomCount() +
							" compatible " + e.compatibleCount + " / " + group.getFragments().size() +
							" toth " + e.impHCount +
							" gain " + ((e.compatibleCount - 1) * e.extension.getRealAtomCount() - e.impHCount)
					);
				}
				System.err.println("  Done");
				System.err.println();
			} finally {
				ps.close();
			}
		}
		
		System.err.println("Pick independent extensions");
		BitSet picked = new BitSet();
		// An empty candidate list makes `get(0)` throw IndexOutOfBoundsException before any
		// picking.
		System.err.println("    Pick first candidate: " + se.get(0).extension.getCxSmiles());
		System.err.println("        Covered:          " + se.get(0).compatibleCount);
		picked.or(se.get(0).fragmentCompatibility);
		// greedily pick the candidate covering the most not yet covered fragments
		for (;;) {
			int bestn = -1;
			int besti = -1;
			// Starts at 1 because candidate 0 is already in `picked`. Already-picked candidates
			// come out with n = 0 and are never chosen again.
			for (int i = 1; i < se.size(); i += 1) {
				RgDefiniton.ScoredExtension ei = se.get(i);
				// n is the number of fragments this candidate would newly cover. Example: it
				// covers {0,1,2,5} and `picked` is {1,5}, so 4-2 = 2.
				int n = ei.fragmentCompatibility.cardinality() - BitSets.intersection(picked, ei.fragmentCompatibility).cardinality();
				// Only candidates adding at least two new fragments qualify. The strict `<` keeps
				// the lowest index, meaning the higher original count, on ties.
				if (n > 1) {
					if (bestn < n) {
						bestn = n;
						besti = i;
					}
				}
			}
			// `bestn` stays -1 when no candidate adds two or more fragments. Each round adds at
			// least two bits to a finite set, so the loop always ends.
			if (bestn < 0) {
				System.err.println("    No more, finished");
				break;
			}
			System.err.println("    Next best candidate:  " + se.get(besti).extension.getCxSmiles());
			System.err.println("        index:            " + besti);
			System.err.println("        New covered:      " + bestn);
			System.err.println("        Original covered: " + se.get(besti).compatibleCount);
			picked.or(se.get(besti).fragmentCompatibility);
		}
		
		System.err.println("    Total covered fragments: " + picked.cardinality());
		
	}
	
}
