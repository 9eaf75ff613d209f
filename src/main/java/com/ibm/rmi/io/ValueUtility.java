package com.ibm.rmi.io;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueMember;

/**
 * Helpers for value types.
 */
public class ValueUtility
{
    /**
     * The Java type of a value member: its primitive type, or java.lang.Object for any reference
     * type.
     */
    static Class getType(ValueMember member)
    {
        // IDL long is 32 bits, hence int, and long long is 64 bits; char and wchar both map to
        // char. Any other kind, strings and values included, gives Object.
        switch (member.type.kind().value())
        {
            case TCKind._tk_boolean:
                return Boolean.TYPE;
            case TCKind._tk_char:
            case TCKind._tk_wchar:
                return Character.TYPE;
            case TCKind._tk_octet:
                return Byte.TYPE;
            case TCKind._tk_short:
                return Short.TYPE;
            case TCKind._tk_long:
                return Integer.TYPE;
            case TCKind._tk_longlong:
                return Long.TYPE;
            case TCKind._tk_float:
                return Float.TYPE;
            case TCKind._tk_double:
                return Double.TYPE;
            default:
                return java.lang.Object.class;
        }
    }
}
