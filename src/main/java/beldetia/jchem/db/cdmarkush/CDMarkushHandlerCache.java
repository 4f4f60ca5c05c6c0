package beldetia.jchem.db.cdmarkush;

import java.util.ServiceConfigurationError;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Remembers the handler that matched the first record, so later records in the same format skip
 * the search over all handlers.
 */
public class CDMarkushHandlerCache {
    private Log log = LogFactory.getLog(CDMarkushHandlerCache.class);
    
    public static enum ThreadSafety {
        SYNCHRONIZED,
        NOTSYNCHRONIZED;
    }
    public static enum CacheBehavior {
        CACHEFIRST,
        CACHELAST;
    }
    
    private final ThreadSafety threadSafety;
    private final CacheBehavior cacheBehavior;
    /**
     * Null until the first successful lookup. A failed lookup throws and leaves it unchanged.
     */
    private CDMarkushHandler markushHandler = null;    

    public CDMarkushHandlerCache() {
        this(ThreadSafety.SYNCHRONIZED, 
                CacheBehavior.CACHEFIRST);
    }
    
    public CDMarkushHandlerCache(ThreadSafety threadSafety, 
                                 CacheBehavior cacheBehavior) {
        this.threadSafety = threadSafety;
        this.cacheBehavior = cacheBehavior;
    }
    
    /**
     * Find compatible handler, parse data.
     * 
     * Find a MarkushHandler that is compatible with the data byte array.
     * And use it to parse the data.
     * 
     * based on the cacheBehavior instance field, 
     * further results may be saved and reused for
     * optimization.
     * 
     * @param markushSource source byte array of the Markush structure to be parsed
     * @return CDMarkushFromDB object
     * 
     * @throws IllegalArgumentException if the no handler can handle the data.
     */
    public CDMarkushFromDB parseWithCompatibleHandler(byte[] markushSource) 
        throws IllegalArgumentException, ServiceConfigurationError {
        return getCompatibleHandler(markushSource).parseData(markushSource);
    }
    
    /**
     * Find compatible handler.
     * 
     * Find a MarkushHandler that is compatible with the data byte array.
     * based on the cacheBehavior instance field, 
     * further results may be saved and reused for
     * optimization.
     * 
     * @param markushSource source byte array of the Markush structure to be parsed
     * @return CDMarkushHandler object
     * 
     * @throws IllegalArgumentException if the no handler can handle the data.
     */
    public CDMarkushHandler getCompatibleHandler(byte[] markushSource) 
        throws IllegalArgumentException, ServiceConfigurationError {
        // SYNCHRONIZED locks on this instance because the cached handler field has no other guard.
        switch (threadSafety) {
        case NOTSYNCHRONIZED:
            return getCompatibleHandler0(markushSource);
        case SYNCHRONIZED:
            synchronized(this) {
                return getCompatibleHandler0(markushSource);
            }
        default:
            throw new AssertionError();
        }
    }
    
    private CDMarkushHandler getCompatibleHandler0(byte[] markushSource) 
            throws IllegalArgumentException, ServiceConfigurationError {
        // The first lookup always fills the cache, whatever the cache behavior.
        if (markushHandler == null) {
            markushHandler = CDMarkushUtil.getCompatibleHandler(markushSource);
            return markushHandler;
        } else if (markushHandler.isCompatible(markushSource)) {
            return markushHandler;
        } else {
            // A mismatch costs a full search. CACHEFIRST keeps the first handler, so alternating
            // formats search every time; CACHELAST switches to the newest match.
            CDMarkushHandler ret = CDMarkushUtil.getCompatibleHandler(markushSource);
            if (log.isWarnEnabled()) {
                log.warn("Markush data incompatible with cached handler.");
            }
            if (cacheBehavior == CacheBehavior.CACHELAST) {
                markushHandler = ret;
            }
            return ret;
        }
    }

}
