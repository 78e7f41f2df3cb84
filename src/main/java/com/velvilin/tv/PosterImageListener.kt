/*
 * Handles the result of one poster request, one of several URL attempts for the same source
 * poster. On failure, a cacheable cause is counted and its URL remembered. The whole source is
 * marked failed only on the final attempt, and only once every request model has such a failure.
 * On success, it records the source/URL pair and shows the view. Every outcome is also logged.
 */
package com.velvilin.tv

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlin.jvm.internal.Ref

internal class PosterImageListener(
    private val activity: MainActivity,
    private val cacheableFailureCount: Ref.IntRef,
    private val requestUrl: String,
    private val isFinalAttempt: Boolean,
    private val requestModels: List<Pair<String, GlideUrl>>,
    private val sourcePosterUrl: String,
    private val imageView: ImageView
) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        // Only failures that the activity classifies as cacheable add to the counter; other
        // failures leave no record.
        if (activity.shouldCacheMoviePosterFailure(e)) {
            cacheableFailureCount.element += 1
            activity.rememberFailedMoviePosterRequestUrl(requestUrl)
            // With two request models, both attempts must add a cacheable failure before the final
            // one blacklists the source, so a count of 1 at the last attempt records nothing.
            if (isFinalAttempt && cacheableFailureCount.element >= requestModels.size) {
                activity.rememberFailedMoviePosterSource(sourcePosterUrl)
            }
        }
        // Earlier attempts leave the view as it is, because a later URL may still succeed.
        if (isFinalAttempt) {
            imageView.visibility = View.GONE
        }
        BrowseDiagnostics.event { "POSTER_IMAGE_FAIL image=${BrowseDiagnostics.key(sourcePosterUrl)} final=$isFinalAttempt cause=${BrowseDiagnostics.failure(e)}" }
        // Returning false lets Glide go on with its normal failure handling on the target.
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        activity.rememberMoviePosterSuccess(sourcePosterUrl, requestUrl)
        // This undoes a GONE that an earlier final failure may have set on this view.
        imageView.visibility = View.VISIBLE
        BrowseDiagnostics.event { "POSTER_IMAGE_READY image=${BrowseDiagnostics.key(sourcePosterUrl)} from=$dataSource" }
        // Returning false lets Glide still deliver the drawable to the target itself.
        return false
    }
}
