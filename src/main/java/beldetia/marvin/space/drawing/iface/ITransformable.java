package beldetia.marvin.space.drawing.iface;

/** A drawable placed by its own transform. */
public interface ITransformable {

    /**
     * AromaticRings and Atoms set position and rotation through it.
     */
    ITransform getTransform();
}
