// Stand-in for the IntelliJ Platform (not part of the product): only what the plugin calls.
package com.intellij.ide.util.scopeChooser

import com.intellij.psi.search.GlobalSearchScope

open class ScopeDescriptor(val scope: GlobalSearchScope?)
