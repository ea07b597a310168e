/*
 * Runs a chat-style translation screen: typed or spoken text becomes a sender message, which is
 * posted to a translation service and answered with reply messages in the same list. addMessage is
 * the single entry point for both sides; it appends to datas and refreshes the adapter, and only
 * for sender text it calls fyText, whose success callback adds the replies. Voice input goes
 * through the iFlytek recognizer: pressing voice_text clears mIatResults and starts listening,
 * onResult collects fragments by sn, and the last fragment's arrival joins them and passes them to
 * addMessage. The language picker and the chat bar take turns being visible.
 */
package net.calneto.wkapp.activity.tools.translate

import android.Manifest
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer

import kotlinx.android.synthetic.main.a_translate.*

import kotlin.math.abs

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.activity.tools.translate.tools.JsonParser
import net.calneto.wkapp.common.DispatchQueue
import net.calneto.wkapp.common.async
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.extend.arrayMapValue
import net.calneto.wkapp.extend.md5
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.extend.toJSONString
import net.calneto.wkapp.utils.SpeechUtil

import org.json.JSONException
import org.json.JSONObject

import top.valravia.library.http.JsonCallBack
import top.valravia.library.manager.HttpManager
import top.valravia.library.other.DirConfig
import top.valravia.library.utils.CommonUtil
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.PermissionUtil

class TranslateActivity : AppActivity(),InitListener,RecognizerListener {

    /**
     * Created in onCreate over the same datas list, so adding to datas and then notifying is all
     * it takes to show a message.
     */
    private var adapter: TranslateAdapter? = null
    var api = Config.FANYI_URL

    /**
     * Each entry is a map with the keys isSender, isText, content and time, filled only by
     * addMessage.
     */
    private var datas = ArrayList<Map<String,Any>>()
    private var mIat   : SpeechRecognizer?= null
    /**
     * A LinkedHashMap, so joining the values follows the order in which each sn first arrived; a
     * repeated sn replaces its text but keeps its place.
     */
    private var mIatResults: HashMap<String,String> = LinkedHashMap()
    /** 语音听写 */
    private val mEngineType = SpeechConstant.TYPE_CLOUD

