package beldetia.marvin.space.render;

import java.util.HashMap;
import java.util.Map;

/**
 * The shared shapes of the 3D scene: spheres and cylinders are made once per size and precision and
 * reused by every component that draws them.
 */
public final class Renderer {

    /** The spheres made so far. */
    public static final Spheres spheres = new Spheres();

    /** The cylinders and cones made so far. */
    public static final Cylinders cylinders = new Cylinders();

    private Renderer() {
    }

    /** Sphere cache. */
    public static final class Spheres {
        /**
         * The key is precision and radius as text, so equal pairs return the same instance.
         */
        private final Map<String, UniformSphere> made = new HashMap<>();

        /** The sphere of the precision and radius. */
        public synchronized UniformSphere getUniformSphere(int precision, double radius) {
            return made.computeIfAbsent(precision + "/" + radius, k -> new UniformSphere(precision, (float) radius));
        }
    }

    /** Cylinder and cone cache. */
    public static final class Cylinders {
        private final Map<String, Cylinder> made = new HashMap<>();

        /** The cylinder of the precision, length and radius. */
        public synchronized Cylinder getCylinder(int precision, double length, double radius) {
            // The "c" and "k" prefixes keep cylinders and cones with equal numbers apart in the
            // one map.
            return made.computeIfAbsent("c" + precision + "/" + length + "/" + radius,
                                        k -> new Cylinder(precision, length, radius, radius));
        }

        /** A cone of the precision and base radius, twice as high as wide (an arrow head). */
        public synchronized Cylinder getCone(int precision, double radius) {
            return made.computeIfAbsent("k" + precision + "/" + radius,
                                        k -> new Cylinder(precision, 4 * radius, radius, 0));
        }
    }
}
