// Stand-in for the IntelliJ Platform's NlsContexts annotations: a plain host implementation, not the real platform.
package com.intellij.openapi.util

object NlsContexts {
    @Retention(AnnotationRetention.SOURCE) annotation class Separator
    @Retention(AnnotationRetention.SOURCE) annotation class DialogMessage
    @Retention(AnnotationRetention.SOURCE) annotation class DialogTitle
    @Retention(AnnotationRetention.SOURCE) annotation class NotificationContent
    @Retention(AnnotationRetention.SOURCE) annotation class NotificationTitle
    @Retention(AnnotationRetention.SOURCE) annotation class Label
    @Retention(AnnotationRetention.SOURCE) annotation class Tooltip
    @Retention(AnnotationRetention.SOURCE) annotation class ConfigurableName
    @Retention(AnnotationRetention.SOURCE) annotation class Button
    @Retention(AnnotationRetention.SOURCE) annotation class Checkbox
    @Retention(AnnotationRetention.SOURCE) annotation class StatusText
    @Retention(AnnotationRetention.SOURCE) annotation class ProgressTitle
    @Retention(AnnotationRetention.SOURCE) annotation class TabTitle
    @Retention(AnnotationRetention.SOURCE) annotation class PopupTitle
    @Retention(AnnotationRetention.SOURCE) annotation class BorderTitle
    @Retention(AnnotationRetention.SOURCE) annotation class DetailedDescription
}
