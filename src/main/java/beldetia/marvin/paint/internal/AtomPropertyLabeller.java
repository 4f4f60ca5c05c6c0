/*
 * Writes the values of an atom's properties into the extra label, each followed by ';'. Keys
 * marked as non-visible and null values are skipped.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.Set;

public class AtomPropertyLabeller extends AtomLabelProp {

   private static final String PROPERTY_SEPARATOR = ";";

   @Override
   public boolean isVisible(MolAtom a) {
      // True whenever any property exists, even if all are non-visible, so appendLabel may then
      // add nothing.
      return a.propertyCount() > 0;
   }

   @Override
   public void appendLabel(StringBuilder sb, MolAtom atom, int index) {
      Set<String> keys = atom.propertyKeySet();
      if (!keys.isEmpty()) {
         boolean hasappendedsomthing = false;
         for (String key : keys) {
            if (NonVisiblePropertyKey.isNonVisiblePropertyKey(key)) {
               continue;
            }
            Object value = atom.getProperty(key);
            if (value != null) {
               hasappendedsomthing = true;
               sb.append(value.toString());
               sb.append(PROPERTY_SEPARATOR);
            }
         }
         // The appended text ends with exactly one separator, which getExtraLabels strips when it
         // is the last character.
         if (hasappendedsomthing) {
            sb.deleteCharAt(sb.length() - 1);
            sb.append(PROPERTY_SEPARATOR);
         }
      }
   }
   
   @Override
   public void setMol(MoleculeGraph mol) {
   }

}
