package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdRequiredStringProp

/**
 * Persisted annotation. Type, id and both offsets are required and must be set before the
 * transaction flushes; deleting an annotation also deletes its linked details, if any.
 */
class XdAnnotation(entity: Entity) : XdEntity(entity) {
    // Companion object for DNQ entity type
    companion object : XdMultiStoreEntityType<XdAnnotation>()

    // Annotation type
    var type by xdRequiredStringProp()

    // Annotation ID
    var id by xdRequiredIntProp()

    // Start offset
    var startOffset by xdRequiredIntProp()

    // Stop offset
    var stopOffset by xdRequiredIntProp()

    // Reference to the detailed annotation data (optional, deleted together with this annotation)
    var details by xdLink0_1(XdAnnotationDetails, onDelete = OnDeletePolicy.CASCADE)
}
