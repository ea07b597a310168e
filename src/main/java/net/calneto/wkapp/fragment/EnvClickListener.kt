/*
 * Shows a dialog with one radio button for each entry in Config.IPS and pre-checks the button
 * whose text equals Config.IP. Picking a different entry writes that entry's text into Config.IP
 * and closes the dialog.
 */
package net.calneto.wkapp.fragment

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

import net.calneto.wkapp.R
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.extend.subViews

import top.valravia.library.utils.CommonUtil

// Shows a dialog for choosing the server address from Config.IPS
class EnvClickListener(val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val dialog = Dialog(fragment.context)
        dialog.setContentView(R.layout.d_env)
        val mRadioGroup = dialog.findViewById<RadioGroup>(R.id.mRadioGroup)
        for (ip in Config.IPS) {
            // Each row fills the group's width and is 50 dp tall. CommonUtil.dip2px converts the
            // dp value into the pixel size that LayoutParams expects.
            val layoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtil.dip2px(50f))
            val radioButton = RadioButton(fragment.context)
            radioButton.text = ip
            mRadioGroup.addView(radioButton, layoutParams)
        }
        // The pre-check pass runs after every button has been added. If no entry equals Config.IP,
        // nothing starts checked.
        for (radioButton in mRadioGroup.subViews) {
            radioButton as RadioButton
            radioButton.isChecked = Config.IP == radioButton.text
        }

        // The listener is attached only after the initial checks. Setting isChecked above
        // therefore never fires it and never dismisses the dialog on open.
        mRadioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(rg: RadioGroup, checkedId: Int) {
                val text = rg.findViewById<RadioButton>(checkedId).text
                Config.IP = text.toString()
                dialog.dismiss()
            }
        })
        dialog.show()
    }
}
