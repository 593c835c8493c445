package com.github.cyvotia.context.listeners

import com.intellij.ui.docking.DockContainer

/** How a dock container answers a dragged content: take it (moved or copied) or refuse it. */
typealias ContentResponse = DockContainer.ContentResponse
