/*
 * Stores the selected model family per ModelScope as Xodus DNQ entities; both companion lookups
 * share one scope filter and take the first match, or null when none is stored.
 */
package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdStringProp

class XdSelectedModel(entity: Entity) : XdEntity(entity) {
    var scope by xdStringProp()
    var modelFamily by xdStringProp()

    companion object : XdMultiStoreEntityType<XdSelectedModel>() {
        // Matches on scope.toString(), so the stored scope string must be written in that same
        // form.
        fun scopeIs(scope: ModelScope): NodeBase = XdSelectedModel::scope eq scope.toString()

        fun getSelectedModel(scope: ModelScope): String? = query(scopeIs(scope)).firstOrNull()?.modelFamily

        fun getSelectedModelEntity(scope: ModelScope): XdSelectedModel? = query(scopeIs(scope)).firstOrNull()
    }
}
