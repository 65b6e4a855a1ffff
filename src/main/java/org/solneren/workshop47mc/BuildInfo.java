/*
 * Holds the mod's version string as a single public constant.
 */
package org.solneren.workshop47mc;

/**
 * Mod version.
 */
public final class BuildInfo
{
    public static final String version = "0.9.2";

    /**
     * Utility class; instances are not meaningful.
     */
    private BuildInfo()
    {
    }
}
