/*
 * Checks the serial version UID and RMI hash code computed by the com.ibm.rmi.io
 * ObjectStreamClass. The nested types cover field modifiers, constructors, methods, interfaces,
 * Externalizable, declared UIDs and the presence of writeObject. Each type is looked up and
 * compared with java.io.ObjectStreamClass or with fixed values. The boolean passed to
 * getSerialVersionUID and getRMIHashCode selects between two rules, and the tests pin down where
 * those rules differ.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;

import org.junit.Test;

public class SerialVersionUIDTest
{
    /**
     * Mixes access, static, transient, volatile and final fields so the UID computation sees each
     * modifier combination.
     */
    static class Fields implements Serializable
    {
        public int a;
        protected String b;
        private long c;
        static double d;
        private static int e;
        transient int f;
        private transient int g;
        volatile Object h;
        final int[][] i = null;
    }

    /**
     * Covers constructors of each access level, a static initializer, interface methods and an
     * overloaded run, all of which feed the UID.
     */
    static class Members implements Serializable, Comparable, Runnable
    {
        private static final Object LOCK = new Object();

        public Members()
        {
        }

        Members(int x, String y)
        {
        }

        private Members(String s)
        {
        }

        public int compareTo(Object o)
        {
            return 0;
        }

        public void run()
        {
        }

        private void hidden()
        {
        }

        protected static synchronized void shared(long[] values)
        {
        }

        final String run(String s)
        {
            return s;
        }
    }

    /**
     * An inner class, which holds a reference to its enclosing instance.
     */
    class Inner implements Serializable
    {
    }

    interface SerialInterface extends Serializable
    {
        void m();
    }

    interface EmptySerialInterface extends Serializable
    {
    }

    /**
     * Public, with a public no-argument constructor, as Externalizable requires.
     */
    public static class External implements Externalizable
    {
        public void writeExternal(ObjectOutput out)
        {
        }

        public void readExternal(ObjectInput in)
        {
        }
    }

    static class PrivateUID implements Serializable
    {
        private static final long serialVersionUID = 42L;
    }

    static class PublicUID implements Serializable
    {
        public static final long serialVersionUID = 42L;
    }

    static class NotSerializable
    {
        int a;
    }

    static class NoWriteObject implements Serializable
    {
        int a;
    }

    static class WithWriteObject implements Serializable
    {
        int a;

        private void writeObject(ObjectOutputStream out)
        {
        }
    }

    @Test
    public void computedUIDIsTheSerializationSpecificationOne()
    {
        // Includes interfaces and an array class so those paths of the computation are compared
        // too.
        Class[] classes = { Fields.class, Members.class, Inner.class, SerialInterface.class,
                            EmptySerialInterface.class, External.class, Members[].class };
        for (Class c : classes)
        {
            // The JDK descriptor is the reference; under false the local descriptor must match it
            // for each class.
            assertEquals(c.getName(), java.io.ObjectStreamClass.lookup(c).getSerialVersionUID(),
                         ObjectStreamClass.lookup(c).getSerialVersionUID(false));
        }
    }

    @Test
    public void declaredUIDIsHiddenFromOldCallersUnlessPrivate() throws Exception
    {
        ObjectStreamClass privateUID = ObjectStreamClass.lookup(PrivateUID.class);
        assertEquals(42L, privateUID.getSerialVersionUID(false));
        // A private declared UID is returned under both flags.
        assertEquals(42L, privateUID.getSerialVersionUID(true));

        ObjectStreamClass publicUID = ObjectStreamClass.lookup(PublicUID.class);
        assertEquals(42L, publicUID.getSerialVersionUID(false));
        // Under true, a non-private declared UID is ignored and the default computed from the
        // class is returned; the JDK's private computeDefaultSUID, reached by reflection, supplies
        // the expected value.
        Method computeDefaultSUID = java.io.ObjectStreamClass.class.getDeclaredMethod("computeDefaultSUID", Class.class);
        computeDefaultSUID.setAccessible(true);
        assertEquals(computeDefaultSUID.invoke(null, PublicUID.class), publicUID.getSerialVersionUID(true));
    }

    @Test
    public void hashCodeDependsOnSerializabilityAndWriteObject()
    {
        // A class that is not serializable and a serializable interface both get a hash of 0,
        // while an Externalizable class gets 1.
        assertEquals(0L, ObjectStreamClass.lookup(NotSerializable.class).getRMIHashCode(false));
        assertEquals(0L, ObjectStreamClass.lookup(SerialInterface.class).getRMIHashCode(false));
        assertEquals(1L, ObjectStreamClass.lookup(External.class).getRMIHashCode(false));

        ObjectStreamClass without = ObjectStreamClass.lookup(NoWriteObject.class);
        ObjectStreamClass with = ObjectStreamClass.lookup(WithWriteObject.class);
        // Under false, declaring a private writeObject changes the hash of two otherwise equal
        // classes; under true it does not.
        assertNotEquals(without.getRMIHashCode(false), with.getRMIHashCode(false));
        assertEquals(without.getRMIHashCode(true), with.getRMIHashCode(true));
    }
}
