/*
 * Generic contract for computing one pairwise alignment result of type T.
 */
package beldetia.marvin.alignment;

public interface PairedAlign<T extends AlignmentResult> {
    
    public T calculate();
    
}
