/*
 * Reads and writes the poster size mode as one string in its own preferences file. A missing value
 * is passed to MoviePosterSizeMode.fromStorage as null, and that function picks the default.
 */
package com.velvilin.tv.data

import android.content.Context

import com.velvilin.tv.model.MoviePosterSizeMode

object MoviePosterSizeStorage {
    private const val PREFS_NAME = "velvilin_movie_poster_size"
    private const val KEY_POSTER_SIZE_MODE = "poster_size_mode"

    fun load(context: Context): MoviePosterSizeMode {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return MoviePosterSizeMode.fromStorage(prefs.getString(KEY_POSTER_SIZE_MODE, null))
    }

    fun save(
        context: Context,
        posterSizeMode: MoviePosterSizeMode,
    ) {
        // apply writes asynchronously, and the stored value is the mode's storageValue.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_POSTER_SIZE_MODE, posterSizeMode.storageValue)
            .apply()
    }
}
