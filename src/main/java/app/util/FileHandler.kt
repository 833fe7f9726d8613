/*
 * Connects a web page's file requests to Android: picking, capturing, opening and saving files,
 * and storing page-made thumbnails, with every reply sent back as JSON through a jsbridge
 * CallBackFunction. openCamera, pickFiles and openGallery put the caller's callback (and, for the
 * camera, a usage tag) in companion fields. handleFile and handleFiles later answer that stored
 * callback with FileBean records carrying size, pixel bounds, duration and thumbnails, then clear
 * it. openFile, saveFileAs and saveThumb keep their own callback, do file and database work on
 * Dispatchers.Default and switch to Dispatchers.Main before replying. Files missing on the device
 * are fetched through downloadFileBean.
 */
package app.util

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.webkit.MimeTypeMap
import android.widget.Toast
import app.database.MessageDBManager
import app.database.UserStore
import app.presence.FileMessageCodec
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.FileBean
import com.obrorio.well_message.bean.SaveThumbFileBean
import com.obrorio.well_message.im.service.XMPPService
import com.obrorio.well_message.ui.CameraActivity
import com.obrorio.well_message.ui.VideoPlayActivity
import com.smallbuer.jsbridge.core.CallBackFunction
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * context starts activities, reaches the content resolver and shows toasts; openCamera, pickFiles
 * and openGallery cast it to Activity, so those need an Activity context or throw
 * ClassCastException.
 */
class FileHandler(private val context: Context) {

