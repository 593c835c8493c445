/*
 * Turns instants into text: either a relative "ago" phrase built from the period between the
 * instant and now, or an absolute month, day, year and time string.
 */
package com.github.cyvotia.chat.utils

import java.time.format.TextStyle
import java.util.Locale

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.periodUntil
import kotlinx.datetime.toLocalDateTime

private fun DateTimePeriod.timeAgo(): String {
    val years = Time(years, "year")
    val months = Time(months, "month")
    val days = Time(days, "day")
    val hours = Time(hours, "hour")
    val minutes = Time(minutes, "minute")

    // Units are checked from largest to smallest. The first one for which isSet holds is combined
    // with the next smaller unit. Seconds are never used.
    val period = when {
        years.isSet() -> years.plus(months)
        months.isSet() -> months.plus(days)
        days.isSet() -> days.plus(hours)
        hours.isSet() -> hours.plus(minutes)
        minutes.isSet() -> minutes.toString()
        else -> "moments"
    }

    return "$period ago"
}

/**
 * The period is measured in UTC from this instant up to now.
 */
fun Instant.timeAgo(): String = periodUntil(Clock.System.now(), TimeZone.UTC).timeAgo()
val Instant.Companion.now: Instant get() = Clock.System.now()

/**
 * Formats this instant in [timeZone] as "<full month name> <day>, <year> HH:mm".
 */
fun Instant.toFormattedTimestamp(timeZone: TimeZone = TimeZone.currentSystemDefault()): String {
    val date = this.toLocalDateTime(timeZone)
    return buildString {
        // The month name follows the JVM's default locale.
        append(date.month.getDisplayName(TextStyle.FULL, Locale.getDefault()))
        append(" ${date.dayOfMonth},")
        append(" ${date.year}")
        // Uses the 24-hour hour and zero-pads both fields, so 9:05 becomes "09:05".
        val hour = "%02d".format(date.time.hour)
        val minute = "%02d".format(date.time.minute)
        append(" $hour:$minute")
    }
}
