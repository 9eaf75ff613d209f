package com.ibm.rmi.io;

/**
 * A description of a Java class for the ORB's streams.
 */
public interface ClassDescription
{
}
