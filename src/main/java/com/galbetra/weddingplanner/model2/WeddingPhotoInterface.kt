/*
 * Marker interface with no members shared by photo entry types.
 */
package com.galbetra.weddingplanner.model2

interface WeddingPhotoInterface
