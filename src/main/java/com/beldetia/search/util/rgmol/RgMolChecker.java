/*
 * Decides whether an R-group query molecule must be searched as a complex query rather than by
 * enumerating its structures. isComplexQuery combines the enumerability test, an expansion count
 * and a scan for unsupported features. It either returns a verdict or throws
 * IllegalArgumentException when the complex search would be needed but cannot handle the query.
 * Enumerability rests on each R-group's logic: rest-H, dependency, or an occurrence that admits
 * fewer R-atoms than a part actually holds. All part-level scans walk the root and every R-group
 * member through RgMolPartIterator; every method is static and no state is kept.
 */
package com.beldetia.search.util.rgmol;

import beldetia.enumeration.ExpansionCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.beldetia.search.util.MolBreadthFirstSearch;

import java.util.HashSet;
import java.util.Set;

public class RgMolChecker {

   /**
    * Largest expansion count still searched by enumeration: a count of 100 stays simple, while 101
    * needs the complex path or is rejected.
    */
   public static final int MAX_COMBINATIONS_FOR_SIMPLE_CASE = 100;

   private RgMolChecker() {
   }

   /**
    * Checks if complex RgMol query is about to be searched. A complex query is searched if the molecule is not
    * enumerable, or if the number of possible enumerated structures is higher than a predetermined value.
    *
    * @param mol
    *           the checked molecule.
    * @return true, if complex query RgMol is about to be searched, false otherwise.
    * @throws IllegalArgumentException
    *            if a complex search would be needed but the query contains features not supported by it.
    */
   public static boolean isComplexQuery( Molecule mol ) {
      // Plain molecules carry no R-group logic, so they never take the complex search.
      if (!(mol instanceof RgMolecule)) {
         return false;
      }
      RgMolecule rgMol = (RgMolecule) mol;

      boolean isEnumerable = isEnumerable( rgMol );
      boolean complexSupported = isRgSearchComplexSupported( rgMol );
      if (isEnumerable) {
         ExpansionCounter expansionCounter = new ExpansionCounter();
         // Homology expansion is left out of the count, so only R-group expansion is measured
         // against the limit.
         expansionCounter.setEnumerateHomology( false );
         expansionCounter.setMolecule( mol );
         long enumCount;
         try {
            enumCount = expansionCounter.countExpansions();
         } catch (Exception e) {
            // A counting failure is reported as IllegalArgumentException, the same type used for
            // unsupported queries, so callers catch one type.
            throw new IllegalArgumentException( e );
         }
         // Small expansions are always searched by enumeration, even when the query has features
         // the complex search rejects.
         if (enumCount <= MAX_COMBINATIONS_FOR_SIMPLE_CASE) {
            return false;
         }
         if (complexSupported) {
            return true;
         } else {
            // Reached only when enumeration would exceed the limit; the message names the first
            // unsupported feature found.
            String unsupportedFeature = getRgSearchComplexUnsupportedFeature( rgMol );
            throw new IllegalArgumentException( String.format(
                  "%s are not supported if the enumeration count exceeds %d.", unsupportedFeature,
                  MAX_COMBINATIONS_FOR_SIMPLE_CASE ) );
         }
      } else {
         // A non-enumerable query has no enumeration fallback, so it is either complex or
         // rejected.
         if (complexSupported) {
            return true;
         } else {
            String unsupportedFeature = getRgSearchComplexUnsupportedFeature( rgMol );
            throw new IllegalArgumentException(
                  String.format( "Complex R-group logic and %s are not supported together.", unsupportedFeature ) );
         }
      }
   }

   /**
    * Checks if the molecule can be enumerated. A molecule that is not an RgMol is always enumerable.
    *
    * @param mol
    *           the checked molecule.
    * @return false if any R-group has rest-H or dependency set, or may occur in optional numbers, true otherwise.
    */
   public static boolean isEnumerable( Molecule mol ) {
      if (!(mol instanceof RgMolecule)) {
         return true;
      }
      RgMolecule rgMol = (RgMolecule) mol;

      RGroupLogic[] rGroupLogicArray = RGroupLogic.getAll( rgMol );

      // Rest-H or a dependency on any R-group makes the query non-enumerable before occurrences
      // are examined.
      if (!checkRestHAndDependency( rgMol, rGroupLogicArray )) {
         return false;
      }

      Set<Integer> rgWithOptOcc = getRGroupsWithOptionalOccurrence( rgMol );
      return rgWithOptOcc.isEmpty();
   }

