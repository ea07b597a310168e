/*
 * Screen for publishing a second-hand listing. It collects a title, description, price, a category
 * and photos, then uploads them as one request. The photo grid is backed by `datas`, where an
 * empty map at the end acts as the add tile. The image picker and the delete handlers keep that
 * tile in place, and `doCheck` reads `datas.size` to tell whether any photo exists. Text edits,
 * the category result and photo selection all re-run `doCheck`, so the submit button follows the
 * form state. Location permission on create starts a lookup that fills the shown city name.
 */
package net.calneto.wkapp.activity.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.io.File

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.loginFail
import net.calneto.wkapp.common.toLogin
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.extend.stringValue

import org.json.JSONObject

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.http.StringCallback
import top.valravia.library.manager.HttpManager
import top.valravia.library.manager.PhotoManager
import top.valravia.library.utils.CommonUtil
import top.valravia.library.utils.HttpUtil
import top.valravia.library.utils.LocationUtil
import top.valravia.library.utils.PermissionUtil
import top.valravia.library.utils.SettingUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.utils.TUtil
import top.valravia.library.widget.AutoRecyclerView
import top.valravia.library.widget.StateButton

class SecondHandReleaseActivity : AppActivity(), MultiItemTypeAdapter.OnItemClickListener, TextWatcher {

    /**
     * Grid entries are either a map of "path" to a local file path, or an empty map for the add
     * tile, which is kept as the last element.
     */
    private var datas = ArrayList<Map<String, Any>>()

    /**
     * Upper bound on selected photos; once the grid holds this many photos, no add tile is
     * appended.
     */
    val maxLength: Int = 12

    var adapter: CommonAdapter<Map<String, Any>>? = null

