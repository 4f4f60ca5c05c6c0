package com.beldetia.markush.backport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

/**
 * Collection of auxiliary static functions for RgMolecule and Rgroup handling.
 * 
 */
final class RgMoleculeUtils {  

  /**
   * RGroup ID of the scaffold.
   */
  public static final int SCAFFOLD_RGROUP_ID = -1;
  
  /**
   * Static helpers only; never instantiated.
   */
  private RgMoleculeUtils() {
    
  }
  
  /**
   * Returns this molecule as RgMolecule instance. If the molecule instance is not an instance of RgMolecule, then a new RgMolecule instance will be created and the
   * original molecule will be set as the root of this new RgMolecule.
   * 
   * @param mol
   *          the used molecule
   * 
   * @return markush molecule instance
   */
  public static RgMolecule getAsRgMolecule(Molecule mol) {
    // An RgMolecule is returned as is, not copied, so changes to the result change the argument.
    if (mol instanceof RgMolecule) {
      return (RgMolecule) mol;
    } else {
      RgMolecule markushMol = new RgMolecule();
      markushMol.setRoot(mol);
      return markushMol;
    }
  }
  
  /**
   * Collects all RGroup ID-s from this molecule.
   * 
   * @param mol
   *          the used molecule
   * 
   * @return all RGroup ID-s of this molecule.
   */
  public static Set<Integer> collectRGroupIds(Molecule mol) {
    Set<Integer> rGroups = new HashSet<Integer>();
    for (MolAtom atom : mol.getAtomArray()) {
      // Atomic number 134 marks R-atoms; the set removes repeated R-group numbers.
      if (atom.getAtno() == MolAtom.RGROUP) {
        rGroups.add(atom.getRgroup());
      }
    }
    return rGroups;
  }
  
  /**
   * Collects all r-atoms from this molecule.
   * 
   * @param mol
   *          the used molecule
   * 
   * @return all r-atoms of this molecule
   */
  public static List<MolAtom> collectRAtoms(Molecule mol) {
    return collectAtoms(mol, MolAtom.RGROUP);
  }
  
  /**
   * Collects all attachment atoms from this molecule.
   * 
   * @param mol
   *          the used molecule
   * 
   * @return all atoms of this molecule with atomic number of 138
   */
  public static List<MolAtom> collectAttachmentAtoms(Molecule mol) {
    return collectAtoms(mol, MolAtom.RGROUP_ATTACHMENT);
  }
  
  /**
   * Collects atoms from this molecule.
   * 
   * @param mol
   *          the used molecule
   * @param atno
   *          atomic number of the collected atoms
   * 
   * @return all atoms of this molecule with the given atomic number
   */
  public static List<MolAtom> collectAtoms(Molecule mol, int atno) {
    List<MolAtom> result = new ArrayList<MolAtom>();
    for (MolAtom atom : mol.getAtomArray()) {
      if (atom.getAtno() == atno) {
        result.add(atom);
      }
    }
    return result;
  }
  
  /**
   * Counts the number of attachment atoms in this molecule, which have the atomic number of 138.
   * 
   * @param mol
   *          the used molecule
   * 
   * @return the number of attachment atoms
   */
  public static int getAttachmentAtomCount(Molecule mol) {
    return getAtomCount(mol, MolAtom.RGROUP_ATTACHMENT);
  }
  
  /**
   * Counts the number of atoms in this molecule, which have the given atomic number.
   * 
   * @param mol
   *          the used molecule
   * @param atno
   *          atomic number of the counted atoms
   * 
   * @return the number of atoms in this molecule which have the given atomic number
   */
  public static int getAtomCount(Molecule mol, int atno) {
    int cnt = 0;
    for (MolAtom atom : mol.getAtomArray()) {
      if (atom.getAtno() == atno) {
        ++cnt;
      }
    }
    return cnt;
  }
  
  /**
   * Determines whether this molecule has at least one r-atom.
   * 
   * @param mol
   *          the used molecule
   * 
   * @return true, if this molecule has a r-atom
   */
  public static boolean containsRAtom(Molecule mol) {
    return containsAtom(mol, MolAtom.RGROUP);
  }
  
