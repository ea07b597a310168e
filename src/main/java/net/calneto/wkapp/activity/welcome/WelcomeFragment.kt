package net.calneto.wkapp.activity.welcome

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import net.calneto.wkapp.R

import top.valravia.library.base.BaseFragment

/**
 * The image resource comes through the constructor and is kept in the arguments, so a fragment
 * that the system restores through the no-argument constructor shows the same image.
 */
class WelcomeFragment(img: Int = 0) : BaseFragment() {

    init {
        if (img != 0) arguments = Bundle().apply { putInt("img", img) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // f_welcome must contain an ImageView with id image.
        view.findViewById<ImageView>(R.id.image).setImageResource(arguments!!.getInt("img"))
    }

    override fun getLayoutID(): Int {
        return R.layout.f_welcome
    }
}
