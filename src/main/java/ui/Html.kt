/*
 * Parses HTML into styled text in legacy mode, which puts blank lines between block elements.
 */
package ui

import androidx.core.text.HtmlCompat

fun formatHtml(html: String): CharSequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
