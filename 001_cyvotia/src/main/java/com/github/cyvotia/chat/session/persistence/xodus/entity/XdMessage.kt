/*
 * Maps a chat message onto a Xodus entity through DNQ. Four required string properties hold its
 * user, type, status and content, and links attach references, annotations, notifications and
 * optional agent and confirmation records. Every link cascades, so deleting a message also deletes
 * all the records it links to.
 */
package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.xdLink0_1
import kotlinx.dnq.link.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

class XdMessage(
    entity: Entity,
) : XdEntity(entity) {
    /**
     * The companion is the entity type through which messages are queried and created.
     */
    companion object : XdMultiStoreEntityType<XdMessage>() {
    }

    var user by xdRequiredStringProp()
    var type by xdRequiredStringProp()
    var status by xdRequiredStringProp()
    var content by xdRequiredStringProp()

    val references by xdLink0_N(XdReference, onDelete = OnDeletePolicy.CASCADE)
    val annotations by xdLink0_N(XdAnnotation, onDelete = OnDeletePolicy.CASCADE)
    var agent by xdLink0_1(XdAgent, onDelete = OnDeletePolicy.CASCADE)
    var confirmationResponse by xdLink0_1(XdConfirmationResponse, onDelete = OnDeletePolicy.CASCADE)
    var confirmationRequest by xdLink0_1(XdConfirmationRequest, onDelete = OnDeletePolicy.CASCADE)
    val notifications by xdLink0_N(XdNotification, onDelete = OnDeletePolicy.CASCADE)
}
