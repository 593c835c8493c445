/*
 * Immutable pairing of a language with an optional editor language id, which the constructor
 * lowercases in the English locale.
 */
package com.github.cyvotia.lang;

import com.intellij.lang.Language;

import java.util.Locale;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Value
public class LanguageInfo {
  @NotNull Language language;
  @Nullable String vscodeId;

  public LanguageInfo(@NotNull Language language, @Nullable String vscodeId) {
    this.language = language;
    this.vscodeId = vscodeId == null ? null : vscodeId.toLowerCase(Locale.ENGLISH);
  }

  @NotNull
  public String getVSCodeIdWithFallback() {
    if (vscodeId != null) {
      return vscodeId;
    }

    // Without an id, the language's own ID is lowercased the same way, so the result is never
    // null.
    return language.getID().toLowerCase(Locale.ENGLISH);
  }
}
