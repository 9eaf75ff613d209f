package com.ibm.CORBA.iiop;

/**
 * The version of the partner ORB at the other end of a connection.
 */
public interface PartnerVersion
{
    /**
     * Read with PartnerVersionUtil, whose major is the release as 0xMMmm.
     */
    short getPartnerMajor();

    short getPartnerMinor();
}
