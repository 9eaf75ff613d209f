/*
 * Computes a class's default serialVersionUID by writing a fixed sequence of its features to an
 * in-memory data stream and hashing the bytes with SHA. The sequence is: name, masked modifiers,
 * interface names, the fields that are hashed, a static-initializer entry, then non-private
 * constructors and methods. Sorting and signature helpers come from ObjectStreamClass. Whether the
 * class has a static initializer is asked of java.io.ObjectStreamClass by reflection. Any failure
 * is written as an ffdc record and rethrown as CORBA INTERNAL naming the class.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.Trc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.Arrays;

import org.omg.CORBA.INTERNAL;

/**
 * Computes the default serialVersionUID of the Java Object Serialization Specification (4.6,
 * Stream Unique Identifiers).
 */
final class IBMComputeSerialVersionUIDStrategy
{
    /**
     * The one shared instance; the private constructor stops others being made.
     */
    static final IBMComputeSerialVersionUIDStrategy INSTANCE = new IBMComputeSerialVersionUIDStrategy();

    private static final String CLASS = IBMComputeSerialVersionUIDStrategy.class.getName();

    /**
     * These masks keep only the modifier bits that are hashed; every other bit is dropped before
     * it is written.
     */
    private static final int CLASS_MODIFIERS =
        Modifier.PUBLIC | Modifier.FINAL | Modifier.INTERFACE | Modifier.ABSTRACT;
    private static final int FIELD_MODIFIERS = Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED |
        Modifier.STATIC | Modifier.FINAL | Modifier.VOLATILE | Modifier.TRANSIENT;
    private static final int METHOD_MODIFIERS = Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED |
        Modifier.STATIC | Modifier.FINAL | Modifier.SYNCHRONIZED | Modifier.NATIVE |
        Modifier.ABSTRACT | Modifier.STRICT;

    private IBMComputeSerialVersionUIDStrategy()
    {
    }

    /**
     * The computed serialVersionUID of a class, whether or not it declares one; 0 for an enum.
     */
    long _computeSerialVersionUID(Class cl, boolean isEnum)
    {
        // Enums get 0 without any hashing.
        if (isEnum)
        {
            return 0L;
        }
        try
        {
            // The order of the writes below is part of the result; reordering any of them changes
            // every computed value.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            out.writeUTF(cl.getName());

            // An interface is written abstract only when it declares methods.
            Method[] methods = ObjectStreamClass.getDeclaredMethods(cl);
            int classMods = cl.getModifiers() & CLASS_MODIFIERS;
            if ((classMods & Modifier.INTERFACE) != 0)
            {
                // For example, a public interface with no methods writes PUBLIC|INTERFACE, and the
                // same interface with one method writes PUBLIC|INTERFACE|ABSTRACT.
                classMods = (methods.length > 0) ? (classMods | Modifier.ABSTRACT) : (classMods & ~Modifier.ABSTRACT);
            }
            out.writeInt(classMods);

            // The interfaces that every array implements are left out.
            if (!cl.isArray())
            {
                Class[] interfaces = cl.getInterfaces();
                // Sorting by name makes the digest independent of the order in which reflection
                // returns the interfaces.
                Arrays.sort(interfaces, ObjectStreamClass.compareClassByName);
                for (int i = 0; i < interfaces.length; ++ i)
                {
                    out.writeUTF(interfaces[i].getName());
                }
            }

            Field[] fields = ObjectStreamClass.getDeclaredFields(cl);
            Arrays.sort(fields, ObjectStreamClass.compareMemberByName);
            for (int i = 0; i < fields.length; ++ i)
            {
                int mods = fields[i].getModifiers() & FIELD_MODIFIERS;
                // Only fields that are private and also static or transient are skipped; a private
                // instance field or a non-private static field is still hashed, with its masked
                // modifiers.
                if (Modifier.isPrivate(mods) && (Modifier.isStatic(mods) || Modifier.isTransient(mods)))
                {
                    continue;
                }
                out.writeUTF(fields[i].getName());
                out.writeInt(mods);
                out.writeUTF(ObjectStreamClass.getSignature(fields[i].getType()));
            }

            // A static initializer is hashed as a static method named <clinit> with signature ()V.
            if (hasStaticInitializer(cl))
            {
                out.writeUTF("<clinit>");
                out.writeInt(Modifier.STATIC);
                out.writeUTF("()V");
            }

            // Constructors are written before methods, each list without private members and
            // sorted by removePrivateAndSort.
            writeMembers(out, ObjectStreamClass.MethodSignature.removePrivateAndSort(
                ObjectStreamClass.getDeclaredConstructors(cl)));
            writeMembers(out, ObjectStreamClass.MethodSignature.removePrivateAndSort(methods));

            out.flush();
            // The MessageDigest algorithm name "SHA" selects SHA-1.
            byte[] hash = MessageDigest.getInstance("SHA").digest(bytes.toByteArray());
            // The first eight digest bytes, little-endian.
            long suid = 0;
            // Walks from byte 7 down to 0, shifting left each time, so hash[0] lands in the low
            // byte; digest bytes 01 02 03 04 05 06 07 08 give 0x0807060504030201. The min guards a
            // digest shorter than eight bytes.
            for (int i = java.lang.Math.min(hash.length, 8) - 1; i >= 0; -- i)
            {
                suid = (suid << 8) | (hash[i] & 0xFF);
            }
            return suid;
        }
        catch (Exception exception)
        {
            Trc.ffdc(exception, CLASS, "_computeSerialVersionUID");
            // initCause keeps the original exception reachable from the INTERNAL thrown to the
            // caller.
            INTERNAL internal = new INTERNAL(cl.getName() + ": " + exception);
            internal.initCause(exception);
            throw internal;
        }
    }

    // Constructors are written as <init>; signatures with dots for slashes.
    private static void writeMembers(DataOutputStream out, ObjectStreamClass.MethodSignature[] members)
        throws java.io.IOException
    {
        for (int i = 0; i < members.length; ++ i)
        {
            String memberName = (members[i].member instanceof Method) ? members[i].member.getName() : "<init>";
            out.writeUTF(memberName);
            out.writeInt(members[i].member.getModifiers() & METHOD_MODIFIERS);
            // Only the signature's slashes are replaced; the name and modifiers are written as
            // they are.
            out.writeUTF(members[i].signature.replace('/', '.'));
            members[i].clearMember();
        }
    }

    // Not public reflection: java.io.ObjectStreamClass knows it (java.io must be opened).
    private static boolean hasStaticInitializer(Class cl) throws ReflectiveOperationException
    {
        // setAccessible can fail on a module-based runtime; that failure and any reflective
        // exception reach the catch in _computeSerialVersionUID and come out as INTERNAL.
        Method query = java.io.ObjectStreamClass.class.getDeclaredMethod("hasStaticInitializer", Class.class);
        query.setAccessible(true);
        // The queried method is static, so it is invoked with a null receiver.
        return ((Boolean) query.invoke(null, cl)).booleanValue();
    }
}
