/*
 * Holds a list of live categories and a list of live channels as one value.
 */
package com.velvilin.tv.model

data class LiveCatalog(
    val categories: List<LiveCategory>,
    val channels: List<LiveChannel>
)
