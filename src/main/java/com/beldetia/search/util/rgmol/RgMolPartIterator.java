package com.beldetia.search.util.rgmol;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Iterator;

/**
 * This iterator iterates over the root molecule and its R-group members.
 */
public class RgMolPartIterator implements Iterator<RgMolPart> {
   private RgMolPart element;
   private int rgIndex;
   private int rgOffset;

   private RgMolecule rgMol;

   public RgMolPartIterator( RgMolecule rgmol ) {
      rgMol = rgmol;
      // The root is prefetched, so a fresh iterator always has at least one element.
      element = new RgMolPart( rgmol.getRoot() );
      rgIndex = 0;
      rgOffset = 0;
   }

   @Override
   public boolean hasNext() {
      return element != null;
   }

   /**
    * Returns the next RgMolPart element of RgMol. Returns the root molecule with rgId: -1 first.
    *
    * @return the next RgMol part.
    */
   @Override
   public RgMolPart next() {
      RgMolPart next = element;
      // The iterator always stays one element ahead. After the end, next() returns null instead of
      // throwing.
      element = findNextPart();
      return next;
   }

   private RgMolPart findNextPart() {
      // Members are walked group by group in index order; groups with no members are skipped.
      while (rgIndex < rgMol.getRgroupCount()) {
         if (rgOffset < rgMol.getRgroupMemberCount( rgIndex )) {
            Molecule member = rgMol.getRgroupMember( rgIndex, rgOffset );
            // The offset advances before returning, so the next call resumes at the following
            // member.
            rgOffset++;
            return new RgMolPart( member, rgMol.getRgroupId( rgIndex ) );
         } else {
            rgOffset = 0;
            rgIndex++;
         }
      }
      return null;
   }

   @Override
   public void remove() {
      throw new UnsupportedOperationException();
   }

}
