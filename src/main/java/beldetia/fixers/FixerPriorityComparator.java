/*
 * Sorts fixers by descending descriptor priority: comparing priority 50 with 25 gives 25 - 50 =
 * -25, so the 50 comes first.
 */
package beldetia.fixers;

import java.util.Comparator;

public class FixerPriorityComparator implements Comparator<StructureFixer>{
    
    @Override
    public int compare( StructureFixer fixerOne, StructureFixer fixerTwo) {

        return fixerTwo.getDescriptor().getPriority() - fixerOne.getDescriptor().getPriority() ;
    }
}
