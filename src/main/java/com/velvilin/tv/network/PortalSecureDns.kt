/*
 * Resolves host names for OkHttp through DNS-over-HTTPS JSON queries, and falls back to the system
 * resolver. A lookup accepts IPv4 literals directly, then checks a ten-minute per-host cache, then
 * asks each provider in turn. Providers are reached through a separate client whose own resolver
 * uses fixed bootstrap addresses, so reaching a provider never recurses into this resolver. Only A
 * records are requested, so results are IPv4 only, and UnknownHostException is thrown only when
 * every source comes back empty.
 */
package com.velvilin.tv.network

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object PortalSecureDns {
    private const val DNS_TYPE_A = 1

    /**
     * Each call builds a new resolver with its own client and an empty cache.
     */
    fun create(): Dns = PublicHttpsDns()

    // Resolves the DNS-over-HTTPS provider hosts from fixed addresses so the system resolver is not needed.
    private object BootstrapDns : Dns {
        // Hosts missing from the bootstrap table go to the system resolver.
        override fun lookup(hostname: String): List<InetAddress> {
            return BOOTSTRAP_ADDRESSES[hostname.lowercase(Locale.US)]
                ?: Dns.SYSTEM.lookup(hostname)
        }
    }

    private class PublicHttpsDns : Dns {
        private val bootstrapClient = OkHttpClient.Builder()
            .dns(BootstrapDns)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .build()
        /**
         * Keyed by the trimmed, lowercased host; expired entries are skipped and later
         * overwritten, not removed.
         */
        private val cache = ConcurrentHashMap<String, CacheEntry>()

        override fun lookup(hostname: String): List<InetAddress> {
            parseIpv4(hostname)?.let { return listOf(it) }

            val normalizedHost = hostname.trim().lowercase(Locale.US)
            if (normalizedHost.isBlank()) throw UnknownHostException("hostname is blank")

            cache[normalizedHost]
                ?.takeIf { it.expiresAtMillis > System.currentTimeMillis() }
                ?.let { return it.addresses }

            // First provider with a non-empty answer wins; the system resolver is the last resort.
            val result = PROVIDERS.firstNotNullOfOrNull { provider ->
                runCatching { queryProvider(provider, normalizedHost) }.getOrNull()?.takeIf { it.isNotEmpty() }
            } ?: runCatching { Dns.SYSTEM.lookup(normalizedHost) }.getOrDefault(emptyList())

            // Empty answers are not cached, so an unresolved host is retried on the next call.
            if (result.isEmpty()) throw UnknownHostException("Public DNS did not resolve $hostname")
            cache[normalizedHost] = CacheEntry(
                addresses = result,
                expiresAtMillis = System.currentTimeMillis() + CACHE_TTL_MS,
            )
            return result
        }

        /**
         * Sends GET url?name=host&type=A and returns an empty list for an HTTP error, a nonzero
         * Status or a missing Answer array; network and JSON exceptions reach the caller's
         * runCatching.
         */
        private fun queryProvider(provider: Provider, hostname: String): List<InetAddress> {
            val url = provider.url.newBuilder()
                .addQueryParameter("name", hostname)
                .addQueryParameter("type", "A")
                .build()
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/dns-json")
                .get()
                .build()

            bootstrapClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                val json = JSONObject(response.body?.string().orEmpty())
                if (json.optInt("Status", -1) != 0) return emptyList()
                val answers = json.optJSONArray("Answer") ?: return emptyList()
                // CNAME and other record types in Answer are dropped, as are data values that are
                // not dotted IPv4, and duplicates are removed by address text.
                return (0 until answers.length()).mapNotNull { index ->
                    val answer = answers.optJSONObject(index) ?: return@mapNotNull null
                    if (answer.optInt("type") != DNS_TYPE_A) return@mapNotNull null
                    parseIpv4(answer.optString("data"))
                }.distinctBy { it.hostAddress }
            }
        }
    }

    private data class Provider(
        val url: HttpUrl,
    )

    private data class CacheEntry(
        val addresses: List<InetAddress>,
        val expiresAtMillis: Long,
    )

    private val PROVIDERS = listOf(
        Provider("https://cloudflare-dns.com/dns-query".toHttpUrl()),
        Provider("https://dns.google/resolve".toHttpUrl()),
    )

    private val BOOTSTRAP_ADDRESSES = mapOf(
        "cloudflare-dns.com" to listOf(parseIpv4("1.1.1.1")!!, parseIpv4("1.0.0.1")!!),
        "dns.google" to listOf(parseIpv4("8.8.8.8")!!, parseIpv4("8.8.4.4")!!),
    )

    private const val CACHE_TTL_MS = 10 * 60_000L

    private fun parseIpv4(value: String): InetAddress? {
        val parts = value.trim().split('.')
        if (parts.size != 4) return null
        val bytes = ByteArray(4)
        for (index in parts.indices) {
            val number = parts[index].toIntOrNull() ?: return null
            if (number !in 0..255) return null
            // Values above 127 wrap to negative bytes, for example 200 becomes -56, which has the
            // same bit pattern.
            bytes[index] = number.toByte()
        }
        // Keeping the trimmed text as the host name means no reverse lookup is done.
        return InetAddress.getByAddress(value.trim(), bytes)
    }
}
