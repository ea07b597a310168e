package net.calneto.wkapp.activity.tools.translate.tools

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the dictation results of the speech recognizer.
 */
object JsonParser {

    /**
     * Joins the first candidate word of each entry of "ws", e.g.
     * {"ws":[{"cw":[{"w":"今天"}]},{"cw":[{"w":"好"}]}]} gives "今天好". Text that is not such JSON
     * gives what was read of it, "" at worst.
     */
    fun parseIatResult(json: String?): String {
        val ret = StringBuilder()
        try {
            val words = JSONObject(json ?: "").optJSONArray("ws") ?: return ""
            for (i in 0 until words.length()) {
                val items = words.getJSONObject(i).optJSONArray("cw") ?: continue
                if (items.length() > 0) {
                    ret.append(items.getJSONObject(0).optString("w"))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ret.toString()
    }
}
