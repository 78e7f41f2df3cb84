package com.velvilin.tv

/**
 * Declares no members, so it carries neither state nor behaviour.
 */
class MainActivityCachedLivePreviewEpgExternalSyntheticBackport0
