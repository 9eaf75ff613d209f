package com.ibm.jtc.orb.map;

/**
 * Makes a new object each time it is asked.
 */
public interface ObjectFactory
{
    /**
     * Each call yields a new object, never a shared one.
     */
    Object create();
}
