/*
 * Declares a non-null Context getter and three callbacks, of which only the list-item click
 * carries data: the shared-element View and the clicked CategoriesRecyclerModel.
 */
package com.galbetra.weddingplanner.interfaces

import android.content.Context
import android.view.View

import com.galbetra.weddingplanner.model2.CategoriesRecyclerModel

interface CategoriesListListener {

    fun getContext(): Context

    fun notifyViewOnHiddenChanged()

    fun notifyViewOnViewCreated()

    fun notifyViewListItemClicked(sharedElementView: View, weddingCategory: CategoriesRecyclerModel)

}
