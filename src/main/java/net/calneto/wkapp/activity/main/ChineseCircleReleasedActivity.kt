/*
 * Publishes a circle post made of the image at the static filePath and the typed text. On open it
 * shows the image, compresses it and swaps filePath to the compressed file. It also asks for fine
 * location and reverse-geocodes the coordinates into a city name. The shared map collects the
 * request fields step by step, and a tap on the right button uploads whatever it holds at that
 * moment. The server code decides what follows: 200 opens the post in a web page, 401 logs the
 * user out and opens login, and any other code shows the message.
 */
package net.calneto.wkapp.activity.main

import android.Manifest
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import java.io.File
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.loginFail
import net.calneto.wkapp.common.toLogin
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.webview.NoBarWebActivity
import org.json.JSONObject
import top.valravia.library.http.StringCallback
import top.valravia.library.manager.HttpManager
import top.valravia.library.manager.ImageManager
import top.valravia.library.other.DirConfig
import top.valravia.library.utils.HttpUtil
import top.valravia.library.utils.LocationUtil
import top.valravia.library.utils.PermissionUtil
import top.valravia.library.utils.SettingUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.widget.RoundedImageView

class ChineseCircleReleasedActivity : AppActivity() {

    /**
     * Holds the picked image path. It is overwritten with the compressed file's path once
     * compression succeeds.
     */
    companion object {
        //图片路径
        var filePath: String = ""
    }

    /**
     * Upload parameters filled at different times: coordinates and userNo on create, cityName
     * after geocoding, instructions and img on submit.
     */
    val map = HashMap<String, Any>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_chinese_circle_released)
        //请求参数
        map["lat"] = USER.lat
        // The stored longitude field is log, but the server key is lng.
        map["lng"] = USER.log
        map["userNo"] = USER.userNo
        // Geocodes from the stored coordinates only when both are non-empty, so a city can be
        // known before a fresh fix arrives.
        if (StringUtil.isNotEmpty(USER.lat) && StringUtil.isNotEmpty(USER.log)) {
            getCity(USER.lat, USER.log)
        }
        findViewById<LinearLayout>(R.id.mLeft).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // Shows the original file right away, before compression finishes.
        ImageManager.getInstance().display(findViewById<RoundedImageView>(R.id.mImage), File(filePath))
        ImageManager.getInstance().compress(
            this,
            filePath,
            DirConfig.HOME_IMAGE,
            object : ImageManager.SimpleImageCompressListener() {
                override fun onSuccess(file: File?) {
                    super.onSuccess(file)
                    // If compression returns null, filePath keeps the original path.
                    if (null != file)
                        filePath = file.absolutePath
                }
            })
        PermissionUtil.requestEach(
            this, object : PermissionUtil.OnPermissionListener {
                override fun onSucceed() {
                    val instance = LocationUtil.getInstance()
                    instance.locationListener = object : LocationUtil.LocationListener {
                        // Every location update overwrites the map and USER and fires a new
                        // geocode request. The map holds Doubles, while USER keeps strings.
                        override fun onLocationChage(location: Location?) {
                            val lat = location!!.latitude
                            val log = location.longitude
                            map["lat"] = lat
                            map["lng"] = log
                            USER.lat = lat.toString()
                            USER.log = log.toString()

                            getCity(USER.lat, USER.log)
                        }
                    }
                    instance.startLocation(this@ChineseCircleReleasedActivity)
                }

                // Shows a message and opens the app settings whether or not neverAsk is set.
                override fun onFailed(neverAsk: Boolean) {
                    info("请打开定位权限")
                    SettingUtil.toPermission(this@ChineseCircleReleasedActivity)
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION
        )
        findViewById<RelativeLayout>(R.id.mRight).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val mContent = findViewById<EditText>(R.id.mContent)
                map["instructions"] = mContent.text.toString()
                // filePath is read at tap time, so the compressed file is sent only if compression
                // has already finished.
                map["img"] = File(filePath)
                HttpUtil.getInstance().upload(Config.getURL("v2/chineseCircle/releaseCircle"), true, map, HashMap<String, Any>(), object : StringCallback() {
                    override fun onSuccess(data: String?) {
                        val json = JSONObject(data)
                        val code = json.optString("code")
                        // optString turns a numeric code into text, so a JSON 200 and a JSON "200"
                        // both match.
                        if (code == "200") {
                            success(json.optString("message"))
                            val circleNo = json.optString("data")
                            // The static url and parameter fields are set before jump, so the web
                            // screen opens with the new circleNo and dismiss set to "true".
                            NoBarWebActivity.url = "${Config.H5_BASE}v2/components/circle.html"
                            NoBarWebActivity.parameter = hashMapOf("circleNo" to circleNo, "dismiss" to "true")
                            jump(NoBarWebActivity::class.java)
                        } else if (code == "401") {
                            loginFail()
                            toLogin()
                        } else {
                            error(json.optString("message"))
                        }
                    }
                })
            }
        })
    }

    /**
     * Reverse-geocodes a coordinate pair and, only when status is 0, stores the city in the map.
     * For example, lat "31.2" and log "121.5" become location=31.2,121.5.
     */
    fun getCity(lat: String, log: String) {
        val url = "${Config.MAP_URL}?location=$lat,$log&key=YOUR_MAP_API_KEY&get_poi=1"
        HttpManager.getInstance().get(url, object : StringCallback() {
            override fun onSuccess(data: String?) {
                val json = JSONObject(data)
                val status = json.optInt("status")
                if (status == 0) {
                    var cityName = json.optJSONObject("result").optJSONObject("address_component").optString("city")
                    // When city is empty, it falls back to locality. getString throws if locality
                    // is absent.
                    if (StringUtil.isEmpty(cityName)) {
                        cityName = json.optJSONObject("result").optJSONObject("address_component").getString("locality")
                    }
                    map["cityName"] = cityName
                }
            }
        })
    }
}