    /**
     * Companion state is shared by all instances, so a callback stored through one FileHandler is
     * answered by whichever code next calls handleFile or handleFiles.
     */
    companion object{
        /**
         * Request codes passed to startActivityForResult and PictureSelector.forResult, so a
         * result can be matched to the picker that produced it.
         */
        val REQUEST_PICTURE=1
        val REQUEST_FILE=2
        val REQUEST_VIDEO=3
        val REQUEST_OTHER=4
        /**
         * Read-only accessors that return the same values as the constants above.
         */
        val requestPicture get() = REQUEST_PICTURE
        val requestFile get() = REQUEST_FILE
        val requestVideo get() = REQUEST_VIDEO
        val requestOther get() = REQUEST_OTHER

        /**
         * Pending reply for the pick or camera flow; it is answered at most once and then set to
         * null, so a second result for the same pick sends nothing.
         */
        var callBack:CallBackFunction?=null
        /**
         * Assigned only by openCamera and never cleared here, so a value of "avatar" also affects
         * later gallery picks and file results until the next openCamera call.
         */
        var usage:String?=null

         /**
          * Completes a single-file result on the calling thread: media duration and frame
          * thumbnail, image bounds, avatar ownership, then a one-element list wrapped in
          * BaseJSBean.
          */
         fun handleFile(file: FileBean){
            var factory=FileIntentFactory.instance


             if (factory.isVideo(file.path)||factory.isAudio(file.path)) {
                 generateThumb(file)
             }



            if (factory.isImage(file.path)){
                // With inJustDecodeBounds set, decodeFile loads no pixels and only fills
                // outWidth/outHeight; a file it cannot decode leaves both at -1.
                var options=BitmapFactory.Options().apply {
                    inJustDecodeBounds=true
                }
                BitmapFactory.decodeFile(file.path,options)
                file.w=options.outWidth
                file.h=options.outHeight
            }

            if ("avatar"==usage){
                val userProfile= UserProfileHolder.instance.userProfile
                file.user_id= userProfile?.user_id
                file.usage ="avatar"
            }

            val bean = BaseJSBean<List<FileBean>>()
            bean.data= arrayListOf(file)
            callBack?.onCallBack(GsonBuilder().disableHtmlEscaping().create().toJson(bean))
            callBack=null
        }


         /**
          * Bean building runs on Dispatchers.Default because compression and frame extraction can
          * be slow; the reply goes out on Main. With isList=false only the first bean is sent, and
          * data is null if every path was skipped.
          */
         fun handleFiles(fileList: List<String>,isList:Boolean=true){

            CoroutineScope(Dispatchers.Default).launch {
                val imgBeans= buildFileBeans(fileList)

                val bean = BaseJSBean<Any>()
                if (isList){
                    bean.data= imgBeans
                }else{
                    bean.data= imgBeans.firstOrNull()
                }
                withContext(Dispatchers.Main){
                    val json= GsonBuilder().disableHtmlEscaping().create().toJson(bean)
                    Logger2.log("选择文件回调$json")
                    callBack?.onCallBack(json)
                    callBack=null
                }
            }
        }


        /**
         * Maps paths to beans in input order and drops missing or zero-length files, so the result
         * can be shorter than the input: three paths where the second is 0 bytes give two beans.
         */
        fun buildFileBeans(fileList: List<String>):ArrayList<FileBean>{
            var imgBeans= ArrayList<FileBean>()


            fileList.forEach { str ->
                var file=File(str)

                if (!file.exists()||file.length()==0L){
                    return@forEach
                }


                val imgBean = FileBean()
                // The limit is 512000 bytes: a 600000-byte .jpg gets a compressed thumbnail, while
                // a 400000-byte one keeps thumb_path unset.
                var bigFile=file.length()> 500 * 1024

                // The true argument makes the extension check case-insensitive, so IMG.JPG
                // matches; other formats such as .gif get no bounds here.
                if (file.name.endsWith(".png",true)||file.name.endsWith(".jpeg",true)||file.name.endsWith(
                        ".webp",true)||file.name.endsWith(".bmp",true)||file.name.endsWith(".jpg",true)
                ){

                    val bitmapOptions = BitmapFactory.Options()

                    bitmapOptions.inJustDecodeBounds = true

                    BitmapFactory.decodeFile(str, bitmapOptions)

                    imgBean.w=bitmapOptions.outWidth
                    imgBean.h=bitmapOptions.outHeight

                    if (bigFile){
                        var size=800
                        if ("avatar"==usage){
                            size=120
                        }
                        // The thumbnail fits within size x size, which is 800 normally and 120 for
                        // avatar uploads; a null path from compressAndSave leaves thumb_size null
                        // rather than 0.
                        val path=BitmapUtils.instance.compressAndSave(str, size, size)
                        imgBean.thumb_path=path
                        imgBean.thumb_size= if (path!=null) File(path).length() else null

                        Logger2.log("缩略图 $size:$path")
                    }
                }

                if ("avatar"==usage){
                    val userProfile= UserProfileHolder.instance.userProfile
                    imgBean.user_id= userProfile?.user_id
                    imgBean.usage ="avatar"
                }
                imgBean.path= str
                imgBean.size= file.length()
                imgBean.name= file.name

                var fileIntentFactory=FileIntentFactory.instance
                // generateThumb runs last, so for media its frame width and height are the w and h
                // the bean carries.
                if (fileIntentFactory.isVideo(str)||fileIntentFactory.isAudio(str)){
                    generateThumb(imgBean)
                }

                imgBeans.add(imgBean)
            }

            return imgBeans
        }




        /**
         * Fills length, then thumb_path, thumb_size, w and h from one frame. Any exception,
         * including BigDecimal rejecting a missing duration, is only logged, so length can already
         * be set when frame extraction fails.
         */
        fun generateThumb(fb:FileBean){
            try {
                val mmr = MediaMetadataRetriever()
                mmr.setDataSource(fb.path)

                // The cache file name is the media name plus .jpg, so clip.mp4 becomes
                // clip.mp4.jpg.
                val filename:String= "${fb.name}.jpg"
                val duration =mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                val durationBigDecimal = BigDecimal(duration)

                // Milliseconds are converted to whole seconds, rounding down: 125900 ms becomes
                // 125.
                val seconds: BigDecimal = durationBigDecimal.divide(BigDecimal(1000), 0, BigDecimal.ROUND_DOWN)

                fb.length=seconds.toString()

                // frameAtTime with no time argument returns a representative frame or null; when
                // it is null, no thumbnail fields are set.
                val bit = mmr.frameAtTime
                if (bit!=null){
                    val thumbPath= BitmapUtils.instance.saveBitmapToCache(filename, bit)
                    fb.thumb_path=thumbPath
                    fb.thumb_size= if (thumbPath!=null) File(thumbPath).length() else null
                    fb.w=bit.width
                    fb.h=bit.height

                    Logger2.log("缩略图 :$thumbPath")
                }
            } catch (e: Exception) {
                Logger2.log("视频资源有问题")
            }
        }
    }



