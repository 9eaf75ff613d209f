/*
 * Builds and caches per-class serialization descriptors for RMI over IIOP. For a Class, a
 * descriptor records whether it is Serializable or Externalizable, its persistent fields and its
 * private writeObject/readObject hooks. It also holds writeReplace/readResolve (possibly
 * inherited), the declared and computed serial version UIDs, and two RMI hash codes. Descriptors
 * come from lookup, which reads a static cache with one map per compliance flag, keyed by weak
 * class keys. The first thread to ask builds the superclass descriptor first, then constructs and
 * runs init, while concurrent callers block on a placeholder entry until it is filled. Type
 * questions (any, remote, abstract interface, value type, IDL entity) are answered lazily and
 * cached in per-instance fields.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.ObjectFactory;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.IDLEntity;

public class ObjectStreamClass implements ClassDescription
{
    /**
     * Class name passed as the class tag on every trace and ffdc call.
     */
    private static final String CLASS = ObjectStreamClass.class.getName();

    /**
     * Value held by suid and computedSuid until initSuid runs; computedSuid keeps it for classes
     * that are neither serializable nor externalizable.
     */
    public static final long kDefaultUID = -1;

    /**
     * Empty argument and parameter arrays reused for the no-argument reflective lookups and
     * invocations of writeReplace and readResolve.
     */
    private static final Object []   noArgsList  = new Object[0];
    private static final Class []   noTypesList = new Class[0];
    /**
     * Shared empty field array; getFields and getLocalFields return it directly rather than a
     * copy, since an empty array has nothing to change.
     */
    private static final ObjectStreamField[] noFields = new ObjectStreamField[0];

    /**
     * Two-nibble cache: the high nibble marks which styles have been computed (style shifted left
     * by CACHE_SHIFT) and the low nibble holds the result bit for each style. Example:
     * SPEC_COMPLIANT_ABSTRACT (4) computed as true gives 0x44; PRE_50_IBM_ABSTRACT (2) then
     * computed as false gives 0x64.
     */
    private volatile byte isAbstractInterface = 0;
    private static final byte ORIGINAL_IBM_ABSTRACT = 1;
    private static final byte PRE_50_IBM_ABSTRACT   = 2;
    private static final byte SPEC_COMPLIANT_ABSTRACT = 4;
    private static final byte CACHE_SHIFT = 4;
    /**
     * Tri-state lazy caches: -1 not yet computed, 0 false, 1 true.
     */
    private int isRemoteInterface = -1;
    private int isAny = -1;

    /**
     * Set by initSuid only when the class itself declares a static final serialVersionUID; selects
     * suid over computedSuid.
     */
    private boolean hasSerialVersionUIDField = false;
    /**
     * True when the declared serialVersionUID is not private, which makes old-compliant callers of
     * getSerialVersionUID(boolean) receive computedSuid instead of the declared value.
     */
    private boolean mayNeedOldSUID = false;
    private static final String thisClassName = "com.ibm.rmi.io.ObjectStreamClass";

    /**
     * Flipped to false by the single thread that wins the compare-and-set in init, so init0 runs
     * at most once per descriptor.
     */
    private AtomicBoolean notInitialized = new AtomicBoolean(true);

    private static final ObjectStreamClassCache OSC_CACHE = ObjectStreamClassCache.INSTANCE;

    /**
     * First-writer-wins slots for per-class factory data: the one-argument getters publish a value
     * with compareAndSet and return whichever value ended up stored, so concurrent callers agree
     * on one object.
     */
    private AtomicReference<Object> serializableFactoryData = new AtomicReference<Object>();
    private AtomicReference<Object> collectionSerializableFactoryData = null;

    Object getSerializableFactoryData()
    {
        return serializableFactoryData.get();
    }
    Object getCollectionSerializableFactoryData()
    {
        // Created on first call; the one-argument variant below calls compareAndSet on this field
        // directly, so this getter must have created it first.
        if (collectionSerializableFactoryData == null)
        {
            collectionSerializableFactoryData = new AtomicReference<Object>();
        }
        return collectionSerializableFactoryData.get();
    }

    Object getSerializableFactoryData(Object value)
    {
        // Returns value when this call stored it, otherwise the value stored earlier; a stored
        // value is never replaced.
        if (serializableFactoryData.compareAndSet(null, value))
        {
            return value;
        }
        else
        {
            return serializableFactoryData.get();
        }
    }
    Object getCollectionSerializableFactoryData(Object value)
    {
        if (collectionSerializableFactoryData.compareAndSet(null, value))
        {
            return value;
        }
        else
        {
            return collectionSerializableFactoryData.get();
        }
    }

    private static final IBMComputeSerialVersionUIDStrategy SER_UID_FACTORY = IBMComputeSerialVersionUIDStrategy.INSTANCE;

    /**
     * Chooses the abstract-interface style from the partner version. With no partner, the
     * spec-compliant style is used and judged locally. A smart-marshaling partner gets the
     * spec-compliant or PRE_50_IBM_ABSTRACT style, depending on inherited-method support. Any
     * other partner gets ORIGINAL_IBM_ABSTRACT.
     */
    public final boolean isAbstractInterface(PartnerVersion partnerVersion)
    {
        byte s = SPEC_COMPLIANT_ABSTRACT;
        boolean useLocal    = true;
        if (partnerVersion != null)
        {
            short major = partnerVersion.getPartnerMajor();
            short minor = partnerVersion.getPartnerMinor();

            if (PartnerVersionUtil.useSmartMarshaling(major, minor))
            {
                useLocal = false;
                if (PartnerVersionUtil.useInheritedMethods(major, minor))
                {
                    s = SPEC_COMPLIANT_ABSTRACT;
                } else {
                    s = PRE_50_IBM_ABSTRACT;
                }
            }
            else
            {
                s = ORIGINAL_IBM_ABSTRACT;
            }
        }

        //Pre any change, we need to treat a marshaled object as an any
        //even if its locally an abstract interface.
        if ((useLocal) && (isAny()))
        {
            return false;
        }


        // Example: for a partner without smart marshaling, s is ORIGINAL_IBM_ABSTRACT and useLocal
        // stays true, so an any-type such as java.lang.Object already returned false above.
        return isAbstractInterface(s);
    }

    private final boolean isAbstractInterface(final byte style)
    {
        if (Trc.enabled(Trc.FINER))
        {
            Trc.vals(Trc.FINE, "Style", Trc.hex(style), "cacheStatus", Trc.hex(isAbstractInterface), "ofClass", ofClass.getName(), "name", name, CLASS, "isAbstractInterface:474");
        }
        boolean result;
        // Example: style 4 gives cacheMask 0x40; on the first call that bit is clear, so the
        // answer is computed, result bit 0x04 is set or cleared, then 0x40 is set so later calls
        // take the else branch.
        byte cacheMask = (byte)(style << CACHE_SHIFT);

        if ((isAbstractInterface & cacheMask) == 0)
        {
            // An IDL abstract base counts as abstract even when the RMI rules reject the
            // interface.
            result = isRMIAbstractInterface(style) || RepositoryId.isAbstractBase(ofClass);
            if (true == result)
            {
                isAbstractInterface = (byte) (isAbstractInterface | style);
            }
            else
            {
                isAbstractInterface = (byte) (isAbstractInterface & (~style));
            }
            isAbstractInterface = (byte) (isAbstractInterface | cacheMask);
        }
        else
        {
            // Cached path: a style's low bit is read only after its high bit shows it was
            // computed.
            result = ((isAbstractInterface & style) != 0);
        }
        return result;
    }

    public boolean isRemoteInterface()
    {
        if (isRemoteInterface == -1)
        {
            // Only interfaces can be remote; among them, those extending java.rmi.Remote or
            // org.omg.CORBA.Object yield 1, so a class implementing Remote still yields 0.
            if (!ofClass.isInterface())
            {
                isRemoteInterface = 0;
            }
            else if (Remote.class.isAssignableFrom(this.ofClass))
            {
                isRemoteInterface = 1;
            }
            else if (org.omg.CORBA.Object.class.isAssignableFrom(this.ofClass))
            {
                isRemoteInterface = 1;
            }
            else
            {
                isRemoteInterface = 0;
            }
        }
        return (isRemoteInterface == 1);
    }

    public boolean isValueType (PartnerVersion partnerVersion)
    {
        // Anything that is not an any-type, remote interface or abstract interface is a value
        // type; the partner version is passed on, so the answer can differ between partners.
        if (isAny() || isRemoteInterface() || isAbstractInterface(partnerVersion))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public boolean isAny()
    {
        if (isAny == -1)
        {
            // Exactly these three classes count as any; subtypes such as a class implementing
            // Serializable do not.
            if ((this.ofClass == java.lang.Object.class) ||
                (this.ofClass == java.io.Serializable.class) ||
                (this.ofClass == java.io.Externalizable.class))
            {
                isAny = 1;
            }
            else
            {
                isAny = 0;
            }
        }
        return (isAny == 1);
    }



    public static ObjectStreamClass lookup(java.lang.Class cl)
    {
        // The single-argument form always uses the non-compliant cache map.
        return lookup(cl, false);
    }


    static ObjectStreamClass lookup(java.lang.Class cl, final boolean isCompliant)

    {
        // Returns an initialized descriptor; the cache creates and initializes it on first request
        // and blocks concurrent requesters until it is ready.
        return OSC_CACHE.get(cl, isCompliant);
    }

    public static ObjectStreamClass lookup(java.lang.Class aClass,
                                           short major,
                                           short minor)
    {
        // The compliance flag derived from the partner version selects one of two cache maps, so
        // one class can have two distinct descriptors.
        return lookup(aClass, PartnerVersionUtil.isCompliantWithIssue10336(major, minor));
    }


    private static ObjectStreamClass newInstance (java.lang.Class aClass,  boolean isCompliant) {
        //Compliant enums are treated as neither externalizable nor serializable
        boolean useExternalizable = (isCompliant && java.lang.Enum.class.isAssignableFrom(aClass));
        // For a compliant enum, isExternal is forced false, and isSerial then comes out true
        // because Enum is Serializable. Otherwise Externalizable wins, so a class implementing
        // both is marked only externalizable.
        boolean isExternal = useExternalizable ? false : java.io.Externalizable.class.isAssignableFrom(aClass);
        boolean isSerial   = isExternal ? false :java.io.Serializable.class.isAssignableFrom(aClass);

        ObjectStreamClass objDesc = null;

        // Fetching the superclass descriptor through the cache here means the whole superclass
        // chain gets created and initialized before this descriptor is constructed.
        java.lang.Class superClass = aClass.getSuperclass();

        //The super-class of an interface or of java.lang.Object is null.
        if (superClass != null && superClass != java.lang.Class.class) {
            //Try to grab the descriptor of the superclass
            objDesc = OSC_CACHE.get(superClass, isCompliant);
        }

        // The descriptor is returned uninitialized; the caching get runs init on it before
        // publishing it.
        return new ObjectStreamClass (aClass, objDesc, isSerial, isExternal, isCompliant);
    }

    public final String getName()
    {
        // name is Class.getName() of the described class, which for arrays is the JVM form such as
        // "[I".
        return name;
    }

    /**
     * this function can only be CALLED after init() is called
     *
     * @return the declared SerialVersionUID if present, otherwise the computed one.
     */
    private final long getSerialVersionUID()
    {
        if (hasSerialVersionUIDField)
        {
            // Before init both are kDefaultUID; after init suid is 0 when no usable field was
            // declared.
            return suid;
        }
        else
        {
            return computedSuid;
        }
    }

    /**
     * this function can only be CALLED after init() is called
     *
     * @return the SerialVersionUID; the computed one for old-compliant
     *          callers when the declared suid field is not private.
     */
    public final long getSerialVersionUID(boolean isOldCompliant)
    {
        // Example: a public static final serialVersionUID = 5L gives 5 to new callers but
        // computedSuid to old-compliant callers; a private one gives 5 to both.
        if (isOldCompliant && mayNeedOldSUID)
        {
            return computedSuid;
        }
        else
        {
            return getSerialVersionUID();
        }
    }

    public final long getRMIHashCode(boolean isOldCompliant)
    {
        // Both hash codes are set in initSuid: -1 before init, 0 for non-serializable classes and
        // interfaces, 1 for externalizable classes.
        return isOldCompliant ? oldComputedHashCode : computedHashCode;
    }

    public final Class forClass()
    {
        return ofClass;
    }



    public Class getType()
    {
        return ofClass;
    }

    /**
     * This method returns an array of ObjectStreamField objects describing
     * the persistent fields of the class for which this ObjectStreamClass
     * is a descriptor. This method must be called on the ObjectStreamClass
     * obtained from the method <code>getObjectStreamClass</code> to get the
     * array of persistent fields.
     *
     * These fields are the result of the combination of serialPersistentFields
     * and fields which are declared but not serial.
     *
     * @return An array of ObjectStreamField objects representing
     * the
     * of the serializable fields of that class.
     */
    ObjectStreamField [] getFields()
    {
        // Returns a copy so callers cannot reorder or replace entries of the internal array, whose
        // order the primitive and reference index bounds depend on.
        if (fields.length > 0)
        {
            ObjectStreamField[] objFields = new ObjectStreamField[fields.length];
            System.arraycopy(fields, 0, objFields, 0, fields.length);
            return objFields;
        }
        return fields;
    }

    ObjectStreamField [] getLocalFields()
    {
        // localFields are all non-static, non-transient declared fields, independent of any
        // serialPersistentFields declaration.
        if (localFields.length > 0)
        {
            ObjectStreamField[] objFields = new ObjectStreamField[localFields.length];
            System.arraycopy(localFields, 0, objFields, 0, localFields.length);
            return objFields;
        }
        return localFields;
    }

    /**
     * This method returns a ObjectStreamField object describing the serializable field
     * of the class for which this ObjectStreamClass is a descriptor. A field must be compatible
     * with the field member. This method must be called on the ObjectStreamClass obtained from the
     * method <code>getObjectStreamClass</code> to get the field.
     *
     * @param valueMember the field forwhich a ObjectStreamField object is to betrieved.
     *
     * @return a ObjectStreamField for the field represented by the name forthe member
     * passed, <code>null</code> if the field is not found.
     */
    ObjectStreamField getField(ValueMember valueMember) throws InvalidClassException
    {
        for (int i = 0; i < fields.length; ++ i)
        {
            // Matches by name only; the first field with that name decides, and a name match with
            // incompatible types throws instead of continuing the search.
            if (fields[i].getName().equals(valueMember.name))
            {
                Class type = fields[i].getType();
                Class valueType = ValueUtility.getType(valueMember);
                // Two reference types are accepted without comparing their classes; primitives
                // must match exactly. Example: an int field against a member typed long throws
                // InvalidClassException, while a String field against an Object member returns the
                // field.
                if (!type.isPrimitive() && !valueType.isPrimitive())
                {
                    return fields[i];
                }
                else if (type == valueType)
                {
                    return fields[i];
                }
                else
                {
                    throw new InvalidClassException(getName(), "The type of field " + valueMember.name + " is incompatible");
                }
            }
        }
        return null;
    }




    //This function may return fields with nulls.
    final ObjectStreamField[] getFieldsNoCopy()
    {
        // Returns the internal array itself; callers must not modify it.
        return fields;
    }


    final ObjectStreamField getField(String name)
    {
        // Linear search by exact name; returns null when nothing matches, including when fields is
        // empty.
        for (int i = fields.length - 1; i >= 0; -- i)
        {
            if (name.equals(fields[i].getName()))
            {
                return fields[i];
            }
        }
        return null;
    }

    public Serializable writeReplace(Serializable object)
    {
        if (Trc.enabled(Trc.FINER))
            Trc.info (Trc.FINER, name, CLASS, "writeReplace:756");

        // Set by initWriteReplace to a non-static no-argument writeReplace declared on the class
        // or accessibly inherited from the superclass descriptor; when null the object is written
        // as itself.
        if (writeReplaceObjectMethod != null)
        {
            try
            {
                // The cast means a writeReplace returning a non-serializable object reaches the
                // Throwable handler below as a ClassCastException.
                return (Serializable)
                    writeReplaceObjectMethod.invoke(object, noArgsList);

            }
            catch (java.lang.ThreadDeath death)
            {
                // ThreadDeath passes through unchanged so thread termination is not turned into an
                // ordinary RuntimeException.
                throw death;
            }
            catch (Throwable throwable)
            {
                // Everything else, including InvocationTargetException wrapping the method's own
                // exception, is logged and rethrown as a RuntimeException named after class and
                // method, with the caught throwable as cause.
                Trc.ffdc(throwable, CLASS, "writeReplace:765");
                RuntimeException runtimeException =
                    new java.lang.RuntimeException(name + "." + "writeReplace");
                runtimeException.initCause(throwable);
                throw runtimeException;
            }
        }
        return object;
    }

    public Object readResolve(Object object)
    {
        if (Trc.enabled(Trc.FINER))
            Trc.info (Trc.FINER, name, CLASS, "readResolve:778");

        // No readResolve found by initReadResolve, as for compliant enums, means the deserialized
        // object is used as is.
        if (readResolveObjectMethod == null)
            return object;

        try
        {
            Object result =  readResolveObjectMethod.invoke(object, noArgsList);
            if (Trc.enabled())
            {
                // Traces the replacement's class, or "null" when readResolve returned null; a null
                // result is passed on unchanged.
                Trc.warn(result == null ? "null" : result.getClass().getName(), CLASS, "readResolve:788");
            }
            return result;
        }
        catch (java.lang.ThreadDeath death)
        {
            throw death;
        }
        catch (Throwable throwable)
        {
            Trc.ffdc(throwable, CLASS, "readResolve:793");
            RuntimeException runtimeException = new java.lang.RuntimeException(name + "." + "readResolve");
            runtimeException.initCause(throwable);
            throw runtimeException;
        }
    }


    public final String toString()
    {
        // Prints the declared suid, which is 0 after init when no serialVersionUID field was found
        // and kDefaultUID before init.
        return name + ": static final long serialVersionUID =" +
            " " + suid + "L;";
    }

    // private Constructor

    /**
     * initializes  super-class, special Methods.
     */
    private ObjectStreamClass (Class clazz,
                               ObjectStreamClass superObject,
                               boolean isSerial, boolean isExternal,
                               boolean compliant)
    {
        // Only records the inputs; fields, methods and hashes stay unset until init runs, so a
        // descriptor must not be queried before the cache has initialized it.
        this.ofClass = clazz;
        this.name = ofClass.getName();
        this.superclass = superObject;
        this.serializable = isSerial;
        this.externalizable = isExternal;
        this.omg10336Compliant = compliant;
    }


    /**
     * Counted down once, after init0 finishes; other threads entering init wait on it.
     */
    private CountDownLatch latch = new CountDownLatch(1);
    /**
     * Id of the thread running init0, so a nested init call from that same thread returns at once
     * instead of waiting on its own latch.
     */
    private long initThreadID = -1;
    private final String name;
    private ObjectStreamClass superclass;
    private boolean serializable;
    private boolean externalizable;
    /**
     * Persistent fields, sorted: the translated serialPersistentFields when declared validly,
     * otherwise localFields; for compliant enums only java.lang.Enum's name field, or none.
     */
    private ObjectStreamField [] fields;
    private ObjectStreamField [] localFields; // the local fields
    // associated with local
    // class.
    private final Class ofClass;
    /**
     * Selects which cache map holds this descriptor and is passed to every ObjectStreamField and
     * superclass lookup made for it.
     */
    private final boolean omg10336Compliant;

    private void init()
    {
        if (notInitialized.compareAndSet(true, false))
        {
            //this class has not been initialized - do so now!
            //first initialize the super classes
            if (superclass != null)
            {
                // The superclass must be initialized first, because initWriteReplace and
                // initReadResolve copy its methods when this class declares none.
                superclass.init();
            }
            //Now initialize this class
            initThreadID = Thread.currentThread().getId();
            // init0 runs before countDown, so waiting threads are released only after every field
            // is set.
            init0();
            latch.countDown();
        }
        else
        {
            try
            {
                // The same thread arriving here means init0 is still running further up its stack;
                // waiting would block forever, so it returns with the descriptor partly
                // initialized.
                if (initThreadID != Thread.currentThread().getId())
                {
                    //If another thread is initializing the descriptor
                    //then wait (block) until it is done,
                    //unless this thread is already initializing it
                    latch.await();
                }
            }
            catch(InterruptedException e)
            {
                // Wait on until the descriptor is done, then restore the interrupt.
                init();
                Thread.currentThread().interrupt();
            }
        }
    }
    private boolean hasWriteObjectMethod;
    private boolean hasReadResolveMethod;
    private boolean hasWriteReplaceMethod;
    private boolean hasSerialPersistentFields = false;


    /**
     * Each handle stays null when init finds no usable method of that kind; the accessors below
     * expose them together with their has... flags.
     */
    Method writeObjectMethod;
    Method readObjectMethod;
    Method writeReplaceObjectMethod;
    Method readResolveObjectMethod;
    Method writeExternalMethod;
    Method readExternalMethod;
    private boolean hasWriteExternalMethod;
    private boolean hasReadExternalMethod;
    /**
     * Accessible Field objects for the persistent fields that exist in the local class, built once
     * by setReflectFields.
     */
    private Object[] reflectFields;
    /**
     * Index bounds into fields set by setReferenceFieldStart: primitives occupy 0 through
     * primitiveIndexEnd and references start at referenceIndexStart; -1 marks an empty range.
     */
    private int primitiveIndexEnd = -1;
    private int referenceIndexStart = -1;

    final boolean hasWriteObjectMethod() { return hasWriteObjectMethod; }
    final boolean hasReadObjectMethod() { return readObjectMethod != null; }
    final Method getWriteObjectMethod() { return writeObjectMethod; }
    final Method getReadObjectMethod() { return readObjectMethod; }
    final boolean hasWriteExternalMethod() { return hasWriteExternalMethod; }
    final Method getWriteExternalMethod() { return writeExternalMethod; }
    final boolean hasReadExternalMethod() { return hasReadExternalMethod; }
    final Method getReadExternalMethod() { return readExternalMethod; }
    final Method getWriteReplaceMethod() { return writeReplaceObjectMethod; }
    final Method getReadResolveMethod() { return readResolveObjectMethod; }
    /**
     * Every descriptor hands out the same shared ObjectSerializer instance.
     */
    Serializer getSerializer() {
        return ObjectSerializer.getObjectSerializerInstance();
    }
    int getPrimitiveIndexEnd(){return primitiveIndexEnd;} // return
    // the end
    // index of
    // primitive fields.
    int getReferenceIndexStart(){return referenceIndexStart;} // return
    // the start
    // index of
    // reference
    // fields.

    private long suid = kDefaultUID;
    /**
     * -1 is the not-yet-computed value for computedSuid and both hash codes; initSuid replaces all
     * three.
     */
    private long computedSuid = kDefaultUID;
    private long computedHashCode = -1;
    private long oldComputedHashCode = -1;

    /**
     * Member names looked up reflectively on the described class.
     */
    private static final  String kSerialPersistentFields = "serialPersistentFields";
    private static final String kWriteObject = "writeObject";
    private static final String kReadObject = "readObject";

    public String getRepositoryId(boolean isOldCompliant,
                                  short major,
                                  short minor)
    {
        // Only this version pair with a non-old-compliant caller caches the id in repID; every
        // other combination builds a new id on each call, so the cache never serves an id computed
        // for different arguments.
        if((6144 == major) && (0 == minor) && (!isOldCompliant))
        {
            if(null == repID)
            {
                repID = RepositoryId.createForAnyType(ofClass,
                        isOldCompliant,
                        major,
                        minor);
            }
            return repID;
        }
        else
        {
            return RepositoryId.createForAnyType(ofClass,
                    isOldCompliant,
                    major,
                    minor);
        }
    }

    /**
     * Written without synchronization; concurrent first callers may each build the id and store
     * it.
     */
    private String repID = null;

    private void init0()
    {
        if (Trc.enabled(Trc.FINER))
            Trc.begin1 (Trc.FINER, name, CLASS, "init:1178");

        // Start from empty arrays so externalizable, non-serializable and String descriptors
        // expose no fields.
        this.fields = noFields;
        this.localFields = noFields;
        boolean isEnum = false;


       if (serializable)
       {
           // java.lang.String is serializable but gets no writeObject lookup, no fields and no
           // enum treatment.
           if (false == name.equals("java.lang.String")) //don't treat string
           {
               isEnum = omg10336Compliant && java.lang.Enum.class.isAssignableFrom(ofClass);

               // initWriteMethod must come before initFields, which throws for a persistent field
               // missing locally only when no writeObject was found.
               initWriteMethod(isEnum);
               initFields(isEnum);
           }
       }
       else if (externalizable)
       {
           initWriteMethod(false);
       }

       // initSuid comes after initFields because computeHashCode reads getFields, getLocalFields
       // and hasWriteObject.
       initSuid(isEnum);
       initWriteReplace();
       // For compliant enums readResolve and readObject stay null.
       initReadResolve(isEnum);
       initReadObject(isEnum);


       if (Trc.enabled(Trc.FINER))
       {
           Trc.complete (Trc.FINER, name, CLASS, "init:1206");
       }
   }

    private void initSuid(boolean isEnum) {
        hasSerialVersionUIDField = false;
        // suid starts at 0 rather than kDefaultUID, so a class without a usable declared field
        // reports 0 through suid, and typeEquals compares 0.
        suid = 0;
        // Both hash variants are computed up front; computeHashCode returns early with 0 or 1 for
        // non-serializable classes, interfaces and externalizable classes.
        computedHashCode = computeHashCode(false, this.ofClass);
        oldComputedHashCode = computeHashCode(true, this.ofClass);

        //Avoid checking for suid field if its an enum.
        if (!isEnum)
        {
            try
            {
                // Only a field declared on this very class counts; getDeclaredField does not see
                // inherited fields, and a missing field ends in the NoSuchFieldException handler
                // below.
                Field suidField = getDeclaredField(ofClass, "serialVersionUID");
                int modifiers = suidField.getModifiers();

                // A non-static or non-final serialVersionUID is ignored, leaving
                // hasSerialVersionUIDField false.
                if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers))
                {
                    hasSerialVersionUIDField = true;
                    setAccessible(suidField);
                    try
                    {
                        // getLong on a static field takes a null receiver and widens int, short,
                        // byte and char values.
                        suid = suidField.getLong(null);
                    }
                    catch (IllegalAccessException exception)
                    {
                        // An access failure is converted to NoSuchFieldException so the outer
                        // handler absorbs it.
                        Trc.ffdc(exception, CLASS, "initSuid:1050");
                        NoSuchFieldException noSuchFieldException =
                            new NoSuchFieldException(name + "." + "serialVersionUID");
                        noSuchFieldException.initCause(exception);
                        throw noSuchFieldException;
                    }
                    //A non-private suid field means the old computed suid may be needed.
                    if(!Modifier.isPrivate(modifiers))
                        mayNeedOldSUID = true;
                }
            }
            catch (NoSuchFieldException nsfe)
            {
                // Already initiallized
            }
        }

        // computedSuid stays kDefaultUID for classes that are neither serializable nor
        // externalizable.
        if (serializable || externalizable)
        {
            computedSuid = SER_UID_FACTORY._computeSerialVersionUID(ofClass, isEnum);
        }
        else
        {
            if (Trc.enabled(Trc.FINER))
            {
                Trc.info(Trc.FINER, "No computedSuid for ", ofClass, CLASS,
                                     "initSuid:1071");
            }
        }

    }


    private void initReadObject(boolean isEnum) {
        if (serializable)
        {
            if(isEnum)
            {
                readObjectMethod = null;
            }
            else
            {
                try
                {
                    Class [] paramClasses = { ObjectInputStream.class};
                    // getDeclaredMethod finds only a method declared on this class with exactly
                    // one ObjectInputStream parameter; an inherited readObject is not used for
                    // this descriptor.
                    readObjectMethod = getDeclaredMethod(ofClass, kReadObject, paramClasses);
                    int methodMod = readObjectMethod.getModifiers();
                    // Only a private instance readObject is kept; any other modifiers null the
                    // handle, so hasReadObjectMethod reports false.
                    if (Modifier.isPrivate(methodMod) && !Modifier.isStatic(methodMod))
                    {
                        setAccessible(readObjectMethod);
                    }
                    else
                    {
                        readObjectMethod = null;
                    }
                }
                catch (java.lang.NoSuchMethodException noSuchMethodExp)
                {
                    // Already initiallized
                }
            }
        }
        else if (externalizable)
        {
            try
            {
                Class [] paramClasses = { ObjectInput.class};
                // readExternal is looked up only among declared methods, so a class that merely
                // inherits it gets no handle and hasReadExternalMethod stays false.
                readExternalMethod = getDeclaredMethod(ofClass, "readExternal", paramClasses);
                hasReadExternalMethod = true;
                // A static method with that signature is discarded and the flag reset.
                if (Modifier.isStatic(readExternalMethod.getModifiers()))
                {
                    readExternalMethod = null;
                    hasReadExternalMethod = false;
                }
                else
                {
                    setAccessible(readExternalMethod);
                }
            }
            catch (java.lang.NoSuchMethodException noSuchMethodExp)
            {
                // Already initiallized
            }
        }
    }


    private void initReadResolve(boolean isEnum) {
        if(isEnum)
        {
            readResolveObjectMethod = null;
            hasReadResolveMethod = false;
        }
        else
        {
            try
            {
                // A declared no-argument readResolve is used whatever its access modifier, as long
                // as it is not static.
                readResolveObjectMethod = getDeclaredMethod(ofClass, "readResolve", noTypesList);
                // A static readResolve is dropped without consulting the superclass, since the
                // inheritance fallback runs only when nothing is declared.
                if (Modifier.isStatic(readResolveObjectMethod.getModifiers()))
                {
                    readResolveObjectMethod = null;
                }
                else
                {
                    setAccessible(readResolveObjectMethod);
                    hasReadResolveMethod = true;
                }
            }
            catch (java.lang.NoSuchMethodException noSuchMethodExp)
            {
                // Fallback: the superclass descriptor's method, itself possibly inherited from
                // further up, is reused when checkSuperMethodAccess allows. Example: a protected
                // readResolve in any ancestor is inherited; a package-private one only within the
                // same package and class loader.
                if (superclass != null &&
                    checkSuperMethodAccess(superclass.readResolveObjectMethod))
                {
                    readResolveObjectMethod = superclass.readResolveObjectMethod;
                    hasReadResolveMethod = true;
                }
            }
        }
    }


    private void initWriteReplace() {
        try
        {
            // Same lookup rules as readResolve: declared non-static first, otherwise an accessible
            // superclass method; this runs for every class, including externalizable and enum
            // ones.
            writeReplaceObjectMethod = getDeclaredMethod(ofClass, "writeReplace", noTypesList);
            if (Modifier.isStatic(writeReplaceObjectMethod.getModifiers()))
            {
                writeReplaceObjectMethod = null;
            }
            else
            {
                setAccessible(writeReplaceObjectMethod);
                hasWriteReplaceMethod = true;
            }
        }
        catch (java.lang.NoSuchMethodException noSuchMethodExp)
        {
            if (superclass != null &&
                checkSuperMethodAccess(superclass.writeReplaceObjectMethod))
            {
                writeReplaceObjectMethod = superclass.writeReplaceObjectMethod;
                hasWriteReplaceMethod = true;
            }
        }
    }


    private void initFields(boolean isEnum) {
        // localFields are gathered even when serialPersistentFields overrides them, because the
        // old hash variant in computeHashCode hashes localFields.
        localFields = getSerialFields();

        if(isEnum)
        {
            // For compliant enums only java.lang.Enum itself carries a persistent field, its name;
            // enum subclasses get none of their own.
            if (ofClass.getName().equals("java.lang.Enum"))
            {
                try
                {
                    Field enumField = getDeclaredField(ofClass, "name");
                    if (!Modifier.isPublic(enumField.getModifiers()))
                    {
                        setAccessible(enumField);
                    }
                    this.fields = new ObjectStreamField[1];
                    this.fields[0] = new ObjectStreamField(enumField, omg10336Compliant);
                }
                catch (Exception e) //the field should always be there
                {
                    // If the name field cannot be found or made accessible, fields becomes null.
                    this.fields = null;
                }
            }
            else
            {
                this.fields = noFields;
            }
        }
        else
        {
            try
            {
                Field f = getDeclaredField(ofClass, kSerialPersistentFields);

                int mod = f.getModifiers();
                // serialPersistentFields counts only when private, static, final and of a type
                // that can hold a java.io.ObjectStreamField array; otherwise fields falls back to
                // localFields below.
                if ( Modifier.isPrivate(mod) && Modifier.isStatic(mod) &&
                     Modifier.isFinal(mod) &&
                     f.getType().isAssignableFrom(java.io .ObjectStreamField[].class))
                {
                    setAccessible(f);
                    hasSerialPersistentFields = true;
                    // The declared java.io.ObjectStreamField entries are converted by
                    // InputStreamHook.translateFields into this package's ObjectStreamField
                    // objects, carrying the compliance flag.
                    fields = (ObjectStreamField[]) InputStreamHook.translateFields(
                        (Object[])f .get(ofClass), omg10336Compliant);
                }
                else
                {
                    fields = null;
                }
            }
            catch (java.lang.NoSuchFieldException e)
            {
                this.fields = null;

            }
            catch (java.lang.IllegalAccessException e)
            {
                if (Trc.enabled(Trc.FINER))
                {
                    Trc.info (Trc.FINER, name + "." + "serialPersistentFields:" + e.toString(), CLASS, "initFields:958");
                }
                this.fields = null;
            }
            catch (java.lang.IllegalArgumentException e)
            {
                if (Trc.enabled(Trc.FINER))
                    Trc.info (Trc.FINER, name + "." + "serialPersistentFields:" + e.toString(), CLASS, "initFields:963");
                this.fields = null;
            }
            catch (java.lang.SecurityException e)
            {
                if (Trc.enabled(Trc.FINER))
                    Trc.info (Trc.FINER, name + "." + "serialPersistentFields:" + e.toString(), CLASS, "initFields:968");
                this.fields = null;
            }

            // Null here means no usable serialPersistentFields, whichever branch above produced
            // it.
            if (fields == null)
            {
                this.fields = localFields;
            }
            else
            {
                // Each declared persistent field is bound to the real Field of the same name when
                // the types agree; a type mismatch only traces, leaving that entry unbound.
                for (int i = fields.length - 1; i >= 0; -- i)
                {
                    try
                    {
                        Field f = getDeclaredField(ofClass, fields[i].getName());
                        if (fields[i].getType() == f.getType())
                        {
                            fields[i].setField(f);
                        }
                        else
                        {
                            if (Trc.enabled(Trc.FINER)) {
                                Trc.info (Trc.FINER, ofClass.getName() + "." + fields[i].getName() +
                                          " type inconsistency", CLASS, "initFields:993");
                            }
                        }
                    }
                    catch (java.lang.NoSuchFieldException e)
                    {
                        // A persistent field with no local counterpart is tolerated only when the
                        // class writes its own data through writeObject. Otherwise MARSHAL is
                        // thrown, and the caching get responds by removing its placeholder entry.
                        if (!hasWriteObjectMethod)
                        {
                            Trc.ffdc(e, CLASS, "initFields:1005"); //not really an FFDC...
                            throw new MARSHAL(name + ":serialPersistentFields member " +
                                              fields[i].getName() + " has superset of fields in local version" +
                                              " of class and no writeObject() method defined.",
                                              1229125822,
                                              CompletionStatus.COMPLETED_NO);
                        }
                    }
                }

                if (fields.length > 1)
                {
                    // Sorted with ObjectStreamField's own ordering, the same ordering
                    // getSerialFields gives localFields.
                    Arrays.sort(fields);
                }
            }
        }
        // Both run once fields is settled: reflect fields are built from it, and the primitive and
        // reference bounds are indices into it.
        setReflectFields();
        setReferenceFieldStart();
    }




    private void initWriteMethod(boolean isEnum)
    {
        if (serializable)
        {
            if (isEnum)
            {
                // Compliant enums never use a custom writeObject.
                writeObjectMethod = null;
                hasWriteObjectMethod = false;
            }
            else
            {
                try
                {
                    Class [] paramClasses = { ObjectOutputStream.class};
                    // As with readObject, only a private instance writeObject(ObjectOutputStream)
                    // declared on this class is kept; hasWriteObjectMethod is true only in that
                    // case.
                    writeObjectMethod = getDeclaredMethod(ofClass, kWriteObject, paramClasses);
                    hasWriteObjectMethod = true;
                    int methodMod = writeObjectMethod.getModifiers();
                    if (Modifier.isPrivate(methodMod) && !Modifier.isStatic(methodMod))
                    {
                        setAccessible(writeObjectMethod);
                    }
                    else
                    {
                        writeObjectMethod = null;
                        hasWriteObjectMethod = false;
                    }
                }
                catch (java.lang.NoSuchMethodException noSuchMethodExp)
                {
                    // Already initiallized.
                }
            }
        }
        else if (externalizable)
        {
            try
            {
                Class [] paramClasses = { ObjectOutput.class};
                // writeExternal is found only among declared methods; a static one is discarded.
                writeExternalMethod = getDeclaredMethod(ofClass, "writeExternal", paramClasses);
                hasWriteExternalMethod = true;
                if (Modifier.isStatic(writeExternalMethod.getModifiers()))
                {
                    writeExternalMethod = null;
                    hasWriteExternalMethod = false;
                }
                else
                {
                    setAccessible(writeExternalMethod);
                }
            }
            catch (java.lang.NoSuchMethodException noSuchMethodExp) {
                // Already initiallized
            }
        }
    }

    private ObjectStreamField [] getSerialFields ()
    {
        // The true flag makes every declared field accessible in a single privileged call.
        Field [] f = getDeclaredFields(ofClass, true);

        int numOfSerialFields = 0;
        // Sized for the worst case, then pruned to the non-static, non-transient fields. Example:
        // fields a, static b, transient c and d yield a sorted two-element array of a and d.
        ObjectStreamField [] serialFields = new ObjectStreamField [f.length];
        for (int i = 0; i < f.length; ++ i)
        {
            int m = f[i].getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m))
            {
               serialFields[numOfSerialFields ++] =
                  new ObjectStreamField(f[i], omg10336Compliant);
            }
        }
        // Returns the shared empty array rather than allocating one.
        if (numOfSerialFields == 0)
           return noFields;

        ObjectStreamField [] prunedFields = new ObjectStreamField[numOfSerialFields];
        System.arraycopy(serialFields, 0, prunedFields, 0, numOfSerialFields);
        if (numOfSerialFields > 1)
        {
            Arrays.sort(prunedFields);
        }
        return prunedFields;
    }

    //compareButIgnorePkgname
    static boolean compareClassNames(String a, String b, char seperator)
    {
        //ignore package name
        int a_start = a.lastIndexOf(seperator);
        // Example: "a.b.Foo" and "x.Foo" give starts 3 and 1, so ".Foo" is compared with ".Foo"
        // and matches across packages. With no separator the start is 0, so "Foo" against "x.Foo"
        // fails because the separator is part of b's region.
        if (a_start < 0) a_start = 0;
        int b_start = b.lastIndexOf(seperator);
        if (b_start < 0) b_start = 0;

        // Case-sensitive comparison of a's remaining characters; false when b has fewer characters
        // left from its start.
        return a.regionMatches(false, a_start, b, b_start, a.length() - a_start);
    }


    // Same suid and same simple class name.
    final boolean typeEquals(ObjectStreamClass osc)
    {
        // Uses the declared suid, not computedSuid, and disregards package names.
        return (suid == osc.suid) && compareClassNames(this.name, osc.name, '.');
    }

    final ObjectStreamClass getSuperclass()
    {
        return superclass;
    }

    final boolean hasWriteObject()
    {
        return hasWriteObjectMethod;
    }

    public final boolean hasReadResolve()
    {
        return hasReadResolveMethod;
    }

    final boolean hasWriteReplace()
    {
        return hasWriteReplaceMethod;
    }

    final boolean isCustomMarshaled()
    {
        // A class is custom marshaled when it has its own private writeObject or is
        // externalizable.
        return this.hasWriteObject() || this.isExternalizable();
    }

    public final boolean isCustomIDL() {
        // Walks the superclass descriptors, so one custom-marshaled ancestor makes every
        // descendant custom IDL.
        return this.isCustomMarshaled() || (superclass != null && superclass.isCustomIDL());
    }


    boolean isSerializable() {
        return serializable;
    }

    boolean isExternalizable() {
        return externalizable;
    }

    private boolean isRMIAbstractInterface(final byte style)
    {
        // Classes and remote interfaces are never abstract in the RMI sense.
        if (!ofClass.isInterface())
        {
            return false;     //THEY AREN'T AN INTERFACE
        } else if (Remote.class.isAssignableFrom(ofClass))
        {
            return false;     //THEY'RE A REMOTE INTERFACE
        }
        else
        {
            switch (style)
            {
                case ORIGINAL_IBM_ABSTRACT:
                {
                   // ORIGINAL_IBM_ABSTRACT looks only at methods declared on the interface itself,
                   // and an interface with no declared methods is not abstract.
                   Method [] declaredMethods = getDeclaredMethods(ofClass);
                   if ((declaredMethods.length == 0) ||
                      (arrayHasNonRemoteMethod(declaredMethods)))
                   {
                      return false;  //CONTAINS ILLEGAL METHOD
                   }
                   // Otherwise defers to the superclass descriptor with the same style; with no
                   // superclass descriptor the interface counts as abstract.
                   return ((null == superclass) ||
                         superclass.isAbstractInterface(style));
                }

                case PRE_50_IBM_ABSTRACT:
                {
                   // PRE_50_IBM_ABSTRACT differs from ORIGINAL_IBM_ABSTRACT only in accepting an
                   // interface with no declared methods.
                   if (arrayHasNonRemoteMethod(getDeclaredMethods(ofClass)))
                   {
                      return false;  //CONTAINS ILLEGAL METHOD
                   }
                   return ((null == superclass) ||
                         superclass.isAbstractInterface(style));
                }
                case SPEC_COMPLIANT_ABSTRACT:
                {
                   // The spec-compliant style checks every public method, inherited ones included,
                   // and needs no superclass check; an interface with no methods is abstract.
                   Method [] methods = getMethods(ofClass);
                   if (arrayHasNonRemoteMethod(methods))
                   {
                      return false;
                   }
                   return true;
                }

                default:
                {
                   // Reached only for a style value other than the three constants.
                   throw new INTERNAL("Unable to determine abstractness of " + ofClass);
                }
            }
        }
    }

    private boolean arrayHasNonRemoteMethod(Method [] methods)
    {
        // A null or empty array contains no offending method.
        if ((methods != null) && (methods.length > 0))
        {
            for (int i = methods.length - 1; i > -1; --i)
            {
                boolean hasRemoteException = false;
                Class [] exceptions = methods[i].getExceptionTypes();

                for (int j = exceptions.length - 1; j > -1; --j)
                {
                    Class exception = exceptions[j];

                    // True when the declared exception is RemoteException or one of its
                    // supertypes. Example: void f() throws java.io.IOException qualifies, void g()
                    // throws IllegalStateException does not.
                    if (exception.isAssignableFrom(RemoteException.class))
                    {
                        hasRemoteException = true;
                        break;
                    }
                }
                if (!hasRemoteException)
                {
                    // One method lacking such an exception is enough to report true.
                    return true;
                }
            }
        }
        return false;
    }




    /*
     * Compute the value of the stream unique identifier (suid) for the
     * class specified as the parameter. The suid is a hash of the various
     * attributes of a class. This function is provided so that the stub
     * compiler can compute the suid of a remote implementation class,
     * which the implementation doesn't specify.
     */

    private long computeHashCode(boolean isOldCompliant, Class clazz)
    {
        // Returns 0 for non-serializable classes and interfaces and 1 for externalizable ones
        // without digesting. Otherwise SHA-hashes the superclass hash, a writeObject flag, and
        // sorted field names with signatures, then packs eight digest bytes into a long.
        ByteArrayOutputStream arrStream = new ByteArrayOutputStream(512);
        long stuid = 0;
        try
        {
            if (!(Serializable.class.isAssignableFrom(clazz)) ||
                 (clazz.isInterface()))
               return 0;

            if (Externalizable.class.isAssignableFrom(clazz))
                return 1L;

            MessageDigest md = MessageDigest.getInstance( "SHA" );
            DigestOutputStream mdo = new DigestOutputStream(arrStream, md);
            DataOutputStream out = new DataOutputStream(mdo);


            // Include the superclass hash; for the old computation,
            // java.lang.Object as superclass is skipped.
            Class superClazz = clazz.getSuperclass();
            // The superclass hash comes from its own descriptor in the same cache map; the old
            // variant skips a direct java.lang.Object superclass, the new one includes it.
            if (!((superClazz == null) ||
                  (isOldCompliant && superClazz == Object.class)))
            {
               ObjectStreamClass superOsc =
                  ObjectStreamClass.lookup(superClazz, omg10336Compliant);
                long superHashCode = superOsc.computeHashCode(isOldCompliant,superClazz);
                out.writeLong(superHashCode);
            }

            // The new variant writes 2 when the class has its own writeObject and 1 otherwise; the
            // old variant always writes 1.
            if (hasWriteObject() && !isOldCompliant)
                out .writeInt(2);
            else
                out .writeInt(1);

            //obtain the local fields if old, the
            //simple fields or serial persistent fields as appropriate
            if (isOldCompliant)
            {
               // The old variant hashes localFields' reflected Field objects, sorted by member
               // name.
               ObjectStreamField[] ois = this.getLocalFields();
               Field [] fields = new Field[ois.length];
               for (int i = 0; i < ois.length; ++ i)
               {
                  fields[i] = ois[i].getField();
               }
                Arrays.sort(fields, compareMemberByName );
                for (int i = 0; i < fields .length; i++) 
                {
                    Field fld = fields [i];
                    final int mods = fld.getModifiers();

                    // Skip transient and static fields.
                    if (Modifier.isTransient(mods) ||
                        Modifier.isStatic(mods))
                        continue;

                    out.writeUTF( fld.getName() );
                    out.writeUTF( getSignature( fld.getType() ) );
                }
            }
            else
            {
                 ObjectStreamField [] unsortedFields = this.getFields();
                 // The new variant hashes the persistent fields; PersistentField normalizes
                 // reference signatures to end in ';', so a type hashes the same with or without
                 // it.
                 PersistentField [] persistentFields = new PersistentField[unsortedFields.length] ;
                 for (int i = 0; i < unsortedFields.length ; ++ i)
                 {
                    persistentFields[i] = new PersistentField(unsortedFields[i].getName(),
                                                              unsortedFields[i].getSignature());
                 }
                 Arrays.sort(persistentFields);
                 for(int i = 0; i < persistentFields.length ; ++ i)
                 {
                    out.writeUTF(persistentFields[i].getName());
                    out.writeUTF(persistentFields[i].getSignature());
                 }
             }


            out.flush();
            // Flushed first so every written byte has passed through the digest before it is
            // finished.
            byte[] hasharr = md.digest();
            // Both loops place digest byte i at shift 8*i. Example for the new variant: digest
            // bytes 01 02 03 04 05 06 07 08 give 0x0807060504030201.
            if (isOldCompliant)
            {
                // Old computation: digest bytes 8 down to 1.
                for ( int i = java.lang.Math.min( 8, hasharr.length); i > 0; i-- )
                    stuid += (long) (hasharr[i] & 0xFF) << i*8;
            }
            else
            {

                // Make long from first eight bytes in the Little Endian order.
                for ( int i = 0; i < java.lang.Math.min( 8, hasharr.length);i++)
                    stuid += (long) (hasharr[i] & 0xFF) << i*8;
            }

        } catch (IOException ex) {
            stuid = -1;
        } catch (NoSuchAlgorithmException ex) {
            Trc.ffdc(ex, CLASS, "computeHashCode:1549");

            //Should never happen.
            SecurityException securEx =
                new SecurityException(name + ":" + ex.toString());
            securEx.initCause(ex);
            throw securEx;
        }
        return stuid;
    }



    /**
     * Builds the JVM type descriptor. Examples: int gives "I", String gives "Ljava/lang/String;",
     * int[][] gives "[[I".
     */
    static String getSignature(Class aClass)
    {
        String sigStr = null;
        if (aClass.isArray())
        {
            Class compType = aClass;
            int numDim = 0;
            while (compType.isArray())
            {
                ++numDim;
                compType = compType.getComponentType();
            }
            StringBuffer arrSig = new StringBuffer();
            for (int i = 0; i < numDim; ++ i)
            {
                arrSig.append("[");
            }
            // The element type is found by stripping every dimension, then encoded once after one
            // '[' per dimension.
            arrSig.append(getSignature(compType));
            sigStr = arrSig.toString();
        }
        else if (aClass.isPrimitive())
        {
            if (aClass == Integer.TYPE)
            {
                sigStr = "I";
            }
            else if (aClass == Byte.TYPE)
            {
                sigStr = "B";
            }
            else if (aClass == Long.TYPE)
            {
                sigStr = "J";
            }
            else if (aClass == Float.TYPE)
            {
                sigStr = "F";
            }
            else if (aClass == Double.TYPE)
            {
                sigStr = "D";
            }
            else if (aClass == Short.TYPE)
            {
                sigStr = "S";
            }
            else if (aClass == Character.TYPE)
            {
                sigStr = "C";
            }
            else if (aClass == Boolean.TYPE)
            {
                sigStr = "Z";
            }
            else if (aClass == Void.TYPE)
            {
                sigStr = "V";
            }

        }
        else {
            // Other reference types use slashes for dots, e.g. java.util.List becomes
            // "Ljava/util/List;".
            sigStr = "L" + aClass.getName().replace('.', '/') + ";";
        }

        return sigStr;
    }

    /**
     * Method descriptor: parameter descriptors in parentheses, then the return type; int f(String,
     * long) gives "(Ljava/lang/String;J)I".
     */
    static String getSignature(Method aMethod) {
        StringBuffer buf = new StringBuffer();
        buf.append( "(" );

        Class[] margTypes = aMethod.getParameterTypes();
        for (int i = 0; i < margTypes.length; i++) {
            buf.append(getSignature(margTypes[i]));
        }
        buf.append( ")" );
        buf.append( getSignature(aMethod.getReturnType()) );
        return buf.toString();
    }

    static String getSignature(Constructor aConstructor) {
        StringBuffer buf = new StringBuffer();
        buf.append( "(" );

        Class[] margTypes = aConstructor.getParameterTypes();
        for (int i = 0; i < margTypes.length; i++) {
            buf.append(getSignature(margTypes[i]));
        }
        // Constructors always end with V since they return nothing.
        buf.append( ")V" );
        return buf.toString();
    }

    /**
     * Orders classes by fully qualified name.
     */
    static Comparator compareClassByName = new CompareClassByName();
    static class CompareClassByName implements Comparator {
        public int compare(Object o1, Object o2) {
            Class c1 = (Class)o1;
            Class c2 = (Class)o2;
            return (c1.getName().compareTo(c2.getName()));
        }
    }

    static Comparator compareMemberByName = new CompareMemberByName();
    static class CompareMemberByName implements Comparator {
        public int compare(Object o1, Object o2) {
            String s1 = ((Member)o1).getName();
            String s2 = ((Member)o2).getName();
            // Methods and constructors append their descriptors, so same-named overloads sort by
            // parameter types; fields compare by name alone. Only o1 is tested, so both arguments
            // must be the same kind of member.
            if (o1 instanceof Method) {
                s1 += ObjectStreamClass.getSignature((Method)o1);
                s2 += ObjectStreamClass.getSignature((Method)o2);
            } else if (o1 instanceof Constructor) {
                s1 += ObjectStreamClass.getSignature((Constructor)o1);
                s2 += ObjectStreamClass.getSignature((Constructor)o2);
            }
            return (s1.compareTo(s2));
        }
    }


   private boolean checkSuperMethodAccess(Method superM)
   {
      // No superclass method means nothing to inherit.
      if (superM == null)
         return false;

      int mods = superM.getModifiers();

      // Public and protected methods are always inheritable and private ones never;
      // package-private ones only within the same runtime package.
      if (Modifier.isPublic(mods) || Modifier.isProtected(mods))
         return true;

      if (Modifier.isPrivate(mods))
         return false;

        return isSameClassPackage(superM.getDeclaringClass(), ofClass);
    }


   private static boolean isSameClassPackage(Class cls1, Class cls2)
   {
      String name1 = cls1.getName();
      String name2 = cls2.getName();

      // Example: "a.b.X" and "a.b.Y" both have their last dot at 3 and share the first three
      // characters, so only the class loaders decide; "X" against "a.Y" differs in having a dot
      // and returns false.
      int name1LastDot = name1.lastIndexOf('.');
      int name2LastDot = name2.lastIndexOf('.');
      if ((name1LastDot == -1) || (name2LastDot == -1))
      {
         if (name1LastDot != name2LastDot)
         {
            return false;
         }
      }
      else
      {
         if ((name1LastDot != name2LastDot) || ! name1.regionMatches(false,  0, name2, 0, name1LastDot))
         {
            return false;
         }
      }
      // Same package name under different class loaders is a different runtime package.
      return (cls1.getClassLoader() == cls2.getClassLoader());
   }

   private static class PersistentField
      implements Comparable
   {
      String name;
      String signature;


      public PersistentField(String name, String signature)
      {
         this.name = name;
         this.signature = signature;

         //Reference types may lack the terminating semi-colon;
         //skip the array dimensions to find the element type char
         int currentIndex = 0;

         // Example: "[[Ljava/lang/String" skips two brackets, finds 'L', and gains a trailing ';'.
         // The signature must have a type character after its brackets, or charAt throws.
         while(currentIndex < signature.length() && signature.charAt(currentIndex) == '[')
         {
            ++currentIndex;
         }

         if((signature.charAt(currentIndex) == 'L') &&
            (!signature.endsWith(";")))
         {
            this.signature = signature + ";";
         }
      }


      public String getName(){return this.name;}
      public String getSignature() {return this.signature;}
      public int compareTo(Object object)
      {
         // Ordered by name only; signatures take no part.
         return name.compareTo(((PersistentField)object).getName());
      }
   }



   ////////////////////////////////////////////////////////////////////
   ///////// BEGIN - REFLECTION ABSTRACTION ///////////////////////
   ///////////////////////////////////////////////////////////////////


   static Field [] getDeclaredFields(Class cls)
   {
      // Leaves the fields as they are; only getSerialFields asks for them to be made accessible.
      return getDeclaredFields(cls, false);
   }

   private static Field[] getDeclaredFields(final Class cls, final boolean useSetAccessible)
   {
      // Reflection runs inside doPrivileged, so it is checked against this code's permissions
      // rather than its callers'.
      return (Field[]) AccessController.doPrivileged(new PrivilegedAction()
            {
               public Object run()
               {
                  Field [] f = cls.getDeclaredFields();
                  if (useSetAccessible)
                  {
                     AccessibleObject.setAccessible(f, true);
                  }
                  return f;
               }
            });
   }

    private static Field getDeclaredField(final Class cls, final String name)
        throws NoSuchFieldException
    {
        try
        {
            //cannot PriviledgedAction here, since we need to gather
            //possible NoSuchFieldExceptions
            return AccessController.doPrivileged(new PrivilegedExceptionAction<Field>()
        {
            public Field run() throws java.lang.NoSuchFieldException
            {
                return cls.getDeclaredField(name);
            }
        });
        }
        catch (PrivilegedActionException pae )
        {
            // Only checked exceptions from run arrive wrapped; NoSuchFieldException is unwrapped
            // so callers can treat it as a missing field.
            Exception e = pae.getException();
            if(e instanceof java.lang.NoSuchFieldException)
            {
                throw (java.lang.NoSuchFieldException)e;
            }
            else //error, really this is the only possible exception
            {
                Trc.ffdc( e, CLASS, "getDeclaredField:1649");
                throw (RuntimeException)e;
            }
        }
    }

   private static Method getDeclaredMethod(final Class cls, final String name, final Class[] args)
        throws java.lang.NoSuchMethodException
   {
        try
        {
            //cannot PrivilegedAction here, since we need to gather
            //possible NoSuchMethodException
            return (Method) AccessController.doPrivileged(new PrivilegedExceptionAction()
            {
                public Object run() throws java.lang.NoSuchMethodException
                {
                    // Finds only a method declared on cls with exactly these parameter types,
                    // never an inherited one.
                    return cls.getDeclaredMethod(name, args);
                }
            });
        }
        catch (PrivilegedActionException pae )
        {
            Exception e = pae.getException();
            if(e instanceof java.lang.NoSuchMethodException)
            {
                throw (java.lang.NoSuchMethodException)e;
            }
            else //error, really this is the only possible exception
            {
                Trc.ffdc( e, CLASS, "getDeclaredMethod:1693");
                throw (RuntimeException)e;
            }
        }
   }

    static Method[] getDeclaredMethods(final Class cls)
   {
      return (Method[])AccessController.doPrivileged(new PrivilegedAction()
      {
         public Object run()
         {
             return cls.getDeclaredMethods();
         }
      });
   }

   private static Method[] getMethods(final Class cls)
   {
      return (Method[])AccessController.doPrivileged(new PrivilegedAction()
      {
         public Object run()
         {
             // Unlike getDeclaredMethods, returns every public method including inherited ones;
             // used by the spec-compliant abstract check.
             return cls.getMethods();
         }
      });
   }


   static Constructor[] getDeclaredConstructors(final Class cls)
   {
      return (Constructor[])AccessController.doPrivileged(new PrivilegedAction()
      {
         public Object run()
         {
            return cls.getDeclaredConstructors();
         }
      });
   }

    private static void setAccessible(final AccessibleObject reflectObject)
        throws java.lang.SecurityException
   {
      // Skips the privileged call when the object is null or already accessible.
      if ((reflectObject != null) && (!reflectObject.isAccessible()))
      {
         AccessController.doPrivileged(new PrivilegedAction()
         {
            public Object run()
            {
               reflectObject.setAccessible(true);
               return null;
            }
         });
      }
   }

   ////////////////////////////////////////////////////////////////////
   ///////// END - REFLECTION ABSTRACTION ///////////////////////
   ///////////////////////////////////////////////////////////////////

   // Set the reflection fields for read or write object.
   private void setReflectFields()
   {
      // Built once; later calls keep the first array.
      if (reflectFields == null)
      {
         // set the fields for reading the Java serialized stream.
         ArrayList mList = new ArrayList();

         for (int i = 0; i < fields.length; i++)
         {
            try
            {
               /* Get field from serialPersistentFields */
               Field f = fields[i].getField();


               /* If reflect field is not available
                * look into the real class for the field */
               if (f == null)
               {
                  // A persistent field not bound to a Field is resolved by name on the described
                  // class; a name with no local field is skipped by the empty catch, so
                  // reflectFields can be shorter than fields.
                  f = getDeclaredField(ofClass, fields[i].getName());
               }

               int mod = f.getModifiers();

               // Static and transient fields are left out even when serialPersistentFields lists
               // them.
               if ((Modifier.isStatic(mod)) ||
                   (Modifier.isTransient(mod)))
                  continue;

               if (!Modifier.isPublic(mod))
               {
                  setAccessible(f);
               }

               mList.add(f);
            }
            catch (NoSuchFieldException e) {
            }
         }

         reflectFields = mList.toArray();
      }
   }


   // Set the start index of reference fields.
   private void setReferenceFieldStart()
   {
      // Expects primitive fields to precede reference fields. Example: int a, long b, String c
      // gives primitiveIndexEnd 1 and referenceIndexStart 2; three primitives give 2 and -1; an
      // empty array gives -1 and -1.
      int i = 0;
      for (i=0; i < fields.length;i++)
      {
         if (!fields[i].isPrimitive())
         {
            primitiveIndexEnd = i-1;
            referenceIndexStart = i;
            break;
         }
      }
      if (referenceIndexStart == -1)
      {
         // No reference field was found, so the loop ran to the end and i equals fields.length.
         primitiveIndexEnd=i-1;
      }
   }

   // Return the array of reflected fields.
   Object[] getReflectFields()
   {
      return reflectFields;
   }

    static class MethodSignature implements Comparator
    {
        Member member;
        String signature;

        static MethodSignature[] removePrivateAndSort( Member[] mArray )
        {
            // Two passes: count the non-private members to size the result, then fill it.
            int numNonPrivate = 0;
            for (int i = 0; i < mArray.length; ++ i)
            {
                if (!Modifier.isPrivate(mArray[i].getModifiers()))
                {
                    ++ numNonPrivate;
                }
            }

            int pos = 0;
            MethodSignature[] retVal = new MethodSignature[numNonPrivate];
            for (int i = 0 ; i < mArray.length; ++ i )
            {
                if (!Modifier.isPrivate(mArray[i].getModifiers()))
                {
                    retVal[pos] = new MethodSignature(
                        mArray[i]);
                    ++ pos;
                }
            }
            if (pos > 0)
            {
                // The first element serves as the comparator, and compare calls isConstructor on
                // it, so the array must hold only constructors or only methods.
                Arrays.sort( retVal, retVal[0] );
            }
            return retVal;
        }

        // Compare based on name of member and signature of member.
        public int compare( Object o1, Object o2 )
        {
            if ( o1 == o2 ) {
                return 0;
            }
            MethodSignature o1MS = (MethodSignature)o1;
            MethodSignature o2MS = (MethodSignature)o2;

            int result;
            if ( isConstructor() )
            {
                // Constructors all share one name, so only their descriptors matter.
                result = o1MS.signature.compareTo( o2MS.signature );
            }
            else
            {
                result = o1MS.member.getName().compareTo(o2MS.member.getName());
                if (result == 0)
                {
                    result = o1MS.signature.compareTo( o2MS.signature );
                }
            }
            return result;
        }

        private final boolean isConstructor()
        {
            return member instanceof Constructor;
        }

        private MethodSignature( Member member )
        {
            this.member = member;
            if ( isConstructor() )
            {
                this.signature =
                    ObjectStreamClass.getSignature( (Constructor)member );
            }
            else
            {
                this.signature =
                    ObjectStreamClass.getSignature( (Method)member );
            }
        }

        void clearMember()
        {
            // Drops the Member reference while keeping the computed signature.
            member = null;
        }
    }

    static void clearCaches ()
    {
        Trc.ffdc("This should only be called from ORB implementation white box tests.", CLASS, "clearCaches:2167");

        //flush both OSC caches
        ObjectStreamClassCache.INSTANCE.classToOSCCache.getCaches(true).clear();
        // Clears both maps, compliant and non-compliant, so the next lookup of any class builds a
        // new descriptor.
        ObjectStreamClassCache.INSTANCE.classToOSCCache.getCaches(false).clear();
    }


    /**
     * Returns the raw cache entry for the class: a descriptor, a FutureEntryImpl placeholder or
     * null, without creating or waiting.
     */
    static Object get(Class cls, boolean isOmg10336Compliant)
    {
        //the following is used only by white box tests
        return OSC_CACHE.getTest(cls, isOmg10336Compliant);
    }

    /**
    * A WeakReference specialized for use as a key for a ClassToOSCCache.
    * The key compares based on identity of the referent; a cleared key
    * equals only itself.
    */
    private static class WeakClassKey extends WeakReference
    {
        /**
         * Identity hash taken at construction, so the key keeps its hash after its class is
         * collected and clearQueue can still remove it.
         */
        private final int hashcode;

        /**
        * Constructs a WeakClassKey referencing a class and with a reference
        * queue.
        * @param clazz a non-null Class representing the key's referent.
        * Can not be null.
        * @param queue if cleared, the cached value will be indicated for
        * removal.  Can be null.
        */
        WeakClassKey(Class clazz, ReferenceQueue queue)
        {
            // Registered with the map's reference queue, so collection of the class enqueues this
            // key for clearQueue.
            super(clazz, queue);
            hashcode = System.identityHashCode(clazz);
        }

        public int hashCode()
        {
            return hashcode;
        }

        /*
         * Get should return null for cleared references
         * so that they do not equal the stored referent or each other.
         */

        public boolean equals(Object obj)
        {
             // Self-identity lets a cleared key, as polled from the queue, still match its own map
             // entry.
             if(obj == this)
             {
                 return true;
             }
             else if ((obj == null) || (obj.getClass() != WeakClassKey.class))
             {
                 return false;
             }
             else
             {
                 // Two live keys are equal when they refer to the same Class object; a cleared key
                 // equals no other key.
                 Object referent = get();
                 return ((referent != null) && (referent == ((WeakClassKey)obj).get()));
             }
        }
    }



   /**
    * The ObjectStreamClassCache class.
    */

   private static final class ObjectStreamClassCache implements Cache
   {
      /**
       * Single shared instance; all state lives in the static maps of ClassToOSCCache.
       */
      static final ObjectStreamClassCache INSTANCE = new ObjectStreamClassCache();

      private static final ClassToOSCCache classToOSCCache = ClassToOSCCache.INSTANCE;

      public final Object get(final Object searchItem)
      {

            // Expects a two-element array holding the Class and a Boolean compliance flag.
            final Object[] searchArray = (Object[])searchItem;
            //search in Class to OSC cache
            return get((Class)(searchArray[0]),
                        ((Boolean)(searchArray[1])).booleanValue());

      }


      /**
       * This method may not be called, and throws UnsupportedOperationException.
       * @throws UnsupportedOperationException in all cases.
       */
      public final void clear()
      {
         throw new UnsupportedOperationException();
      }

      /**
      * Returns true if both caches are empty.
      * @return boolean true if empty false otherwise.
      */
      public boolean isEmpty()
      {
            return classToOSCCache.getCaches(true).isEmpty() &&
                   classToOSCCache.getCaches(false).isEmpty();
        }

      /**
       * Map values are SoftReferences to either a finished descriptor or a FutureEntryImpl
       * placeholder; a cleared reference counts as absent.
       */
      final ObjectStreamClass get(Class searchItem, boolean isOmg10336Compliant)
      {
         Object secondLevel =  null;
         // The cache entry may be an ObjectStreamClass or a FutureEntryImpl
         // placed by a thread that is still creating the ObjectStreamClass.
         ClassToOSCCache.clearQueue(isOmg10336Compliant);
         ConcurrentHashMap   cache          = classToOSCCache.getCaches(isOmg10336Compliant);
            ReferenceQueue      queue          = ClassToOSCCache.getQueue(isOmg10336Compliant);
            // A fresh key for the lookup; it equals the stored key because both refer to the same
            // Class.
            WeakClassKey        key         = new WeakClassKey(searchItem, queue);
            Reference           check          = (Reference)cache.get(key);

         if (check != null)
                secondLevel = check.get();

         FutureEntryImpl futureEntry = null;
            if (secondLevel == null)
         {
                // Install a future entry unless another thread already has one
                FutureEntryImpl myEntry = new FutureEntryImpl();
                SoftReference mySoftRef = new SoftReference(myEntry);

                // Installs the placeholder with putIfAbsent. A stale entry whose soft reference
                // was cleared is first removed, only if it is still that same reference. The loop
                // repeats until this thread's entry goes in or a live entry from another thread is
                // found.
                do
                {
                    if (check != null)
                        cache.remove(key, check);

                    check = (Reference)cache.putIfAbsent(key, mySoftRef);

                     if (check != null)
                         secondLevel = check.get();
              } while ((check != null) && (secondLevel == null));

                // Assign the future if we are not going to simply use the AOR
                if (secondLevel == null)
                  futureEntry = myEntry;
            }

         // this is where the OSC is created, after the future is in the cache

            if (secondLevel == null)
         {
             try
             {
                 // Only the thread whose placeholder went in gets here; creation looks up
                 // superclass descriptors recursively through this same method.
                 secondLevel = newInstance(searchItem, isOmg10336Compliant);

                 ((ObjectStreamClass)secondLevel).init(); // initialize the OSC at this point
             }
             catch (java.lang.Throwable t)
             {
                 // On failure the future is removed and set to null, so waiters look the class up again
                 cache.remove(key);
                 // The entry is removed before the placeholder is completed with null, so woken
                 // waiters that retry find no failed placeholder and start a new creation.
                 futureEntry.set(null);
                 throw t;
             }

            if (Trc.enabled(Trc.FINER))
            {
                StringBuilder params = new StringBuilder();

                for (ObjectStreamField osf : ((ObjectStreamClass)secondLevel).getFieldsNoCopy())
                {
                   params.append(osf + "\n");
                }

                Trc.info (Trc.FINEST, "OSC is of type " + ((ObjectStreamClass)secondLevel).getType() + "\n", params, CLASS, "get:299");
            }

                // Complete the future before replacing it in the cache
                if (futureEntry.set(secondLevel))
                    cache.put(key, new SoftReference(secondLevel));
         }
         else if (secondLevel.getClass() != ObjectStreamClass.class)
         {
             // Another thread is building the descriptor: block until its placeholder is set, and
             // on a null result, meaning creation failed, look the class up again from the start.
             secondLevel = ((FutureEntryImpl)secondLevel).get();
             if (secondLevel == null)
                 return get(searchItem, isOmg10336Compliant);
         }

         return (ObjectStreamClass)secondLevel;
      }


      /**
       * Same lookup as get, but returns whatever the entry holds without waiting or creating.
       */
      final Object getTest(Class searchItem, boolean isOmg10336Compliant)
      {
         Object secondLevel =  null;
         ClassToOSCCache.clearQueue(isOmg10336Compliant);
         ConcurrentHashMap   cache          = classToOSCCache.getCaches(isOmg10336Compliant);
            ReferenceQueue      queue          = ClassToOSCCache.getQueue(isOmg10336Compliant);
            WeakClassKey        key            = new WeakClassKey(searchItem, queue);
            Reference           check          = (Reference)cache.get(key);

         if (check != null)
                secondLevel = check.get();
        return secondLevel;
        }


      private static final class ClassToOSCCache
      {
         static final ClassToOSCCache INSTANCE = new ClassToOSCCache();

         private static final class SoftCacheFactory implements ObjectFactory
         {
             public final static SoftCacheFactory INSTANCE = new SoftCacheFactory();

             public final ConcurrentHashMap<Object, Object> create()
             {
                 // Each map starts with capacity 101.
                 return new ConcurrentHashMap<Object, Object> (101);
             }
         }

             /**
              * Separate maps and queues per compliance flag, so each flag holds its own
              * descriptors and its own cleared keys.
              */
             private static final ConcurrentHashMap COMPLIANT    = SoftCacheFactory.INSTANCE.create();
             private static final ConcurrentHashMap NONCOMPLIANT = SoftCacheFactory.INSTANCE.create();
         private static final ReferenceQueue<Class<?>> compliantQueue    = new ReferenceQueue<Class<?>>();
         private static final ReferenceQueue<Class<?>> noncompliantQueue = new ReferenceQueue<Class<?>>();

         static final ConcurrentHashMap getCaches(boolean isOmg10336Compliant)
             {
                 return isOmg10336Compliant ? COMPLIANT : NONCOMPLIANT;
             }

             static final ReferenceQueue<Class<?>> getQueue(boolean isOmg10336Compliant)
             {
                 return isOmg10336Compliant ? compliantQueue : noncompliantQueue;
             }

         static final void clearQueue(boolean isOmg10336Compliant)
         {
             ReferenceQueue queue =
                      isOmg10336Compliant ? compliantQueue : noncompliantQueue;
                  ConcurrentMap cache =
                      isOmg10336Compliant ? COMPLIANT : NONCOMPLIANT;

             Reference ref;
             // Drains every key enqueued since the last call; each removes its own entry because a
             // key equals itself and keeps its hash.
             while ((ref = queue.poll()) != null)
                    {
                        cache.remove(ref);
                    }
         }
      }
   }



       // Placeholder entry put in the cache while one thread creates the real object;
       // other threads block in get() until it is set.

       private static final class FutureEntryImpl
       {
           /**
            * Private sentinel that tells "not yet set" apart from the null stored on failure.
            */
           private static final    Object notset = new Object();
           private                    Object entry      = notset;

           // This will set iff no other thread beat it to it.
           private synchronized boolean set(Object obj)
           {
               boolean   result  = false;

               // Only the first set takes effect; later calls return false and leave the stored
               // value.
               if (entry == notset)
               {
                   entry        = obj;
                   result        = true;

                   // Wakes every thread blocked in get.
                   notifyAll();
               }
               return result;
           }

           private synchronized Object get()
           {
               boolean interrupted   = false;

            // Loops to tolerate spurious wakeups; an interrupt is only recorded and does not end
            // the wait, so get always returns the value set.
            while (entry == notset)
            {
               try
               {
                  wait();
               }
               catch (InterruptedException ie)
               {
                  interrupted = true;
               }
            }

            if(interrupted)
           {
               // The recorded interrupt status is restored after the wait, inside doPrivileged.
               AccessController.doPrivileged(
                new PrivilegedAction<Void>() {
                    public Void run() {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            );
           }

            return entry;
        }
    }

   private byte isIDLEntity=-1;
   public boolean isIDLEntity()
   {
    // Lazily computed tri-state like isAny: -1 unknown, then 1 for any IDLEntity subtype and 0
    // otherwise.
    if(isIDLEntity==-1)
    {
        if( IDLEntity.class.isAssignableFrom( ofClass ) )
        {
            isIDLEntity=1;
        }
        else
        {
            isIDLEntity=0;
            }
    }
    return (isIDLEntity==1);
    }
}
