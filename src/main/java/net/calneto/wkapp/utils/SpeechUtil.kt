/*
 * Wraps a single iFlytek SpeechSynthesizer for text-to-speech and shares it through one lazily
 * created, process-wide instance. Callers get the instance, call init with a Context to create the
 * synthesizer, call speake for each text, and call destroy when done. The instance registers
 * itself as both the init listener and the synthesis listener. Its callbacks take no action, so
 * the only failure signal is the code that startSpeaking returns, which is logged.
 */
package net.calneto.wkapp.utils

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Environment

import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SynthesizerListener

import top.valravia.library.utils.LUtil

class SpeechUtil private constructor(): InitListener, SynthesizerListener{

    companion object {

        private var instance: SpeechUtil? = null

        /**
         * Synchronized so that two threads calling at once cannot both see null and each create a
         * separate instance.
         */
        @Synchronized
        fun getInstance(): SpeechUtil {
            if (instance == null) {
                instance = SpeechUtil()
            }
            return instance!!
        }
    }

    /**
     * Only init assigns this, so any call before init throws UninitializedPropertyAccessException,
     * as Kotlin requires for lateinit.
     */
    private lateinit var mTts: SpeechSynthesizer
    private var voicer: String = "xiaoyan"
    private var mEngineType: String = "cloud"


    fun init(context: Context) {
        mTts = SpeechSynthesizer.createSynthesizer(context, this)
    }

    /**
     * Speech starts asynchronously, with this object as the listener. A non-SUCCESS code means
     * synthesis did not start; it is only logged, and the caller gets no exception.
     */
    fun speake(text: String) {
        val ret = mTts.startSpeaking(text, this)
        if (ret != ErrorCode.SUCCESS) {
            LUtil.d("语音合成失败,错误码: $ret")
        }
    }

    /**
     * Stops any current speech before releasing the connection. Afterwards the field still holds
     * the destroyed synthesizer, so init must run again before speaking.
     */
    fun destroy() {
        if (null != mTts) {
            mTts.stopSpeaking()
            // 退出时释放连接
            mTts.destroy()
        }
    }

    /**
     * 参数设置
     */
    private fun setParam() {
        // 清空参数
        mTts.setParameter(SpeechConstant.PARAMS, null)
        if (mEngineType.equals("cloud")) {
            //设置使用云端引擎
            mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
            //设置发音人
            mTts.setParameter(SpeechConstant.VOICE_NAME, voicer)
            //设置合成语速
            mTts.setParameter(SpeechConstant.SPEED, "50")
            //设置合成音调
            mTts.setParameter(SpeechConstant.PITCH, "50")
            //设置合成音量
            mTts.setParameter(SpeechConstant.VOLUME, "50")
        } else {
            //设置使用本地引擎
            mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_LOCAL)
            mTts.setParameter(SpeechConstant.VOICE_NAME, "")
        }
        //设置播放器音频流类型
        mTts.setParameter(SpeechConstant.STREAM_TYPE, AudioManager.STREAM_MUSIC.toString())
        //设置播放合成音频打断音乐播放
        mTts.setParameter(SpeechConstant.KEY_REQUEST_FOCUS, "true")
        //设置音频保存格式及路径，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mTts.setParameter(SpeechConstant.AUDIO_FORMAT, "pcm")

        mTts.setParameter(SpeechConstant.TTS_AUDIO_PATH, Environment.getExternalStorageDirectory().toString() + "/msc/tts.pcm")
    }

    /**
     * This callback and the buffering, pause, resume, progress, begin and completion callbacks
     * below are empty, so playback state is not tracked anywhere.
     */
    override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {

    }

    override fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int, info: String?) {

    }

    override fun onSpeakPaused() {

    }

    override fun onSpeakResumed() {

    }

    override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) {

    }

    override fun onSpeakBegin() {

    }

    override fun onCompleted(error: SpeechError?) {

    }

    /**
     * The synthesizer's init code arrives here but is not checked, so a failed init only shows up
     * when speake logs its return code.
     */
    override fun onInit(code: Int) {

    }

}
