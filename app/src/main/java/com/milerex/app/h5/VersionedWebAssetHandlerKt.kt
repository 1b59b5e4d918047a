@file:JvmName("VersionedWebAssetHandlerKt")

package com.milerex.app.h5

import android.content.Context
import java.io.IOException
import java.io.InputStream

/**
 * Bundled-asset opener backed by Android [android.content.res.AssetManager].
 * Returns null when the asset cannot be opened so the handler can 404.
 */
fun androidAssetOpener(context: Context): (String) -> InputStream? = { assetPath ->
    runCatching { context.assets.open(assetPath) }.getOrElse {
        if (it !is IOException) throw it
        null
    }
}
