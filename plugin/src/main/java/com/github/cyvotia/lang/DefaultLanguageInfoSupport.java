/*
 * Maps a PSI file to a language plus an editor language id, trying three sources in order: the
 * name of a user-defined file type, the lookup table for the resolved language, then the file-name
 * extension. A file with no extension falls back to "plaintext". findBestLanguage resolves the
 * language first, and isAutoDetectedPlainText stops guessed plain text from using the lookup
 * table.
 */
package com.github.cyvotia.lang;

import com.github.cyvotia.lang.fallback.VSCodeLanguageMap;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.fileTypes.PlainTextLikeFileType;
import com.intellij.openapi.fileTypes.impl.AbstractFileType;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultLanguageInfoSupport implements LanguageInfoSupport {

  @Nullable
  @Override
  public LanguageInfo findVSCodeLanguageMapping(@NotNull PsiFile file) {
    Language language = findBestLanguage(file);

    // custom (user-defined) file types are identified by their file type name
    if (file.getFileType() instanceof AbstractFileType) {
      return new LanguageInfo(language, file.getFileType().getName());
    }

    // Language.ANY, or plain text whose name does not map to a plain-text-like file type, falls
    // through to the extension path, so "notes.foo" detected as plain text yields the id "foo".
    if (language != Language.ANY && !isAutoDetectedPlainText(language, file.getName())) {
      return new LanguageInfo(language, VSCodeLanguageMap.getId(language));
    }

    CharSequence extension = FileUtilRt.getExtension(file.getName(), null);
    return new LanguageInfo(language, extension != null ? extension.toString() : "plaintext");
  }

  @NotNull
  private Language findBestLanguage(@NotNull PsiFile file) {
    // if the PsiFile has no specific language, fall back to the language of its file type
    Language language = file.getLanguage();
    if (language == Language.ANY && file.getFileType() instanceof LanguageFileType) {
      language = ((LanguageFileType) file.getFileType()).getLanguage();
    }
    return language;
  }

  private static boolean isAutoDetectedPlainText(@NotNull Language language, @NotNull String fileName) {
    if (language != PlainTextLanguage.INSTANCE) {
      return false;
    }
    // This is true only when the file type registered for this name is not plain-text-like,
    // meaning the plain-text language was not implied by the name.
    return !(FileTypeManager.getInstance().getFileTypeByFileName(fileName) instanceof PlainTextLikeFileType);
  }

}
