package com.velvilin.tv

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.model.GlideUrl
import com.velvilin.tv.model.MovieItem
import kotlin.jvm.internal.Ref

/**
 * A card's poster: the title stands in its place until the poster loads, and stays when none
 * does.
 */
internal fun MainActivity.bindMoviePoster(movie: MovieItem, imageView: ImageView, fallbackText: TextView) {
    fallbackText.text = movie.title
    loadMoviePosterInto(movie.posterUrl, imageView)
}

/**
 * Loads a poster from the portal's candidate URLs (client.posterRequestUrls), each tried after
 * the one before fails: the URL that worked before goes first, URLs that failed for good are left
 * out, and a poster that failed for good is not asked again. The view hides when none loads.
 */
internal fun MainActivity.loadMoviePosterInto(posterUrl: String, imageView: ImageView) {
    val source = posterUrl.trim()
    Glide.with(imageView).clear(imageView)
    val candidates = currentClient?.takeIf { source.isNotBlank() && source !in failedMoviePosterSources }
        ?.posterRequestUrls(source).orEmpty()
        .filterNot { it in failedMoviePosterRequestUrls }
    val urls = (listOfNotNull(moviePosterSuccessUrls[source]?.takeIf { it in candidates }) + candidates).distinct()
    if (urls.isEmpty()) {
        imageView.visibility = View.GONE
        return
    }
    imageView.visibility = View.VISIBLE
    val requestModels = urls.map { it to GlideUrl(it) }
    val cacheableFailureCount = Ref.IntRef()
    // Built from the last candidate back, so each request falls back to the next one on error.
    val request = requestModels.foldRight(null as RequestBuilder<Drawable>?) { (url, model), next ->
        val listener = PosterImageListener(this, cacheableFailureCount, url, next == null, requestModels, source, imageView)
        val builder = Glide.with(imageView).load(model).listener(listener)
        if (next == null) builder else builder.error(next)
    }
    request?.into(imageView)
}
