package com.galbetra.babynursingkotlin.utils

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Sticky section headers: draws the header of the section at the top of the list over the items,
 * and lets the next section's header push it up as it scrolls in.
 */
class HeaderItemDecoration(recyclerView: RecyclerView, private val listener: StickyHeaderInterface) : RecyclerView.ItemDecoration() {

    interface StickyHeaderInterface {
        /** The position of the header of the section that holds the item. */
        fun getHeaderPositionForItem(itemPosition: Int): Int

        fun getHeaderLayout(headerPosition: Int): Int

        fun bindHeaderData(header: View, headerPosition: Int)

        fun isHeader(itemPosition: Int): Boolean
    }

    private var headerView: View? = null
    private var headerLayout = 0

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        // An empty list has no first child, so nothing is drawn.
        val topChild = parent.getChildAt(0) ?: return
        val topPosition = parent.getChildAdapterPosition(topChild)
        // A child with no adapter position, such as one being removed, draws no header this frame.
        if (topPosition == RecyclerView.NO_POSITION) return
        val headerPosition = listener.getHeaderPositionForItem(topPosition)
        // Items above the first header belong to no section, so no header is drawn over them.
        if (!listener.isHeader(headerPosition)) return

        val header = headerFor(headerPosition, parent)
        // A header scrolling in under the drawn one pushes it up.
        val nextHeader = childAt(parent, header.height)
        var offset = 0
        // A tall top child can itself span the header's height; it belongs to the current section
        // and must not push.
        if (nextHeader != null && nextHeader !== topChild) {
            val nextPosition = parent.getChildAdapterPosition(nextHeader)
            if (nextPosition != RecyclerView.NO_POSITION && listener.isHeader(nextPosition)) {
                // With the next header's top at 30 and a drawn header 50 high, the offset is -20,
                // so the header is drawn 20 pixels higher.
                offset = nextHeader.top - header.height
            }
        }
        c.save()
        // The header is measured to the width inside the padding, so it is shifted right by the
        // left padding.
        c.translate(parent.paddingLeft.toFloat(), offset.toFloat())
        header.draw(c)
        c.restore()
    }

    /** One header view per layout, rebound and measured to the list's width for each draw. */
    private fun headerFor(headerPosition: Int, parent: RecyclerView): View {
        val layout = listener.getHeaderLayout(headerPosition)
        var header = headerView
        // The view is inflated again only when the section needs another layout; otherwise the one
        // view is rebound.
        if (header == null || layout != headerLayout) {
            header = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            headerView = header
            headerLayout = layout
        }
        listener.bindHeaderData(header!!, headerPosition)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width - parent.paddingLeft - parent.paddingRight, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val height = header.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        // With an UNSPECIFIED parent, WRAP_CONTENT measures the header at its natural height and a
        // fixed height measures it exactly.
        header.measure(widthSpec, ViewGroup.getChildMeasureSpec(heightSpec, 0, height))
        // The header is laid out at the origin because onDrawOver moves the canvas instead.
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)
        return header
    }

    /** The child that spans the given y, if any. */
    private fun childAt(parent: RecyclerView, y: Int): View? {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The top is inclusive and the bottom exclusive, so a y on a boundary belongs to the
            // lower child only.
            if (child.top <= y && child.bottom > y) return child
        }
        return null
    }
}
