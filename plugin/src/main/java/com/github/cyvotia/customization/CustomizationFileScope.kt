package com.github.cyvotia.customization

/** Where a customization file lives: under the project's .github folder, or in the global configuration folder. */
enum class CustomizationFileScope { Workspace, Global }
