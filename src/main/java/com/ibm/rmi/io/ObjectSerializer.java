package com.ibm.rmi.io;

/**
 * The serializer of Java objects that every class descriptor hands to the ORB's streams.
 */
public class ObjectSerializer implements Serializer
{
    private static final ObjectSerializer INSTANCE = new ObjectSerializer();

    private ObjectSerializer()
    {
    }

    public static ObjectSerializer getObjectSerializerInstance()
    {
        // The same instance goes to every caller; the private constructor allows no other.
        return INSTANCE;
    }
}
