package com.ibm.rmi.io;

/**
 * Hooks of the ORB's input stream into Java serialization.
 */
public class InputStreamHook
{
    /**
     * Translates a class's serialPersistentFields into unbound fields of the same names and types.
     */
    static Object[] translateFields(Object[] fields, boolean omg10336Compliant)
    {
        // omg10336Compliant is not read. Each element must be a java.io.ObjectStreamField, and
        // each result starts with no local field bound.
        ObjectStreamField[] translated = new ObjectStreamField[fields.length];
        for (int i = 0; i < fields.length; ++ i)
        {
            java.io.ObjectStreamField persistentField = (java.io.ObjectStreamField) fields[i];
            translated[i] = new ObjectStreamField(persistentField.getName(), persistentField.getType());
        }
        return translated;
    }
}
