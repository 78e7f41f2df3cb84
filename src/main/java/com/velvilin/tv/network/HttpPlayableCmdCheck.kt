/*
 * Exposes StalkerPortalClient.isHttpPlayableCmd as a plain String-to-Boolean function value.
 */
package com.velvilin.tv.network

internal class HttpPlayableCmdCheck(
    private val client: StalkerPortalClient
) : (String) -> Boolean {
    override fun invoke(command: String): Boolean = client.isHttpPlayableCmd(command)
}
