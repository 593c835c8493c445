// Stand-in for the IntelliJ Platform's IdeaPluginDescriptor: a plain host implementation, not the real platform.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginDescriptor

interface IdeaPluginDescriptor : PluginDescriptor