     /**
      * Parses the JSON into a FileBean and returns what FileDownloader.download() yields; the
      * callers in this class run it on Dispatchers.Default and pass null as the callback.
      */
     fun downloadFileBean(json: String,callBack: CallBackFunction?):FileBean{
        val gson = Gson()
        var fb=gson.fromJson(json,FileBean::class.java)

        return FileDownloader(fb,gson,callBack).download()
    }

     /**
      * The callback and usage are stored for the later camera result; the second launch argument
      * is 257 for avatar and null otherwise.
      */
     fun openCamera(type: String?,call: CallBackFunction){

        callBack=call
        usage=type

        CameraActivity.launch(context as Activity,if (type=="avatar") 257 else null)

    }

     /**
      * Gets a local copy, then replies with a result code: 405 when there is no path or intent or
      * the file is empty, and 404 when no app accepts the intent. AMR audio goes to AudioPlayer,
      * video to VideoPlayActivity, and everything else to startActivity.
      */
     fun openFile(json: String,call: CallBackFunction){

        val gson = Gson()


        var fb=gson.fromJson(json,FileBean::class.java)

        CoroutineScope(Dispatchers.Default).launch {

            when{
                // Report files are cached in UserStore under their id. A cached bean whose path
                // still exists is reused; a stale one is downloaded again but not re-cached; a
                // miss is downloaded and stored under the current profile's id.
                fb.usage=="report"->{
                    val uuid=fb.id!!
                    val cached = UserStore.getValueByKey(uuid)
                    if(! TextUtils.isEmpty(cached)){
                        val tmpFb=gson.fromJson(cached,FileBean::class.java)
                        fb=if (! File(tmpFb.path).exists()){
                            downloadFileBean(json, null)
                        }else{
                            tmpFb
                        }

                    }else{
                        fb=downloadFileBean(json,null)
                        UserProfileHolder.instance.userProfile?.let {

                            Logger2.log(UserStore.insertKeyValue(it.id.toInt(),fb.id!!,gson.toJson(fb)).toString())
                        }
                    }
                }

                // A path that already exists locally is used as it is; this empty branch leaves fb
                // unchanged.
                !TextUtils.isEmpty(fb.path) && File(fb.path!!).exists()->{

                }
                else->{
                    // Neither cached nor local, so the file is fetched again from the original
                    // JSON.
                    fb=downloadFileBean(json,null)
                }
            }


            withContext(Dispatchers.Main){
                // Any failure while building the intent, including fb.path!! on a null path,
                // becomes null, and the code below answers that with 405.
                val intent = try {

                    FileIntentFactory.instance.createOpenFileIntent(AppContext.instance.application,fb.path!!)

                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                val bean = BaseJSBean<Any>()

                // Checked after the intent is built, so a download that produced no path sends
                // exactly one 405 reply and stops.
                if (fb?.path==null){
                    bean.code=405
                    bean.message="无法打开该文件"
                    call.onCallBack(gson.toJson(bean))
                    return@withContext
                }
                val path=fb.path!!




                // A zero-length file is treated like one that cannot be opened, for example a
                // download that wrote nothing.
                if (intent == null||File(path).length()==0L){
                    bean.code=405
                    bean.message="无法打开该文件"
                    call.onCallBack(gson.toJson(bean))
                }else if (FileIntentFactory.instance.isAudio(path)){
                    // This branch sends no reply of its own; it passes call to AudioPlayer.play.
                    if (FileIntentFactory.instance.isAmr(path)){
                        AudioPlayer.play(fb,call)
                    }else{
                        try {
                            context.startActivity(intent)
                            bean.data=fb

                            call.onCallBack(gson.toJson(bean))
                        } catch (e: Exception) {
                            e.printStackTrace()

                            bean.code=404
                            bean.message="没有支持的应用，能打开该文件"
                            bean.data=fb

                            call.onCallBack(gson.toJson(bean))
                        }
                    }

                } else if (FileIntentFactory.instance.isVideo(path)){
                    // setPendingFile is called before launch, and the page gets its reply as soon
                    // as launch returns, not when playback ends.
                    VideoPlayActivity.setPendingFile(fb)
                    bean.data=fb

                    VideoPlayActivity.launch(context)


                    call.onCallBack(gson.toJson(bean))
                }
                else{
                    try {
                        context.startActivity(intent)
                        bean.data=fb

                        call.onCallBack(gson.toJson(bean))
                    } catch (e: Exception) {
                        e.printStackTrace()

                        bean.code=404
                        bean.message="没有支持的应用，能打开该文件"
                        bean.data=fb

                        call.onCallBack(gson.toJson(bean))
                    }
                }
            }
        }

    }



     /**
      * Opens the system picker for openable files of any type with multiple selection allowed;
      * callBack stays set until handleFile or handleFiles answers it.
      */
     fun pickFiles(call: CallBackFunction){

        callBack=call

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true) // 允许多选

        (context as Activity).startActivityForResult( intent, REQUEST_FILE)
    }

