package com.beldetia.util.sizeinfo;

/** 
 * Interface for reporting memory footprint of an object.
 */
public interface SizeInfo {

    /** Returns the size in bytes occupied directly on heap for the referenced object.
     * No children are counted.
     *
     * @param object
     * @return size of the given object
     */
    long shallowSizeOf(Object object);
    
    /** Returns the size in bytes occupied directly on heap for the referenced
     * object recursively including all of its children
     *
     * @param object
     * @return size of the given object
     */
    long deepSizeOf(Object object);

    /** 
     * Sets skipping of shared flyweight fields when calculating deep size.
     * By default this is switched off meaning that all the size of all data
     * which is reachable from the given object is counted, even if they are
     * shared among multiple objects.
     *
     * @param skip If true then only those are counted which are not shared objects,
     *             Else everything is counted what is reachable from the given object
     */
    void skipFlyweightFields(boolean skip);
}
