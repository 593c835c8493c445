// Stand-in for the bundled YAML plugin's PSI implementation classes: a plain host implementation, not the real plugin.
package org.jetbrains.yaml.psi.impl

import com.intellij.openapi.util.TextRange
import com.intellij.psi.impl.HostTreeElement
import com.intellij.psi.tree.IElementType
import org.jetbrains.yaml.YAMLElementTypes
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLSequence
import org.jetbrains.yaml.psi.YAMLSequenceItem
import org.jetbrains.yaml.psi.YAMLValue

class YAMLDocumentImpl(range: TextRange) : HostTreeElement(YAMLElementTypes.DOCUMENT, range), YAMLDocument {
    override val topLevelValue: YAMLValue? get() = children.filterIsInstance<YAMLValue>().firstOrNull()
}

class YAMLMappingImpl(range: TextRange) : HostTreeElement(YAMLElementTypes.MAPPING, range), YAMLMapping {
    override val keyValues: Collection<YAMLKeyValue> get() = children.filterIsInstance<YAMLKeyValue>()
}

class YAMLKeyValueImpl(range: TextRange, override val keyText: String) : HostTreeElement(YAMLElementTypes.KEY_VALUE_PAIR, range), YAMLKeyValue {
    override val value: YAMLValue? get() = children.filterIsInstance<YAMLValue>().firstOrNull()
}

class YAMLSequenceImpl(type: IElementType, range: TextRange) : HostTreeElement(type, range), YAMLSequence {
    override val items: List<YAMLSequenceItem> get() = children.filterIsInstance<YAMLSequenceItem>()
}

class YAMLSequenceItemImpl(range: TextRange) : HostTreeElement(YAMLElementTypes.SEQUENCE_ITEM, range), YAMLSequenceItem {
    override val value: YAMLValue? get() = children.filterIsInstance<YAMLValue>().firstOrNull()
}

class YAMLScalarImpl(type: IElementType, range: TextRange) : HostTreeElement(type, range), YAMLScalar {
    /**
     * Only the outer quotes are dropped in this stub; the YAML plugin also decodes escapes in
     * double-quoted text and doubled quotes in single-quoted text.
     */
    override val textValue: String
        get() = if (elementType == YAMLElementTypes.SCALAR_QUOTED_STRING) text.drop(1).dropLast(1) else text
}

/** A token: the text of a key or of a scalar. */
class YAMLLeafImpl(type: IElementType, range: TextRange) : HostTreeElement(type, range)
