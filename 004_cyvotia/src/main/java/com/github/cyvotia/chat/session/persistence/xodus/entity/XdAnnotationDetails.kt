package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredStringProp

/**
 * Detail record reached through an annotation's details link and deleted with that annotation. All
 * four strings are required before the transaction flushes.
 */
class XdAnnotationDetails(entity: Entity) : XdEntity(entity) {
    // Companion object for DNQ entity type
    companion object : XdMultiStoreEntityType<XdAnnotationDetails>()

    // Details type
    var type by xdRequiredStringProp()

    // Description of the annotation
    var description by xdRequiredStringProp()

    // UI type for display
    var uiType by xdRequiredStringProp()

    // UI-specific description for display
    var uiDescription by xdRequiredStringProp()
}
