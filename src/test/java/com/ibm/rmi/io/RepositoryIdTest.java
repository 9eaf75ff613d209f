/*
 * Tests the repository-id strings and type classification of the com.ibm.rmi.io ObjectStreamClass,
 * whose descriptors each test gets through lookup. The id helper fixes the partner arguments, so
 * ids can be compared with literal strings. The partner helper builds PartnerVersion stubs that
 * differ only in the major number. That lets one descriptor be asked how it classifies an
 * interface for several peers, or for no peer at all.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.CORBA.iiop.PartnerVersion;

import java.io.Externalizable;
import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.junit.Test;
import org.omg.CORBA.portable.IDLEntity;

public class RepositoryIdTest
{
    static class Value implements Serializable
    {
        int a;
    }

    static class Entity implements IDLEntity
    {
    }

    /**
     * These interfaces differ only in whether they declare methods and whether those methods throw
     * RemoteException, which is what the partner rule tests tell apart.
     */
    interface NoMethods
    {
    }

    interface NonRemoteMethod
    {
        void plain();
    }

    interface RemoteOwnMethods extends NonRemoteMethod
    {
        void call() throws RemoteException;
    }

    interface RemoteService extends Remote
    {
        void call() throws RemoteException;
    }

    interface AbstractEntity extends IDLEntity
    {
        void plain();
    }

    /**
     * Builds a repository id with one fixed set of partner arguments, so every expected string in
     * these tests depends on them.
     */
    private static String id(Class c)
    {
        return ObjectStreamClass.lookup(c).getRepositoryId(false, (short) 0x1800, (short) 0);
    }

    /**
     * Returns a stub reporting the given major and a minor of 0; the int is narrowed to short,
     * which holds every value the tests pass.
     */
    private static PartnerVersion partner(final int major)
    {
        return new PartnerVersion()
        {
            public short getPartnerMajor()
            {
                return (short) major;
            }

            public short getPartnerMinor()
            {
                return 0;
            }
        };
    }

    @Test
    public void repositoryIdsFollowTheJavaToIdlMapping()
    {
        // A serializable class gets the RMI form: the name, then the class hash and the serial
        // version UID, each as 16 hex digits.
        assertEquals("RMI:java.util.Date:AC117E28FE36587A:686A81014B597419", id(java.util.Date.class));
        // An array of a class keeps the element's two hash parts, with the JVM array name in place
        // of the class name.
        assertEquals("RMI:[Ljava.util.Date;:AC117E28FE36587A:686A81014B597419", id(java.util.Date[].class));
        // A primitive array and a remote interface carry a zero hash and no UID part.
        assertEquals("RMI:[[I:0000000000000000", id(int[][].class));
        assertEquals("RMI:java.rmi.Remote:0000000000000000", id(Remote.class));
        // An IDLEntity class takes the IDL form instead, with dots turned into slashes, the '$'
        // kept and version 1.0.
        assertEquals("IDL:com/ibm/rmi/io/RepositoryIdTest$Entity:1.0", id(Entity.class));
        // String maps to the boxed wide-string value type rather than to an RMI id.
        assertEquals("IDL:omg.org/CORBA/WStringValue:1.0", id(String.class));

        ObjectStreamClass value = ObjectStreamClass.lookup(Value.class);
        // In the RMI form the '$' of a nested class name is escaped as \U0024, and %016X pads each
        // hash part taken from the descriptor to 16 upper-case hex digits.
        assertEquals(String.format("RMI:com.ibm.rmi.io.RepositoryIdTest\\U0024Value:%016X:%016X",
                                   value.getRMIHashCode(false), value.getSerialVersionUID(false)),
                     id(Value.class));
    }

    @Test
    public void interfacesAreAbstractByThePartnerVersionRule()
    {
        // Column j of abstractUnder gives the expected result for partners[j]: no partner, then
        // three major versions.
        PartnerVersion[] partners = { null, partner(0x1300), partner(0x1400), partner(0x1800) };
        // Rows follow interfaces: NoMethods is abstract except under the 0x1300 partner,
        // RemoteOwnMethods only under 0x1300 and 0x1400, NonRemoteMethod never; isValueType must
        // be the exact negation in every case.
        boolean[][] abstractUnder = {
            { true, false, true, true },
            { false, true, true, false },
            { false, false, false, false } };
        Class[] interfaces = { NoMethods.class, RemoteOwnMethods.class, NonRemoteMethod.class };
        for (int i = 0; i < interfaces.length; ++ i)
        {
            ObjectStreamClass osc = ObjectStreamClass.lookup(interfaces[i]);
            for (int j = 0; j < partners.length; ++ j)
            {
                String which = interfaces[i].getSimpleName() + " partner " + j;
                assertEquals(which, abstractUnder[i][j], osc.isAbstractInterface(partners[j]));
                assertEquals(which, !abstractUnder[i][j], osc.isValueType(partners[j]));
            }
        }
    }

    @Test
    public void anyRemoteAndIdlAbstractInterfacesAreNoValueTypes()
    {
        // Object, Serializable and Externalizable are treated as any types, so none of them is a
        // value type.
        Class[] anys = { Object.class, Serializable.class, Externalizable.class };
        for (Class c : anys)
        {
            assertTrue(ObjectStreamClass.lookup(c).isAny());
            assertFalse(ObjectStreamClass.lookup(c).isValueType(null));
        }

        // An interface extending Remote is not abstract, with or without a partner, and is not a
        // value type.
        ObjectStreamClass remote = ObjectStreamClass.lookup(RemoteService.class);
        assertTrue(remote.isRemoteInterface());
        assertFalse(remote.isAbstractInterface(null));
        assertFalse(remote.isAbstractInterface(partner(0x1400)));
        assertFalse(remote.isValueType(null));

        // An IDLEntity interface with a method is abstract for no partner and for 0x1300, whereas
        // the IDLEntity class Entity is not.
        ObjectStreamClass abstractEntity = ObjectStreamClass.lookup(AbstractEntity.class);
        assertTrue(abstractEntity.isIDLEntity());
        assertTrue(abstractEntity.isAbstractInterface(null));
        assertTrue(abstractEntity.isAbstractInterface(partner(0x1300)));
        assertFalse(ObjectStreamClass.lookup(Entity.class).isAbstractInterface(null));
    }

    @Test
    public void partnersFrom6OnGetTheCompliantDescriptor()
    {
        // The partner-version overload of lookup returns the same descriptor instance as the
        // boolean overload: 0x1600 with minor 0 gives the true one, and 0x1500 with minor 9 gives
        // the false one.
        assertSame(ObjectStreamClass.lookup(Value.class, true), ObjectStreamClass.lookup(Value.class, (short) 0x1600, (short) 0));
        assertSame(ObjectStreamClass.lookup(Value.class, false), ObjectStreamClass.lookup(Value.class, (short) 0x1500, (short) 9));
    }
}
