/*
 * Works out the server's version from the package name of its Server implementation. It holds the
 * version as major, minor and build (release) numbers, plus one integer code used for ordering
 * comparisons. getInstance builds it once from Bukkit.getServer() and caches it in a static field,
 * so the server must exist before the first call. The text passes through extractVersion, then
 * parseVersion, then the String constructor, which derives the code. equals and hashCode use the
 * three parts, while the comparisons use only the code.
 */
package me.welmetec.permissions;

import com.google.common.base.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Server;

public final class MinecraftVersion {

    private int                    major;
    private int                    minor;
    private int                    build;
    /**
     * Digits of major, minor and build joined as text and parsed, e.g. 1, 8 and 3 give 183.
     */
    private int                    code;
    private static MinecraftVersion instance;

    private MinecraftVersion(Server server) {
        this(extractVersion(server));
    }

    private MinecraftVersion(String version) {
        int[] numbers = parseVersion(version);
        this.major = numbers[0];
        this.minor = numbers[1];
        this.build = numbers[2];
        this.code = Integer.parseInt(String.valueOf(this.major) + this.minor + this.build);
    }

    private MinecraftVersion(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.code = Integer.parseInt(String.valueOf(this.major) + this.minor + this.build);
    }

    private int getMajor() {
        return this.major;
    }

    private int getMinor() {
        return this.minor;
    }

    private int getBuild() {
        return this.build;
    }

    private int getCode() {
        return this.code;
    }

    private boolean isOlderThan(MinecraftVersion version) {
        if (this.code < version.code) {
            return true;
        }
        return false;
    }

    private boolean isNewerThan(MinecraftVersion version) {
        if (this.code > version.code) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive at both ends: latest is the upper bound, oldest the lower.
     */
    private boolean isBetween(MinecraftVersion latest, MinecraftVersion oldest) {
        if (this.code <= latest.code && this.code >= oldest.code) {
            return true;
        }
        return false;
    }

    /**
     * Expects dot-separated text whose third part carries the build after an R. "1.8.R3" yields 1
     * and 8 from the first two parts and 3 from the text after the first R. Text without any dot
     * fails the check and throws IllegalStateException.
     */
    private static int[] parseVersion(String version) {
        String[] elements = version.split("\\.");
        int[] numbers = new int[3];
        if (elements.length > 1 && version.split("R").length > 0) {
            for (int i = 0; i < 2; i++)
                numbers[i] = Integer.parseInt(elements[i]);
            numbers[2] = Integer.parseInt(version.split("R")[1]);
        } else {
            throw new IllegalStateException("Corrupt MC Server version: " + version);
        }
        return numbers;
    }

    public final String getVersion() {
        // Rebuilds the package-style form, e.g. 1, 8 and 3 give "v1_8_R3".
        return String.format("v%s_%s_R%s", this.major, this.minor, this.build);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof MinecraftVersion)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        MinecraftVersion other = (MinecraftVersion) obj;
        if (this.major == other.major && this.minor == other.minor && this.build == other.build) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.major, this.minor, this.build);
    }

    @Override
    public final String toString() {
        return String.format("%s", this.getVersion());
    }

    private static String extractVersion(Server server) {
        // Takes the fourth dot-separated segment of the package name, so the package needs at
        // least four segments; a segment such as v1_8_R3 becomes "1.8.R3" for parseVersion.
        String packageVersion = server.getClass().getPackage().getName().split("\\.")[3];
        return packageVersion.replace('_', '.').replace("v", "");
    }

    /**
     * Same transform as extractVersion, applied to a version string passed in directly.
     */
    private static String normalizeVersion(String version) {
        return version.replace('_', '.').replace("v", "");
    }

    private static MinecraftVersion fromServer(Server server) {
        return new MinecraftVersion(extractVersion(server));
    }

    public static MinecraftVersion getInstance() {
        // Created on the first call and reused for every call after it.
        if (instance == null)
            instance = new MinecraftVersion(Bukkit.getServer());
        return instance;
    }

}
