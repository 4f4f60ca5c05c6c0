/*
 * Builds the pair object for two shape elements from their element functions: both must be
 * Gaussian or both simple, and any other combination throws IllegalStateException.
 */
package beldetia.marvin.alignment;

class PairFactory {

    static ElementFnPair create(ShapeElement se1, ShapeElement se2) {
        ElementFn e1 = se1.getElementFn(), e2 = se2.getElementFn();
         if(e1 instanceof ElementFnGaussian && e2 instanceof ElementFnGaussian) {
            return new ElementFnPairGaussian((ElementFnGaussian)e1, (ElementFnGaussian)e2);
        }else if(e1 instanceof ElementFnSimple && e2 instanceof ElementFnSimple) {
            return new ElementFnPairSimple((ElementFnSimple)e1, (ElementFnSimple)e2);
        }else {
            throw new IllegalStateException();
        }
    }
    
}
