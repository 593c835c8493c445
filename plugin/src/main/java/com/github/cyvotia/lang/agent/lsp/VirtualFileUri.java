/*
 * Holds the URI string that names a file to the language agent, built from a virtual file, from a
 * file system plus path, or from a bare name under a "mock" scheme. Paths are turned to forward
 * slashes, local Windows drive paths get a leading slash, and the URI constructor percent-encodes
 * the rest. The nested TypeAdapter lets Gson write the value as a plain string.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
public class VirtualFileUri {
    private static final Logger LOG = Logger.getInstance(VirtualFileUri.class);

    @NotNull String uri;

    public static @NotNull VirtualFileUri from(@NotNull VirtualFile file) {
        return VirtualFileUri.from(file.getFileSystem(), file.getPath());
    }

    public static @NotNull VirtualFileUri fromFileName(@NotNull String fileName) {
        final String uri;
        try {
            uri = new URI("mock", "", "/" + fileName, null).toString();
            return new VirtualFileUri(uri);
        } catch(URISyntaxException e) {
            return new VirtualFileUri("mock:///" + fileName);
        }
    }

    public static @NotNull VirtualFileUri from(@NotNull VirtualFileSystem fileSystem, @NotNull String path) {
        String uri;

        var linuxStylePath = FileUtil.toSystemIndependentName(path);
        var processedPath = processWindowsPath(fileSystem, linuxStylePath);
        try {
            uri = new URI(fileSystem.getProtocol(), "", processedPath, null).toString();
        } catch (URISyntaxException e) {
            // If the URI constructor rejects the input, protocol and path are joined unescaped,
            // and the warning records the file system class and both path forms.
            uri = VirtualFileManager.constructUrl(fileSystem.getProtocol(), processedPath);
            LOG.warn(String.format("Unable to parse as URI with '%s', original path: '%s', processedPath: '%s', using fallback: '%s'",
                    fileSystem.getClass().getCanonicalName(),
                    path,
                    processedPath,
                    uri));
        }
        return new VirtualFileUri(uri);
    }

    private static String processWindowsPath(@NotNull VirtualFileSystem fileSystem, @NotNull String linuxStyleAbsPath) {
        // for local path on windows we have path in form "C:/some/path" but we need to have "/C:/some/path"
        if(isWindowsLocalPath(fileSystem, linuxStyleAbsPath)) {
            return "/" + linuxStyleAbsPath;
        }
        // no need to prepend "/" for jar file path like "/C:/some/path.jar!/some/other/path" or for remote paths
        return linuxStyleAbsPath;
    }

    /**
     * True only on Windows, for the local disk but not the temp file system, and for a path
     * without a leading slash.
     */
    private static boolean isWindowsLocalPath(@NotNull VirtualFileSystem fileSystem, @NotNull String linuxStylePath) {
        if(SystemInfo.isWindows) {
            if(fileSystem instanceof LocalFileSystem && !(fileSystem instanceof TempFileSystem)) {
                if (!linuxStylePath.startsWith("/")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Once registered with Gson, this writes a VirtualFileUri as a bare JSON string rather than an
     * object with a uri field; it handles serialization only.
     */
    public static final class TypeAdapter implements JsonSerializer<VirtualFileUri> {
        @Override
        public JsonElement serialize(final VirtualFileUri file, final Type type, final JsonSerializationContext context) {
            return new JsonPrimitive(file.uri);
        }
    }
}