     /**
      * Reads the usage left by the last openCamera call: "avatar" limits the gallery to images and
      * turns on 1:1 cropping; otherwise all media types are shown, up to maxCount items.
      */
     fun openGallery(call: CallBackFunction, maxCount: Int = 9){

        callBack=call
        val mimeTypes=if (usage=="avatar") PictureMimeType.ofImage() else PictureMimeType.ofAll()

        PictureSelector.create(context as Activity)
            .openGallery(mimeTypes)
            .maxSelectNum(maxCount)// 最大选择数量 int
            .minSelectNum(0)// 最小选择数量 int
            .imageSpanCount(3)// 每行显示个数 int
            .selectionMode(PictureConfig.MULTIPLE)// 多选
            .previewImage(true)// 是否可预览图片 true or false
            .previewVideo(true)// 是否可预览视频 true or false
            .enablePreviewAudio(false) // 是否可播放音频 true or false

            .isCamera(true)// 是否显示拍照按钮 true or false
            .enableCrop(usage=="avatar")// 是否裁剪 true or false
            .withAspectRatio(1, 1)// int 裁剪比例
            .compress(true)// 是否压缩 true or false
            .minimumCompressSize(30)// 小于多少kb的图片不压缩
            .synOrAsy(true)//同步true或异步false 压缩
            .glideOverride(160, 160)// glide 加载宽高
            .isGif(false)// 是否显示gif图片 true or false
            .circleDimmedLayer(false)// 是否圆形裁剪 true or false
            .openClickSound(false)// 是否开启点击声音 true or false

            .previewEggs(true)//预览图片时 是否增强左右滑动图片体验 true or false
            .forResult(REQUEST_PICTURE)
    }


