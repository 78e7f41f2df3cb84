/*
 * Sums directorySizeBytes over every cache directory on the IO dispatcher. With no directories the
 * total is 0.
 */
package com.velvilin.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Settings2Activity.totalCacheBytes(): Long = withContext(Dispatchers.IO) {
    var total = 0L
    cacheDirectories().forEach { file -> total += directorySizeBytes(file) }
    total
}
