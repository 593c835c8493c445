package com.github.cyvotia.mstelemetry;

import com.intellij.openapi.diagnostic.Logger;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DeviceIdUtils is a utility class for obtaining and managing the device id.
 */
public final class DeviceIdUtils {
    /**
     * Failures are logged as warnings and never passed to callers.
     */
    private static final Logger LOG = Logger.getInstance(DeviceIdUtils.class);
    private static final int DEFAULT_TIMEOUT = 2000; // ms
    private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS;
    private static final String DEVICE_ID_NAME = "deviceid";
    private static final String REGISTRY_PATH = "SOFTWARE\\Microsoft\\DeveloperTools";

    private DeviceIdUtils() {
        // Prevent instantiation
    }

    /**
     * Get the device ID.
     * 
     * @return The device ID.
     */
    public static String getDevDeviceId() {
        // Starts empty so that a read which throws still falls into the generation branch below.
        String deviceId = "";
        try {
            deviceId = getDeviceId();
        } catch (Throwable ignored) {
            // Any failure falls through to generating a new ID.
        }

        // A missing file or registry value, or a failed command, yields null. The new ID is
        // returned even when saving it fails, so a later run generates another one.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString().toLowerCase();
            setDeviceId(deviceId);
        }
        return deviceId;
    }

    /**
     * Never throws. Every failure, including an unsupported OS or a missing home folder, is only
     * logged.
     */
    private static void setDeviceId(String deviceId) {
        try {
            if (isWindows()) {
                // Save DeviceId on Windows machine
                // it first uses JNA to write win32 registry, and will fall back to utilizing
                // windows reg to write if jna throws.
                setDeviceIdToRegistry(deviceId);
            } else {
                // Save DeviceId on Unix systems
                // we currently only support Linux and macOS for now.
                String filePath = getDeviceIdFilePath();
                File file = new File(filePath);
                // An existing file is not recreated. It is overwritten below.
                if (!file.exists()) {
                    File parentDir = file.getParentFile();
                    parentDir.mkdirs();
                    // Returns false when another process created the file first. The file then
                    // exists, and the write below still runs.
                    boolean created = file.createNewFile();
                    // Double-check if the file was actually created (handles race conditions)
                    if (!created && !file.exists()) {
                        LOG.warn("Failed to create device ID file at: " + filePath);
                        return;
                    }
                }
                // Writes UTF-8 and replaces any earlier content.
                Files.writeString(Paths.get(filePath), deviceId);
            }
        } catch (Exception error) {
            LOG.warn("Failed to save DeviceId", error);
        }
    }

    /**
     * Returns null when nothing is stored. May throw IllegalStateException from getDeviceFolder,
     * which getDevDeviceId swallows.
     */
    private static String getDeviceId() {
        if (isWindows()) {
            // Fetch DeviceId on Windows machine
            return getDeviceIdFromRegistry();
        } else {
            // Fetch DeviceId on Unix systems (Linux / macOS)
            String filePath = getDeviceIdFilePath();
            File file = new File(filePath);
            if (file.exists()) {
                // The content is returned as stored, without trimming.
                return readDeviceIdFromFile(filePath);
            }
        }
        return null;
    }

    /**
     * Writes value "deviceid" under HKCU\SOFTWARE\Microsoft\DeveloperTools.
     */
    private static void setDeviceIdToRegistry(String deviceId) {
        try {
            // Use JNA to write registry
            Advapi32Util.registrySetStringValue(
                    WinReg.HKEY_CURRENT_USER,
                    REGISTRY_PATH,
                    DEVICE_ID_NAME,
                    deviceId);
        } catch (Exception e) {
            // If JNA fails, fall back to using reg command.
            setDeviceIdToRegistryWithCommand(deviceId);
        }
    }

    /**
     * /f makes reg overwrite an existing value without prompting.
     */
    private static void setDeviceIdToRegistryWithCommand(String deviceId) {
        // Build the reg command using ProcessBuilder
        ProcessBuilder pb = new ProcessBuilder(
                getRegCommand(),
                "add",
                "HKCU\\" + REGISTRY_PATH,
                "/v", DEVICE_ID_NAME,
                "/t", "REG_SZ",
                "/d", deviceId,
                "/f");
        Process process = null;
        try {
            pb.redirectErrorStream(true);
            process = pb.start();
            // Waits at most 2000 ms. If reg is still running then, the finally block kills it.
            process.waitFor(2000, DEFAULT_TIME_UNIT);
        } catch (Exception error) {
            LOG.warn("Failed to save DeviceId to registry", error);
        } finally {
            if (process != null && process.isAlive()) {
                // Kill the process if it did not finish within the timeout.
                process.destroy();
            }
        }
    }

    private static String getDeviceIdFromRegistry() {
        try {
            // on windows, use JNA to read registry
            return Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_CURRENT_USER,
                    REGISTRY_PATH,
                    DEVICE_ID_NAME);
        } catch (Exception e) {
            // If JNA fails, fall back to using reg command.
            return getDeviceIdFromRegistryWithCommand();
        }
    }

    /**
     * Returns null when no output line matches or the command fails.
     */
    private static String getDeviceIdFromRegistryWithCommand() {
        ProcessBuilder pb = new ProcessBuilder(
                getRegCommand(),
                "query",
                "HKCU\\" + REGISTRY_PATH,
                "/v", DEVICE_ID_NAME);
        Process process = null;
        try {
            process = pb.start();
            process.waitFor(2000, DEFAULT_TIME_UNIT);
            byte[] output = process.getInputStream().readAllBytes();
            // Decoded with the platform default charset.
            String result = new String(output);

            // Any trailing carriage return stays on the line and is removed by trim on the
            // captured value.
            String[] lines = result.split("\n");
            for (String line : lines) {
                // The contains check only preselects lines. The pattern also requires the REG_SZ
                // type. For example, "    deviceid    REG_SZ    abc" yields "abc".
                if (line.toLowerCase().contains(DEVICE_ID_NAME)) {
                    Pattern pattern = Pattern.compile("deviceid\\s+REG_SZ\\s+(.+)", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        return matcher.group(1).trim();
                    }
                }
            }
            return null;
        } catch (Exception error) {
            LOG.warn("Failed to get DeviceId from registry", error);
            return null;
        } finally {
            if (process != null && process.isAlive()) {
                process.destroy();
            }
        }
    }

    private static String getRegCommand() {
        // On windows when we build command, we need to make sure we use full
        // path to reg.exe
        String systemRoot = System.getenv("SystemRoot");
        // Used only when the SystemRoot variable is unset or empty.
        if (systemRoot == null || systemRoot.isEmpty()) {
            systemRoot = "C:\\\\Windows";
        }
        return systemRoot + "\\System32\\reg.exe";
    }

    private static boolean isWindows() {
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.contains("win");
    }

    private static boolean isLinux() {
        String osName = System.getProperty("os.name").toLowerCase();
        // Linux, other Unix and AIX names all take the XDG cache location.
        return osName.contains("nix") || osName.contains("nux") || osName.contains("aix");
    }

    private static boolean isDarwin() {
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.contains("mac");
    }

    /**
     * For example, macOS gives ~/Library/Application Support/Microsoft/DeveloperTools/deviceid.
     * Linux gives $XDG_CACHE_HOME/Microsoft/DeveloperTools/deviceid, or ~/.cache/... when that is
     * unset.
     */
    private static String getDeviceIdFilePath() {
        String deviceFolder = getDeviceFolder();
        return Paths.get(deviceFolder, "Microsoft", "DeveloperTools", "deviceid").toString();
    }

    /**
     * Throws IllegalStateException when there is no home folder or the OS is neither macOS nor
     * Linux-like.
     */
    private static String getDeviceFolder() {
        String deviceFolder;
        String homePath = System.getProperty("user.home");
        if (homePath == null || homePath.isBlank()) {
            throw new IllegalStateException("Home directory not found");
        }

        if (isDarwin()) {
            deviceFolder = Paths.get(homePath, "Library", "Application Support").toString();
        } else if (isLinux()) {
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
            // Any read failure yields null, which makes the caller generate and save a new ID.
            return Files.readString(Paths.get(filePath));
        } catch (Exception ignored) {
            return null;
        }
    }

}
