package com.ibm.rmi.util;

import com.ibm.rmi.io.ObjectStreamClass;

import java.io.Serializable;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.ValueBase;

/**
 * Repository IDs of the Java-to-IDL mapping.
 */
public final class RepositoryId
{
    /**
     * Sixteen zero hex digits, the hash field for classes that have no hash.
     */
    private static final String NO_HASH = ":0000000000000000";

    private RepositoryId()
    {
    }

    /**
     * True for an IDL abstract interface: an IDLEntity interface that is neither a CORBA object
     * nor a value type.
     */
    public static boolean isAbstractBase(Class clazz)
    {
        return clazz.isInterface() &&
            IDLEntity.class.isAssignableFrom(clazz) &&
            !org.omg.CORBA.Object.class.isAssignableFrom(clazz) &&
            !ValueBase.class.isAssignableFrom(clazz);
    }

    public static String createForAnyType(Class clazz, boolean isOldCompliant, short major, short minor)
    {
        if (clazz == java.lang.String.class)
        {
            // Strings map to the boxed wide-string value type, not to an RMI: ID.
            return "IDL:omg.org/CORBA/WStringValue:1.0";
        }
        if (!clazz.isArray() && IDLEntity.class.isAssignableFrom(clazz))
        {
            // Example: a.b.C gives IDL:a/b/C:1.0.
            return "IDL:" + clazz.getName().replace('.', '/') + ":1.0";
        }

        String id = "RMI:" + escape(clazz.getName());
        // An array takes the hash and suid of its innermost element class.
        Class element = clazz;
        while (element.isArray())
        {
            element = element.getComponentType();
        }
        // Primitives, arrays of primitives, interfaces and non-serializable classes get the zero
        // hash.
        if (element.isPrimitive() ||
            (!clazz.isArray() && (clazz.isInterface() || !Serializable.class.isAssignableFrom(clazz))))
        {
            return id + NO_HASH;
        }
        ObjectStreamClass osc = ObjectStreamClass.lookup(element, major, minor);
        // Each number is padded to 16 uppercase hex digits, so a hash of 0x1F gives
        // 000000000000001F.
        return id + ":" + String.format("%016X", osc.getRMIHashCode(isOldCompliant)) +
            ":" + String.format("%016X", osc.getSerialVersionUID(isOldCompliant));
    }

    // '$' and characters beyond ISO Latin-1 are written as \U and four hex digits.
    private static String escape(String name)
    {
        StringBuilder escaped = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); ++ i)
        {
            char c = name.charAt(i);
            if (c == '$' || c > 0xFF)
            {
                // Example: a.B$C becomes a.B\U0024C.
                escaped.append(String.format("\\U%04X", (int) c));
            }
            else
            {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
