/*
 * Downloads an M3U playlist over HTTP, saves it to a cache file, and parses it into an in-memory
 * catalog of channels and categories. loadLiveCatalog builds the catalog once and keeps it until
 * refreshAuthorizedSession clears it and reloads. A download goes to a temporary file before it
 * replaces the cache. If the download fails, a non-empty cache file up to a week old is used
 * instead. Parsing pairs each #EXTINF header with the next non-comment line as its stream URL and
 * keeps only http and https streams.
 */
package com.velvilin.tv.network

import android.content.Context
import com.velvilin.tv.model.LiveCatalog
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.PortalSourceType
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit

class M3uPortalClient(context: Context, config: PortalConfig) : DirectPortalClientBase(context, config) {

    override val sourceType: PortalSourceType = PortalSourceType.M3U

    private val appContext = context.applicationContext
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    /**
     * The file name comes from stableHash of the base URL, so instances with the same URL reuse
     * the same cached playlist.
     */
    private val cacheFile = File(File(appContext.cacheDir, "iptv_sources").apply { mkdirs() }, "m3u_${stableHash(config.baseUrl)}.txt")

    @Volatile private var cachedCatalog: LiveCatalog? = null

    override fun refreshAuthorizedSession() {
        synchronized(this) { cachedCatalog = null }
        loadLiveCatalog()
    }

    override fun loadLiveCatalog(): LiveCatalog {
        cachedCatalog?.let { return it }
        // The volatile read above skips locking once the catalog is loaded. It is checked again
        // inside the lock so that concurrent first callers download and parse only once.
        return synchronized(this) { cachedCatalog ?: parsePlaylist(loadPlaylistFile()).also { cachedCatalog = it } }
    }

    override fun loadLiveChannelsForCategory(categoryId: String, page: Int): List<LiveChannel> {
        val channels = loadLiveCatalog().channels
        // A blank id or "all" in any case returns every channel.
        return if (categoryId.isBlank() || categoryId.equals("all", true)) channels else channels.filter { it.matchesCategory(categoryId) }
    }

    override fun displayPortalHost(): String {
        return try {
            val uri = URI(config.baseUrl)
            "${uri.scheme}://${uri.authority}"
        } catch (error: Throwable) {
            "M3U playlist"
        }
    }

    private fun loadPlaylistFile(): File {
        val request = Request.Builder().url(config.baseUrl).header("User-Agent", DIRECT_USER_AGENT).get().build()
        return try {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("M3U server returned HTTP ${response.code}.")
                val source = response.body ?: throw IOException("M3U server returned an empty playlist.")
                // The body is written to a .tmp sibling first, so a failed copy never truncates
                // the existing cache that the fallback depends on.
                val temp = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
                source.byteStream().use { input -> temp.outputStream().buffered().use { output -> input.copyTo(output) } }
                if (cacheFile.exists()) cacheFile.delete()
                // If the rename fails, the temp file is copied over the cache and then deleted.
                if (!temp.renameTo(cacheFile)) {
                    temp.copyTo(cacheFile, overwrite = true)
                    temp.delete()
                }
                cacheFile
            }
        } catch (error: Exception) {
            // Fall back to a non-empty cached playlist that is at most a week old.
            val age = System.currentTimeMillis() - cacheFile.lastModified()
            // The age range also rejects a modification time in the future.
            if (cacheFile.exists() && cacheFile.length() > 0L && age in 0L..MAX_CACHE_AGE_MS) cacheFile else throw error
        }
    }

    private fun parsePlaylist(file: File): LiveCatalog {
        val channelsById = LinkedHashMap<String, LiveChannel>()
        val categoriesById = LinkedHashMap<String, String>()
        var info: ExtInfo? = null
        file.bufferedReader().useLines { lines ->
            lines.forEach { raw ->
                val line = raw.trim()
                // This captures the header seen before this line, because an #EXTINF line replaces
                // info before a URL line can use it.
                val pending = info
                when {
                    line.startsWith("#EXTINF", ignoreCase = true) -> {
                        info = parseExtInfo(line)
                    }
                    line.startsWith("#") || line.isBlank() -> Unit
                    pending != null -> {
                        val streamUrl = resolveStreamUrl(line)
                        if (streamUrl.startsWith("http://", true) || streamUrl.startsWith("https://", true)) {
                            val categoryName = pending.groupTitle.ifBlank { "Uncategorized" }
                            val categoryId = "m3u_${stableHash(categoryName.lowercase(Locale.US))}"
                            categoriesById.putIfAbsent(categoryId, categoryName)
                            // The same tvg-id, title and URL give the same id. A repeated entry
                            // then adds its category to the existing channel instead of creating a
                            // duplicate, so a stream listed under News and Sports becomes one
                            // channel with both category ids.
                            val channelId = "m3u_${stableHash(pending.tvgId + "|" + pending.title + "|" + streamUrl)}"
                            val existing = channelsById[channelId]
                            channelsById[channelId] = if (existing == null) {
                                val channelName = pending.title.ifBlank { "Channel ${channelsById.size + 1}" }
                                // The number is the channel's 1-based position among new channels,
                                // so the third distinct channel gets "3".
                                LiveChannel(channelId, channelName, (channelsById.size + 1).toString(), streamUrl, listOf(categoryId))
                            } else {
                                existing.copy(categoryIds = (existing.categoryIds + categoryId).distinct())
                            }
                        }
                        // The header is cleared even when the URL is rejected, so each header
                        // applies to at most one following line.
                        info = null
                    }
                }
            }
        }
        val channels = channelsById.values.toList()
        // Each category's count is the number of channels whose category ids include it.
        val categories = categoriesById.map { (id, title) -> LiveCategory(id, title, channels.count { id in it.categoryIds }) }
        if (channels.isEmpty()) throw IOException("The M3U playlist does not contain playable HTTP channels.")
        return LiveCatalog(categories, channels)
    }

    private fun parseExtInfo(line: String): ExtInfo {
        val title = line.substringAfter(',', "").trim()
        return ExtInfo(title, parseExtInfoAttribute(line, "group-title"), parseExtInfoAttribute(line, "tvg-id"))
    }

    private fun parseExtInfoAttribute(line: String, name: String): String {
        // name="value" matches only at the start of the line or after whitespace, so "x-tvg-id"
        // does not match tvg-id. A value ends at its first double quote.
        val regex = Regex("(?:^|\\s)${Regex.escape(name)}=\\\"([^\\\"]*)\\\"", RegexOption.IGNORE_CASE)
        return regex.find(line)?.groupValues?.getOrNull(1).orEmpty().trim()
    }

    private fun resolveStreamUrl(value: String): String {
        val cleaned = value.trim()
        if (cleaned.startsWith("http://", true) || cleaned.startsWith("https://", true)) return cleaned
        return runCatching { URI(config.baseUrl).resolve(cleaned).toString() }.getOrDefault(cleaned)
    }

    private data class ExtInfo(val title: String, val groupTitle: String, val tvgId: String)

    companion object {
        private const val MAX_CACHE_AGE_MS = 7L * 24L * 60L * 60L * 1000L
    }
}
