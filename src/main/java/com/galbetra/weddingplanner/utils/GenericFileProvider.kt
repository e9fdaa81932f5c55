package com.galbetra.weddingplanner.utils

import androidx.core.content.FileProvider

/**
 * This is used to access files associated with the app.
 */
class GenericFileProvider : FileProvider()
