// Stand-in for the bundled YAML plugin's YAMLElementTypes: a plain host implementation, not the real plugin.
package org.jetbrains.yaml

import com.intellij.psi.tree.IElementType

/** The node types of the host's YAML PSI. */
object YAMLElementTypes {
    @JvmField val DOCUMENT = IElementType("Document", YAMLLanguage.INSTANCE)
    @JvmField val MAPPING = IElementType("Mapping", YAMLLanguage.INSTANCE)
    @JvmField val KEY_VALUE_PAIR = IElementType("Key value pair", YAMLLanguage.INSTANCE)
    @JvmField val SEQUENCE = IElementType("Sequence", YAMLLanguage.INSTANCE)
    @JvmField val ARRAY = IElementType("Array", YAMLLanguage.INSTANCE)
    @JvmField val SEQUENCE_ITEM = IElementType("Sequence item", YAMLLanguage.INSTANCE)
    @JvmField val SCALAR_PLAIN_VALUE = IElementType("Scalar plain value", YAMLLanguage.INSTANCE)
    @JvmField val SCALAR_QUOTED_STRING = IElementType("Scalar quoted string", YAMLLanguage.INSTANCE)
    @JvmField val SCALAR_KEY = IElementType("scalar key", YAMLLanguage.INSTANCE)
    @JvmField val TEXT = IElementType("text", YAMLLanguage.INSTANCE)
}
