/*
 * Another stateless WeddingPhotoInterface type, told apart from BlankPhotoModel by class alone.
 */
package com.galbetra.weddingplanner.model2

class BlankPhotoModel2 : WeddingPhotoInterface