   /**
    * Returns all those R-group indexes that may occur in optional numbers in any enumerated products belonging to
    * {@code rgMol}.
    *
    * @param rgMol
    *           the checked molecule.
    * @return a newly allocated set of R-group indexes.
    */
   public static Set<Integer> getRGroupsWithOptionalOccurrence( RgMolecule rgMol ) {
      // Holds positions into rGroupLogicArray, not R-group ids.
      Set<Integer> rgIndexes = new HashSet<Integer>();

      RGroupLogic[] rGroupLogicArray = RGroupLogic.getAll( rgMol );
      // Repeatable groups are gathered once from all parts, so a group repeatable in one member
      // counts as repeatable in every part.
      Set<Integer> repeatableRgIds = collectRepeatableRGroups( rgMol );
      RgMolPartIterator partIterator = new RgMolPartIterator( rgMol );
      while (partIterator.hasNext()) {
         RgMolPart part = partIterator.next();
         // Counts are taken per part, so an R-group is flagged when any single part, root or
         // member, holds it in an optional number.
         int[] actualOccurrence = getRAtomOccurrences( rgMol, part.getMol() );
         for (int rgIndex = 0; rgIndex < rGroupLogicArray.length; rgIndex++) {
            if (!areAllOccurrencesRequired( rGroupLogicArray[rgIndex], actualOccurrence[rgIndex], repeatableRgIds )) {
               rgIndexes.add( rgIndex );
            }
         }
      }

      return rgIndexes;
   }

   private static boolean checkRestHAndDependency( RgMolecule queryMol, RGroupLogic[] rGroupLogicArray ) {
      for (RGroupLogic rGroupLogic : rGroupLogicArray) {

         if (rGroupLogic.restH) {
            return false;
         }

         if (rGroupLogic.dependency > 0) {
            return false;
         }
      }
      return true;
   }

   /**
    * Collects R-group ids, not indexes, of R-atoms that can repeat: those reached from a link node
    * or lying inside a repeating-unit Sgroup, in the root or any member.
    */
   static Set<Integer> collectRepeatableRGroups( RgMolecule queryMol ) {
      Set<Integer> set = new HashSet<Integer>();
      RgMolPartIterator partIterator = new RgMolPartIterator( queryMol );
      while (partIterator.hasNext()) {
         RgMolPart part = partIterator.next();
         collectRGroupsInLinkNode( part.getMol(), set );
         collectRGroupsInRepUnit( part.getMol(), set );
      }
      return set;
   }

   private static void collectRGroupsInRepUnit( Molecule part, Set<Integer> set ) {
      for (Sgroup sg : part.getSgroupArray()) {
         if (sg instanceof RepeatingUnitSgroup) {
            for (MolAtom atom : sg.getAtomArray()) {
               if (atom.getAtno() == MolAtom.RGROUP) { // R-atom
                  set.add( atom.getRgroup() );
               }
            }
         }
      }
   }

   private static void collectRGroupsInLinkNode( Molecule part, Set<Integer> set ) {
      MolAtom[] atoms = part.getAtomArray();
      boolean hasLinkNode = false;
      for (MolAtom atom : atoms) {
         if (atom.isLinkNode()) {
            hasLinkNode = true;
            // The search starts at the link node but may not enter its two outer neighbours, so it
            // reaches only atoms connected to the link node without passing through them.
            MolBreadthFirstSearch bfs = new MolBreadthFirstSearch( part );
            bfs.exclude( atom.getLigand( atom.getLinkNodeOuterAtom( 0 ) ) );
            bfs.exclude( atom.getLigand( atom.getLinkNodeOuterAtom( 1 ) ) );
            bfs.run( atom );
            for (MolAtom otherAtom : atoms) {
               if (bfs.isReached( otherAtom ) && otherAtom.getAtno() == MolAtom.RGROUP) {
                  set.add( otherAtom.getRgroup() );
               }
            }
         }
      }
      // When a part has both a link node and a multicenter atom, every R-atom of that part is
      // treated as repeatable.
      if (hasLinkNode && hasMulticenterAtom( atoms )) {
         for (MolAtom atom : atoms) {
            if (atom.getAtno() == MolAtom.RGROUP) {
               set.add( atom.getRgroup() );
            }
         }
      }
   }

