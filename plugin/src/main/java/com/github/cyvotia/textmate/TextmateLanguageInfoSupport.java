/*
 * Maps a file handled by the TextMate bundle support to a language id derived from its grammar's
 * scope name, paired with the file's own language.
 */
package com.github.cyvotia.textmate;

import com.github.cyvotia.lang.LanguageInfo;
import com.github.cyvotia.lang.LanguageInfoSupport;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.textmate.TextMateFileType;
import org.jetbrains.plugins.textmate.TextMateService;
import org.jetbrains.plugins.textmate.language.TextMateLanguageDescriptor;

public class TextmateLanguageInfoSupport implements LanguageInfoSupport {

    @Override
    public @Nullable LanguageInfo findVSCodeLanguageMapping(@NotNull PsiFile psiFile) {
        FileType fileType = psiFile.getFileType();
        // Reference comparison is used, so only files typed as that single TextMate file type are
        // handled; any other file type yields null.
        if (fileType != TextMateFileType.INSTANCE) {
            return null;
        }

        TextMateService textMateService = TextMateService.getInstance();
        TextMateLanguageDescriptor languageDescriptor = textMateService.getLanguageDescriptorByFileName(psiFile.getName());
        if (languageDescriptor == null) {
            return null;
        }

        String scopeName = languageDescriptor.getScopeName().toString();
        // A blank scope name gives no id to derive, so no mapping is returned.
        if (scopeName.isBlank()) {
            return null;
        }

        String vscodeLanguageId = null;

        // the language id is the part of the scope name after its "source.", "scope." or "text." prefix
        if (scopeName.startsWith("source.")) {
            // Everything after the first prefix is kept, so "source.js.jsx" yields "js.jsx".
            vscodeLanguageId = StringUtil.substringAfter(scopeName, "source.");
        } else if (scopeName.startsWith("scope.")) {
            vscodeLanguageId = StringUtil.substringAfter(scopeName, "scope.");
        } else if (scopeName.startsWith("text.")) {
            vscodeLanguageId = StringUtil.substringAfter(scopeName, "text.");
        }

        // A scope with none of these prefixes still returns a mapping, with a null id.
        return new LanguageInfo(psiFile.getLanguage(), vscodeLanguageId);
    }

}
