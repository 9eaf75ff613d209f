/*
 * Checks how ObjectStreamClass picks, orders and binds a class's serial fields. By default these
 * are the instance fields that are neither static nor transient; a class can instead declare
 * serialPersistentFields. Either set is sorted by name and bound to the matching local fields. It
 * also checks the failure when a persistent field has no local field, the matching of CORBA value
 * members to fields, the index bounds between primitive and reference fields, and which field set
 * each mode of the RMI hash code uses. Each nested class is a fixture for one of these cases.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;

public class FieldsTest
{
    /**
     * b is declared before a to show the sort, and x and s are the transient and static fields
     * that are left out.
     */
    static class Plain implements Serializable
    {
        int b;
        transient int x;
        static int s;
        String a;
    }

    static class Persistent implements Serializable
    {
        /**
         * Declares z before c and leaves notPersistent out, so only the two named fields are
         * serial fields.
         */
        private static final java.io.ObjectStreamField[] serialPersistentFields = {
            new java.io.ObjectStreamField("z", Integer.TYPE),
            new java.io.ObjectStreamField("c", String.class) };
        int z;
        String c;
        int notPersistent;
    }

    /**
     * Names a field the class does not have and has no writeObject.
     */
    static class MissingNoWriteObject implements Serializable
    {
        private static final java.io.ObjectStreamField[] serialPersistentFields = {
            new java.io.ObjectStreamField("gone", Integer.TYPE) };
    }

    /**
     * The same kind of missing field, but with a writeObject; kept is a real field.
     */
    static class MissingWithWriteObject implements Serializable
    {
        private static final java.io.ObjectStreamField[] serialPersistentFields = {
            new java.io.ObjectStreamField("gone", Integer.TYPE),
            new java.io.ObjectStreamField("kept", Integer.TYPE) };
        int kept;

        private void writeObject(ObjectOutputStream out)
        {
        }
    }

    /**
     * Sorts to a (int), b (long), c (String): two primitives, then one reference.
     */
    static class Mixed implements Serializable
    {
        int a;
        long b;
        String c;
    }

    static class OnlyPrimitives implements Serializable
    {
        int p;
        long q;
    }

    static class OnlyA implements Serializable
    {
        int a;
    }

    /**
     * Declares only a as persistent while having a and b; OnlyA has a alone and LocalAB has both,
     * so the hash test can tell which set is hashed.
     */
    static class PersistentA implements Serializable
    {
        private static final java.io.ObjectStreamField[] serialPersistentFields = {
            new java.io.ObjectStreamField("a", Integer.TYPE) };
        int a;
        int b;
    }

    static class LocalAB implements Serializable
    {
        int a;
        int b;
    }

    private static List<String> names(ObjectStreamField[] fields)
    {
        List<String> names = new ArrayList<String>();
        for (ObjectStreamField field : fields)
        {
            names.add(field.getName());
        }
        return names;
    }

    @Test
    public void serialFieldsAreTheInstanceFieldsSortedByName()
    {
        ObjectStreamClass plain = ObjectStreamClass.lookup(Plain.class);
        assertEquals("[a, b]", names(plain.getFields()).toString());
        // With no serialPersistentFields the local fields are the same two names.
        assertEquals("[a, b]", names(plain.getLocalFields()).toString());
    }

    @Test
    public void serialPersistentFieldsAreSortedAndBoundToTheLocalFields() throws Exception
    {
        ObjectStreamClass persistent = ObjectStreamClass.lookup(Persistent.class);
        assertEquals("[c, z]", names(persistent.getFields()).toString());
        // Local fields still include notPersistent even though it is not serialized.
        assertEquals("[c, notPersistent, z]", names(persistent.getLocalFields()).toString());
        assertEquals(Persistent.class.getDeclaredField("c"), persistent.getField("c").getField());
        assertEquals(Persistent.class.getDeclaredField("z"), persistent.getField("z").getField());
        // The reflected fields come in serial-field order, c before z.
        assertArrayEquals(new Object[] { Persistent.class.getDeclaredField("c"), Persistent.class.getDeclaredField("z") },
                          persistent.getReflectFields());
    }

    @Test(timeout = 10000)
    public void persistentFieldWithNoLocalFieldNeedsWriteObject() throws Exception
    {
        // A failed lookup leaves nothing in the cache to wait on: the second one fails the same way.
        for (int i = 0; i < 2; i++)
        {
            try
            {
                // Looking up a class whose persistent field has no local field and no writeObject
                // must throw MARSHAL.
                ObjectStreamClass.lookup(MissingNoWriteObject.class);
                fail("no MARSHAL");
            }
            catch (MARSHAL expected)
            {
            }
        }

        ObjectStreamClass withWrite = ObjectStreamClass.lookup(MissingWithWriteObject.class);
        assertEquals("[gone, kept]", names(withWrite.getFields()).toString());
        // The unbound field gone has no Field, and getReflectFields holds only the bound field
        // kept.
        assertNull(withWrite.getField("gone").getField());
        assertArrayEquals(new Object[] { MissingWithWriteObject.class.getDeclaredField("kept") },
                          withWrite.getReflectFields());
    }

    @Test
    public void valueMembersMatchFieldsByNameAndKind() throws Exception
    {
        ORB orb = ORB.init();
        ObjectStreamClass plain = ObjectStreamClass.lookup(Plain.class);
        TypeCode longType = orb.get_primitive_tc(TCKind.tk_long);
        TypeCode stringType = orb.create_string_tc(0);

        // tk_long is CORBA's 32-bit integer, the kind of int field b; a string member matches the
        // reference field a; getField returns the same field object in both cases.
        assertSame(plain.getField("b"), plain.getField(member("b", longType)));
        assertSame(plain.getField("a"), plain.getField(member("a", stringType)));
        // An unknown member name gives null, not an exception.
        assertNull(plain.getField(member("unknown", longType)));
        try
        {
            // A known name with a reference kind against a primitive field throws
            // InvalidClassException instead of returning null.
            plain.getField(member("b", stringType));
            fail("a primitive matched a reference type");
        }
        catch (InvalidClassException expected)
        {
        }
    }

    private static ValueMember member(String name, TypeCode type)
    {
        // Only the name and type matter here; the repository ID, container and version strings are
        // empty, and access is 0.
        return new ValueMember(name, "", "", "", type, null, (short) 0);
    }

    @Test
    public void primitivesEndBeforeTheFirstReferenceField()
    {
        ObjectStreamClass mixed = ObjectStreamClass.lookup(Mixed.class);
        // Sorted as a, b, c, the last primitive is at index 1 and references start at 2.
        assertEquals(1, mixed.getPrimitiveIndexEnd());
        assertEquals(2, mixed.getReferenceIndexStart());

        ObjectStreamClass onlyPrimitives = ObjectStreamClass.lookup(OnlyPrimitives.class);
        assertEquals(1, onlyPrimitives.getPrimitiveIndexEnd());
        // With no reference field the start index is -1, while the primitive end is still the last
        // index, 1.
        assertEquals(-1, onlyPrimitives.getReferenceIndexStart());
    }

    @Test
    public void newHashCodeHashesThePersistentFieldsAndOldTheLocalOnes()
    {
        ObjectStreamClass persistent = ObjectStreamClass.lookup(PersistentA.class);
        // The new mode (false) hashes the serial fields: for PersistentA that is only a, so it
        // differs from LocalAB and equals OnlyA.
        assertNotEquals(ObjectStreamClass.lookup(LocalAB.class).getRMIHashCode(false), persistent.getRMIHashCode(false));
        assertEquals(ObjectStreamClass.lookup(OnlyA.class).getRMIHashCode(false), persistent.getRMIHashCode(false));
        // The old mode (true) hashes the local fields a and b, so PersistentA equals LocalAB.
        assertEquals(ObjectStreamClass.lookup(LocalAB.class).getRMIHashCode(true), persistent.getRMIHashCode(true));
    }
}
