/*
 * Edit and completion callbacks take a nullable WeddingTodo, completion adding isChecked;
 * getContext is non-null.
 */
package com.galbetra.weddingplanner.interfaces

import android.content.Context

import com.galbetra.weddingplanner.model.WeddingTodo

interface ToDoAdapterListener {

    fun notifyPresenterOfEditToDoClick(todo: WeddingTodo?)

    fun notifyPresenterOfToDoCompleteClick(todo: WeddingTodo?, isChecked: Boolean)

    fun getContext(): Context
}