     /**
      * Gets a local copy, then exports it. Images go through insertImage, videos through a
      * MediaStore row holding their DATA path, and other files are copied into Documents on
      * Android Q or later or scanned in place before Q. Each completed path replies with the
      * bean's own JSON, not a BaseJSBean wrapper.
      */
     fun saveFileAs(json: String,call: CallBackFunction) {

        val gson=Gson()
        var fb=gson.fromJson(json,FileBean::class.java)

        CoroutineScope(Dispatchers.Default).launch {


            if (!TextUtils.isEmpty(fb.path) && File(fb.path!!).exists()){

            }else{
                fb=downloadFileBean(json,null)

            }

            val newJson=gson.toJson(fb)
            val path=fb.path

           if(FileIntentFactory.instance.isImage(path)){
               withContext(Dispatchers.Main){
                   MediaStore.Images.Media.insertImage(context.contentResolver, fb.path, fb.name, null)
                   // The broadcast asks the media scanner to index the file at its current path.
                   val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(fb.path!!)))
                   context.sendBroadcast(intent)

                   Toast.makeText(context, "已保存至相册!", Toast.LENGTH_LONG).show()
                   call.onCallBack(newJson)
               }
           } else if (FileIntentFactory.instance.isVideo(path)) {
               withContext(Dispatchers.Main){
                    val contentValues = ContentValues()
                   contentValues.put(MediaStore.Video.Media.DATA, path)
                   context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)

                   val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(fb.path!!)))
                   context.sendBroadcast(intent)

                   Toast.makeText(context, "已保存至相册!", Toast.LENGTH_LONG).show()
                   call.onCallBack(newJson)
               }
           } else{
               val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( MimeTypeMap.getFileExtensionFromUrl(fb.path))
               // The toast shows the file's path unless the Q copy finishes; that happens before Q
               // or when insert returns null.
               var msg=fb.path
               if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                   val values = ContentValues()
                   values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                   values.put(MediaStore.MediaColumns.DISPLAY_NAME, fb.name)
                   // RELATIVE_PATH puts the new entry under Documents; mimeType comes from an
                   // extension lookup and is null for unknown extensions.
                   values.put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOCUMENTS)
                   val uri=context.contentResolver.insert(MediaStore.Files.getContentUri("external"), values)
                   if (uri!=null){
                       context.contentResolver.openOutputStream(uri, "w")?.use { os ->
                           FileInputStream(fb.path!!).use { fis ->
                               val buffer=ByteArray(1024*4)
                               // Copies in 4 KiB chunks until read returns -1; use closes both
                               // streams even if a write throws.
                               var len:Int=fis.read(buffer)
                               while (len!=-1){
                                   os.write(buffer,0,len)
                                   len=fis.read(buffer)
                               }
                               os.flush()
                               msg="已保存至文档!"
                           }
                       }
                   }
               }else{
                   // Before Q the file is only scanned where it already lies; the listener just
                   // logs the outcome.
                   MediaScannerConnection.scanFile(context, arrayOf(fb.path),arrayOf(mimeType),ScanCompletedListener)
               }

               withContext(Dispatchers.Main){
                   Toast.makeText(context, msg, Toast.LENGTH_LONG).show()

                   call.onCallBack(newJson)
               }
           }
        }
    }

     /**
      * A stateless singleton, so every scan shares one listener, which only logs the path and uri.
      */
     object ScanCompletedListener: MediaScannerConnection.OnScanCompletedListener{
        override fun onScanCompleted(path: String?, uri: Uri?) {
            Logger2.log("扫描文件:$path:$uri")
        }
    }

     /**
      * Saves a base64 image sent by the page into the thumbs folder and records the new path on
      * the record that owns it. Missing input replies 404; bad data, a path outside the folder or
      * a failed save replies 405.
      */
     fun saveThumb(json: String,call: CallBackFunction) {

        val gson = Gson()
        val bean=BaseJSBean<Any>()

        if (TextUtils.isEmpty(json)) {
            bean.code=404
            bean.message="file & data 不能为空"
            call.onCallBack(gson.toJson(bean))
            return
        }

        val request = gson.fromJson(json, SaveThumbFileBean::class.java)

        if (request.data == null || request.file == null) {

            bean.code=404
            bean.message="file & data 不能为空"
            call.onCallBack(gson.toJson(bean))
            return
        }


        CoroutineScope(Dispatchers.Default).launch {

            val base64 = request.data!!

            // data must look like a data URL, such as data:image/png;base64,AAAA; everything after
            // the first comma is the payload.
            if (!base64.contains(",")) {
                bean.code=405
                bean.message="file 保存失败"
                withContext(Dispatchers.Main){
                    call.onCallBack(gson.toJson(bean))
                }
                return@launch
            }
            val base64Data = base64.substring(base64.indexOf(",") + 1)


            val thumbsPath = MediaPaths.instance.thumbsPath
            // The name is thumb_id (or id when thumb_id is null) followed directly by the file
            // name with no separator: thumb_id t1 and name a.jpg give <thumbsPath>t1a.jpg.
            val targetPath = thumbsPath + (request.file!!.thumb_id ?: request.file!!.id) + request.file!!.name

            // Rejects names whose .. segments or separators would resolve outside the folder that
            // names are appended into.
            if (!isUnderBase(thumbsPath, targetPath)) {
                bean.code=405
                bean.message="file 保存失败"
                withContext(Dispatchers.Main){
                    call.onCallBack(gson.toJson(bean))
                }
                return@launch
            }

            val path = ImageSaver.instance.saveBase64Image(base64Data, targetPath)


            if (TextUtils.isEmpty(path)){
                bean.code=405
                bean.message="file 保存失败"
                withContext(Dispatchers.Main){
                    call.onCallBack(gson.toJson(bean))
                }
                return@launch
            }

            // Report files are not written to the message or profile tables; the bean is returned
            // with its new path.
            if (request.file!!.usage=="report") {

                // An empty thumb_id means the saved image is the file itself, so path is set;
                // otherwise it becomes the thumbnail.
                if (TextUtils.isEmpty(request.file!!.thumb_id)) {
                    request.file!!.path=path
                }else{
                    request.file!!.thumb_path=path
                }
                withContext(Dispatchers.Main){
                    bean.data=request.file
                    call.onCallBack(gson.toJson(bean))
                }
                return@launch
            }


            // The page is answered once: by the message, else by the avatar, else with 405.
            var answered = false
            if (request.file!!.message_id!=null) {

                // The stored body is decoded, patched with the new path and re-encoded before
                // updateMessageBody writes it back.
                val messageBean = MessageDBManager.getMessageBean(request.file!!.message_id!!.toLong())

                if (messageBean != null) {
                    val fileMessageBean = FileMessageCodec.parseFileBean(messageBean.body!!)

                    if (TextUtils.isEmpty(request.file!!.thumb_id)) {
                        fileMessageBean.path= path
                    }else{
                        fileMessageBean.thumb_path=path
                    }

                    MessageDBManager.updateMessageBody(request.file!!.message_id!!, FileMessageCodec.toElement(fileMessageBean).k())

                    withContext(Dispatchers.Main){
                        bean.data=fileMessageBean
                        call.onCallBack(gson.toJson(bean))
                    }
                    answered = true
                }
            }

            // The avatar is still updated when the message branch has already replied; only the
            // second reply is suppressed. evictProfile runs whenever user_id is set, whether or
            // not the profile was found.
            if (request.file!!.user_id!=null) {
                val profile = UserStore.getProfileById(request.file!!.user_id!!.toInt())

                if (profile != null) {
                    if (TextUtils.isEmpty(request.file!!.thumb_id)) {
                        profile.avatar?.path =path
                    }else{
                        profile.avatar?.thumb_path=path
                    }

                    UserStore.updateAvatar(request.file!!.user_id!!.toLong(), gson.toJson(profile.avatar))

                    if (!answered) withContext(Dispatchers.Main){
                        bean.data=profile.avatar
                        call.onCallBack(gson.toJson(bean))
                    }
                    answered = true
                }

                UserStore.evictProfile(request.file!!.user_id!!.toString())
            }
            if (!answered) withContext(Dispatchers.Main){
                bean.code=405
                bean.message="file 保存失败"
                call.onCallBack(gson.toJson(bean))
            }
        }
    }


    /**
     * Appending _ and taking the parent gives the directory a name appended to base lands in:
     * /a/thumbs/ gives /a/thumbs, and /a/thumbs gives /a. Both paths are resolved canonically, so
     * .. segments are followed, and any IO error counts as outside.
     */
    private fun isUnderBase(base: String, target: String): Boolean {
        return try {
            val baseDir = File(base + "_").canonicalFile.parentFile ?: return false
            // The trailing separator stops /a/thumbs2/x from matching base /a/thumbs; a root base
            // already ends with one.
            val prefix = if (baseDir.path.endsWith(File.separator)) baseDir.path else baseDir.path + File.separator
            File(target).canonicalPath.startsWith(prefix)
        } catch (e: Exception) {
            false
        }
    }

     fun onXmppServiceBound(xmppService: XMPPService) {

    }


}
