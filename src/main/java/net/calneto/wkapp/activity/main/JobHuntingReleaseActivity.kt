/*
 * Collects a job posting from a form and sends it to the server. Each choice, the uploaded logo
 * URL and the text fields all go into the shared parameter map. The three bottom-sheet picks and
 * the logo fill the map as soon as they are made. doSubmit checks the fields in a fixed order,
 * copies the text fields into the map, adds user data, and posts it. The logo runs through
 * getImage, then takeImage, then upload. The position type comes back from another screen through
 * onActivityResult under request code 119.
 */
package net.calneto.wkapp.activity.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import com.alibaba.fastjson.JSON

import java.io.File

import kotlinx.android.synthetic.main.a_job_hunting_release.*

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.dialog.BottomSelection
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.extend.setImageUrl
import net.calneto.wkapp.http.Http
import net.calneto.wkapp.webview.NoBarWebActivity

import top.valravia.library.manager.ImageManager
import top.valravia.library.manager.PhotoManager
import top.valravia.library.other.DirConfig
import top.valravia.library.http.StringCallback
import top.valravia.library.utils.HttpUtil
import top.valravia.library.utils.JsonUtil
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.PermissionUtil
import top.valravia.library.utils.SettingUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.utils.TUtil

class JobHuntingReleaseActivity : AppActivity() {

    /**
     * Request body built up over the screen's lifetime. Selection listeners, upload and doSubmit
     * all add keys to it, and nothing ever removes them, so a repeated submit still carries every
     * value set earlier.
     */
    var parameter = hashMapOf<String, Any>()

