package com.github.cyvotia.customization

import com.github.cyvotia.util.ResourcesUtils

/** The text of a default customization file shipped under /customization/ in the plugin's resources. */
internal fun customizationResource(name: String): String = ResourcesUtils.load("/customization/$name")
