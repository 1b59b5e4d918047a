/*
 * Holds one process-wide Media3 SimpleCache, built lazily under a lock, and builds data source
 * factories that read through it. The first dataSourceFactory or cache call creates the on-disk
 * cache, and later calls reuse that instance until releaseForTest releases and clears it.
 */
package com.milerex.app.playback

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

object MediaCache {
    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes, beyond which least recently used content is evicted.
     */
    const val MAX_BYTES = 512L * 1024L * 1024L
    const val DIRECTORY_NAME = "media-cache"
    @Volatile private var cache: SimpleCache? = null

    fun cache(context: Context): SimpleCache =
        cache ?: synchronized(this) {
            cache ?: run {
                val applicationContext = context.applicationContext
                val directory = File(applicationContext.cacheDir, DIRECTORY_NAME).also { it.mkdirs() }
                SimpleCache(
                    directory,
                    LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                    StandaloneDatabaseProvider(applicationContext),
                ).also { cache = it }
            }
        }

    fun dataSourceFactory(context: Context): DataSource.Factory {
        val applicationContext = context.applicationContext
        val upstream = DefaultDataSource.Factory(
            applicationContext,
            DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true),
        )
        return CacheDataSource.Factory()
            .setCache(cache(applicationContext))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    internal fun releaseForTest() = synchronized(this) {
        cache?.release()
        cache = null
    }
}
