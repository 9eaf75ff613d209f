/*
 * Checks the descriptor cache and the per-class behaviour of ObjectStreamClass. The cache keeps
 * one descriptor per class and boolean mode, shares it across threads and drops it on clearCaches.
 * The tests also cover the superclass chain, and how writeReplace and readResolve are found and
 * called, whether inherited or not. Others cover which writeObject, readObject and Externalizable
 * methods mark a class as custom marshaled, and that trace follows the logger level while ffdc
 * records always appear. Concurrent, Cleared and Traced are each used by one test only, so the
 * first lookup there builds a new descriptor.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.OtherPackageBase;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class ObjectStreamClassTest
{
    static class Base implements Serializable
    {
        int a;
    }

    static class Derived extends Base
    {
        String b;
    }

    static class Concurrent implements Serializable
    {
    }

    static class Cleared implements Serializable
    {
    }

    /**
     * writeReplace is package-private and readResolve private, which decides what InheritsPrivate
     * inherits.
     */
    static class Replacing implements Serializable
    {
        Object writeReplace()
        {
            return "replaced";
        }

        private Object readResolve()
        {
            return "resolved";
        }
    }

    public static class PublicResolve implements Serializable
    {
        public Object readResolve()
        {
            return "inherited";
        }
    }

    static class InheritsPublic extends PublicResolve
    {
    }

    /**
     * Inherits the package-private writeReplace, since it is in the same package, but not the
     * private readResolve.
     */
    static class InheritsPrivate extends Replacing
    {
    }

    /**
     * Its superclass's readResolve is package-private in another package, so it is not inherited.
     */
    static class InheritsOtherPackage extends OtherPackageBase
    {
    }

    /**
     * Both methods throw, to check how a failure is wrapped and traced.
     */
    static class Throwing implements Serializable
    {
        Object writeReplace()
        {
            throw new IllegalStateException("writeReplace");
        }

        Object readResolve()
        {
            throw new IllegalStateException("readResolve");
        }
    }

    /**
     * Both methods are private and non-static, the form that counts as custom marshaling.
     */
    static class PrivateMethods implements Serializable
    {
        private void writeObject(ObjectOutputStream out)
        {
        }

        private void readObject(ObjectInputStream in)
        {
        }
    }

    static class InheritsPrivateMethods extends PrivateMethods
    {
    }

    /**
     * The same names with the wrong modifiers, public or static, so neither is recognised.
     */
    static class OtherMethods implements Serializable
    {
        public void writeObject(ObjectOutputStream out)
        {
        }

        private static void readObject(ObjectInputStream in)
        {
        }
    }

    public static class External implements Externalizable
    {
        public void writeExternal(ObjectOutput out)
        {
        }

        public void readExternal(ObjectInput in)
        {
        }
    }

    static class Traced implements Serializable
    {
    }

    @Test
    public void lookupKeepsOneDescriptorPerClassAndMode()
    {
        ObjectStreamClass derived = ObjectStreamClass.lookup(Derived.class);
        assertSame(derived, ObjectStreamClass.lookup(Derived.class));
        // The boolean argument selects a second descriptor, cached separately from the one without
        // it.
        assertSame(ObjectStreamClass.lookup(Derived.class, true), ObjectStreamClass.lookup(Derived.class, true));
        assertNotSame(derived, ObjectStreamClass.lookup(Derived.class, true));

        assertSame(ObjectStreamClass.lookup(Base.class), derived.getSuperclass());
        assertSame(ObjectStreamClass.lookup(Object.class), derived.getSuperclass().getSuperclass());
        // Object's descriptor ends the chain; its superclass is null.
        assertNull(derived.getSuperclass().getSuperclass().getSuperclass());
        assertEquals(Derived.class.getName(), derived.getName());
    }

    @Test
    public void threadsLookingUpAtOnceShareOneDescriptor() throws Exception
    {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try
        {
            List<Future<ObjectStreamClass>> results = new ArrayList<Future<ObjectStreamClass>>();
            for (int i = 0; i < 8; ++ i)
            {
                results.add(pool.submit(new Callable<ObjectStreamClass>()
                {
                    public ObjectStreamClass call()
                    {
                        return ObjectStreamClass.lookup(Concurrent.class);
                    }
                }));
            }
            for (Future<ObjectStreamClass> result : results)
            {
                // Every thread got the very instance that a later lookup returns, so concurrent
                // first lookups did not each build their own.
                assertSame(ObjectStreamClass.lookup(Concurrent.class), result.get());
            }
        }
        finally
        {
            pool.shutdown();
        }
    }

    @Test
    public void clearCachesEmptiesBothCaches()
    {
        ObjectStreamClass before = ObjectStreamClass.lookup(Cleared.class);
        ObjectStreamClass.lookup(Cleared.class, true);
        // get returns what is cached without building anything.
        assertSame(before, ObjectStreamClass.get(Cleared.class, false));

        ObjectStreamClass.clearCaches();

        // After clearCaches both modes report nothing cached, and the next lookup builds a new
        // descriptor.
        assertNull(ObjectStreamClass.get(Cleared.class, false));
        assertNull(ObjectStreamClass.get(Cleared.class, true));
        assertNotSame(before, ObjectStreamClass.lookup(Cleared.class));
    }

    @Test
    public void replaceAndResolveCallTheClassOwnOrInheritedMethod()
    {
        ObjectStreamClass replacing = ObjectStreamClass.lookup(Replacing.class);
        assertEquals("replaced", replacing.writeReplace(new Replacing()));
        assertEquals("resolved", replacing.readResolve(new Replacing()));
        assertTrue(replacing.hasReadResolve());

        ObjectStreamClass inheritsPublic = ObjectStreamClass.lookup(InheritsPublic.class);
        assertTrue(inheritsPublic.hasReadResolve());
        assertEquals("inherited", inheritsPublic.readResolve(new InheritsPublic()));

        // Package-private methods are inherited in the same package only; private ones never.
        ObjectStreamClass inheritsPrivate = ObjectStreamClass.lookup(InheritsPrivate.class);
        assertFalse(inheritsPrivate.hasReadResolve());
        // The package-private writeReplace of Replacing is found through inheritance.
        assertEquals("replaced", inheritsPrivate.writeReplace(new InheritsPrivate()));
        assertFalse(ObjectStreamClass.lookup(InheritsOtherPackage.class).hasReadResolve());

        Serializable plain = new Base();
        // A class with neither method hands back the same object from both calls.
        assertSame(plain, ObjectStreamClass.lookup(Base.class).writeReplace(plain));
        assertSame(plain, ObjectStreamClass.lookup(Base.class).readResolve(plain));
    }

    @Test
    public void failingReplaceComesBackWithItsCause()
    {
        try
        {
            ObjectStreamClass.lookup(Throwing.class).writeReplace(new Throwing());
            fail("writeReplace threw nothing");
        }
        catch (RuntimeException expected)
        {
            // The thrown exception wraps the InvocationTargetException, whose own cause is the
            // IllegalStateException from writeReplace.
            assertTrue(expected.getCause() instanceof InvocationTargetException);
            assertEquals("writeReplace", expected.getCause().getCause().getMessage());
        }
    }

    @Test
    public void customMarshalingMethodsMustBePrivateAndNotStatic()
    {
        ObjectStreamClass privateMethods = ObjectStreamClass.lookup(PrivateMethods.class);
        assertTrue(privateMethods.hasWriteObjectMethod());
        assertNotNull(privateMethods.getWriteObjectMethod());
        assertTrue(privateMethods.hasReadObjectMethod());
        assertTrue(privateMethods.isCustomIDL());
        // A subclass counts as custom marshaled when its superclass has the private methods,
        // although its own hasWriteObjectMethod is false.
        assertTrue(ObjectStreamClass.lookup(InheritsPrivateMethods.class).isCustomIDL());
        assertFalse(ObjectStreamClass.lookup(InheritsPrivateMethods.class).hasWriteObjectMethod());

        ObjectStreamClass otherMethods = ObjectStreamClass.lookup(OtherMethods.class);
        assertFalse(otherMethods.hasWriteObjectMethod());
        assertFalse(otherMethods.hasReadObjectMethod());
        assertFalse(otherMethods.isCustomIDL());

        ObjectStreamClass external = ObjectStreamClass.lookup(External.class);
        assertTrue(external.hasWriteExternalMethod());
        assertTrue(external.hasReadExternalMethod());
        // Externalizable classes count as custom marshaled too.
        assertTrue(external.isCustomIDL());
    }

    @Test
    public void traceFollowsTheLevelAndFfdcIsAlwaysWritten()
    {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                records.add(record);
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        Logger logger = Logger.getLogger("com.ibm.CORBA");
        // Saved so that the finally block can restore the logger for other tests.
        Level level = logger.getLevel();
        logger.addHandler(handler);
        try
        {
            // INFO hides FINE to FINEST, so only WARNING records can get through here.
            logger.setLevel(Level.INFO);
            try
            {
                ObjectStreamClass.lookup(Throwing.class).readResolve(new Throwing());
                fail("readResolve threw nothing");
            }
            catch (RuntimeException expected)
            {
            }
            // Exactly one record: the ffdc for the failed readResolve, at WARNING and carrying the
            // throwable.
            assertEquals(1, records.size());
            assertEquals(Level.WARNING, records.get(0).getLevel());
            assertNotNull(records.get(0).getThrown());

            records.clear();
            // FINEST lets every trace level through, so building a new descriptor writes its
            // trace.
            logger.setLevel(Level.FINEST);
            ObjectStreamClass.lookup(Traced.class);
            boolean initTraced = false;
            for (LogRecord record : records)
            {
                // The record is matched by its FINER level and the source method name that the
                // descriptor's init trace uses.
                initTraced |= record.getLevel() == Level.FINER && "init:1178".equals(record.getSourceMethodName());
            }
            assertTrue(initTraced);
        }
        finally
        {
            // Removes the handler and restores the level even when an assertion fails.
            logger.removeHandler(handler);
            logger.setLevel(level);
        }
    }
}
