/*
 * Defines one-time store migrations: each is wrapped by migration so it runs inside a store
 * transaction, is skipped when already recorded as executed, and is recorded afterwards.
 * migrateReferences moves each message's legacy "references" set of strings into XdFileReference
 * links, then removes the old property.
 */
package com.github.cyvotia.chat.session.persistence.xodus.migration

import com.github.cyvotia.chat.session.persistence.xodus.entity.XdFileReference
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdMessage
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdMigration
import com.github.cyvotia.chat.session.persistence.xodus.tx

import jetbrains.exodus.bindings.ComparableSet
import jetbrains.exodus.database.TransientEntityStore

import kotlinx.dnq.query.toList

val migrateReferences = migration("migrateReferences") {
    XdMessage.all().toList().forEach { message ->
        val oldReferences = message.entity.getProperty("references") as? ComparableSet<*>
        // A message without the legacy property yields null and is skipped, so it gains no new
        // references.
        oldReferences?.forEach { oldReference ->
            oldReference as String
            message.references.add(
                XdFileReference.new {
                    uri = oldReference
                }
            )
        }
        if (oldReferences != null) {
            message.entity.deleteProperty("references")
        }
    }
}

/**
 * Creates a migration
 *
 * @param name the name of the migration
 * @param block the migration logic
 *
 * @return the wrapped up migration with tracking and reapplication prevention logic
 */
private fun migration(name: String, block: TransientEntityStore.() -> Unit): TransientEntityStore.() -> Unit {
    // Executed state is keyed by name, so a duplicate name would make the second migration look
    // already done.
    MigrationManager.assertMigrationNameIsUnique(name)
    return {
        val store = this
        store.tx {
            // The check, the migration body and the executed marker all run inside the same tx
            // block.
            if (XdMigration.hasExecuted(name)) return@tx
            block(store)
            XdMigration.setExecuted(name)
        }
    }
}
