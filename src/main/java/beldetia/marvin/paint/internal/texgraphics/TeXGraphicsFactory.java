package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.tex.simpletex.SimpleTeXDocument;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates the laid-out label of a configuration. Layout is costly, so recent labels are kept and
 * handed out again for an equal configuration (same markup, similar fonts, same position).
 */
public class TeXGraphicsFactory {

    private static final int CACHE_SIZE = 512;

    private static final Map<TeXGraphicsConfiguration, TeXGraphics> CACHE =
            new LinkedHashMap<TeXGraphicsConfiguration, TeXGraphics>(64, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<TeXGraphicsConfiguration, TeXGraphics> e) {
                    return size() > CACHE_SIZE;
                }
            };

    /** @return the label of the configuration */
    public static TeXGraphics getTeXGraphics(TeXGraphicsConfiguration config) {
        // One lock guards both get and put, because an access-ordered get also changes the map.
        synchronized (CACHE) {
            TeXGraphics g = CACHE.get(config);
            if (g == null) {
                // A null source is laid out as no text, and a null position is treated as CENTER.
                String source = config.getSource() == null ? "" : config.getSource();
                g = new SimpleTeXGraphics(new SimpleTeXDocument(source), config.getFontSettings(),
                        config.getAtom(), source, config.getLabelPosition() == null
                                ? LabelPosition.CENTER : config.getLabelPosition());
                CACHE.put(new TeXGraphicsConfiguration(config), g);
            }
            return g;
        }
    }
}
