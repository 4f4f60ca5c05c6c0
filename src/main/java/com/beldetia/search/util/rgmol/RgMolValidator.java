package com.beldetia.search.util.rgmol;

import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.ExpansionHelper;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Validates {@code RgMolecule} objects.
 */
public class RgMolValidator {

   private RgMolValidator() {
   }

   /**
    * Validates a molecule. For an {@code RgMolecule} the attachment points and the Markush structure are checked,
    * otherwise the position variation is checked.
    *
    * @param mol
    *           a molecule to be validated.
    * @throws IllegalArgumentException
    *            if the {@code mol} is invalid.
    * @see RgroupAttachmentChecker
    */
   public static void validate( Molecule mol ) {
      // The checks run in order and the first failure stops the rest. A molecule with bad
      // attachments never reaches the Markush check.
      try {
         if (mol instanceof RgMolecule) {
            RgroupAttachmentChecker checker = new RgroupAttachmentChecker( mol );
            // false: only attachment bond counts are compared here, not bond types.
            checker.checkInconsistentAttachmentBonds( false );
            checker.checkIllegalAttachmentPoints();
            checker.checkAttachmentAtomsOnScaffold();
            ExpansionCounter.checkMarkushStructure( mol );
         } else {
            ExpansionHelper.checkPositionVariation( mol );
         }
      } catch (RgroupAttachmentException e) {
         // Both checked exceptions become IllegalArgumentException and keep their message and
         // cause.
         throw new IllegalArgumentException( e.getMessage(), e );
      } catch (ExpansionException e) {
         throw new IllegalArgumentException( e.getMessage(), e );
      }
   }
}
