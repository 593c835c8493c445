/*
 * Extension point for language mappings; an implementation returns null to decline a file, and
 * LanguageInfoManager tries the registered implementations in order.
 */
package com.github.cyvotia.lang;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LanguageInfoSupport {
  ExtensionPointName<LanguageInfoSupport> EP = new ExtensionPointName<>("com.github.cyvotia.languageIdSupport");

  @Nullable LanguageInfo findVSCodeLanguageMapping(@NotNull PsiFile file);
}
