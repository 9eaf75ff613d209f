package com.ibm.jtc.orb.map;

/**
 * A cache that looks up or builds the value for a search item.
 */
public interface Cache
{
    /**
     * Builds the value when none is cached for searchItem.
     */
    Object get(Object searchItem);

    void clear();

    boolean isEmpty();
}
