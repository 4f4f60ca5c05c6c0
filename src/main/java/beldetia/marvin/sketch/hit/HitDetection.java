package beldetia.marvin.sketch.hit;

import java.awt.geom.Point2D;

/**
 * Responsible for providing the underlying objects to be pointed and ask them for pointed objects
 * 
 *
 */
public class HitDetection {

    
    public HitDetection(){
        
    }
    
    /**
     * Returns the first hit in the target's iteration order, so earlier objects win where they
     * overlap; returns null when nothing lies within hitRadius of the location.
     */
    public PointedObject detectHit(DetectionTarget target, Point2D location, double hitRadius){
        for(Hitable obj: target.getHitableObjects()){
            if(obj.contains(location, hitRadius)){
                return obj.getAsPointedObject();
            }
        }
        return null;
    }
    
}
