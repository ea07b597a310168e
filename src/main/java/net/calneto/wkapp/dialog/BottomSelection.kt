/*
 * Builds one row per string when the sheet is constructed, so the choices are fixed once it
 * exists. Each row's click dismisses the sheet first, then passes the row's text to whatever
 * listener is set at that moment. The cancel control only dismisses.
 */
package net.calneto.wkapp.dialog

import android.app.Activity
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import net.calneto.wkapp.R

/**
 * A bottom sheet listing the given choices; tapping one closes it and hands the choice to the
 * listener.
 */
class BottomSelection(activity: Activity, list: ArrayList<String>) {

    interface RightOnClickListener {
        fun onSelect(s: String?)
    }

    /**
     * Null until setListener is called, and a choice made without a listener just closes the
     * sheet.
     */
    private var listener: RightOnClickListener? = null
    private val dialog = BottomSheetDialog(activity)

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.d_bottom_selection, null, false)
        val mList = view.findViewById<LinearLayout>(R.id.mList)
        for (s in list) {
            // Inflated with mList as parent so its layout params apply, but attached by the
            // addView below.
            val item = LayoutInflater.from(activity).inflate(R.layout.item_bottom_selection, mList, false) as TextView
            item.text = s
            item.setOnClickListener {
                dialog.dismiss()
                listener?.onSelect(s)
            }
            mList.addView(item)
        }
        view.findViewById<View>(R.id.mCancel).setOnClickListener { dialog.dismiss() }
        dialog.setContentView(view)
    }

    fun setListener(listener: RightOnClickListener) {
        this.listener = listener
    }

    fun show() {
        dialog.show()
    }
}
