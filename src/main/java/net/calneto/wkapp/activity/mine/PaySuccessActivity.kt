/*
 * Shows a payment confirmation whose message includes the shared cion value, which the caller must
 * set before starting this screen; the submit button only closes it.
 */
package net.calneto.wkapp.activity.mine

import android.os.Bundle
import android.widget.TextView

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity

import top.valravia.library.widget.StateButton

class PaySuccessActivity : AppActivity() {

    companion object {
        /**
         * Read once in onCreate; RechargeActivity sets it to payNum plus sendNum just before
         * jumping here.
         */
        var cion = 0

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_pay_success)
        val resultText = findViewById<TextView>(R.id.resultText)
        resultText.text = "您已成功充值" +  cion + "蟠桃"

        findViewById<StateButton>(R.id.btnSubmit).setOnClickListener {
            finish()

        }
    }
}
