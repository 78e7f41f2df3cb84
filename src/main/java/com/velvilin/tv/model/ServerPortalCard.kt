/*
 * Display values for one portal card, with an optional badge and an add-portal flag.
 */
package com.velvilin.tv.model

data class ServerPortalCard(
    val id: String,
    val title: String,
    val meta: String,
    val badge: String = "",
    val isAddPortal: Boolean = false,
)
