/*
 * Six no-argument, no-return callbacks: a view-created signal and an add-clicked signal each for
 * contacts, to-do and notes.
 */
package com.galbetra.weddingplanner.interfaces

interface CategoriesDetailFragmentStateListener {

    fun notifyActivityOnViewCreatedForContacts()

    fun notifyActivityAddContactsClicked()

    fun notifyActivityOnViewCreatedForTodo()

    fun notifyActivityAddTodoClicked()

    fun notifyActivityOnViewCreatedForNotes()

    fun notifyActivityAddNotesClicked()

}
