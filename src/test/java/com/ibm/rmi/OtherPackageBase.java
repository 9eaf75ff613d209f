package com.ibm.rmi;

import java.io.Serializable;

// A superclass in another package, whose package-private readResolve no subclass there inherits.
public class OtherPackageBase implements Serializable
{
    /**
     * Must stay package-private for the other-package readResolve test.
     */
    Object readResolve()
    {
        return "resolved";
    }
}
