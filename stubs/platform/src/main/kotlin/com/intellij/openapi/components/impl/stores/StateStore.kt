// Stand-in for the IntelliJ Platform's component state store: a plain host implementation, not the real platform.
package com.intellij.openapi.components.impl.stores

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.xmlb.XmlSerializer
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.io.StringWriter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * Loads and saves the state of PersistentStateComponents. A file holds `<rootTag><component name="...">` elements;
 * [resolve] maps a @Storage path (file name or macro) to a file. Reading prefers the non-deprecated storages, then the
 * deprecated ones; writing goes to the first non-deprecated storage.
 */
open class StateStore(private val rootTag: String, private val resolve: (String) -> Path) {
    private val lock = Any()

    fun stateAnnotation(component: Any): State? {
        var c: Class<*>? = component.javaClass
        while (c != null) {
            c.getAnnotation(State::class.java)?.let { return it }
            c = c.superclass
        }
        return null
    }

    private fun storagePath(s: Storage): String = s.value.ifEmpty { s.file }

    /**
     * roamingType and exportable are not used here; the platform uses them to decide what is
     * synced or exported.
     */
    fun writeFile(component: Any): Path? {
        val st = stateAnnotation(component) ?: return null
        val storage = st.storages.firstOrNull { !it.deprecated } ?: st.storages.firstOrNull() ?: return resolve("other.xml")
        return resolve(storagePath(storage))
    }

    @Suppress("UNCHECKED_CAST")
    fun initComponent(component: PersistentStateComponent<*>) {
        // Unlike the platform, defaultStateAsResource is ignored, so no default state is read from
        // a bundled resource, and no path macros in the stored XML are expanded.
        val st = stateAnnotation(component)
        if (st == null) {
            component.noStateLoaded(); component.initializeComponent(); return
        }
        val ordered = st.storages.filter { !it.deprecated } + st.storages.filter { it.deprecated }
        var element: Element? = null
        for (s in ordered.ifEmpty { listOf() }) {
            element = readComponent(resolve(storagePath(s)), st.name)
            if (element != null) break
        }
        if (element == null) {
            component.noStateLoaded()
        } else {
            val c = component as PersistentStateComponent<Any>
            val current = c.getState()
            val stateClass = stateClassOf(component.javaClass) ?: current?.javaClass
            if (stateClass == null) {
                component.noStateLoaded()
            } else {
                val fresh: Any? = try { XmlSerializer.newInstance(stateClass) } catch (_: Throwable) { null }
                val target = fresh ?: current
                if (target != null) {
                    XmlSerializer.deserializeInto(target, element)
                    c.loadState(target)
                }
            }
        }
        component.initializeComponent()
    }

    fun save(component: PersistentStateComponent<*>) {
        val st = stateAnnotation(component) ?: return
        val file = writeFile(component) ?: return
        // getState is called on every save; the platform skips a component whose
        // getStateModificationCount has not changed since the last save.
        val state = component.getState()
        synchronized(lock) {
            val doc = readDocument(file) ?: newDocument()
            val root = doc.documentElement
            val old = componentElements(root).firstOrNull { it.getAttribute("name") == st.name }
            val el = doc.createElement("component")
            el.setAttribute("name", st.name)
            if (state != null) XmlSerializer.serializeInto(state, el)
            if (old != null) root.replaceChild(el, old) else root.appendChild(el)
            val text = toText(doc)
            val previous = if (Files.isRegularFile(file)) Files.readString(file) else null
            if (text != previous) {
                Files.createDirectories(file.parent)
                Files.writeString(file, text)
            }
        }
    }

    private fun newDocument(): Document {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val root = doc.createElement(rootTag)
        if (rootTag == "project") root.setAttribute("version", "4")
        doc.appendChild(root)
        return doc
    }

    private fun readDocument(file: Path): Document? {
        if (!Files.isRegularFile(file)) return null
        return try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile())
        } catch (e: Exception) {
            LOG.warn("Cannot read $file: $e")
            null
        }
    }

    private fun componentElements(root: Element): List<Element> {
        val out = ArrayList<Element>()
        var n = root.firstChild
        while (n != null) {
            if (n is Element && n.tagName == "component") out.add(n)
            n = n.nextSibling
        }
        return out
    }

    fun readComponent(file: Path, name: String): Element? = synchronized(lock) {
        val doc = readDocument(file) ?: return null
        componentElements(doc.documentElement).firstOrNull { it.getAttribute("name") == name }
    }

    private fun toText(doc: Document): String {
        removeWhitespace(doc.documentElement)
        val t = TransformerFactory.newInstance().newTransformer()
        t.setOutputProperty(OutputKeys.INDENT, "yes")
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        val sw = StringWriter()
        t.transform(DOMSource(doc), StreamResult(sw))
        return sw.toString()
    }

    private fun removeWhitespace(e: Element) {
        var n = e.firstChild
        while (n != null) {
            val next = n.nextSibling
            if (n.nodeType == org.w3c.dom.Node.TEXT_NODE && n.textContent.isBlank()) e.removeChild(n)
            else if (n is Element) removeWhitespace(n)
            n = next
        }
    }

    companion object {
        private val LOG = Logger.getInstance(StateStore::class.java)

        /** The T of PersistentStateComponent<T> as declared by [cls] or its supertypes. */
        @JvmStatic
        fun stateClassOf(cls: Class<*>): Class<*>? {
            val seen = HashSet<Type>()
            fun visit(t: Type?): Class<*>? {
                if (t == null || !seen.add(t)) return null
                if (t is ParameterizedType) {
                    val raw = t.rawType as Class<*>
                    if (com.intellij.openapi.components.PersistentStateComponent::class.java.isAssignableFrom(raw)) {
                        val arg = t.actualTypeArguments.firstOrNull()
                        if (arg is Class<*> && raw.typeParameters.isNotEmpty()) return arg
                        if (arg is ParameterizedType) return arg.rawType as Class<*>
                    }
                    return visit(raw)
                }
                if (t is Class<*>) {
                    for (i in t.genericInterfaces) visit(i)?.let { return it }
                    return visit(t.genericSuperclass)
                }
                return null
            }
            return visit(cls)
        }
    }
}