  /**
   * Determines whether this molecule has at least one atom with the atomic number listed in atnos.
   * 
   * @param mol
   *          the used molecule
   * @param atnos
   *          the atomic numbers to search for
   * 
   * @return true, if the molecule contains an atom with any in the atnos array
   */
  public static boolean containsAtom(Molecule mol, int... atnos) {
    for (int i = 0; i < mol.getAtomCount(); ++i) {      
      if (ArrayUtils.contains(atnos, mol.getAtom(i).getAtno())) {
        return true;
      }
    }    
    return false;
  }
  
  /**
   * Removes r-atoms from the molecule.
   * 
   * @param mol
   *          the used molecule
   */
  public static void removeRAtoms(Molecule mol) {
    // Atoms are collected first so that removal does not disturb iteration over the atom list.
    for (MolAtom atom : collectRAtoms(mol)) {
      mol.removeAtom(atom);
    }
  }
  
  /**
   * Removes the RGroup with the given RGroup ID from the RgMolecule.
   * 
   * @param molecule
   *          the used molecule
   * @param rGroupId
   *          the target RGroup ID
   */
  public static void removeRGroup(RgMolecule molecule, int rGroupId) {
    int rgIndex = molecule.findRgroupIndex(rGroupId);
    // A missing R-group (index -1) is silently ignored.
    if (rgIndex != -1) {
      molecule.removeRgroup(rgIndex);
    }
  }

  /**
   * Merges the input molecules into one. 
   * Clones each molecule instance before fuse().
   * 
   * @param fragments
   *          the collection of fragments to fuse
   * @return the fused fragments
   */
  public static Molecule fuseFragments(Collection<Molecule> fragments) {
    Molecule result = new Molecule();
    for (Molecule fragment : fragments) {
      // Each fragment is cloned, so the inputs stay unchanged and the result shares no atoms with
      // them.
      result.fuse(fragment.clone());
    }
    return result;
  }
  
  /**
   * Merges the input molecules into one molecule.
   * Does not clone the molecules, therefore careful usage is needed.
   * 
   * @param fragments
   *          the collection of fragments to fuse
   * @return the fused fragments
   */
  public static Molecule fuseFragmentsWithoutClone(Collection<Molecule> fragments) {
    Molecule result = new Molecule();
    for (Molecule fragment : fragments) {
      // The fragments themselves are fused into the result, so they must not be used elsewhere
      // afterwards.
      result.fuse(fragment);
    }
    return result;
  }

  /**
   * Returns the given RGroup with the given RGroup ID as one Molecule.
   * 
   * @param molecule
   *          the used molecule
   * @param rGroupId
   *          the target RGroup ID
   * 
   * @return all fragments in the given RGroup as one Molecule
   */
  public static Molecule getFusedRGroup(RgMolecule molecule, int rGroupId) {
    int rgIndex = molecule.findRgroupIndex(rGroupId);
    // An unknown R-group yields an empty molecule rather than null.
    if (rgIndex == -1) {
      return new Molecule();
    }
    List<Molecule> molList = new ArrayList<Molecule>();
    for (int j = 0; j < molecule.getRgroupMemberCount(rgIndex); ++j) {
      molList.add(molecule.getRgroupMember(rgIndex, j));
    }
    return RgMoleculeUtils.fuseFragments(molList);
  }

  /**
   * Rebuilds the RGroup in the RgMolecule with the given list of fragments. The old RGroup will be removed and a new RGroup with the given fragments will be
   * built.
   * 
   * @param markush
   *          the used markush molecule
   * @param rGroupId
   *          the target RGroup ID
   * @param fragmentList
   *          the new fragments of the RGroup
   */
  public static void rebuildRGroup(RgMolecule markush, int rGroupId, List<Molecule> fragmentList) {
    // Any existing members of the R-group are dropped before the clones are added.
    RgMoleculeUtils.removeRGroup(markush, rGroupId);
    for (Molecule mol : fragmentList) {
      markush.addRgroup(rGroupId, mol.clone());
    }
  }

  /**
   * Identifies whether the molecule is a real compound or not.
   * 
   * @param mol
   *          the used molecule
   * 
   * @return true, if the molecule is a compound
   */
  public static boolean isCompound(Molecule mol) {
    // Atomic numbers 138 and 136 also count as non-compound atoms, alongside Markush, query and
    // reaction molecules.
    return !(mol instanceof RgMolecule) && !mol.isQuery() && !mol.isReaction() && !containsAtom(mol, MolAtom.RGROUP_ATTACHMENT, MolAtom.PSEUDO);
  }
  
}
