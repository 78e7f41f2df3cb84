/*
 * Binds a suspend page loader to a shared page counter, so each call loads whatever page number
 * the counter holds at that moment.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MoviePage
import kotlin.jvm.internal.Ref

internal class LoadMoviePagesBatchPageResult(
    private val loader: suspend (Int) -> MoviePage,
    private val nextPage: Ref.IntRef
) {
    /**
     * The Ref is read at call time, not at construction, so the caller can advance it between
     * calls.
     */
    suspend operator fun invoke(): MoviePage =
        loader(nextPage.element)
}
