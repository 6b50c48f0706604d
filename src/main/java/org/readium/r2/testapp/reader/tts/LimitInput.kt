package org.readium.r2.testapp.reader.tts

/**
 * The digits of a typed time field as a number from 0 to [limit]: "75" with limit 59 gives "59";
 * a field without digits stays empty.
 */
internal fun limitInput(value: String, limit: Int): String {
    val digits = value.filter { it.isDigit() }
    if (digits.isEmpty()) return ""
    return (digits.toIntOrNull()?.coerceAtMost(limit) ?: limit).toString()
}
