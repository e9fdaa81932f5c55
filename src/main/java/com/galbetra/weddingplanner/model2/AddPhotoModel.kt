/*
 * Marker class with no state, typed as a WeddingPhotoInterface entry.
 */
package com.galbetra.weddingplanner.model2

class AddPhotoModel : WeddingPhotoInterface
