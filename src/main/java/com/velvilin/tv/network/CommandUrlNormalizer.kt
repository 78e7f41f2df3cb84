/*
 * Exposes StalkerPortalClient.normalizeCommandUrl as a plain String-to-String function value.
 */
package com.velvilin.tv.network

internal class CommandUrlNormalizer(
    private val client: StalkerPortalClient
) : (String) -> String {
    override fun invoke(command: String): String = client.normalizeCommandUrl(command)
}
