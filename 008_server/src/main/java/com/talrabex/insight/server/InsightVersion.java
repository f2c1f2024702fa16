package com.talrabex.insight.server;

import java.io.Serializable;

/**
 * A version number (major.minor.revision) exchanged between the client and the legacy server so that
 * each side knows which protocol features the other one has.
 */
public class InsightVersion implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Flag for {@link #compareVersions}: compare the major numbers. */
    public static final int COMPARE_MAJOR = 4;

    /** Flag for {@link #compareVersions}: compare the minor numbers. */
    public static final int COMPARE_MINOR = 2;

    /** Flag for {@link #compareVersions}: compare the revision numbers. */
    public static final int COMPARE_REVISION = 1;

    /** The version of this client (the newest protocol features it uses are those of 5.10.14). */
    private static final int[] CURRENT = { 5, 10, 14 };

    private final int major;

    private final int minor;

    private final int revision;

    /** Creates the version of this program. */
    public InsightVersion()
    {
        // With no arguments, this is the client's own version, 5.10.14.
        this(CURRENT[0], CURRENT[1], CURRENT[2]);
    }

    public InsightVersion(int major, int minor, int revision)
    {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    /**
     * Returns true if <code>version</code> is at least <code>required</code>, comparing only the parts
     * named by <code>parts</code> (a sum of COMPARE_MAJOR, COMPARE_MINOR and COMPARE_REVISION; 7 compares
     * all three). An unknown (null) version is older than any required one.
     */
    public static boolean compareVersions(InsightVersion version, InsightVersion required, int parts)
    {
        // With no requirement, any version meets it.
        if (required == null) {
            return true;
        }
        // This is checked after required, so two nulls count as met.
        if (version == null) {
            return false;
        }
        // The first compared part that differs decides, and later parts are ignored. With parts 7,
        // 5.9.20 against 5.10.0 is false on the minor number.
        if ((parts & COMPARE_MAJOR) != 0 && version.major != required.major) {
            return version.major > required.major;
        }
        if ((parts & COMPARE_MINOR) != 0 && version.minor != required.minor) {
            return version.minor > required.minor;
        }
        // With parts 6 the revision is skipped, so 5.10.1 meets 5.10.14.
        if ((parts & COMPARE_REVISION) != 0 && version.revision != required.revision) {
            return version.revision > required.revision;
        }
        // All compared parts are equal, so the requirement is met.
        return true;
    }

    @Override
    public String toString()
    {
        return major + "." + minor + "." + revision;
    }
}
