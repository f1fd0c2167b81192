/*
 * Pairs a URL string with a label string, both non-null.
 */
package com.gardaza.app.network

data class ExtractedLinkData(val url: String, val label: String)
