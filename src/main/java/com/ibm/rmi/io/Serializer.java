package com.ibm.rmi.io;

/**
 * Writes and reads Java objects for the ORB's streams.
 */
public interface Serializer
{
}
