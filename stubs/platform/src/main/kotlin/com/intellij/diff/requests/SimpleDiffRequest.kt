package com.intellij.diff.requests
// Stand-in for the IntelliJ Platform's SimpleDiffRequest: two titled sides of a diff; not the real platform.
import com.intellij.diff.contents.DiffContent
import com.intellij.openapi.util.UserDataHolderBase

open class SimpleDiffRequest(
    val title: String?,
    content1: DiffContent,
    content2: DiffContent,
    title1: String?,
    title2: String?,
) : UserDataHolderBase() {
    val contents: List<DiffContent> = listOf(content1, content2)
    val contentTitles: List<String?> = listOf(title1, title2)
}
