/*
 * Pairwise interaction between two shape elements that exposes distance, squared distance, energy
 * and derivative over distance, refreshed by update.
 */
package beldetia.marvin.alignment;

interface Interaction {
    public ShapeElement getNode1();

    public ShapeElement getNode2();
    
    public double getDist();
    
    public double getDistSQ();
        
    public double derivateDividedByDist() ;    
    
    public double getEnergy();

    public void update();      
    
}
