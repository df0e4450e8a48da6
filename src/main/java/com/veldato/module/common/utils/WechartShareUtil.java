/*
 * Builds share requests for text, images, music, video, web pages and app-extension data, and
 * hands each one to the caller's IWXAPI through sendReq. Every public share method follows the
 * same path. It validates its input and rejects a null IWXAPI, then wraps the payload in a media
 * object inside a WXMediaMessage. Where an image is given, it attaches a JPEG thumbnail from
 * bmpToByteArray. Finally it fills a SendMessageToWX.Req with a timestamped transaction from
 * buildTransaction and a scene chosen from sendWay. The class keeps no per-call state; one
 * instance is reached through getInstance, and bitmapOption carries the thumbnail size that the
 * image methods scale to.
 */
package com.veldato.module.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;

/**
 * 微信分享工具类
 */
public class WechartShareUtil {
    /**
     * Retained only in source, so it marks sendWay parameters for readers and tools and leaves
     * nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface WXSendWay {
    }

    // 分享微信朋友圈
    public static final int SHARE_PATH_WX_SCENETIMELINE = 0;
    // 分享给微信朋友
    public static final int SHARE_PATH_WX_SCENESESSION = 1;

    /**
     * Private so that the holder's instance is the only one that exists.
     */
    private WechartShareUtil() {

    }

    /**
     * The holder class is loaded only on the first getInstance call, so the instance is created
     * then, and JVM class initialization ensures it is created once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static WechartShareUtil wechartShareUtil = new WechartShareUtil();
    }

    /**
     * 获取单实例
     *
     * @return One Single Object
     */
    public static WechartShareUtil getInstance() {
        return InstanceHolder.wechartShareUtil;
    }

