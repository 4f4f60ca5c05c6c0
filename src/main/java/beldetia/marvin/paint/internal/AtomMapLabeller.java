/*
 * Writes an atom's reaction map number and its reaction stereo tag into the extra label, each
 * followed by ';'. The map number is left out when the query label already appears to carry it.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

class AtomMapLabeller extends AtomLabelProp {

   @Override
   public boolean isVisible(MolAtom atom) {
      return atom.getAtomMap() != 0 && !isInQueryLabel(atom) ||
             atom.getReactionStereo() != 0;
   }
   
   @Override
   public void appendLabel(StringBuilder sb, MolAtom atom, int index) {
      int map = atom.getAtomMap();
      if (map != 0 && !isInQueryLabel(atom)) {
         sb.append(map);
         sb.append(";");
      }
      int rxnstereo = atom.getReactionStereo();
      if (rxnstereo != 0) {
         // Value 1 writes "Inv"; any other non-zero value writes "Ret".
         sb.append(rxnstereo == 1 ? "Inv" : "Ret");
         sb.append(";");
      }
   }

   /**
    * True when the second-to-last character is a digit and a colon occurs anywhere, as in "[C:5]".
    */
   private boolean isInQueryLabel(MolAtom atom) {
      String qlab = atom.getQueryLabel();
      return qlab != null &&
             qlab.length() >= 2 &&
             Character.isDigit(qlab.charAt(qlab.length() - 2)) &&
             qlab.lastIndexOf(':') != -1;
   }

   @Override
   public void setMol(MoleculeGraph mol) {
   }
   
}
