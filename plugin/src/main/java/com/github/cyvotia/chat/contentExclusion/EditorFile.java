package com.github.cyvotia.chat.contentExclusion;

import com.github.cyvotia.platform.utils.LogicalPositionRange;
import java.time.Instant;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A file open in an editor: its uri, when it last changed, the lines first shown, and the lines shown as the user scrolls. */
public interface EditorFile {
    @NotNull String getUri();

    @NotNull Instant getModifiedAt();

    @Nullable LogicalPositionRange getInitialVisibleRange();

    void addVisibleRangeListener(@NotNull Function1<? super LogicalPositionRange, Unit> listener);
}
