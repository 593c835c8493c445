// Stand-in for the IntelliJ Platform's DumbAware: a plain host implementation, not the real platform.
package com.intellij.openapi.project

/** Marker: usable while indexing (the host never indexes). */
interface DumbAware
