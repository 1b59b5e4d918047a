package com.milerex.app.h5

import android.content.Context
import java.io.File

/** App-private directory layout shared by every H5 package component. */
object H5PackageLocations {
    /**
     * Renaming this leaves packages installed under the old directory unreachable.
     */
    private const val DIRECTORY_NAME = "h5_packages"

    /** Root directory for installed H5 packages. */
    fun rootDir(context: Context): File =
        File(context.filesDir, DIRECTORY_NAME)
}
