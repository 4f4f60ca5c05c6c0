package com.beldetia.search.util.rgmol;

import beldetia.struc.Molecule;

/**
 * A part of an RgMol: either the root structure (R-group id -1) or an R-group member.
 */
public class RgMolPart {
   /**
    * -1 marks the root, so a member built with id -1 would also report isRoot().
    */
   private int rgId;
   private Molecule mol;

   public RgMolPart( Molecule part ) {
      mol = part;
      rgId = -1;
   }

   public RgMolPart( Molecule part, int rgId ) {
      mol = part;
      this.rgId = rgId;
   }

   public Molecule getMol() {
      return mol;
   }

   public boolean isRoot() {
      return rgId == -1;
   }

   public int getRgroupId() {
      return rgId;
   }
}
