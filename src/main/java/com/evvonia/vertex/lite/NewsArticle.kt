/*
 * Holds one news item's text fields, each defaulting to an empty string.
 */
package com.evvonia.vertex.lite

data class NewsArticle(
    val title: String = "",
    val body: String = "",
    val link: String = "",
    val imageUrl: String = "",
    val source: String = "",
    val sourceLogoUrl: String = "",
    val publishedAt: String = ""
)
