/*
 * Tests the WeChat share utility on its own: a dynamic proxy stands in for IWXAPI and records
 * every request passed to sendReq. One test calls each share method once and checks the recorded
 * request's transaction prefix, scene and media content, and that the SDK's checkArgs accepts it.
 * The other passes invalid arguments, expects the exact exception class for each and requires that
 * nothing was sent. AppDriver is used to settle and to wait for the network image share, whose
 * request arrives only after the call returns.
 */
package com.veldato.xiuwen.interaction;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.veldato.module.common.utils.WechartShareUtil;
import com.veldato.xiuwen.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** 微信分享工具作为库：每种分享构造的请求交给 IWXAPI；非法参数以它声明的异常拒绝。 */
@RunWith(RobolectricTestRunner.class)
public class WechartShareUtilTest {
    /**
     * The utility's own scene constants; last checks that they reach the request as the SDK's
     * timeline and session scenes.
     */
    private static final int MOMENTS = WechartShareUtil.SHARE_PATH_WX_SCENETIMELINE;
    private static final int FRIENDS = WechartShareUtil.SHARE_PATH_WX_SCENESESSION;
    private final WechartShareUtil util = WechartShareUtil.getInstance();
    /**
     * A copy-on-write list, so the test thread's size reads also see requests added from another
     * thread during the network share.
     */
    private final List<BaseReq> sent = new CopyOnWriteArrayList<>();
    private IWXAPI api;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        // 记录交给 IWXAPI 的请求（微信应用的一方）
        api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("sendReq")) {
                    sent.add((BaseReq) args[0]);
                }
                // Boolean methods answer true so sendReq reports success; any other method gets
                // null.
                return method.getReturnType() == boolean.class ? true : null;
            }
        });
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void eachShareBuildsItsRequestForTheApi() throws Exception {
        WechartShareUtil.bitmapOption option = new WechartShareUtil.bitmapOption();
        util.shareTextMessageByWeChart("县城新貌", MOMENTS, api);
        SendMessageToWX.Req text = last("text", SendMessageToWX.Req.WXSceneTimeline);
        assertEquals("县城新貌", ((WXTextObject) text.message.mediaObject).text);

        // Under the default option a 300×200 image gives a thumbnail decoded as 150×150.
        util.shareImageByBinary(bitmap(300, 200), FRIENDS, option, api);
        SendMessageToWX.Req image = last("img", SendMessageToWX.Req.WXSceneSession);
        assertTrue(((WXImageObject) image.message.mediaObject).imageData.length > 0);
        Bitmap thumb = BitmapFactory.decodeByteArray(image.message.thumbData, 0, image.message.thumbData.length);
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());

        // A real PNG is written to a temporary file so the path share has an existing file, and
        // its path must reach the request unchanged.
        File file = File.createTempFile("share", ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap(200, 200).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        util.shareImageByFilePath(file.getPath(), MOMENTS, option, api);
        assertEquals(file.getPath(), ((WXImageObject) last("img", SendMessageToWX.Req.WXSceneTimeline).message.mediaObject).imagePath);

        String url = "http://app.example/static/img/share.png";
        // Counting before the call lets the wait end once any new request arrives from the
        // asynchronous network share.
        int before = sent.size();
        util.shareImageByNetWork(url, FRIENDS, option, api);
        assertTrue(driver.await(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return sent.size() > before;
            }
        }));
        // the downloaded image itself goes out: a web address is no local path
        WXImageObject fetched = (WXImageObject) last("img", SendMessageToWX.Req.WXSceneSession).message.mediaObject;
        assertNull(fetched.imagePath);
        assertTrue(fetched.imageData.length > 0);

        // An empty title and a null description fall back to the utility's placeholder texts.
        util.shareMusicByNetWork("https://app.example/a.mp3", bitmap(100, 100), "", null, MOMENTS, option, api);
        SendMessageToWX.Req music = last("music", SendMessageToWX.Req.WXSceneTimeline);
        assertEquals("https://app.example/a.mp3", ((WXMusicObject) music.message.mediaObject).musicUrl);
        assertEquals("歌曲名未知", music.message.title);
        assertEquals("描述内容未知", music.message.description);

        // An empty video title leaves the request's title null, while the description passes
        // through.
        util.shareVideoByNetWork("http://app.example/static/video/v1.mp4", bitmap(100, 100), "", "航拍", FRIENDS, api);
        SendMessageToWX.Req video = last("video", SendMessageToWX.Req.WXSceneSession);
        assertEquals("http://app.example/static/video/v1.mp4", ((WXVideoObject) video.message.mediaObject).videoUrl);
        assertNull(video.message.title);
        assertEquals("航拍", video.message.description);

        util.shareWebpageByNetWork("http://app.example/static/page/share", bitmap(100, 100), "标题", "", MOMENTS, api);
        SendMessageToWX.Req page = last("webpage", SendMessageToWX.Req.WXSceneTimeline);
        assertEquals("http://app.example/static/page/share", ((WXWebpageObject) page.message.mediaObject).webpageUrl);
        assertEquals("标题", page.message.title);

        util.shareAppInnerNoLocationfile("应用", "数据", "id=1", FRIENDS, api);
        SendMessageToWX.Req app = last("appdata", SendMessageToWX.Req.WXSceneSession);
        assertEquals("id=1", ((WXAppExtendObject) app.message.mediaObject).extInfo);
        // Eight share calls produced eight requests, so no call sent twice.
        assertEquals(8, sent.size());
    }

    @Test
    public void invalidSharesAreRefusedWithTheNamedExceptions() throws Exception {
        final WechartShareUtil.bitmapOption option = new WechartShareUtil.bitmapOption();
        // The temporary directory itself is reused as a path that exists but is not a file.
        final File dir = File.createTempFile("share", "").getParentFile();
        // Refused in turn: empty text, a null api, a null bitmap, a missing file, a directory, a
        // non-http image address, an address with no scheme, an empty video address, a file page
        // address and a null api again.
        refused(IllegalArgumentException.class, new Runnable() {
            public void run() { util.shareTextMessageByWeChart("", MOMENTS, api); }
        });
        refused(NullPointerException.class, new Runnable() {
            public void run() { util.shareTextMessageByWeChart("文字", MOMENTS, null); }
        });
        refused(IllegalArgumentException.class, new Runnable() {
            public void run() { util.shareImageByBinary(null, MOMENTS, option, api); }
        });
        refused(IllegalArgumentException.class, new Runnable() {
            public void run() { util.shareImageByFilePath(new File(dir, "none.png").getPath(), MOMENTS, option, api); }
        });
        refused(IllegalArgumentException.class, new Runnable() {
            public void run() { util.shareImageByFilePath(dir.getPath(), MOMENTS, option, api); }
        });
        refused(IllegalArgumentException.class, new Runnable() {
            public void run() { util.shareImageByNetWork("ftp://app.example/a.png", MOMENTS, option, api); }
        });
        refused(IllegalArgumentException.class, new Runnable() {
            public void run() { util.shareMusicByNetWork("app.example/a.mp3", bitmap(10, 10), "t", "d", MOMENTS, option, api); }
        });
        refused(IllegalArgumentException.class, new Runnable() {
            public void run() { util.shareVideoByNetWork("", bitmap(10, 10), "t", "d", MOMENTS, api); }
        });
        refused(IllegalArgumentException.class, new Runnable() {
            public void run() { util.shareWebpageByNetWork("file:///a.html", bitmap(10, 10), "t", "d", MOMENTS, api); }
        });
        refused(NullPointerException.class, new Runnable() {
            public void run() { util.shareAppInnerNoLocationfile("t", "d", "e", MOMENTS, null); }
        });
        // Settling first means a request sent late by asynchronous work would still be counted.
        driver.settle();
        assertEquals(0, sent.size());
    }

    private SendMessageToWX.Req last(String type, int scene) {
        // Checks only the most recent request: its transaction must be the type word followed by
        // digits.
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(sent.size() - 1);
        assertTrue(req.transaction, req.transaction.matches(type + "\\d+"));
        assertEquals(scene, req.scene);
        assertTrue(req.checkArgs());
        return req;
    }

    private static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        return bitmap;
    }

    private static void refused(Class<? extends Exception> expected, Runnable share) {
        // Only RuntimeException is caught and its class must match exactly, so a subclass fails.
        // The AssertionError from fail is an Error and passes straight through the catch.
        try {
            share.run();
            fail("没有拒绝，期望 " + expected.getSimpleName());
        } catch (RuntimeException e) {
            assertEquals(expected, e.getClass());
        }
    }
}
