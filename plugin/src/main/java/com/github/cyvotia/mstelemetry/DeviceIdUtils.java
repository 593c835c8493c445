/*
 * Supplies a stable per-user device identifier. getDevDeviceId looks up a stored value, and when
 * none is found or the lookup throws, it generates a lowercase random UUID, stores it and returns
 * it. Where the ID is kept depends on the operating system. On Windows it is a string value under
 * a current-user registry key, accessed through JNA, with a fallback to running the reg command as
 * a child process with a bounded wait. On macOS and Linux it is the whole content of a file under
 * the user's application-support or cache folder.
 */
package com.github.cyvotia.mstelemetry;

import com.intellij.openapi.diagnostic.Logger;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class DeviceIdUtils {
    private static final Logger LOG = Logger.getInstance(DeviceIdUtils.class);
    /**
     * Upper bound, in DEFAULT_TIME_UNIT, on each wait for a reg child process; a process still
     * alive afterwards is destroyed in the finally block.
     */
    private static final int DEFAULT_TIMEOUT = 2000;
    private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS;

    private DeviceIdUtils() {
    }

    /**
     * Gets the DevDeviceId, creating a new one if necessary.
     */
    public static String getDevDeviceId() {
        String deviceId = "";
        // Any throwable from the lookup counts as no ID, including the IllegalStateException that
        // getDeviceFolder throws for an unsupported OS or a missing home directory.
        try {
            deviceId = DeviceIdUtils.getDeviceId();
        } catch (Throwable e) {
            // Ignore and generate a new ID
        }
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString().toLowerCase();
            // The new ID is returned even if saving fails, so callers always get a value, but a
            // later call may then generate a different one.
            setDeviceId(deviceId);
        }
        return deviceId;
    }

    private static void setDeviceId(String deviceId) {
        try {
            if (isWindows()) {
                setDeviceIdToRegistry(deviceId);
                return;
            }
            String filePath = getDeviceIdFilePath();
            File file = new File(filePath);
            // The result of createNewFile alone is not trusted, because the file may appear
            // between the checks, so existence is rechecked before giving up.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                boolean created = file.createNewFile();
                if (!created && !file.exists()) {
                    LOG.warn("Failed to create device ID file at: " + filePath);
                    return;
                }
            }
            // Replaces any existing content with exactly the ID and no newline, which matches
            // readDeviceIdFromFile returning the whole file as the ID.
            Files.writeString(Paths.get(filePath), deviceId);
        } catch (Exception e) {
            LOG.warn("Failed to save DeviceId", e);
        }
    }

    private static String getDeviceId() {
        if (isWindows()) {
            return getDeviceIdFromRegistry();
        }
        String filePath = getDeviceIdFilePath();
        File file = new File(filePath);
        if (file.exists()) {
            return readDeviceIdFromFile(filePath);
        }
        return null;
    }

    private static void setDeviceIdToRegistry(String deviceId) {
        try {
            Advapi32Util.registrySetStringValue(
                    WinReg.HKEY_CURRENT_USER,
                    "Software\\Microsoft\\DeveloperTools",
                    "DeviceId",
                    deviceId
            );
        } catch (Exception e) {
            // The external command is used only when the JNA call throws, for example when the
            // native library cannot be loaded.
            setDeviceIdToRegistryWithCommand(deviceId);
        }
    }

    private static void setDeviceIdToRegistryWithCommand(String deviceId) {
        ProcessBuilder pb = new ProcessBuilder(
                getRegCommand(), "add",
                "HKCU\\Software\\Microsoft\\DeveloperTools",
                "/v", "DeviceId",
                "/t", "REG_SZ",
                "/d", deviceId,
                "/f"
        );
        Process process = null;
        try {
            pb.redirectErrorStream(true);
            process = pb.start();
            // The result of waitFor is not checked; on timeout the finally block kills the
            // process, and the value may not have been written.
            process.waitFor(DEFAULT_TIMEOUT, DEFAULT_TIME_UNIT);
        } catch (Exception e) {
            LOG.warn("Failed to save DeviceId to registry", e);
        } finally {
            if (process != null && process.isAlive()) {
                process.destroy();
            }
        }
    }


    private static String getDeviceIdFromRegistry() {
        try {
            return Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_CURRENT_USER,
                    "Software\\Microsoft\\DeveloperTools",
                    "DeviceId"
            );
        } catch (Exception e) {
            return getDeviceIdFromRegistryWithCommand();
        }
    }

    private static String getDeviceIdFromRegistryWithCommand() {
        ProcessBuilder pb = new ProcessBuilder(
                getRegCommand(), "query",
                "HKCU\\Software\\Microsoft\\DeveloperTools",
                "/v", "DeviceId"
        );
        Process process = null;
        try {
            process = pb.start();
            process.waitFor(DEFAULT_TIMEOUT, DEFAULT_TIME_UNIT);
            byte[] output = process.getInputStream().readAllBytes();
            String result = new String(output);
            // A matching line looks like "    DeviceId    REG_SZ    abc-123\r". Group 1 captures
            // everything after the type, and trim removes the trailing carriage return, giving
            // "abc-123".
            String[] lines = result.split("\n");
            for (String line : lines) {
                if (line.contains("DeviceId")) {
                    java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("DeviceId\\s+REG_SZ\\s+(.+)");
                    java.util.regex.Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        return matcher.group(1).trim();
                    }
                }
            }
            // Returning null when no line matches leads getDevDeviceId to create and store a new
            // ID.
            return null;
        } catch (Exception e) {
            LOG.warn("Failed to get DeviceId from registry", e);
            return null;
        } finally {
            if (process != null && process.isAlive()) {
                process.destroy();
            }
        }
    }

    private static String getRegCommand() {
        // Builds an absolute path to reg.exe from the SystemRoot environment variable instead of
        // relying on a PATH lookup, and uses a constant root when that variable is unset or empty.
        String systemRoot = System.getenv("SystemRoot");
        if (systemRoot == null || systemRoot.isEmpty()) {
            systemRoot = "C:\\\\Windows";
        }
        return systemRoot + "\\System32\\reg.exe";
    }

    private static boolean isWindows() {
        // os.name is matched case-insensitively by substring; getDeviceFolder tests for macOS
        // before Linux and rejects any other system.
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.contains("win");
    }

    private static boolean isLinux() {
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.contains("nix") || osName.contains("nux") || osName.contains("aix");
    }

    private static boolean isDarwin() {
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.contains("mac");
    }

    private static String getDeviceIdFilePath() {
        String deviceFolder = getDeviceFolder();
        // The result is the path of the ID file itself, not a folder. Its last segment names the
        // file, and it sits inside a subfolder of getDeviceFolder's result.
        return Paths.get(deviceFolder, "Microsoft", "DeveloperTools", "deviceid").toString();
    }

    private static String getDeviceFolder() {
        String homePath = System.getProperty("user.home");
        if (homePath == null || homePath.isBlank()) {
            throw new IllegalStateException("Home directory not found");
        }

        String deviceFolder;
        if (isDarwin()) {
            deviceFolder = Paths.get(homePath, "Library", "Application Support").toString();
        } else if (isLinux()) {
            // A nonempty XDG_CACHE_HOME replaces the home-relative .cache folder as the base
            // directory.
            String cacheDir = System.getenv("XDG_CACHE_HOME");
            if (cacheDir != null && !cacheDir.isEmpty()) {
                deviceFolder = cacheDir;
            } else {
                deviceFolder = Paths.get(homePath, ".cache").toString();
            }
        } else {
            throw new IllegalStateException("Unsupported OS");
        }

        return deviceFolder;
    }

    private static String readDeviceIdFromFile(String filePath) {
        try {
            // Any read error yields null, which getDevDeviceId treats the same as a missing file.
            return Files.readString(Paths.get(filePath));
        } catch (Exception e) {
            return null;
        }
    }
}
