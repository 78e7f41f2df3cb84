/*
 * Pins the activation policy rules: how a stored status and expiry date combine into an effective
 * status, how long a cached check stays usable at startup, when that cache counts as fresh for a
 * given virtual MAC, and the grace window after a temporary check failure. Every case is built by
 * active(), which dates the expiry relative to today and the last check relative to the fixed now.
 * The date rules therefore hold on any run day, while the TTL arithmetic stays exact.
 */
package com.velvilin.tv.model

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ActivationCheckPolicyTest {

    /**
     * Used as the time unit throughout: the expected startup TTLs are 0, day or 7 * day, and grace
     * ends one day past the TTL.
     */
    private val day = ActivationCheckPolicy.SETTINGS_CACHE_TTL_MS
    private val now = 1_700_000_000_000L
    private fun inDays(days: Long) = LocalDate.now().plusDays(days).toString()
    /**
     * Builds an active state whose expiry is daysLeft days from today and whose last check ran
     * checkedAgo ms before now; plan defaults to yearly.
     */
    private fun active(daysLeft: Long, plan: String = "yearly", checkedAgo: Long = 0L, mac: String = "00:1A:79:AA:BB:CC") =
        AppActivationState("active", inDays(daysLeft), now - checkedAgo, planType = plan, checkedVirtualMac = mac)

    @Test
    fun statusIsNormalizedAndPaidStatusesExpireWithTheirDate() {
        // Status is trimmed and lower-cased, so " Active " reads as active.
        assertEquals("active", ActivationCheckPolicy.effectiveStatus(" Active ", inDays(10)))
        // A past expiry turns active and trial, in any case, into expired, but blocked stays
        // blocked.
        assertEquals("expired", ActivationCheckPolicy.effectiveStatus("active", inDays(-3)))
        assertEquals("expired", ActivationCheckPolicy.effectiveStatus("TRIAL", inDays(-3)))
        assertEquals("blocked", ActivationCheckPolicy.effectiveStatus("blocked", inDays(-3)))
        // A blank status becomes unknown.
        assertEquals("unknown", ActivationCheckPolicy.effectiveStatus("  ", inDays(10)))
        // An expiry that does not parse keeps the status
        assertEquals("active", ActivationCheckPolicy.effectiveStatus("active", "-"))
        // A date in another form such as 2024/01/01 does not parse either, so trial survives.
        assertEquals("trial", ActivationCheckPolicy.effectiveStatus("trial", "2024/01/01"))
    }

    @Test
    fun startupCacheTtlShrinksNearExpiryAndForMonthlyPlans() {
        // With 3 days left the cache is not used at all (TTL 0), and 20 days left gives one day.
        assertEquals(0L, ActivationCheckPolicy.startupCacheTtlMillis(active(3)))
        assertEquals(day, ActivationCheckPolicy.startupCacheTtlMillis(active(20)))
        // A monthly plan, matched ignoring case, caps the TTL at one day even with 200 days left.
        assertEquals(day, ActivationCheckPolicy.startupCacheTtlMillis(active(200, plan = "Monthly")))
        // An empty plan follows the days left: 45 gives one day and 200 gives seven, while yearly
        // already gets seven at 45.
        assertEquals(day, ActivationCheckPolicy.startupCacheTtlMillis(active(45, plan = "")))
        assertEquals(7 * day, ActivationCheckPolicy.startupCacheTtlMillis(active(200, plan = "")))
        assertEquals(7 * day, ActivationCheckPolicy.startupCacheTtlMillis(active(45)))
        // A trial status or an expiry that does not parse turns the startup cache off.
        assertEquals(0L, ActivationCheckPolicy.startupCacheTtlMillis(active(200).copy(status = "trial")))
        assertEquals(0L, ActivationCheckPolicy.startupCacheTtlMillis(active(200).copy(expiryDate = "-")))
    }

    @Test
    fun cacheIsFreshOnlyWithinTtlForTheCheckedMac() {
        // Checked two days ago, inside the seven-day TTL that a yearly plan with 200 days left
        // gets.
        val state = active(200, checkedAgo = 2 * day)
        // The MAC is compared after trimming and ignoring case, and a different last octet fails.
        assertTrue(ActivationCheckPolicy.isCacheFresh(state, " 00:1a:79:aa:bb:cc ", nowMillis = now))
        assertFalse(ActivationCheckPolicy.isCacheFresh(state, "00:1A:79:AA:BB:CD", nowMillis = now))
        // Empty stored and current MACs do not count as a match.
        assertFalse(ActivationCheckPolicy.isCacheFresh(state.copy(checkedVirtualMac = ""), "", nowMillis = now))
        // Eight days is past the seven-day TTL, and a check time in the future (negative age) is
        // stale as well.
        assertFalse(ActivationCheckPolicy.isCacheFresh(active(200, checkedAgo = 8 * day), "00:1A:79:AA:BB:CC", nowMillis = now))
        assertFalse(ActivationCheckPolicy.isCacheFresh(active(200, checkedAgo = -day), "00:1A:79:AA:BB:CC", nowMillis = now))
        // ttlOverrideMillis replaces the computed TTL: one day makes the two-day-old check stale,
        // and three days accepts even a blocked state but not an unverified one.
        assertFalse(ActivationCheckPolicy.isCacheFresh(state, "00:1A:79:AA:BB:CC", ttlOverrideMillis = day, nowMillis = now))
        assertTrue(ActivationCheckPolicy.isCacheFresh(state.copy(status = "blocked"), "00:1A:79:AA:BB:CC", day * 3, now))
        assertFalse(ActivationCheckPolicy.isCacheFresh(state.copy(status = "unverified"), "00:1A:79:AA:BB:CC", day * 3, now))
    }

    @Test
    fun temporaryFailureGraceLastsOneDayPastTheTtl() {
        val mac = "00:1A:79:AA:BB:CC"
        // Grace lasts until TTL plus one day, so 7.5 days passes for a yearly plan and 8 days plus
        // 1 ms fails.
        assertTrue(ActivationCheckPolicy.canUseTemporaryFailureGrace(active(200, checkedAgo = 7 * day + day / 2), mac, now))
        assertFalse(ActivationCheckPolicy.canUseTemporaryFailureGrace(active(200, checkedAgo = 8 * day + 1), mac, now))
        // Near expiry the TTL is 0, so grace is just the one day, and half a day old still passes.
        assertTrue(ActivationCheckPolicy.canUseTemporaryFailureGrace(active(3, checkedAgo = day / 2), mac, now))
        // Expired, another MAC, unknown status or an expiry that does not parse each refuse grace.
        assertFalse(ActivationCheckPolicy.canUseTemporaryFailureGrace(active(-2, checkedAgo = 0L), mac, now))
        assertFalse(ActivationCheckPolicy.canUseTemporaryFailureGrace(active(200), "00:1A:79:AA:BB:CD", now))
        assertFalse(ActivationCheckPolicy.canUseTemporaryFailureGrace(active(200).copy(status = "unknown"), mac, now))
        assertFalse(ActivationCheckPolicy.canUseTemporaryFailureGrace(active(200).copy(expiryDate = "-"), mac, now))
    }
}
