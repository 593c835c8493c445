package com.github.cyvotia.lang;

import com.github.cyvotia.lang.fallback.VSCodeLanguageMap;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public final class LanguageInfoManager {
  private static final Key<LanguageInfo> CACHE_KEY = Key.create("copilot.languageInfo");

  @NotNull
  public static LanguageInfo findLanguageMapping(@NotNull PsiFile file) {
    // The mapping is cached in the PsiFile's user data and never cleared here, so later file type
    // changes keep the first result.
    LanguageInfo cachedLanguageInfo = CACHE_KEY.get(file);
    if (cachedLanguageInfo != null) {
      return cachedLanguageInfo;
    }

    // Extensions are asked in list order and the first non-null mapping wins.
    for (LanguageInfoSupport mappingSupport : LanguageInfoSupport.EP.getExtensionList()) {
      LanguageInfo mapping = mappingSupport.findVSCodeLanguageMapping(file);
      if (mapping != null) {
        CACHE_KEY.set(file, mapping);
        return mapping;
      }
    }

    // Reached only when every extension returned null, which the default implementation never
    // does.
    throw new IllegalStateException("Default implementation of languageMapping extension point not defined");
  }

  /**
   * The language mapping is based just on the VirtualFile's file type, so there may be incorrect results
   * (e.g. php content in html file). Prefer {@link #findLanguageMapping(PsiFile)} when a
   * {@link PsiFile} is available.
   *
   * @param file virtual file for which to find language mapping
   * @return found language mapping
   */
  @NotNull
  public static LanguageInfo findFallback(@NotNull VirtualFile file) {
    // File types without a language keep Language.ANY.
    Language language = Language.ANY;
    FileType fileType = file.getFileType();
    if (fileType instanceof LanguageFileType) {
      language = ((LanguageFileType) fileType).getLanguage();
    }

    return new LanguageInfo(language, VSCodeLanguageMap.getId(language));
  }
}
