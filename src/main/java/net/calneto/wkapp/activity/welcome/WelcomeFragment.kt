package net.calneto.wkapp.activity.welcome

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import net.calneto.wkapp.R

import top.valravia.library.base.BaseFragment

/**
 * The image resource comes through the constructor. The annotation silences lint's
 * non-default-constructor check.
 */
@SuppressLint("ValidFragment")
class WelcomeFragment(private val img: Int) : BaseFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // f_welcome must contain an ImageView with id image.
        view.findViewById<ImageView>(R.id.image).setImageResource(img)
    }

    override fun getLayoutID(): Int {
        return R.layout.f_welcome
    }
}
