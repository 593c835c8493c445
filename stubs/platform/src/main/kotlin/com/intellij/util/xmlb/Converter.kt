// Stand-in for the IntelliJ Platform's xmlb Converter: a plain host implementation, not the real platform.
package com.intellij.util.xmlb

/** Turns a setting value to and from the text stored in the settings file (named by @OptionTag(converter = ...)). */
abstract class Converter<T> {
    abstract fun fromString(value: String): T?
    abstract fun toString(value: T): String?
}
