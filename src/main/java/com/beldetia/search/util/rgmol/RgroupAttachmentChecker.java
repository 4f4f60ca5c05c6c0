package com.beldetia.search.util.rgmol;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks attachment points of an {@code RgMolecule}.
 * <ul>
 * <li>{@link #checkAttachmentAtomsOnScaffold()} detects attachment points in the scaffold.</li>
 * <li>{@link #checkIllegalAttachmentPoints()} detects attachment points in R-group member structures that are
 * isolated, adjacent to another attachment point, have attachment point order set to {@code 0} or less or more than
 * the number of attachment points, or share their order with another attachment point.</li>
 * <li>{@link #checkInconsistentAttachmentBonds(boolean)} and {@link #checkInconsistentAttachmentBondsOfBridges(boolean)}
 * detect R-atoms or R-group member structures having different attachment bond counts or types.</li>
 * </ul>
 * Detected atoms can be returned by {@link #getAtoms()}, detected bonds by {@link #getBonds()}, R-groups can be
 * returned by {@link #getRgroupInfos()}.
 */
public class RgroupAttachmentChecker {
   private final Molecule mol;
   private final Collection<RgroupInfo> groups;
   private final Set<MolAtom> atoms;
   private final Set<MolBond> bonds;
   /**
    * This flag is sticky. After one check fails, every later check on the same instance throws,
    * even if its own test passes.
    */
   private boolean valid;

   /**
    * Constructs an instance for checking an {@code RgMolecule} or Markush structure.
    *
    * @param mol
    *           an {@code RgMolecule} or Markush structure to be checked.
    */
   public RgroupAttachmentChecker( Molecule mol ) {
      this.mol = mol;
      this.groups = RgroupInfo.collectRgroups( mol );
      this.atoms = new HashSet<MolAtom>();
      this.bonds = new HashSet<MolBond>();
      this.valid = true;
   }

   /**
    * Returns the R-groups of the checked molecule; those containing invalid atoms or bonds are marked invalid.
    *
    * @return a collection of {@link RgroupInfo} instances.
    */
   public Collection<RgroupInfo> getRgroupInfos() {
      return groups;
   }

   /**
    * Returns atoms with invalid attachments.
    *
    * @return a collection of invalid atoms.
    */
   public Collection<MolAtom> getAtoms() {
      return atoms;
   }

   /**
    * Returns bonds with invalid attachments.
    *
    * @return a collection of invalid bonds.
    */
   public Collection<MolBond> getBonds() {
      return bonds;
   }

   /**
    * Checks the validity of attachment points of the scaffold of a Markush structure. There should be no attachment
    * points in the scaffold. This method may collect illegal atoms for further processing.
    *
    * @throws RgroupAttachmentException
    *            of illegal attachment points in the scaffold of the Markush structure.
    * @see #getAtoms()
    */
   public void checkAttachmentAtomsOnScaffold() throws RgroupAttachmentException {
      for (int i = 0; i < mol.getAtomCount(); i++) {
         if (mol.getAtom( i ).getAtno() == MolAtom.RGROUP_ATTACHMENT) { // attachment point
            // Scaffold atoms belong to no R-group, so no group is marked invalid.
            addAtom( mol.getAtom( i ), null );
         }
      }
      if (!valid) {
         throw new RgroupAttachmentException( "Attachment points are not allowed in the scaffold of a Markush structure." );
      }
   }

   /**
    * Checks the validity of attachment points in R-group members. There should be no isolated or adjacent
    * attachment points, and attachment point order should be set to a unique integer between {@code 1} and the number
    * of attachment points of the member. Illegal atoms and their R-groups may be collected for further processing.
    *
    * @throws RgroupAttachmentException
    *            in case of invalid attachment points.
    * @see #getAtoms()
    * @see #getRgroupInfos()
    */
   public void checkIllegalAttachmentPoints() throws RgroupAttachmentException {
      for (RgroupInfo group : groups) {
         for (Molecule member : group.getMembers()) {
            List<MolAtom> attAtoms = collectAtoms( member, MolAtom.RGROUP_ATTACHMENT );
            checkIsolatedAttachmentAtoms( group, attAtoms );
            checkAdjacentAttachmentAtoms( group, attAtoms );
            checkAttachmentOrders( group, attAtoms );
         }
      }
      if (!valid) {
         throw new RgroupAttachmentException( "Markush structure contains illegal attachment points." );
      }
   }

   private void checkIsolatedAttachmentAtoms( RgroupInfo group, List<MolAtom> attAtoms ) {
      for (MolAtom atom : attAtoms) {
         if (atom.getBondCount() == 0) {
            addAtom( atom, group );
         }
      }
   }

   private void checkAdjacentAttachmentAtoms( RgroupInfo group, List<MolAtom> attAtoms ) {
      for (MolAtom atom : attAtoms) {
         for (int i = 0; i < atom.getBondCount(); i++) {
            // Both atoms of an adjacent pair are visited, so both are flagged. Repeats are
            // absorbed by the set.
            if (atom.getLigand( i ).getAtno() == MolAtom.RGROUP_ATTACHMENT) {
               addAtom( atom, group );
            }
         }
      }
   }

   private void checkAttachmentOrders( RgroupInfo group, List<MolAtom> attAtoms ) {
      // The array has n+1 slots so that orders 1..n index it directly. For example, with 3
      // attachment points, orders 1, 2 and 3 pass, while 0 and 4 are flagged.
      MolAtom[] attAtomsInOrder = new MolAtom[attAtoms.size() + 1]; // ignore attachment order 0
      for (MolAtom atom : attAtoms) {
         int order = atom.getRgroupAttachmentPointOrder();
         if (order <= 0 || order >= attAtomsInOrder.length) {
            addAtom( atom, group );
         } else {
            // A duplicate order flags both atoms. The later atom takes the slot, so a third
            // duplicate flags again.
            if (attAtomsInOrder[order] != null) {
               addAtom( attAtomsInOrder[order], group );
               addAtom( atom, group );
            }
            attAtomsInOrder[order] = atom;
         }
      }
   }

   /**
    * Checks the consistency of attachments on R-atoms and in R-group members of non-bridge R-groups. The attachment
    * bond counts, and optionally the bond types, should be the same.
    *
    * @param checkBondTypes
    *           if the number and type of attachment bonds are both checked, else only the number of bonds is checked.
    * @throws RgroupAttachmentException
    *            in case of inconsistent R-atom or R-group member attachments.
    */
   public void checkInconsistentAttachmentBonds( boolean checkBondTypes ) throws RgroupAttachmentException {
      for (RgroupInfo group : groups) {
         if (group.isBridge()) {
            continue;
         }
         boolean validRatoms = checkInconsistentAttachmentBondsOfRatoms( group, checkBondTypes );
         checkInconsistentAttachmentBondsOfMembers( group, checkBondTypes, validRatoms );
      }
      if (!valid) {
         throw new RgroupAttachmentException( "Inconsistent attachments of corresponding R-atoms and R-group definition members" );
      }
   }

   private boolean checkInconsistentAttachmentBondsOfRatoms( RgroupInfo group, boolean checkBondTypes ) {
      int[] bondTypes = null;
      for (MolAtom atom : group.getAtoms()) {
         // The first R-atom is the reference. The first mismatch flags every R-atom of the group
         // and stops.
         if (bondTypes == null) {
            bondTypes = collectAttachmentBondTypes( atom );
         } else {
            if (!compareAttachments( bondTypes, collectAttachmentBondTypes( atom ), checkBondTypes )) {
               addAllRatoms( group );
               return false;
            }
         }
      }
      return true;
   }

   private void checkInconsistentAttachmentBondsOfMembers( RgroupInfo group, boolean checkBondTypes, boolean validRatoms ) {
      // The first R-atom's bonds are the reference. With no R-atoms, the first member becomes the
      // reference. Either way, the reference never changes during the loop.
      int[] refBondTypes = group.getAtoms().isEmpty() ? null : collectAttachmentBondTypes( group.getAtoms().get(0) );
      int[] bondTypes = refBondTypes;
      for (Molecule member : group.getMembers()) {
         if (bondTypes == null) {
            bondTypes = collectAttachmentBondTypes( member );
         } else {
            if (!compareAttachments( bondTypes, collectAttachmentBondTypes( member ), checkBondTypes )) {
               // Without a reliable R-atom reference, all members and R-atoms are flagged once and
               // the loop ends. Otherwise, only the mismatching member is flagged.
               if (refBondTypes == null || !validRatoms) {
                  for (Molecule mol : group.getMembers()) {
                     addAllAtomsAndBonds( mol, group );
                  }
                  addAllRatoms( group );
                  break;
               } else {
                  addAllAtomsAndBonds( member, group );
               }
            }
         }
      }
   }

   /**
    * Checks the consistency of attachments of bridge R-groups: the R-atoms of each bridged R-group should have a
    * single attachment bond, and the bridge members should match the attachments of both bridged R-groups.
    *
    * @param checkBondTypes
    *           if the number and type of attachment bonds are both checked, else only the number of bonds is checked.
    * @throws RgroupAttachmentException
    *            in case of inconsistent R-atom or R-group member attachments.
    */
   public void checkInconsistentAttachmentBondsOfBridges( boolean checkBondTypes ) throws RgroupAttachmentException {
      for (RgroupInfo group : groups) {
         if (group.isBridge()) {
            checkInconsistentAttachmentBondsOfBridge( group, checkBondTypes );
         }
      }
      if (!valid) {
         throw new RgroupAttachmentException( "Inconsistent attachments of corresponding R-atoms and R-group definition members" );
      }
   }

   private void checkInconsistentAttachmentBondsOfBridge( RgroupInfo group, boolean checkBondTypes ) {
      int[] bondTypes1 = checkBondTypesOfBridgedRatoms( group, group.getBridgedRgroup1(), checkBondTypes );
      int[] bondTypes2 = checkBondTypesOfBridgedRatoms( group, group.getBridgedRgroup2(), checkBondTypes );
      // If either bridged group's R-atoms fail, the bridge members are not compared.
      if (bondTypes1 == null || bondTypes2 == null) {
         return;
      }

      // A member must show group 1's bond types followed by group 2's, in attachment order.
      int[] bondTypes = Ints.concat( bondTypes1, bondTypes2 );
      for (Molecule member : group.getMembers()) {
         if (!compareAttachments( bondTypes, collectAttachmentBondTypes( member ), checkBondTypes )) {
            addAllAtomsAndBonds( member, group );
         }
      }
   }

   private int[] checkBondTypesOfBridgedRatoms( RgroupInfo group, RgroupInfo bridgedRgroup, boolean checkBondTypes ) {
      int[] bondTypes = null;
      for (MolAtom atom : bridgedRgroup.getAtoms()) {
         int[] bt = collectAttachmentBondTypes( atom );
         if (bondTypes == null) {
            bondTypes = bt;
         }
         // The first atom is compared with itself, so for it only the single-bond rule applies.
         // Every bridged R-atom must have exactly one bond.
         if (bt.length != 1 || !compareAttachments( bondTypes, bt, checkBondTypes )) {
            group.setValid( false );
            atoms.addAll( bridgedRgroup.getAtoms() );
            valid = false;
            return null;
         }
      }
      return bondTypes;
   }

   private boolean compareAttachments( int[] bondTypes1, int[] bondTypes2, boolean checkBondTypes ) {
      // Without type checking, only the counts matter, so a single bond and a double bond count as
      // consistent.
      return checkBondTypes ? Arrays.equals( bondTypes1, bondTypes2 ) : bondTypes1.length == bondTypes2.length;
   }

   private void addAtom( MolAtom atom, RgroupInfo group ) {
      atoms.add( atom );
      if (group != null) {
         group.setValid( false );
      }
      valid = false;
   }

   private void addAllRatoms( RgroupInfo group ) {
      atoms.addAll( group.getAtoms() );
      group.setValid( false );
      valid = false;
   }

   private void addAllAtomsAndBonds( Molecule mol, RgroupInfo group ) {
      for (int i = 0; i < mol.getAtomCount(); i++) {
         atoms.add( mol.getAtom( i ) );
      }
      for (int i = 0; i < mol.getBondCount(); i++) {
         bonds.add( mol.getBond( i ) );
      }
      group.setValid( false );
      valid = false;
   }

   private static List<MolAtom> collectAtoms( MoleculeGraph mol, int atno ) {
      List<MolAtom> result = new ArrayList<MolAtom>();
      for (int i = 0; i < mol.getAtomCount(); i++) {
         if (mol.getAtom( i ).getAtno() == atno) {
            result.add( mol.getAtom( i ) );
         }
      }
      return result;
   }

   static int[] collectAttachmentBondTypes( MolAtom atom ) {
      // R-atom bond types keep the atom's bond order; they are not sorted.
      int[] result = new int[atom.getBondCount()];
      for (int i = 0; i < result.length; i++) {
         result[i] = atom.getBond( i ).getType();
      }
      return result;
   }

   static int[] collectAttachmentBondTypes( Molecule member ) {
      List<MolAtom> attAtoms = collectAtoms( member, MolAtom.RGROUP_ATTACHMENT );
      IntVector vector = new IntVector();
      for (MolAtom atom : attAtoms) {
         // attachment order in the high bits sorts the bond types by order
         int value = atom.getRgroupAttachmentPointOrder() << 16;
         // An attachment atom without exactly one bond adds type 0 but still counts toward the
         // length.
         if (atom.getBondCount() == 1) {
            value |= atom.getBond( 0 ).getType();
         }
         vector.add( value );
      }
      vector.sort();
      int[] result = new int[vector.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = vector.get( i ) & 0xffff;
      }
      return result;
   }
}
