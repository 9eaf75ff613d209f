package com.ibm.rmi.util;

/**
 * What a partner ORB supports, from its version. The major holds the partner's release as 0xMMmm
 * (0x1400 is 1.4, 0x1500 is 5.0, 0x1600 is 6); the minor, its fix level, decides nothing here.
 */
public final class PartnerVersionUtil
{
    private static final short RELEASE_1_4 = 0x1400;
    private static final short RELEASE_5_0 = 0x1500;
    private static final short RELEASE_6 = 0x1600;

    private PartnerVersionUtil()
    {
    }

    /**
     * Each test is a threshold on major, so a later release keeps every earlier feature. Example:
     * 0x1500 allows inherited methods but not 10336 compliance.
     */
    public static boolean useSmartMarshaling(short major, short minor)
    {
        return major >= RELEASE_1_4;
    }

    public static boolean useInheritedMethods(short major, short minor)
    {
        return major >= RELEASE_5_0;
    }

    public static boolean isCompliantWithIssue10336(short major, short minor)
    {
        return major >= RELEASE_6;
    }
}