    /**
     * Position type number returned by the selection screen. It stays empty until onActivityResult
     * sets it, and doSubmit refuses to post while it is empty.
     */
    var positionTypeNo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_job_hunting_release)

        ibBack.setOnClickListener {
            finish()
        }

        userHead.getParentView().setOnClickListener {
            this.getImage()
        }

        // Sets the companion fields on TypeSelectionActivity before launching it, then launches it
        // with request code 119, the same code onActivityResult checks for.
        positionType.getParentView().setOnClickListener {
            TypeSelectionActivity.titleString = "职位类型"
            TypeSelectionActivity.urlString = "v2/companyRecruitment/queryPositionTypeList"
            TypeSelectionActivity.valueKay = "typeName"
            this.jump(TypeSelectionActivity::class.java,119)
        }

        // Each bottom sheet writes both the visible text and a map key. doSubmit checks only that
        // the key exists, so the key is what counts as selected. The s!! throws if the sheet
        // passes null.
        jobCategory.getParentView().setOnClickListener {
            val list = arrayListOf("零时工","兼职","全职")
            val selection = BottomSelection(this,list)
            selection.setListener(object : BottomSelection.RightOnClickListener{
                override fun onSelect(s: String?) {
                    jobCategory.setText(s)
                    parameter.put("jobCategory",s!!)
                }
            })
            selection.show()
        }

        experience.getParentView().setOnClickListener {
            val list = arrayListOf("1年以内","1-3年","3-5年","5-7年","7-9年","10-15年",
                "15-20年","20年以上")
            val selection = BottomSelection(this,list)
            selection.setListener(object : BottomSelection.RightOnClickListener{
                override fun onSelect(s: String?) {
                    experience.setText(s)
                    parameter.put("experience",s!!)
                }
            })
            selection.show()
        }

        minimumDegree.getParentView().setOnClickListener {
            val list = arrayListOf("初中","高中","大专","本科","硕士","博士")
            val selection = BottomSelection(this,list)
            selection.setListener(object : BottomSelection.RightOnClickListener{
                override fun onSelect(s: String?) {
                    minimumDegree.setText(s)
                    parameter.put("minimumDegree",s!!)
                }
            })
            selection.show()
        }

        btnSubmit.setOnClickListener {
            doSubmit()
        }
    }

    /**
     * Stops at the first missing value and shows either a fixed message or that field's hint as
     * the error. Fields that passed before the failing check are already in parameter and stay
     * there for the next attempt.
     */
    private fun doSubmit() {
        if (!parameter.containsKey("companyLogo")) {
            error("请上传公司头像")
            return
        }
        if (StringUtil.isEmpty(companyName.getText().toString())) {
            error(companyName.hint.toString())
            return
        }else{
            parameter.put("companyName",companyName.text.toString())
        }
        if (StringUtil.isEmpty(contactNumber.getText().toString())) {
            error(contactNumber.hint.toString())
            return
        }else{
            parameter.put("contactNumber",contactNumber.text.toString())
        }
        if (StringUtil.isEmpty(staffSize.getText().toString())) {
            error(staffSize.hint.toString())
            return
        }else{
            parameter.put("staffSize",staffSize.text.toString())
        }
        if (StringUtil.isEmpty(positionTypeNo)) {
            error("请选择职位类型")
            return
        }else{
            parameter.put("positionType",positionTypeNo)
        }
        parameter.put("staffSize",staffSize.text.toString())

        if (StringUtil.isEmpty(workingPlace.getText().toString())) {
            error(workingPlace.hint.toString())
            return
        }else{
            parameter.put("workingPlace",workingPlace.text.toString())
        }
        if (StringUtil.isEmpty(jobSalary.getText().toString())) {
            error(jobSalary.hint.toString())
            return
        }else{
            parameter.put("jobSalary",jobSalary.text.toString())
        }

        if (!parameter.containsKey("jobCategory")) {
            error("请选择工作性质")
            return
        }
        if (!parameter.containsKey("experience")) {
            error("请选择经验要求")
            return
        }
        if (!parameter.containsKey("minimumDegree")) {
            error("请选择最低学历")
            return
        }
        if (StringUtil.isEmpty(jobDescription.getText().toString())) {
            error(jobDescription.hint.toString())
            return
        }else{
            parameter.put("jobDescription",jobDescription.text.toString())
        }
        // User number and city come from USER and are added only after every check has passed.
        parameter.put("userNo",USER.userNo)
        parameter.put("cityName", USER.cityName)
        // On success, shows the server message, then opens the recruitment web page. It passes the
        // returned data as recruitmentNo, or an empty string when data is null, together with
        // dismiss set to true.
        Http.post<Any>("v2/companyRecruitment/release",true,parameter){ result ->
            result.message?.let { success(it) }
            NoBarWebActivity.url = Config.H5_BASE + "v2/components/recruit.html"
            NoBarWebActivity.parameter = hashMapOf("recruitmentNo" to (result.data?.toString() ?: ""),"dismiss" to true)
            jump(NoBarWebActivity::class.java)
        }
    }

    /**
     * Asks for camera and storage permission together. If either is refused, shows a toast and
     * opens the app's permission settings, and no picture is taken.
     */
    fun getImage() {
        PermissionUtil.requestEach(this,"","",object : PermissionUtil.OnPermissionListener{
            override fun onSucceed() {
                takeImage()
            }
            override fun onFailed(never: Boolean) {
                TUtil.error(self.application, "请授予相机和访问SD卡权限", 2)
                SettingUtil.toPermission(self)
            }
        },Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun takeImage() {
        val map = HashMap<String, Any>()
        val uploadParams = HashMap<String, Any>()
        // uploadParams becomes the upload form: a fixed type of 1 plus the compressed file stored
        // under "img".
        uploadParams["type"] = 1
        LUtil.e(JsonUtil.beanToJson(map))
        // Only the first path in the returned list is used. If the list is empty, nothing happens
        // and no upload starts.
        PhotoManager.getInstance().popSelecte(
            this,false,
            1, object : PhotoManager.ImageSelecteListener {
                override fun onImageSelecte(images: List<String>) {
                    LUtil.e(images.toString())
                    if (images.size > 0) {
                        val img: String = images.get(0)
                        ImageManager.getInstance().compress(this@JobHuntingReleaseActivity,
                            img, DirConfig.HOME_IMAGE,
                            object : ImageManager.SimpleImageCompressListener() {
                                // The compressed file, not the original picture, is what gets
                                // uploaded, together with the fixed type value.
                                override fun onSuccess(file: File) {
                                    LUtil.d(file.absolutePath)
                                    uploadParams["img"] = file
                                    upload("v2/upload/ftpImg", uploadParams)
                                }
                                // Shows the compression error only when it has a non-empty
                                // message, so an error without a message fails silently.
                                override fun onError(e: Throwable) {
                                    if (StringUtil.isNotEmpty(e.message)) {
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

    fun upload(url: String, map: Map<String, Any>) {
        LUtil.e(JsonUtil.beanToJson(map))
        // Calls hide() after a fixed 15 * 1000 = 15000 ms, whatever happens to the upload, whether
        // it succeeds, fails or is still running.
        Handler().postDelayed({ hide() },15*1000)
        // A relative path such as "v2/upload/ftpImg" goes through Config.getURL. Anything starting
        // with "http", which includes "https", is used unchanged.
        val fullUrl = if (!url.startsWith("http")) Config.getURL(url) else url
        HttpUtil.getInstance().upload(fullUrl, true, map, null,
        object : StringCallback() {
            override fun onSuccess(strMsg: String) {
                val bean = JSON.parseObject(strMsg, ResultBean::class.java)
                // A response without data, or with empty data, shows its message and returns
                // before companyLogo is set, so doSubmit keeps asking for the logo.
                if (StringUtil.isEmpty(bean.data?.toString())) {
                    LUtil.e("返回数据异常" + bean.toString())
                    bean.message?.let { TUtil.error(self, it, 2) }
                    return
                }
                // The returned data is the logo URL. It is shown in userHead and stored as
                // companyLogo, which is what lets doSubmit's first check pass.
                val content = bean.data.toString()
                userHead.setImageUrl(content)
                parameter.put("companyLogo",content)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only code 119 with RESULT_OK counts. If the user cancels, the previous text and
        // positionTypeNo stay as they were. A missing typeNo extra becomes an empty string, which
        // doSubmit rejects.
        if (requestCode == 119 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                positionType.text = data.getStringExtra("typeName")
                positionTypeNo = data.getStringExtra("typeNo") ?: ""
            }
        }
    }

}
