/*
 * Finds the painter for a graphical object's class by looking up its class name in a fixed table
 * and creating the painter by reflection. A class with no entry falls back to its nearest listed
 * superclass. Each chooser caches resolved painters per class in a concurrent map, so later
 * lookups skip reflection.
 */
package beldetia.marvin.paint.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphicsPresentationChooser {

    /**
     * Keyed by fully qualified class name and wrapped read-only, so the table cannot change after
     * class initialization.
     */
    private static final Map<String, String> presenters 
        = Collections.unmodifiableMap(createPresentersMap());
    
    private static Map<String, String> createPresentersMap() {
        final Map<String, String> result = new HashMap<String, String>(13);
        result.put("beldetia.struc.MPoint", 
                "beldetia.marvin.paint.internal.graphics.MPointPainter");
        result.put("beldetia.struc.graphics.MAtomSetPoint", 
                "beldetia.marvin.paint.internal.graphics.MAtomSetPointPainter");
        result.put("beldetia.struc.graphics.MPolyline", 
                "beldetia.marvin.paint.internal.graphics.MPolylinePainter");
        result.put("beldetia.struc.graphics.MRArrow", 
                "beldetia.marvin.paint.internal.graphics.MRArrowPainter");
        result.put("beldetia.struc.graphics.MRectangle", 
                "beldetia.marvin.paint.internal.graphics.MRectanglePainter");
        result.put("beldetia.struc.graphics.MRoundedRectangle", 
                "beldetia.marvin.paint.internal.graphics.MRoundedRectanglePainter");
        result.put("beldetia.struc.graphics.MEllipse", 
                "beldetia.marvin.paint.internal.graphics.MEllipsePainter");
        result.put("beldetia.struc.graphics.MBracket", 
                "beldetia.marvin.paint.internal.graphics.MBracketPainter");
        result.put("beldetia.struc.graphics.MTextBox", 
                "beldetia.marvin.paint.internal.graphics.MTextBoxPainter");
        result.put("beldetia.struc.graphics.MAssigner", 
                "beldetia.marvin.paint.internal.graphics.MAssignerPainter");
        result.put("beldetia.struc.graphics.MEFlow", 
                "beldetia.marvin.paint.internal.graphics.MEFlowPainter");
        result.put("beldetia.struc.graphics.MElectron", 
                "beldetia.marvin.paint.internal.graphics.MElectronPainter");
        result.put("beldetia.struc.graphics.MElectronContainer", 
                "beldetia.marvin.paint.internal.graphics.MElectronContainerPainter");
        return result;
    }
    
    /**
     * Per-chooser cache, which also holds painters inherited from a superclass entry.
     */
    private ConcurrentHashMap<Class<?>, GraphicsPainter> graphicsMap = null;
    
    public GraphicsPresentationChooser() {
        this.graphicsMap = new ConcurrentHashMap<Class<?>, GraphicsPainter>(10);
    }
    
    public GraphicsPainter getGraphicsPainter(final Class<?> graphicsClass) { 
        if (graphicsClass == null) {
            return null;
        }
        // Entries are only added, never removed, so a key found here still maps to a painter when
        // get runs.
        if (graphicsMap.containsKey(graphicsClass)) {
            return graphicsMap.get(graphicsClass);
        }
        GraphicsPainter result = createPainterFor(graphicsClass);
        // Recursion ends at the null superclass of Object and returns null when no ancestor is
        // listed; for example, a subclass of MRectangle gets an MRectanglePainter.
        if (result == null) {
            result = getGraphicsPainter(graphicsClass.getSuperclass());
        }
        if (result != null) {
            // Null results are not cached, so unlisted classes repeat the lookup on every call;
            // putIfAbsent keeps the first painter stored if two threads race.
            graphicsMap.putIfAbsent(graphicsClass, result);
        }
        return result; 
    }

    
    private GraphicsPainter createPainterFor(final Class<?> graphicsClass) {
        if (!presenters.containsKey(graphicsClass.getName())) {
            return null;
        }
        try {
            // Needs a public no-argument constructor; any failure, including a class that is
            // missing or is not a GraphicsPainter, is printed and treated as no match.
            return (GraphicsPainter)Class.forName(presenters.get(graphicsClass.getName())).newInstance();
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
}
