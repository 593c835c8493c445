/*
 * Records which data migrations have run, as one entity per migration name together with the time
 * it ran. The companion functions build on each other: nameIs makes the equality query,
 * getMigration takes that query's first match, hasExecuted tests the match for null, and
 * setExecuted creates a new record. The queries and new_ all run against the current DNQ
 * transaction, so each call needs one to be open.
 */
package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import com.github.cyvotia.chat.utils.getNow

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase

import kotlinx.datetime.Instant
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp

/**
 * Tracks which database migrations have been executed.
 * Stores migration names and their execution timestamps.
 */
class XdMigration(
    entity: Entity,
) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdMigration>() {
        /**
         * Creates a query to check if a specific migration has been executed.
         *
         * @param name The unique name of the migration
         * @return Query that matches the migration name
         */
        fun nameIs(name: String): NodeBase = XdMigration::name eq name

        /**
         * Gets a migration record by name.
         *
         * @param name The unique name of the migration
         * @return The migration record if it exists, null otherwise
         */
        fun getMigration(name: String): XdMigration? = query(nameIs(name)).firstOrNull()

        /**
         * Checks if a migration has been executed.
         *
         * @param name The unique name of the migration
         * @return true if the migration has been executed, false otherwise
         */
        fun hasExecuted(name: String): Boolean = getMigration(name) != null

        /**
         * Records that a migration has been executed.
         *
         * @param name The unique name of the migration
         * @param executedAt Timestamp when the migration was executed (defaults to current time)
         */
        fun setExecuted(
            name: String,
            executedAt: Instant = Instant.getNow(),
        ) {
            // Calling this twice with the same name creates a second record that breaks the unique
            // constraint on name, which DNQ reports when the transaction is flushed.
            new_ {
                this.name = name
                // The instant becomes epoch milliseconds to fit the long property; an instant 1.5
                // seconds after the epoch is stored as 1500.
                this.executedAt = executedAt.toEpochMilliseconds()
            }
        }
    }

    /**
     * The unique migration identifier.
     */
    var name by xdRequiredStringProp(unique = true, trimmed = true)

    /**
     * Timestamp when this migration was executed.
     * Stored as epoch milliseconds UTC.
     */
    var executedAt by xdRequiredLongProp()
}
