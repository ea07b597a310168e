package net.calneto.wkapp.extend

import android.widget.ImageView

import com.bumptech.glide.Glide

import top.valravia.library.manager.ImageManager

fun ImageView.setImageUrl(url: String?) {
    ImageManager.getInstance().display(this, url ?: "")
}

/**
 * placeholder shows while loading and when the url is empty or fails.
 */
fun ImageView.setImageUrl(url: String?, placeholder: Int) {
    Glide.with(context).load(url ?: "").placeholder(placeholder).error(placeholder).into(this)
}
