package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * It stores the molecule coords transformation matrixes. The coordinates are transformed using
 * <ol>
 * <li>first the <code>transformMatrix</code>, than
 * <li>the <code>viewTransform</code>  
 * </ol>
 */
public class MolPainterTransformations {

    /**
     * Each matrix has an inverse beside it. Every mutator must call the matching update method, or
     * the inverse goes stale.
     */
    private final CTransform3D transformMatrix = new CTransform3D();
    /**
     * The inverse of the coord transformation matrix
     */  
    private final CTransform3D invTransform = new CTransform3D();
    
    private final CTransform3D viewTransform = new CTransform3D();
    private final CTransform3D invViewTransform = new CTransform3D();

    /**
     * Returns a copy of the cached 3D transform matrix. It contains the coords 
     * transformations caused by rotations and the eventual graphics scaling.
     * 
     * @return A copy of the cached 3D transform matrix.
     */
    public synchronized CTransform3D getTransformMatrix() {
        // Returns a copy so that callers cannot change the cached matrix.
        return new CTransform3D(transformMatrix);
    }

    /**
     * Returns the eventual screen scaling of the component.
     * @return The eventual screen scaling of the component.
     */
    public synchronized double getTransformScale() {
        return Math.abs(transformMatrix.getScale()); 
    }
     
    /**
     * Returns the inverse of the cached 3D transform matrix.
     * @return A copy of the inverse transform matrix.
     */
    synchronized CTransform3D getInvTransformMatrix() {
        return new CTransform3D(invTransform);
    }
    
    /**
     * Returns a copy of the view transform matrix.
     * @return A copy of the view transform matrix.
     */
    public synchronized CTransform3D getViewTransform() {
        return new CTransform3D(viewTransform);
    }

    /**
     * Returns the inverse of the view transform matrix.
     * @return A copy of the inverse view transform matrix.
     */
    public synchronized CTransform3D getInvViewTransform() {
        return new CTransform3D(invViewTransform);
    }

    /**
     * Returns a {@link Point2D} object containing the coords of <code>p</code> transformed 
     * by the 2D or 3D transform matrix.
     * @param p The coordinates to transform.
     * @return A {@link Point2D} object containing the coords of <code>p</code> transformed 
     * by the 2D or 3D transform matrix.
     */
    public synchronized Point2D transform(DPoint3 p){
        // Also modifies p in place, besides returning the 2D point.
        transformMatrix.transform(p);
        return p.toPoint2D();
    }

    /**
     * Performs the view transformation on <code>p</code>.
     * <code>p</code> will be modified.
     * @param p the coordinates to transform
     */
    public synchronized void viewTransform(DPoint3 p) {
        viewTransform.transform(p);
    }

    /**
     * Performs the inverse coordinate transformation on <code>p</code>.
     * <code>p</code> will be modified.
     * @param p the coordinates to transform
     */
    public synchronized void invTransform(DPoint3 p) {
        // Modifies p in place.
        invTransform.transform(p);
    }
    
    public synchronized DPoint3 invTransform(Point2D p) {
        DPoint3 point = new DPoint3(p.getX(), p.getY(), 0);
        invTransform.transform(point);
        return point;
    }
    
    /**
     * Sets the transformation matrix to identity.
     */
    public synchronized void setTransformIdentity(){
        transformMatrix.setIdentity();
        updateInvTransform();
    }
    
    public synchronized void updateTransform(double magnification) {
        // Only the diagonal is set, so rotation and translation entries survive. Negating y flips
        // it: magnification 2 gives m00=2, m11=-2, m22=2.
        transformMatrix.m00 = magnification;
        transformMatrix.m11 = -magnification;
        transformMatrix.m22 = magnification;
        updateInvTransform();
    }
    
    public synchronized void updateTransform(double translationX, double translationY, double translationZ) {
        transformMatrix.setTranslation(translationX, translationY, translationZ);
        updateInvTransform();
    }

    synchronized void updateTransform(CTransform3D transform) {
        transformMatrix.set(transform);
        updateInvTransform();
    }

    synchronized void setViewTransformIdentity(){
        viewTransform.setIdentity(); 
        updateInvViewTransform();
    }

    synchronized void updateViewTransform(double magnification) {
        viewTransform.m00 = magnification;
        viewTransform.m11 = -magnification;
        viewTransform.m22 = magnification;
        updateInvViewTransform();
    }
    
    synchronized void updateViewTransform(double translationX, double translationY, double translationZ) {
        viewTransform.setTranslation(translationX, translationY, translationZ);
        updateInvViewTransform();
    }

    synchronized void updateViewTransform(CTransform3D transform) {    
        viewTransform.set(transform);
        updateInvViewTransform();
    }
    
    /**
     * Resets the scale to 1 and divides the translation to match. A translation of 40 with scale 2
     * becomes 20.
     */
    synchronized void rescaleViewTransform(double scale) {
        viewTransform.setScale(1);
        viewTransform.m03 /= scale;
        viewTransform.m13 /= scale;
        viewTransform.m23 /= scale;
        updateInvViewTransform();        
    }

    private synchronized void updateInvTransform() {
        invTransform.set(transformMatrix);
        invTransform.invert();
    }

    private synchronized void updateInvViewTransform() {
        invViewTransform.set(viewTransform);
        invViewTransform.invert();
    }
    
    public synchronized void applyViewTransformOnTransform() {
        // The view transform itself is left unchanged, so calling this twice folds it in twice.
        transformMatrix.mul(viewTransform);
        updateInvTransform();
    }

    public synchronized AffineTransform getAffineTransform() {
        // AffineTransform takes (m00, m10, m01, m11, m02, m12). The 3D translation column m03/m13
        // fills the last two, and all z terms are dropped.
        return new AffineTransform(transformMatrix.m00, transformMatrix.m10, transformMatrix.m01,
                transformMatrix.m11, transformMatrix.m03, transformMatrix.m13); 
    }
    
}
