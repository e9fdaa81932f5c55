/*
 * Stateless WeddingPhotoInterface implementation; instances differ only by their class.
 */
package com.galbetra.weddingplanner.model2

class BlankPhotoModel : WeddingPhotoInterface
