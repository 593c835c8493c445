/*
 * Defines one-time data migrations for the Xodus store: migration() registers a unique name and
 * returns a function that, inside a transaction, runs its block only if XdMigration has no record
 * of that name, and then records it.
 */
package com.github.cyvotia.chat.session.persistence.xodus.migration

import com.github.cyvotia.chat.session.persistence.xodus.entity.XdFileReference
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdMessage
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdMigration
import com.github.cyvotia.chat.session.persistence.xodus.tx
import jetbrains.exodus.bindings.ComparableSet
import jetbrains.exodus.database.TransientEntityStore

// Moves the legacy "references" string set of each message into XdFileReference entities.
val migrateReferences = migration("migrateReferences") {
    XdMessage.all().toList().forEach { message ->
        val oldReferences = message.entity.getProperty("references") as? ComparableSet<*>
        oldReferences?.forEach { oldReference ->
            message.references.add(XdFileReference.new { uri = oldReference as String })
        }
        // The safe cast gives null when the property is absent or not a set, so such messages are
        // left untouched.
        if (oldReferences != null) {
            message.entity.deleteProperty("references")
        }
    }
}

private fun migration(name: String, block: TransientEntityStore.() -> Unit): (TransientEntityStore) -> Unit {
    MigrationManager.assertMigrationNameIsUnique(name)
    return { store ->
        tx(store) {
            // Checking and marking inside the same transaction makes any later run skip the block.
            if (!XdMigration.hasExecuted(name)) {
                block(store)
                XdMigration.setExecuted(name)
            }
        }
    }
}