    /**
     * Called by start before every session, so each recording uses these settings: cloud engine,
     * JSON results, Mandarin, and punctuation in the text.
     */
    private fun setParam() {
        mIat?.setParameter(SpeechConstant.PARAMS, "")
        mIat?.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType)
        mIat?.setParameter(SpeechConstant.RESULT_TYPE, "json")
        mIat?.setParameter(SpeechConstant.LANGUAGE, "zh_cn")
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat?.setParameter(SpeechConstant.VAD_BOS, "4000")
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat?.setParameter(SpeechConstant.VAD_EOS, "1000")
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat?.setParameter(SpeechConstant.ASR_PTT, "1")
        // 设置音频保存格式和路径
        mIat?.setParameter(SpeechConstant.AUDIO_FORMAT, "wav")
        // The file name is fixed, so every session writes to the same path.
        mIat?.setParameter(SpeechConstant.ASR_AUDIO_PATH, DirConfig.HOME_AUDIO + "iat.wav")
    }


    /**
     * ret is nullable; if mIat is null it stays null, fails the SUCCESS check and is logged as a
     * failure.
     */
    private fun start(){
        setParam()
        var ret = mIat?.startListening(this)
        if (ret != ErrorCode.SUCCESS) {
            LUtil.d("听写失败,错误码：$ret")
        } else {
            LUtil.d("请开始说话…")
        }
    }
    private fun stop(){
        mIat?.stopListening()
    }
    private fun cancel(){
        mIat?.cancel()
    }
    /**
     * Stays false until the permission request succeeds; while it is false, touching voice_text
     * only asks for permission again.
     */
    private var isRecode = false
    var startY = 0F

    private fun checkAudio(){
        // Asks for the microphone and storage permissions; the result sets isRecode.
        PermissionUtil.requestEach(this,"","",object : PermissionUtil.OnPermissionListener{
            override fun onSucceed() {
                isRecode = true
            }

            override fun onFailed(never: Boolean) {
                isRecode = false
                error("需要语音和读写存储卡和写设置权限")
            }
        },Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_translate)
        SpeechUtil.getInstance().init(this)
        ibBack.setOnClickListener { finish() }
        // The screen opens on the language picker, and the chat bar stays hidden until a language
        // pair is chosen.
        languages.visibility = View.VISIBLE
        chat_bar.visibility = View.GONE
        xRecyclerView.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        adapter = TranslateAdapter(this,datas)
        xRecyclerView.adapter = adapter
        xRecyclerView.setPullRefreshEnabled(false)
        xRecyclerView.setLoadingMoreEnabled(false)
        // Every editor action is consumed, whether or not it sends. A hardware Enter key-down also
        // sends.
        input_text.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                val contents = input_text.text.toString()
                LUtil.e(contents)
                if (contents.isNotEmpty()) {
                    addMessage(true, true, contents)
                    // Input is cleared only after a send; empty input sends nothing and keeps the
                    // field as it is.
                    input_text.setText("", TextView.BufferType.NORMAL);
                }
            }
            true
        }
        mIat = SpeechRecognizer.createRecognizer(this,this)
        voice_keybord_layout.setOnClickListener {
            // Tag 2 means voice mode, which now switches back to keyboard. Any other tag, including
            // none (keyboard mode at the start), switches to voice.
            if (voice_keybord.tag != 2) {
                voice_keybord.setImageResource(R.mipmap.keybord)
                voice_keybord.tag = 2
                input_text.isEnabled = false
                voice_text.visibility = View.VISIBLE
                CommonUtil.closeKeybord(input_text,this@TranslateActivity)
            } else {
                voice_keybord.setImageResource(R.mipmap.voice_fy)
                voice_keybord.tag = 1
                voice_text.visibility = View.GONE
                input_text.isEnabled = true
                CommonUtil.openKeybord(input_text,this@TranslateActivity)
            }
        }
        // Every child of languages is cast to TextView, and its text becomes current_language,
        // which fyText later splits into source and target.
        for (index in 0..languages.childCount-1){
            languages.getChildAt(index).setOnClickListener {
                val textView = it as TextView
                current_language.text = textView.text
                languages.visibility = View.GONE
                chat_bar.visibility = View.VISIBLE
            }
        }
        (current_language.parent as View).setOnClickListener {
            languages.visibility = View.VISIBLE
            chat_bar.visibility = View.GONE
        }
        voice_text.setOnTouchListener { v,event->
            if (!isRecode) {
                checkAudio()
                return@setOnTouchListener true
            }
            LUtil.e(event.action.toString())
            when(event.action){
                MotionEvent.ACTION_DOWN->{
                    // The press position is kept so that ACTION_UP can tell a release from a
                    // vertical drag.
                    startY = event.y
                    popVoice.visibility = View.VISIBLE
                    LUtil.d("按下")
                    // Fragments from an earlier session are dropped before a new one starts.
                    mIatResults.clear()
                    start();return@setOnTouchListener true
                }
                // A cancelled gesture still calls stop, so the recognizer may still return what
                // was heard.
                MotionEvent.ACTION_CANCEL->{
                    popVoice.visibility = View.GONE
                    LUtil.d("抬起")
                    stop();return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP->{
                    popVoice.visibility = View.GONE
                    // A vertical move of more than 100 px before release discards the recording
                    // through cancel. For example, a press at y=500 and a release at y=380 (120
                    // px) cancels, while a release at y=450 (50 px) stops and keeps the result.
                    if (abs(event.y - startY) > 100) {
                        LUtil.d("取消")
                        cancel()
                    } else {
                        LUtil.d("抬起")
                        stop()
                    }
                    return@setOnTouchListener true
                }
                else -> {return@setOnTouchListener super.onTouchEvent(event)}
            }
        }
        checkAudio()
    }

    /**
     * Messages from the user (isSender true, isText true) start a translation. Replies pass
     * isSender false, so they never trigger another request.
     */
    fun addMessage(isSender: Boolean,isText: Boolean,content: String,time: String = ""){
        val msg = HashMap<String,Any>()
        msg["isSender"] = isSender
        msg["isText"] = isText
        msg["content"] = content
        msg["time"] = time
        datas.add(msg)
        adapter?.notifyItemInserted(datas.size)
        xRecyclerView.scrollToPosition(datas.size)
        if (isSender && isText){
            fyText(content)
        }
    }

    private fun fyText(content: String){
        // A label such as "A/B" gives the source "A" and the target "B"; a label without "/" gives
        // the same value for both.
        val languages = current_language.text.split("/")

        val params: MutableMap<String, Any> = HashMap()
        params["q"] = content
        params["from"] = LanguageMap.keyForValue(languages.first())
        params["to"] = LanguageMap.keyForValue(languages.last())

        params["appid"] = Config.BDFY_KEY

        val salt = System.currentTimeMillis()

        //签名
        val src = Config.BDFY_KEY + content + salt + Config.BDFY_PWD
        // The signature is the MD5 extension applied to appid + q + salt + secret, then
        // lower-cased. For example, q "hi" and salt 123 sign the string appid + "hi123" + secret.
        // The salt is also sent, so both sides sign the same string.
        val sign: String = src.md5().toLowerCase()
        params["salt"] = salt
        params["sign"] = sign
        HttpManager.getInstance().post(api, false, params, object : JsonCallBack<Map<String, Any>>() {
            override fun onSuccess(data: Map<String, Any>?) {
                // Only the first entry of trans_result is used; a missing or empty list adds no
                // reply.
                val transResults = data?.arrayMapValue("trans_result")
                val sb = StringBuffer()
                if ((transResults?.size ?: 0) > 0) {
                    val msg = transResults?.first()
                    LUtil.d(msg?.toJSONString())
                    val src = CommonUtil.getURLDecoderString(msg?.stringValue("src") ?:"")
                    // The language labels come from the response's own from and to fields, mapped
                    // back through LanguageMap, not from the picker.
                    sb.append(LanguageMap.valueForKey(data?.stringValue("from") ?:"")  + ':' + src).append("\r\n")
                    val dst = CommonUtil.getURLDecoderString(msg?.stringValue("dst"))
                    sb.append(LanguageMap.valueForKey(data?.stringValue("to") ?:"")  + ':' + dst)
                    addMessage(false,true,sb.toString())

                    // A second, non-text entry that carries only the translated text is queued on
                    // the main dispatch queue after the combined text reply.
                    DispatchQueue.main.async(1) {
                        addMessage(false,false,dst)
                    }
                }
            }
        })

    }

    override fun onVolumeChanged(volume: Int, data: ByteArray?) {
        // The recognizer's volume is used directly as the drawable level of the recording
        // indicator.
        voiceImage.setImageLevel(volume)
    }

    override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {

    }

    override fun onInit(code: Int) {
        LUtil.d(code.toString())
    }

    override fun onBeginOfSpeech() {
        LUtil.i("开始说话")
    }

    override fun onEndOfSpeech() {
        LUtil.e("结束说话")
    }

    override fun onError(error: SpeechError?) {
        // This one error code gets an extra hint in the log; every other error is only logged with
        // its description.
        if (error != null && error.errorCode == 14002) {
            LUtil.e(error?.getPlainDescription(true) + "\n请确认是否已开通翻译功能")
        } else {
            LUtil.e(error?.getPlainDescription(true))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (null != mIat) {
            // Any running session is cancelled before the recognizer is destroyed. SpeechUtil is
            // released here because onCreate initialised it.
            mIat?.cancel()
            mIat?.destroy()
        }
        SpeechUtil.getInstance().destroy()
    }


    private fun printResult(results: RecognizerResult?) {
        // The text is parsed by JsonParser, while sn is read separately from the same raw JSON.
        val result = JsonParser.parseIatResult(results?.resultString)

        var sn: String
        // 读取json结果中的sn字段
        try {
            val resultJson = JSONObject(results?.resultString)
            sn = resultJson.optString("sn")
        } catch (e: JSONException) {
            e.printStackTrace()
            // If the JSON is unreadable, the fragment is stored under "", so every unreadable
            // fragment in a session overwrites the one before it.
            sn = ""
        }
        mIatResults[sn] = result
    }

    override fun onResult(results: RecognizerResult?, isLast: Boolean) {
        Log.d(TAG,results?.resultString)
        printResult(results)
        // Only the last callback joins the stored fragments, in the map's order, and sends the
        // result as one user message, which then goes on to translation.
        if(isLast){
            val resultBuffer = StringBuffer()
            for (key in mIatResults.keys) {
                resultBuffer.append(mIatResults[key])
            }
            LUtil.d(resultBuffer.toString())
            addMessage(true,true,resultBuffer.toString())
        }
    }
}