    /**
     * Upload parameters: "typeNo" is set when a category comes back, and the other keys are
     * overwritten on each submit.
     */
    var parameter = HashMap<String, Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_second_hand_release)
        findViewById<LinearLayout>(R.id.ibBack).setOnClickListener { finish() }

        // Seeds the grid with only the add tile, so an empty form shows one tappable cell.
        datas.add(HashMap())

        // With location permission, each fix reported by LocationUtil triggers getCity; without
        // it, a hint is shown and the app settings screen is opened.
        PermissionUtil.requestEach(this, object : PermissionUtil.OnPermissionListener {
            override fun onSucceed() {
                val instance = LocationUtil.getInstance()
                instance.setLocationListener { location ->
                    getCity(
                        location.latitude.toString(), location.longitude.toString()
                    )
                }
                instance.startLocation(this@SecondHandReleaseActivity)
            }

            override fun onFailed(never: Boolean) {
                info("请打开定位权限")
                SettingUtil.toPermission(this@SecondHandReleaseActivity)
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION)

        // Four columns, matching the quarter-width cell size set in convert.
        val manager = GridLayoutManager(this, 4)
        findViewById<AutoRecyclerView>(R.id.recyclerView).layoutManager = manager

        adapter =
            object : CommonAdapter<Map<String, Any>>(this, R.layout.item_secondhand_release, datas) {
                override fun convert(holder: ViewHolder, t: Map<String, Any>, position: Int) {
                    val mImageView = holder.getView<ImageView>(R.id.ivImg)

                    val layoutParams = mImageView.getLayoutParams()
                    // Cells are square, each a quarter of the screen width.
                    layoutParams.width = CommonUtil.getWidth(this@SecondHandReleaseActivity) / 4
                    layoutParams.height = layoutParams.width
                    mImageView.setLayoutParams(layoutParams)

                    // The last cell is bound as the add tile when it holds the empty entry, and
                    // as an image when the grid is full.
                    if (position == datas.size - 1) {
                        if (t.isEmpty()) {
                            holder.setVisible(R.id.mDelete, false)
                            mImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                            holder.setImageResource(R.id.ivImg, R.mipmap.add_image)
                            holder.setOnClickListener(R.id.ivImg, View.OnClickListener {
                                getImage()
                            })
                        } else {
                            // Holders are recycled, so a click listener left from an earlier
                            // add-tile bind must be cleared here.
                            holder.setOnClickListener(R.id.ivImg, null)
                            holder.setVisible(R.id.mDelete, true)
                            mImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                            holder.setImageUrl(R.id.ivImg, File(t.stringValue("path")))
                            holder.setOnClickListener(R.id.mDelete, View.OnClickListener {
                                // In a full grid the deleted photo is the last cell, so appending
                                // an empty map brings back the add tile, e.g. 12 photos become 11
                                // plus the tile.
                                datas.removeAt(position)
                                datas.add(HashMap())
                                adapter?.notifyDataSetChanged()
                            })
                        }
                    } else {
                        holder.setOnClickListener(R.id.ivImg, null)
                        holder.setVisible(R.id.mDelete, true)
                        mImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        holder.setImageUrl(R.id.ivImg, File(t.stringValue("path")))
                        holder.setOnClickListener(R.id.mDelete, View.OnClickListener {
                            // The captured position stays valid only because notifyDataSetChanged
                            // rebinds every cell after the removal. A full grid gets its add tile back.
                            datas.removeAt(position)
                            if (datas.last().isNotEmpty()) datas.add(HashMap())
                            adapter?.notifyDataSetChanged()
                        })
                    }

                }
            }
        val mRecyclerView = findViewById<AutoRecyclerView>(R.id.recyclerView)
        mRecyclerView.adapter = adapter
        // The item click callbacks below do nothing with the click; cell actions come from the
        // listeners set in convert.
        adapter?.setOnItemClickListener(this)

        findViewById<TextView>(R.id.userType).getParentView().setOnClickListener {
            // These static fields configure TypeSelectionActivity before launch; it returns
            // "typeName" and "typeNo" in its result intent.
            TypeSelectionActivity.titleString = "分类"
            TypeSelectionActivity.valueKay = "typeName"
            TypeSelectionActivity.urlString = "v2/usedDeal/queryUsedType"
            // 136 is the request code checked in onActivityResult
            jump(TypeSelectionActivity::class.java, 136)
        }

        findViewById<StateButton>(R.id.btnSubmit).setOnClickListener { doSubmit() }

        findViewById<EditText>(R.id.usedTitle).addTextChangedListener(this)

        findViewById<EditText>(R.id.usedContent).addTextChangedListener(this)

        findViewById<EditText>(R.id.price).addTextChangedListener(this)
    }

    /**
     * Reads the current field values at submit time rather than caching them from the text
     * watchers.
     */
    private fun doSubmit() {
        parameter["userNo"] = USER.userNo
        parameter["cityName"] = USER.cityName
        parameter["usedTitle"] = findViewById<EditText>(R.id.usedTitle).text.toString()
        parameter["usedContent"] = findViewById<EditText>(R.id.usedContent).text.toString()
        parameter["price"] = findViewById<EditText>(R.id.price).text.toString()
        val images = ArrayList<HashMap<String, File>>()
        // Only entries whose path names an existing file are attached, each under the "usedImg"
        // key.
        datas.forEach {
            val path = it.stringValue("path")
            val file = File(path)
            if (file.exists()) {
                images.add(hashMapOf(Pair("usedImg", file)))
            }
        }
        val url = Config.getURL("v2/usedDeal/releaseUsedDeal")
        val http = HttpUtil.getInstance()
        http.upload(url, true, parameter, images, HashMap(), object : StringCallback() {

            // On code "200", the returned data string is the new listing id. That id, plus the
            // share title, description and URL, are stored in SecondHandReleaseSuccessActivity's
            // static fields before it is opened. On "401", the login state is cleared and the
            // login screen is opened. Any other code shows the server's message.
            override fun onSuccess(data: String?) {
                val jsonObject = JSONObject(data)
                when (jsonObject.optString("code")) {
                    "200" -> {
                        success(jsonObject.optString("message"))
                        val id = jsonObject.optString("data")
                        SecondHandReleaseSuccessActivity.id = id
                        SecondHandReleaseSuccessActivity.shareTitle =
                                parameter.stringValue("usedTitle")
                        SecondHandReleaseSuccessActivity.shareDesc =
                                parameter.stringValue("usedContent")
                        // The share link embeds the new id as usedNo under the H5 base address.
                        SecondHandReleaseSuccessActivity.shareUrl =
                                "${Config.H5_BASE}v2/components/usedListDetail.html?usedNo=$id&share=true&userNo=#"
                        jump(SecondHandReleaseSuccessActivity::class.java)
                    }
                    "401" -> {
                        loginFail()
                        toLogin()
                    }
                    else -> {
                        error(jsonObject.optString("message"))
                    }
                }
            }
        })
    }

    /**
     * The button is enabled only when title, content, price and the category label are all
     * non-empty and `datas` has more than one entry. For example, one photo plus the add tile
     * gives size 2 and passes, while the add tile alone gives size 1 and disables it.
     */
    private fun doCheck() {
        val isEnable = !(!StringUtil.isNotEmpty(findViewById<EditText>(R.id.usedTitle).text.toString())
                || !StringUtil.isNotEmpty(findViewById<EditText>(R.id.usedContent).text.toString())
                || !StringUtil.isNotEmpty(findViewById<EditText>(R.id.price).text.toString())
                || !StringUtil.isNotEmpty(findViewById<TextView>(R.id.userType).text.toString())
                || datas.size <= 1)
        findViewById<StateButton>(R.id.btnSubmit).isEnabled = isEnable
    }

    /**
     * Shared by all three EditTexts, so every keystroke in any of them re-evaluates the button.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        doCheck()
    }

    /**
     * Empty on purpose; cell actions come from the per-view listeners set in convert.
     */
    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {

    }

    override fun onItemLongClick(
        view: View?, holder: RecyclerView.ViewHolder?, position: Int
    ): Boolean {
        // Returning true consumes long presses without any action.
        return true
    }

    /**
     * Handles only the category picker's result, identified by request code 136. It copies the
     * name into the label and the number into the upload parameters, then re-checks the button.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 136 && resultCode == Activity.RESULT_OK && data != null) {
            findViewById<TextView>(R.id.userType).setText(data.getStringExtra("typeName"))
            val typeNo = data.getStringExtra("typeNo")
            parameter["typeNo"] = typeNo
            doCheck()
        }
    }

    /**
     * Camera and storage permissions are requested before the picker opens; if refused, an error
     * toast is shown and the settings screen opened.
     */
    fun getImage() {
        PermissionUtil.requestEach(this, "", "", object : PermissionUtil.OnPermissionListener {
            override fun onSucceed() {
                takeImage()
            }

            override fun onFailed(never: Boolean) {
                TUtil.error(applicationContext, "请授予相机和访问SD卡权限", 2)
                SettingUtil.toPermission(this@SecondHandReleaseActivity)
            }

        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun takeImage() {
        // The add tile is counted in `datas.size`, hence the +1. For example, 3 photos plus the
        // tile give size 4, so count = 12 - 4 + 1 = 9, allowing 12 photos in total.
        val count = maxLength - datas.size + 1
        PhotoManager.getInstance()
            .popSelecte(this, false, count, object : PhotoManager.ImageSelecteListener {
                override fun onImageSelecte(list: MutableList<String>) {
                    // Drops the add tile before appending the picks, then re-adds it only while
                    // photos are fewer than maxLength.
                    datas.remove(datas.last())
                    datas.addAll(list.map { hashMapOf(Pair("path", it)) })
                    if (datas.size < maxLength) {
                        datas.add(HashMap())
                    }
                    adapter?.notifyDataSetChanged()
                    // Re-checks the button, since picking the first photo can satisfy the image
                    // requirement.
                    doCheck()
                }
            })
    }

    /**
     * Reverse-geocodes the coordinates through the map service at Config.MAP_URL, with the
     * latitude and longitude joined by a comma.
     */
    fun getCity(lat: String, log: String) {
        val url =
            "${Config.MAP_URL}?location=$lat,$log&key=YOUR_MAP_API_KEY&get_poi=1";
        HttpManager.getInstance().get(url, object : StringCallback() {

            override fun onSuccess(data: String?) {
                val jsonObject = JSONObject(data);
                val status = jsonObject.optInt("status");
                // A status of 0 marks a successful response; other statuses leave the city label
                // unchanged.
                if (status == 0) {
                    val result = jsonObject.optJSONObject("result");
                    val address_component = result.optJSONObject("address_component");
                    val city = address_component.optString("city");
                    // Falls back to the "locality" field when "city" is empty. The result only
                    // updates the label; the upload's cityName comes from USER.
                    val cityName = if (StringUtil.isEmpty(city)) address_component.getString(
                        "locality"
                    ) else city
                    findViewById<TextView>(R.id.cityName).setText(cityName);
                }
            }
        });
    }

    /**
     * Only onTextChanged is needed to drive doCheck, so this callback and beforeTextChanged are
     * left empty.
     */
    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }
}
