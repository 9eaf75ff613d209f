package com.ibm.rmi.io;

import java.lang.reflect.Field;

/**
 * One serializable field of a class: its name and type, and the local field it is bound to, if
 * any. Fields sort by name.
 */
public class ObjectStreamField implements Comparable
{
    private final String name;
    private final Class type;
    /**
     * Null until bound. FieldsTest shows it stays null for a persistent field with no local match.
     */
    private Field field;

    ObjectStreamField(String name, Class type)
    {
        this.name = name;
        this.type = type;
    }

    /**
     * omg10336Compliant is not read.
     */
    ObjectStreamField(Field field, boolean omg10336Compliant)
    {
        this(field.getName(), field.getType());
        this.field = field;
    }

    public String getName()
    {
        return name;
    }

    public Class getType()
    {
        return type;
    }

    Field getField()
    {
        return field;
    }

    void setField(Field field)
    {
        this.field = field;
    }

    String getSignature()
    {
        return ObjectStreamClass.getSignature(type);
    }

    boolean isPrimitive()
    {
        return type.isPrimitive();
    }

    public int compareTo(Object object)
    {
        // Compares by name only, so same-named fields of different types compare equal.
        return name.compareTo(((ObjectStreamField) object).name);
    }

    public String toString()
    {
        return getSignature() + " " + name;
    }
}
