/*
 * Detects UNC-style paths and turns them into URI strings under a virtual file system's protocol.
 * Conversion rejects any non-UNC path and falls back to plain concatenation when URI building
 * fails.
 */
package com.github.cyvotia.lang.agent.unc;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.NotNull;

public class UncPathUtil {
    private static final Logger LOG = Logger.getInstance(UncPathUtil.class);

    public static boolean isUncPath(@NotNull String path) {
        // Needs exactly two leading separators of one kind: "//host/x" or "\\host\x" match, while
        // "///x" and "/\x" do not.
        return path.matches("^(\\\\\\\\|//)(?!\\\\|/).*$");
    }

    public static boolean isFileWithUncPath(@NotNull VirtualFile file) {
        return isUncPath(file.getPath());
    }

    public static boolean containsUncPathInUrl(@NotNull String url) {
        return url.contains(":////");
    }

    public static String toUriString(@NotNull VirtualFile file) {
        return toUriString(file.getFileSystem(), file.getPath());
    }

    public static String toUriString(@NotNull VirtualFileSystem fileSystem, @NotNull String path) {
        if (!isUncPath(path)) {
            throw new InvalidUncPathException(path);
        }
        // Backslashes become slashes, so \\host\share turns into //host/share before the URI is
        // built.
        String linuxStylePath = path.replace("\\", "/");
        String url = "";
        try {
            url = new URI(fileSystem.getProtocol(), "", linuxStylePath, null).toString();
        } catch (URISyntaxException e) {
            // The fallback joins protocol, colon and path as-is, without any encoding.
            url = String.format("%s:%s", fileSystem.getProtocol(), linuxStylePath);
            LOG.warn("Uri parse error with protocol: " + fileSystem.getProtocol() + " and path: " + linuxStylePath, e);
        }
        LOG.debug("Converted UNC path to url: " + url);
        return url;
    }
}