   private static boolean hasMulticenterAtom( MolAtom[] atoms ) {
      for (MolAtom atom : atoms) {
         if (atom.getAtno() == MolAtom.MULTICENTER) { // multicenter atom
            return true;
         }
      }
      return false;
   }

   /**
    * Returns counts indexed by R-group index; R-atoms whose id has no index in queryMol are
    * skipped. Example: a part with two R1 atoms and R1 at index 0 yields 2 at position 0.
    */
   static int[] getRAtomOccurrences( RgMolecule queryMol, Molecule part ) {
      int[] actualOccurrence = new int[queryMol.getRgroupCount()];
      for (MolAtom atom : part.getAtomArray()) {
         if (atom.getAtno() == MolAtom.RGROUP) {
            int rgroupIndex = queryMol.findRgroupIndex( atom.getRgroup() );
            if (rgroupIndex != -1) {
               ++actualOccurrence[rgroupIndex];
            }
         }
      }
      return actualOccurrence;
   }

   /**
    * Returns false when the group's occurrence in a part is optional, that is, a smaller count
    * would also satisfy its occurrence.
    */
   static boolean areAllOccurrencesRequired( RGroupLogic rGroupLogic, int actualOccurrence,
         Set<Integer> repeatableRgIds ) {
      if (actualOccurrence == 0) {
         return true; // absent R-group means all occurrences are *required*
      }
      boolean unspecOccurrence = "".equals( rGroupLogic.occurrence );
      if (unspecOccurrence) {
         return true;
      }
      // Repeatable R-groups are optional without their occurrence string being parsed.
      if (repeatableRgIds.contains( rGroupLogic.rgroupId )) {
         return false;
      }
      OccurrenceParser parser = new OccurrenceParser( rGroupLogic.occurrence );
      // Example: if the occurrence admits 1 and the part holds 2, the interval 0..1 matches and
      // the group is optional; if it admits only 2, the interval fails, test(2) passes and all
      // occurrences are required.
      if (parser.testInterval( 0, actualOccurrence - 1 )) {
         return false; // some smaller occurrence number is also supported
      }
      // A count that neither it nor any smaller count satisfies cannot be met by this part, so the
      // query is rejected.
      if (!parser.test( actualOccurrence )) {
         throw new IllegalArgumentException(
               "R-group occurrence count cannot be satisfied for R" + rGroupLogic.rgroupId + "." );
      }
      return true;
   }

   private static boolean isRgSearchComplexSupported( RgMolecule queryMol ) {
      return getRgSearchComplexUnsupportedFeature( queryMol ) == null;
   }

   /**
    * Returns the first unsupported feature as a message fragment, or null when the complex search
    * supports the query. Bridges are checked before any part, then the parts in iterator order.
    */
   private static String getRgSearchComplexUnsupportedFeature( RgMolecule queryMol ) {
      if (queryMol.getRgroupBridgeCount() > 0) {
         return "R-group bridges";
      }
      RgMolPartIterator it = new RgMolPartIterator( queryMol );
      while (it.hasNext()) {
         RgMolPart rgPart = it.next();
         if (hasMultiAttachRgroup( rgPart.getMol() )) {
            return "R-groups with more than two attachments";
         }
         // Only R-group members are checked for stereo on attachment bonds; the root is skipped.
         if (!rgPart.isRoot() && hasStereoOnAttachmentBond( rgPart.getMol() )) {
            return "Stereo bonds connected to attachment points";
         }
      }
      return null;
   }

   private static boolean hasStereoOnAttachmentBond( Molecule rgroupMember ) {
      for (MolAtom atom : rgroupMember.getAtomArray()) {
         if (atom.getAtno() == MolAtom.RGROUP_ATTACHMENT) { // attachment point
            for (MolBond bond : atom.getBondArray()) {
               // Any non-zero stereo value read from the attachment point's end of the bond marks
               // it.
               if (bond.getStereo1( atom ) != 0) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   private static boolean hasMultiAttachRgroup( Molecule mol ) {
      for (MolAtom atom : mol.getAtomArray()) {
         // An R-atom with more than two bonds counts as having more than two attachments.
         if (atom.getAtno() == MolAtom.RGROUP && atom.getBondCount() > 2) {
            return true;
         }
      }
      return false;
   }

}
