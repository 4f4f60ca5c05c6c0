package beldetia.jchem.db.cache;

/**
 * CacheManager-related MBean interface.
 */
public interface CacheManagerMBean {

}
