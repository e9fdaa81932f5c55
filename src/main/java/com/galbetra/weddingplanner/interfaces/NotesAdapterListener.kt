/*
 * One edit callback taking a nullable WeddingNote, plus a nullable Context getter.
 */
package com.galbetra.weddingplanner.interfaces

import android.content.Context

import com.galbetra.weddingplanner.model.WeddingNote

interface NotesAdapterListener {

    fun notifyPresenterOfEditNotesClick(notes: WeddingNote?)

    fun getContext(): Context?
}
