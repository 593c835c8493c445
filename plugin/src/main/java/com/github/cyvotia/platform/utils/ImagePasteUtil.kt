package com.github.cyvotia.platform.utils

import com.github.cyvotia.UiKindType
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

/**
 * Pasting an image into a chat input: the image on the clipboard is saved as a numbered PNG file and
 * handed on as a file, so it can be added to the context like any other file.
 */
object ImagePasteUtil {
    private val counters = ConcurrentHashMap<UiKindType, AtomicInteger>()

    fun createImagePasteKeyListener(uiKind: UiKindType, onImagePasted: (VirtualFile) -> Unit): KeyListener =
        object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode != KeyEvent.VK_V || !(e.isControlDown || e.isMetaDown)) return
                val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                if (!clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) return
                val image = clipboard.getData(DataFlavor.imageFlavor) as? Image ?: return
                val file = save(uiKind, image) ?: return
                e.consume()
                onImagePasted(file)
            }
        }

    /** The next pasted image of [uiKind] is numbered 1 again. */
    fun resetImageCounter(uiKind: UiKindType) {
        counters.remove(uiKind)
    }

    private fun save(uiKind: UiKindType, image: Image): VirtualFile? {
        val number = counters.computeIfAbsent(uiKind) { AtomicInteger() }.incrementAndGet()
        val buffered = image as? BufferedImage
            ?: BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB).also {
                it.createGraphics().apply { drawImage(image, 0, 0, null); dispose() }
            }
        val dir = Files.createTempDirectory("pasted-images").toFile()
        val file = File(dir, "image-$number.png")
        ImageIO.write(buffered, "png", file)
        return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)
    }
}
