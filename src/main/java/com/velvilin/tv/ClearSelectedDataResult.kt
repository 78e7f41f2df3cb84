package com.velvilin.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the clear on the IO dispatcher, away from the calling thread.
 */
internal suspend fun Settings2Activity.clearSelectedDataResult(
    selection: Settings2Activity.ClearDataSelection
): Settings2Activity.ClearDataResult =
    withContext(Dispatchers.IO) { performSelectedDataClear(selection) }
