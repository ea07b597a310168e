/*
 * Screen for creating a chat group: the user types a name and a notice, can pick a head image, and
 * submits. Picking an image runs a chain of callbacks: a camera and storage permission request,
 * selection of one photo, compression, a multipart upload, and then display of the returned URL.
 * That URL is kept in groupHeaderUrl, and the submit post reads it along with the shared cityName.
 * The submit button's enabled state is recomputed after every edit to either text field.
 */
package net.calneto.wkapp.activity.chat

import android.Manifest
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.alibaba.fastjson.JSON
import com.suke.widget.SwitchButton
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.common.checkEditTextNotEmpty
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.extend.setImageUrl
import net.calneto.wkapp.http.Http
import top.valravia.library.AppManager
import top.valravia.library.http.StringCallback
import top.valravia.library.manager.ImageManager
import top.valravia.library.manager.PhotoManager
import top.valravia.library.other.DirConfig
import top.valravia.library.utils.HttpUtil
import top.valravia.library.utils.JsonUtil
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.PermissionUtil
import top.valravia.library.utils.SettingUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.utils.TUtil
import top.valravia.library.widget.RoundedImageView
import top.valravia.library.widget.StateButton
import java.io.File

class NewGroupActivity : AppActivity(), TextWatcher {

    companion object {
        /**
         * Lives in the companion object, so its value outlives any one screen instance. It is read
         * only when submitting, as cityNo, and starts as an empty string.
         */
        var cityName: String = ""
    }

    /**
     * Null until an upload returns non-empty data. Each later successful upload replaces it.
     */
    private var groupHeaderUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_new_group)
        // Both fields share this activity as their watcher, so an edit to either one reruns
        // checkBtn.
        findViewById<EditText>(R.id.groupNotice).addTextChangedListener(this)
        findViewById<EditText>(R.id.groupName).addTextChangedListener(this)
        findViewById<ImageView>(R.id.ibBack).setOnClickListener {
            finish()
        }
        findViewById<RoundedImageView>(R.id.groupHeader).setOnClickListener {
            getImage()
        }
        findViewById<ImageView>(R.id.rightBtn).setOnClickListener {
            val rightBtn_red = findViewById<View>(R.id.rightBtn_red)
            // Hides the red marker before AppManager is asked to return to ChatIndexActivity.
            rightBtn_red.visibility = View.GONE
            AppManager.getInstance().fnishToActivity(ChatIndexActivity::class.java, false);
        }
        findViewById<StateButton>(R.id.btnSubmit).setOnClickListener {
            val map = HashMap<String, Any>()
            map["groupName"] = findViewById<EditText>(R.id.groupName).text.toString()
            // If no upload has succeeded, the head is sent as an empty string.
            map["groupHead"] = groupHeaderUrl ?: ""
            map["groupNode"] = findViewById<EditText>(R.id.groupNotice).text.toString()
            // The paid-group code and the amount are fixed, so this screen always sends a zero
            // payAmount.
            map["ifPayGroup"] = "10340001"
            map["cityNo"] = cityName
            map["payAmount"] = "0"
            map["joinMark"] = findViewById<SwitchButton>(R.id.mSwitchButton).isChecked
            // The callback reads the name field again rather than the value that was sent, so an
            // edit made while the request is in flight changes the title passed to the chat
            // screen.
            Http.post("v2/friendGroup/createGroup", true, map) { result ->
                ChatViewActivity.newInstanceGroup(
                    this@NewGroupActivity,
                    result.data ?: "",
                    findViewById<EditText>(R.id.groupName).text.toString(),
                    this@NewGroupActivity.groupHeaderUrl ?: ""
                )
            }
        }
    }

    /**
     * The button is enabled only when both fields pass checkEditTextNotEmpty. It is recomputed
     * only from onTextChanged.
     */
    private fun checkBtn() {
        val btnSubmit = findViewById<StateButton>(R.id.btnSubmit)
        btnSubmit.isEnabled = checkEditTextNotEmpty(
            findViewById<EditText>(R.id.groupName),
            findViewById<EditText>(R.id.groupNotice)
        )
    }

    fun getImage() {
        PermissionUtil.requestEach(
            this, "", "",
            object : PermissionUtil.OnPermissionListener {
                override fun onSucceed() {
                    takeImage()
                }

                // The never flag is ignored: every denial shows the message and opens the
                // permission settings.
                override fun onFailed(never: Boolean) {
                    TUtil.error(self.application, "请授予相机和访问SD卡权限", 2)
                    SettingUtil.toPermission(self);
                }
            }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    private fun takeImage() {
        // Created before the picker opens and captured by the callbacks. The compressed file is
        // added under "img" only once compression succeeds.
        val map = HashMap<String, Any>()
        map["type"] = "1"
        LUtil.e(JsonUtil.beanToJson(map))
        PhotoManager.getInstance()
            .popSelecte(self, false, 1, object : PhotoManager.ImageSelecteListener {
                override fun onImageSelecte(data: MutableList<String>?) {
                    LUtil.e(data.toString())
                    // Only the first selected path is compressed. An empty selection does nothing.
                    if (data!!.size > 0) {
                        ImageManager.getInstance().compress(self, data[0], DirConfig.HOME_IMAGE, object :
                            ImageManager.SimpleImageCompressListener() {
                            override fun onSuccess(outfile: File?) {
                                LUtil.d(outfile!!.absolutePath)
                                map.put("img", outfile)
                                upload("v2/upload/ftpImg", map)
                            }

                            override fun onError(e: Throwable?) {
                                // An error with no message shows nothing to the user.
                                if (StringUtil.isNotEmpty(e!!.message)) {
                                    e.message?.let {
                                        TUtil.error(self, it, 2)
                                    }
                                }
                            }
                        })
                    }
                }
            })
    }

    fun upload(url: String, params: Map<String, Any>?) {
        var url = url
        LUtil.e(JsonUtil.beanToJson(params))
        // Relative paths are resolved against the configured server
        if (!url.startsWith("http")) {
            url = Config.getURL(url)
        }
        // The result arrives as a raw string and is parsed into a ResultBean here.
        HttpUtil.getInstance().upload(url, true, params, null, object : StringCallback() {
            override fun onSuccess(t: String?) {
                val result = JSON.parseObject(t, ResultBean::class.java)
                // A failed upload has no data: its message is shown and the head stays as it was.
                if (StringUtil.isEmpty(result.data?.toString())) {
                    LUtil.e("返回数据异常" + result.toString())
                    result.message?.let { TUtil.error(self, it, 2) }
                    return
                }
                // The data is converted to a string and kept as the head URL, which the submit
                // step reads later.
                groupHeaderUrl = result.data.toString()

                // R.mipmap.userheader is passed along with the new URL to setImageUrl.
                findViewById<RoundedImageView>(R.id.groupHeader).setImageUrl(groupHeaderUrl!!, R.mipmap.userheader)
            }
        })
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        checkBtn()
    }

    /**
     * Empty, but required by TextWatcher. Only onTextChanged does any work.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