    /**
     * 分享 text 到微信
     *
     * @param message 发送的消息
     * @param sendWay 发送的途径
     * @param msgApi  IWXAPI
     */
    public void shareTextMessageByWeChart(String message, @WXSendWay int sendWay,
                                          IWXAPI msgApi) throws IllegalArgumentException, NullPointerException {
        // The message is checked before the IWXAPI, so when both arguments are bad the
        // IllegalArgumentException is the one thrown.
        if (message == null || message.length() == 0) {
            throw new IllegalArgumentException("messge=null, 微信文本分享的内容不可以为空");
        }
        if (null == msgApi) {
            throw new NullPointerException("IWXAPI=null 非法空指针");
        }

        WXTextObject textObject = new WXTextObject();
        textObject.text = message;

        // 文本同时作为 description
        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = textObject;
        mediaMessage.description = message;

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        // The transaction is the type prefix followed by the current millisecond count, built by
        // buildTransaction.
        request.transaction = buildTransaction("text");
        request.message = mediaMessage;
        // Any sendWay other than SHARE_PATH_WX_SCENETIMELINE goes to the session scene: 1 does,
        // and so would an out-of-range value such as 5. The other share methods choose the scene
        // the same way.
        request.scene = (sendWay == SHARE_PATH_WX_SCENETIMELINE ?
                SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

        // 调用api接口发送数据到微信
        msgApi.sendReq(request);
    }

    /**
     * 分享图片到微信，本地字节图片数组
     *
     * @param bitmap   bitmap
     * @param sendWay  发送方式
     * @param msgApi   IWXAPI
     * @param option   缩略图宽高
     */
    public void shareImageByBinary(Bitmap bitmap, @WXSendWay int sendWay, bitmapOption option, IWXAPI msgApi) {
        // A bitmap with a byte count of zero is rejected just like a null one.
        if (null == bitmap || 0 == bitmap.getByteCount()) {
            throw new IllegalArgumentException("bmp=null, 微信分享的图片内容不可为空");
        }
        if (null == msgApi) {
            throw new NullPointerException("IWXAPI=null 非法空指针");
        }

        WXImageObject imageObject = new WXImageObject(bitmap);

        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = imageObject;

        // Scales to the bitmapOption size, 150x150 by default, without keeping the aspect ratio.
        // bmpToByteArray then crops the top-left square of the smaller side: with the default both
        // sides stay 150, while an option of 200x100 yields a 100x100 thumbnail.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, option.getBitmapWidth(),
                option.getBitmapHeight(), true);
        // The caller's bitmap is recycled, so the caller must not draw or reuse it after this call.
        // A bitmap already of the thumbnail size may come back as the thumbnail itself, which
        // bmpToByteArray recycles once it is drawn.
        if (thumbBmp != bitmap) {
            bitmap.recycle();
        }

        // needRecycle is true, so thumbBmp is recycled inside bmpToByteArray once it has been
        // drawn.
        mediaMessage.thumbData = bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.transaction = buildTransaction("img");
        request.message = mediaMessage;
        request.scene = (sendWay == SHARE_PATH_WX_SCENETIMELINE ?
                SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

        msgApi.sendReq(request);
    }

    /**
     * 分享图片到微信，本地图片路径
     *
     * @param imagePath 待分享图片
     * @param option    缩略图宽高
     * @param sendWay   发送方式
     * @param msgApi    IWXAPI
     */
    public void shareImageByFilePath(String imagePath, @WXSendWay int sendWay, bitmapOption option, IWXAPI msgApi) {
        // A null imagePath makes the File constructor throw NullPointerException before either
        // check below runs.
        File file = new File(imagePath);
        if (!file.exists() || file.isDirectory()) {
            throw new IllegalArgumentException("imagPath, 微信分享的图片路径不存在");
        }
        if (null == msgApi) {
            throw new NullPointerException("IWXAPI=null 非法空指针");
        }

        WXImageObject imageObject = new WXImageObject();
        // The full image is referenced by its path, while the thumbnail is built from a decoded
        // copy of the same file.
        imageObject.setImagePath(imagePath);

        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = imageObject;

        // A file that exists but is not a decodable image gives null here, and the scaling call
        // below then throws.
        Bitmap bmp = BitmapFactory.decodeFile(imagePath);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, option.getBitmapWidth(),
                option.getBitmapHeight(), true);

        mediaMessage.thumbData = bmpToByteArray(thumbBmp, true);
        // 切记回收
        bmp.recycle();

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.transaction = buildTransaction("img");
        request.message = mediaMessage;
        request.scene = (sendWay == SHARE_PATH_WX_SCENETIMELINE ?
                SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

        msgApi.sendReq(request);
    }

    /**
     * 分享图片到微信，网络流程
     *
     * @param networkImageUrl 网络图片地址
     * @param sendWay         发送方式
     * @param option          缩略图宽高
     * @param msgApi          IWXAPI
     */
    public void shareImageByNetWork(final String networkImageUrl, @WXSendWay final int sendWay,
                                    final bitmapOption option, final IWXAPI msgApi) {
        if (TextUtils.isEmpty(networkImageUrl)
                || !(networkImageUrl.startsWith("http://") || networkImageUrl.startsWith("https://"))) {
            throw new IllegalArgumentException("非法的网络图片路径");
        }
        if (null == msgApi) {
            throw new NullPointerException("IWXAPI=null 非法空指针");
        }

        // 调用网络数据的时候，必须在子线程调用，否则报错
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The method returns before the download finishes. Any failure in here is only
                // printed, with no error or callback reaching the caller. This includes a stream
                // that is not an image: bmp is then null, and a later step throws.
                try {
                    URL imageUrl = new URL(networkImageUrl);
                    Bitmap bmp = BitmapFactory.decodeStream(imageUrl.openStream());
                    // 发送下载到的图片本身：imagePath 只能是本机文件
                    WXImageObject imageObject = new WXImageObject(bmp);

                    WXMediaMessage mediaMessage = new WXMediaMessage();
                    mediaMessage.mediaObject = imageObject;

                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, option.getBitmapWidth(),
                            option.getBitmapHeight(), true);
                    // 已是缩略图大小时 thumbBmp 可能就是 bmp，由 bmpToByteArray 画完后回收
                    if (thumbBmp != bmp) {
                        bmp.recycle();
                    }

                    mediaMessage.thumbData = bmpToByteArray(thumbBmp, true);

                    SendMessageToWX.Req request = new SendMessageToWX.Req();
                    request.transaction = buildTransaction("img");
                    request.message = mediaMessage;
                    request.scene = (sendWay == SHARE_PATH_WX_SCENETIMELINE ?
                            SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

                    msgApi.sendReq(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 分享 音乐
     *
     * @param musicUrl    音乐网址
     * @param bmp
     * @param title       标题
     * @param description 描述
     * @param sendWay     发送方式
     * @param option
     * @param msgApi
     */
    public void shareMusicByNetWork(String musicUrl, Bitmap bmp, String title, String description, @WXSendWay int sendWay,
                                    bitmapOption option, IWXAPI msgApi) {
        // bmp and its size are used as given, with no scaling to a thumbnail size before
        // bmpToByteArray.
        if (TextUtils.isEmpty(musicUrl) ||
                !(musicUrl.startsWith("http://") || musicUrl.startsWith("https://"))) {
            throw new IllegalArgumentException("非法的网络资源路径");
        }
        if (TextUtils.isEmpty(title)) {
            // A blank title or description gets placeholder text instead of being rejected.
            title = "歌曲名未知";
        }
        if (TextUtils.isEmpty(description)) {
            description = "描述内容未知";
        }
        if (null == msgApi) {
            throw new NullPointerException("IWXAPI=null 非法空指针");
        }

        WXMusicObject musicObject = new WXMusicObject();
        musicObject.musicUrl = musicUrl;

        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = musicObject;
        mediaMessage.title = title;
        mediaMessage.description = description;
        // bmp must be non-null, because bmpToByteArray reads its size at once. It is also recycled
        // there, so the caller's bitmap cannot be used after this call.
        mediaMessage.thumbData = bmpToByteArray(bmp, true);

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.transaction = buildTransaction("music");
        request.message = mediaMessage;
        request.scene = (sendWay == SHARE_PATH_WX_SCENETIMELINE ?
                SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

        msgApi.sendReq(request);
    }

    /**
     * 分享视频
     *
     * @param videoUrl    视频地址
     * @param bmp
     * @param title       标题
     * @param description 描述
     * @param sendWay     分享方式
     * @param msgApi
     */
    public void shareVideoByNetWork(String videoUrl, Bitmap bmp, String title, String description, @WXSendWay int sendWay, IWXAPI msgApi) {
        if (TextUtils.isEmpty(videoUrl) ||
                !(videoUrl.startsWith("http://") || videoUrl.startsWith("https://"))) {
            throw new IllegalArgumentException("非法的网络资源路径");
        }
        if (null == msgApi) {
            throw new NullPointerException("IWXAPI=null 非法空指针");
        }

        WXVideoObject videoObject = new WXVideoObject();
        videoObject.videoUrl = videoUrl;

        WXMediaMessage mediaMessage = new WXMediaMessage(videoObject);
        // Unlike the music share, a blank title or description is left unset rather than replaced
        // with placeholder text.
        if (!TextUtils.isEmpty(title)) {
            mediaMessage.title = title;
        }
        if (!TextUtils.isEmpty(description)) {
            mediaMessage.description = description;
        }

        // No scaling happens here: the thumbnail is the top-left square of bmp at full size, so an
        // 800x600 bitmap yields a 600x600 JPEG. bmp is recycled afterwards.
        mediaMessage.thumbData = bmpToByteArray(bmp, true);

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.transaction = buildTransaction("video");
        request.message = mediaMessage;
        request.scene = (sendWay == SHARE_PATH_WX_SCENETIMELINE ?
                SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

        msgApi.sendReq(request);
    }

    /**
     * 分享网页
     *
     * @param webpageUrl  网页网址
     * @param bmp
     * @param title       标题
     * @param description 描述
     * @param sendWay     发送方式
     * @param msgApi
     */
    public void shareWebpageByNetWork(String webpageUrl, Bitmap bmp, String title, String description, @WXSendWay int sendWay, IWXAPI msgApi) {
        if (TextUtils.isEmpty(webpageUrl) ||
                !(webpageUrl.startsWith("http://") || webpageUrl.startsWith("https://"))) {
            throw new IllegalArgumentException("非法的网络资源路径");
        }
        if (null == msgApi) {
            throw new NullPointerException("IWXAPI=null 非法空指针");
        }

        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = webpageUrl;

        WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);
        if (!TextUtils.isEmpty(title)) {
            mediaMessage.title = title;
        }
        if (!TextUtils.isEmpty(description)) {
            mediaMessage.description = description;
        }

        // As with video, the thumbnail is the unscaled top-left square of bmp, and bmp is recycled
        // once it is drawn.
        mediaMessage.thumbData = bmpToByteArray(bmp, true);

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.transaction = buildTransaction("webpage");
        request.message = mediaMessage;
        request.scene = (sendWay == SHARE_PATH_WX_SCENETIMELINE ?
                SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

        msgApi.sendReq(request);
    }

    /**
     * 分享 自定义类型的非本地文件
     *
     * @param title
     * @param description 描述
     * @param extInfo
     * @param sendWay     分享的方式
     * @param msgApi
     */
    public void shareAppInnerNoLocationfile(String title, String description, String extInfo, @WXSendWay int sendWay,
                                            IWXAPI msgApi) {
        // Only the IWXAPI is checked. title, description and extInfo pass through as given, and no
        // thumbnail is attached.
        if (null == msgApi) {
            throw new NullPointerException("IWXAPI=null 非法空指针");
        }

        WXAppExtendObject appExtendObject = new WXAppExtendObject();
        appExtendObject.extInfo = extInfo;

        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.title = title;
        mediaMessage.description = description;
        mediaMessage.mediaObject = appExtendObject;

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.transaction = buildTransaction("appdata");
        request.message = mediaMessage;
        request.scene = (sendWay == SHARE_PATH_WX_SCENETIMELINE ?
                SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);

        msgApi.sendReq(request);
    }

    /**
     * 创建 分享请求 唯一标识
     *
     * @param type 分享类型
     * @return 分享的单一标识
     */
    private String buildTransaction(final String type) {
        // A null type gives just the millisecond count; otherwise the type becomes the prefix, as
        // in "webpage" followed by the digits.
        return ((type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis());
    }

    /**
     * 将 Bitmap 左上角裁剪为正方形，然后转换成 JPEG byte[]
     *
     * @param bmp         原始 Bitmap
     * @param needRecycle 已经使用够的 bitmap 是否需要回收
     * @return 转换以后的 byte[]
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        int width;
        int height;
        // The square's side is the smaller dimension: for 200x100 both values become 100, and for
        // 100x300 both become 100.
        if (bmp.getHeight() > bmp.getWidth()) {
            width = bmp.getWidth();
            height = bmp.getWidth();
        } else {
            width = bmp.getHeight();
            height = bmp.getHeight();
        }

        // RGB_565 stores no alpha, and JPEG keeps none either, so the format fits the output that
        // follows.
        Bitmap squareBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(squareBitmap);

        while (true) {
            // Identical source and destination rectangles copy the top-left square pixel for
            // pixel, without scaling.
            canvas.drawBitmap(bmp, new Rect(0, 0, width, height), new Rect(0, 0, width, height), null);
            if (needRecycle) {
                // After this recycle the source bitmap must not be drawn again, whether here or by
                // the caller.
                bmp.recycle();
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting, so a large square source produces a
            // correspondingly large thumbnail byte array.
            squareBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            squareBitmap.recycle();

            // The bytes are taken before close. Closing a ByteArrayOutputStream has no effect,
            // according to its documentation, so the method returns from inside the try on the
            // first pass.
            byte[] bytes = output.toByteArray();
            try {
                output.close();
                return bytes;
            } catch (Exception e) {
                width = bmp.getHeight();
                height = bmp.getHeight();
            }
        }
    }

    /**
     * 设置分享图片的压缩后的宽高
     */
    public static class bitmapOption {
        /**
         * The size defaults to 150x150. The setters accept any int, but createScaledBitmap throws
         * IllegalArgumentException when the width or height is zero or less.
         */
        private int bitmapWidth = 150;
        private int bitmapHeight = 150;

        public int getBitmapWidth() {
            return bitmapWidth;
        }

        public void setBitmapWidth(int bitmapWidth) {
            this.bitmapWidth = bitmapWidth;
        }

        public int getBitmapHeight() {
            return bitmapHeight;
        }

        public void setBitmapHeight(int bitmapHeight) {
            this.bitmapHeight = bitmapHeight;
        }
    }
}
