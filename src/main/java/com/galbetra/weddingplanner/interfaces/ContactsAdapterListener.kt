/*
 * Declares a Context getter and eight click callbacks. Two pass a RecyclerView.ViewHolder, for the
 * more and menu-close buttons, and six pass the row's ContactDataInterface item.
 */
package com.galbetra.weddingplanner.interfaces

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.weddingplanner.model2.ContactDataInterface

interface ContactsAdapterListener {

    /**
     * The return type is nullable, so an implementer may report no context and callers must handle
     * null.
     */
    fun getContext(): Context?

    fun notifyPresenterOfContactItemMoreButtonClick(holder: RecyclerView.ViewHolder)

    fun notifyPresenterOfContactItemMenuCloseButtonClick(holder: RecyclerView.ViewHolder)

    fun notifyPresenterOfPhoneButtonClick(item: ContactDataInterface)

    fun notifyPresenterOfEmailButtonClick(item: ContactDataInterface)

    fun notifyPresenterOfChatButtonClick(item: ContactDataInterface)

    fun notifyPresenterOfMapButtonClick(item: ContactDataInterface)

    fun notifyPresenterOfContactClick(item: ContactDataInterface)

    fun notifyPresenterOfRoleItemClick(item: ContactDataInterface)
}
