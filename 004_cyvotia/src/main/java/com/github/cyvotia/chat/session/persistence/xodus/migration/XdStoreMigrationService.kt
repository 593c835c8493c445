package com.github.cyvotia.chat.session.persistence.xodus.migration

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import java.nio.file.Files
import java.nio.file.Path

// Default filesystem operations.
private fun defaultDoesExist(path: Path): Boolean = Files.exists(path)

private fun defaultIsDirectory(path: Path): Boolean = Files.isDirectory(path)

/**
 * The stream from Files.list is closed by use, and findAny stops at the first entry, so a large
 * directory is never listed in full.
 */
private fun defaultIsDirectoryEmpty(path: Path): Boolean = Files.list(path).use { it.findAny().isEmpty }

private fun defaultCopy(source: Path, target: Path) {
    // copyRecursively does not overwrite by default, which is why the target must be absent or
    // empty.
    source.toFile().copyRecursively(target.toFile())
}

private fun defaultDelete(path: Path) {
    path.toFile().deleteRecursively()
}

/**
 * Factory for [XdStoreMigrationService].
 *
 * The defaults work on the live filesystem; callers may substitute the
 * `doesExist`/`isDirectory`/`isDirectoryEmpty`/`copy`/`delete` operations.
 *
 * YES/NO decision logic:
 * YES (migrate): source exists, is a directory and is non-empty AND destination is absent or an empty directory.
 * NO (bypass): otherwise.
 */
fun XdStoreMigrationService(
    doesExist: (Path) -> Boolean = ::defaultDoesExist,
    isDirectory: (Path) -> Boolean = ::defaultIsDirectory,
    isDirectoryEmpty: (Path) -> Boolean = ::defaultIsDirectoryEmpty,
    copy: (Path, Path) -> Unit = ::defaultCopy,
    delete: (Path) -> Unit = ::defaultDelete,
): XdStoreMigrationService {
    val migrationLog = GitHubLogger(XdStoreMigrationService::class.java)

    return object : XdStoreMigrationService {

        override fun migrateStore(oldLocation: Path, newLocation: Path, deleteOldStore: Boolean): Boolean {
            return try {
                if (isMigratable(oldLocation) && isValidMigrationTarget(newLocation)) {
                    copy(oldLocation, newLocation)
                    if (deleteOldStore) {
                        // Removes the whole parent directory of the old store.
                        delete(oldLocation.parent)
                    }
                    // True only when the copy and any requested delete both completed without
                    // throwing.
                    true
                } else {
                    false
                }
            } catch (ex: Exception) {
                // Any failure is logged and reported as "not migrated".
                migrationLog.warn("error attempting to migrate store", ex)
                false
            }
        }

        // Order matters: isDirectoryEmpty is reached only for an existing directory, because
        // listing a missing path or a file throws.
        private fun isMigratable(path: Path): Boolean =
            doesExist(path) && isDirectory(path) && !isDirectoryEmpty(path)

        private fun isValidMigrationTarget(path: Path): Boolean =
            !doesExist(path) || (isDirectory(path) && isDirectoryEmpty(path))
    }
}
