/*
 * Chat-style list adapter for translation messages, where each row is a map read through its
 * "isSender", "isText" and "content" keys. Two view delegates split the rows on "isSender". False
 * rows use the receive layout with the app icon as avatar, and true rows use the send layout with
 * the avatar taken from USER.userHead. Text rows show the content string, and other rows show a
 * voice image instead. Only on received voice rows does tapping the content speak it through
 * SpeechUtil.
 */
package net.calneto.wkapp.activity.tools.translate

import android.content.Context
import android.view.View

import net.calneto.wkapp.R
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.extend.booleanValue
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.utils.SpeechUtil

import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ItemViewDelegate
import top.valravia.library.adapter.base.ViewHolder

class TranslateAdapter(
    context: Context,
    datas: List<Map<String, Any>>
) : MultiItemTypeAdapter<Map<String, Any>>(context, datas) {
    init {
        addItemViewDelegate(object : ItemViewDelegate<Map<String, Any>> {
            override fun getItemViewLayoutId(): Int {
                return R.layout.item_receive
            }

            override fun isForViewType(item: Map<String, Any>?, position: Int): Boolean {
                // Both delegates test the same flag with opposite results, so each non-null item
                // is claimed by exactly one of them. A null item makes the !! throw.
                return !item?.booleanValue("isSender")!!
            }

            override fun convert(holder: ViewHolder?, t: Map<String, Any>?, position: Int) {
                // Text and image visibility and the tap are all set every time because holders are
                // recycled between text and voice rows.
                val isText = t?.booleanValue("isText")!!
                if (isText) {
                    holder?.setVisible(R.id.text, true)
                    holder?.setVisible(R.id.image, false)
                    holder?.setText(R.id.text, t.stringValue("content"))
                    holder?.setOnClickListener(R.id.content, null)
                } else {
                    holder?.setVisible(R.id.text, false)
                    holder?.setVisible(R.id.image, true)
                    holder?.setImageResource(R.id.image, R.mipmap.voice_waite)
                    holder?.setOnClickListener(R.id.content,object:View.OnClickListener{
                        override fun onClick(view: View?) {
                            // The content is read from the bound map when the row is tapped, not
                            // when it is bound. A null content falls back to an empty string.
                            SpeechUtil.getInstance().speake(t?.stringValue("content")?:"")
                        }
                    })
                }
                holder?.setImageResource(R.id.head, R.mipmap.ic_launcher)
            }
        })

        addItemViewDelegate(object : ItemViewDelegate<Map<String, Any>> {
            override fun getItemViewLayoutId(): Int {
                return R.layout.item_send
            }

            override fun isForViewType(item: Map<String, Any>?, position: Int): Boolean {
                return  item?.booleanValue("isSender")!!
            }

            override fun convert(holder: ViewHolder?, t: Map<String, Any>?, position: Int) {
                // Unlike the receive delegate, this one sets no click listener, so sent voice rows
                // have no speaking tap.
                val isText = t?.booleanValue("isText")!!
                if (isText) {
                    holder?.setVisible(R.id.text, true)
                    holder?.setVisible(R.id.image, false)
                    holder?.setText(R.id.text, t.stringValue("content"))
                } else {
                    holder?.setVisible(R.id.text, false)
                    holder?.setVisible(R.id.image, true)
                    holder?.setImageResource(R.id.image, R.mipmap.voice_waite)
                }
                // The avatar comes from USER.userHead, with R.mipmap.userheader passed as the
                // third argument.
                holder?.setImageUrl(R.id.head, USER.userHead,R.mipmap.userheader)
            }
        })
    }
}
