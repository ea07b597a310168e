/*
 * Shows a three-column photo grid whose first cell opens the camera and whose other cells show
 * images from ImageUtil's shared image list. A tapped image or a captured photo has its path
 * stored in ChineseCircleReleasedActivity.filePath before jumping there. The datas list always
 * starts with an empty placeholder map, so adapter positions match list indices. When the shared
 * list is empty, the activity registers for ImageUtil's load-finish callback and fills the grid in
 * onFinish.
 */
package net.calneto.wkapp.activity.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import java.io.File
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.extend.stringValue
import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.other.DirConfig
import top.valravia.library.utils.CameraUtil
import top.valravia.library.utils.CommonUtil
import top.valravia.library.utils.ImageUtil
import top.valravia.library.utils.PermissionUtil
import top.valravia.library.utils.SettingUtil

@Suppress("NAME_SHADOWING")
class ChoosePhotoActivity : AppActivity(), MultiItemTypeAdapter.OnItemClickListener, ImageUtil.ImageLoadFinish {

    /**
     * Backing list for the adapter; index 0 is the camera placeholder added by clear(), and real
     * images start at index 1.
     */
    private var datas: ArrayList<Map<String, Any>> = ArrayList()
    /**
     * Set only when the permission request succeeds, and read in onActivityResult to get the
     * captured photo's path.
     */
    private lateinit var file: File
    private var adapter: CommonAdapter<Map<String, Any>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_choose_photo)
        findViewById<RelativeLayout>(R.id.mRight).setOnClickListener { finish() }
        clear()
        // An empty shared list means the images are not loaded yet, so show loading and wait for
        // onFinish; otherwise reuse the cached list.
        if (ImageUtil.getInstance().imageList.isEmpty()) {
            loading()
            ImageUtil.getInstance().setImageLoadFinish(this)
        } else {
            datas.addAll(ImageUtil.getInstance().imageList)
        }
        val context = this
        val manager = GridLayoutManager(context, 3)
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = manager
        adapter = object : CommonAdapter<Map<String, Any>>(context, R.layout.item_choose_photo, datas) {
            override fun convert(holder: ViewHolder, t: Map<String, Any>, position: Int) {
                val view = holder.getView<ImageView>(R.id.mIcon)
                val params = view.layoutParams
                // Square cells a third of the width from CommonUtil.getWidth, e.g. 1080 gives 360
                // by 360.
                params.width = CommonUtil.getWidth(this@ChoosePhotoActivity) / 3
                params.height = params.width
                view.layoutParams = params
                // the first cell is the camera entry, the rest show picked images
                if (position == 0) {
                    view.scaleType = ImageView.ScaleType.CENTER
                    holder.setImageResource(R.id.mIcon, R.mipmap.camera)
                } else {
                    view.scaleType = ImageView.ScaleType.CENTER_CROP
                    holder.setImageUrl(R.id.mIcon,File(t.stringValue("path")))
                }
            }

        }
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = adapter
        adapter?.setOnItemClickListener(this)
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        if (position == 0) {
            // Camera and storage permissions are requested together; on success a jpg named by the
            // current time under DirConfig.HOME_IMAGE is the capture target, and on failure a
            // message is shown and the user is sent to the permission settings.
            PermissionUtil.requestEach(this, object : PermissionUtil.OnPermissionListener {
                override fun onSucceed() {
                    file = File(DirConfig.HOME_IMAGE, "${System.currentTimeMillis()}.jpg")
                    CameraUtil.openCamera(this@ChoosePhotoActivity, file, 80)
                }

                override fun onFailed(never: Boolean) {
                    info("请打开相机和存储权限")
                    SettingUtil.toPermission(this@ChoosePhotoActivity)
                }

            }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            val data = datas[position]
            ChineseCircleReleasedActivity.filePath = data.stringValue("path")
            jump(ChineseCircleReleasedActivity::class.java)
        }
    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 80 matches the request code passed to CameraUtil.openCamera, so only a successful
        // capture from this screen is forwarded.
        if (requestCode == 80 && resultCode == Activity.RESULT_OK) {
            ChineseCircleReleasedActivity.filePath = file.absolutePath
            jump(ChineseCircleReleasedActivity::class.java)
        }
    }

    /**
     * Resets datas to just the camera placeholder; calling it before each bulk add keeps entries
     * from being duplicated.
     */
    fun clear() {
        datas.clear()
        datas.add(HashMap())
    }

    override fun onFinish(imageList: MutableList<MutableMap<String, Any>>?) {
        hide()
        clear()
        // A null list leaves only the camera cell.
        imageList?.let { datas.addAll(it) }
        adapter?.notifyDataSetChanged()
    }

}
