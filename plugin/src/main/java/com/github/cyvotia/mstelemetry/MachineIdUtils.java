package com.github.cyvotia.mstelemetry;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;

/**
 * MachineIdUtils gives the machine id: the SHA-256 hash of the first hardware address of a network
 * interface that is not a loopback one, or null when there is none.
 */
public final class MachineIdUtils {
    private MachineIdUtils() {
        // Prevent instantiation
    }

    public static String getMachineId() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                if (networkInterface.isLoopback() || address == null || address.length == 0) continue;
                String mac = HexFormat.ofDelimiter(":").formatHex(address);
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(mac.getBytes(StandardCharsets.UTF_8));
                return HexFormat.of().formatHex(hash);
            }
        } catch (Exception ignored) {
            // no machine id: the caller falls back to the device id
        }
        return null;
    }
}
