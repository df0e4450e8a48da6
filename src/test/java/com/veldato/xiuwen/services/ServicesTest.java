/*
 * Tests the services tab inside MainActivity, the LocationListener city rule, and the two web-page
 * activities. The services tab lists server services with loaded icons and starts a location
 * client. The test then feeds fixes straight to the tab's listener, and each fix drives a weather
 * request whose answer fills the header. The rule test runs a table of province, district and
 * error code through a new LocationListener. It checks Constant.CITYID and the AMapLocation posted
 * on EventBus, caught by the Seen subscriber. The page test opens each web activity, checks the
 * loaded URL, and answers the scanner request that JsApi starts. Every test uses a fresh
 * AppDriver, which tearDown closes.
 */
package com.veldato.xiuwen.services;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.LoginActivity;
import com.veldato.module.common.activity.WebViewActivity;
import com.veldato.module.common.utils.JsApi;
import com.veldato.xiuwen.AppDriver;
import com.veldato.xiuwen.Listener.LocationListener;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.ConveniceServiceDetailActivity;
import com.veldato.xiuwen.activity.MainActivity;
import com.veldato.xiuwen.fragment.ConveniceServiceFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import wendu.dsbridge.DWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Services tab with its weather header, the location rule, and the web pages with the scanner. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Created new before each test and closed after it.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void servicesTabListsServicesOpensThemAndShowsTheWeatherOfTheFix() throws Exception {
        MainActivity main = driver.open(MainActivity.class);
        main.findViewById(R.id.servicelayout).performClick();
        driver.settle();
        // Keeps the last ConveniceServiceFragment attached; if none is attached, tab stays null
        // and the next use fails.
        ConveniceServiceFragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConveniceServiceFragment) tab = (ConveniceServiceFragment) f;
        }
        View view = tab.getView();
        assertEquals("便民服务", text(view, R.id.title));
        String texts = AppDriver.texts(view);
        assertTrue(texts, texts.contains("便民服务\n社保查询\n公积金查询\n违章查询\n活动\n摄影大赛\n志愿者招募\n"));
        View item = itemOf(view, "社保查询");
        Drawable icon = ((ImageView) item.findViewById(R.id.iconService)).getDrawable();
        // loaded from the server: neither the placeholder colour nor the error image
        assertTrue("icon " + icon, icon instanceof BitmapDrawable && shadowOf(icon).getCreatedFromResId() == -1);
        assertTrue(tab.mLocationClient.isStarted());

        // the device's part: a fix in 花溪区
        tab.mLocationListener.onLocationChanged(fix("贵州省", "花溪区", 0));
        assertTrue(driver.await(() -> "良".equals(text(view, R.id.weatherPollution))
                && "14℃~22℃".equals(text(view, R.id.temperatureRange)) && "19".equals(text(view, R.id.currentTemperature))));
        assertEquals("多云", text(view, R.id.weatherDescribe));
        assertEquals("80", text(view, R.id.weatherPollutionIndex));
        assertEquals(R.drawable.w1, shadowOf(view.findViewById(R.id.iconWeather).getBackground()).getCreatedFromResId());
        // a failed fix asks for 2998
        tab.mLocationListener.onLocationChanged(fix("", "", 12));
        assertTrue(driver.await(() -> "优".equals(text(view, R.id.weatherPollution))
                && "16℃~25℃".equals(text(view, R.id.temperatureRange)) && "晴".equals(text(view, R.id.weatherDescribe))));
        // 乌当区 answers no forecast days and no current conditions: only the air quality changes
        tab.mLocationListener.onLocationChanged(fix("贵州省", "乌当区", 0));
        // Only the pollution index changes with this answer; settle then lets any late work run
        // before the other fields are checked as unchanged.
        assertTrue(driver.await(() -> "55".equals(text(view, R.id.weatherPollutionIndex))));
        driver.settle();
        driver.assertNoCrash();
        assertEquals("16℃~25℃", text(view, R.id.temperatureRange));
        assertEquals("晴", text(view, R.id.weatherDescribe));

        itemOf(view, "社保查询").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConveniceServiceDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("社保查询", next.getStringExtra("title"));
        // 社保查询 opens without a user and passes no token.
        assertEquals("http://app.example/static/page/svc1", next.getStringExtra("url"));
        // 公积金查询 needs a user
        itemOf(view, "公积金查询").performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        driver.signIn("13800000000", "12345678");
        itemOf(view, "公积金查询").performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConveniceServiceDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://app.example/static/page/svc2", next.getStringExtra("url"));
        // With a user, the detail screen gets the token in its own "token" extra.
        assertEquals(Constant.usertoken, next.getStringExtra("token"));
        assertTrue(!Constant.usertoken.isEmpty());
    }

    @Test
    public void locationRuleGivesTheDistrictIdInGuizhou2ForBeijingAnd2998ElsewhereThenPostsTheFix() {
        // Each row holds province, district, error code and the expected CITYID; a Guizhou
        // district missing from the table gives "", and error 12 gives "2998" even in a known
        // district.
        Object[][] cases = {{"贵州省", "观山湖区", 0, "2998"}, {"贵州省", "花溪区", 0, "2987"}, {"贵州省", "遵义市", 0, "3000"},
                {"贵州省", "西秀区", 0, "3016"}, {"贵州省", "播州区", 0, "3003"},
                {"贵州省", "不在表中区", 0, ""}, {"北京市", "朝阳区", 0, "2"}, {"四川省", "武侯区", 0, "2998"},
                {"贵州省", "花溪区", 12, "2998"}};
        Seen seen = new Seen();
        EventBus.getDefault().register(seen);
        try {
            for (Object[] c : cases) {
                // A fresh value before each case, so a CITYID left over from the case before
                // cannot pass.
                Constant.CITYID = "before";
                AMapLocation fix = fix((String) c[0], (String) c[1], (Integer) c[2]);
                new LocationListener().onLocationChanged(fix);
                assertEquals(c[1] + " " + c[2], c[3], Constant.CITYID);
                // Compared by identity: the listener posts the same fix object it received.
                assertTrue(seen.fix == fix);
                // Seen copies CITYID when the event arrives, so this proves CITYID is set before
                // the post.
                assertEquals(c[3], seen.cityId);
            }
        } finally {
            // Unregistering in finally keeps the default bus from holding this subscriber after
            // the test, even when an assertion fails.
            EventBus.getDefault().unregister(seen);
        }
    }

    public static class Seen {
        AMapLocation fix;
        String cityId;

        @Subscribe
        public void on(AMapLocation fix) {
            this.fix = fix;
            cityId = Constant.CITYID;
        }
    }

    @Test
    public void webPagesLoadTheirUrlAndHandTheScanResultToThePage() {
        // Both web activities are run through the same checks.
        Class<?>[] pages = {WebViewActivity.class, ConveniceServiceDetailActivity.class};
        for (Class<?> page : pages) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), page)
                    .putExtra("title", "社保查询").putExtra("url", "http://app.example/static/page/svc1");
            @SuppressWarnings("unchecked")
            Activity activity = driver.open((Class<Activity>) page, intent);
            assertEquals("社保查询", text(activity.getWindow().getDecorView(), R.id.title));
            DWebView web = activity.findViewById(R.id.webView);
            ShadowWebView shadowWeb = shadowOf(web);
            assertEquals("http://app.example/static/page/svc1", shadowWeb.getLastLoadedUrl());
            JsApi api = (JsApi) shadowWeb.getJavascriptInterface("_dsbridge");
            assertNotNull(api);

            // the page asks for a scan; the scanner (the device's part) answers request 1
            ShadowActivity shadow = shadowOf(activity);
            // The page's scan call starts the scanner for a result, with action JsApi.ACTION_SCAN
            // and request code 1.
            api.scan(null);
            driver.settle();
            ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
            assertEquals(JsApi.ACTION_SCAN, scan.intent.getAction());
            assertEquals(1, scan.requestCode);
            // result_type 1 with a result_string counts as a success, and the string reaches the
            // page as nativeScanFinished("QR-42").
            shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result_type", 1).putExtra("result_string", "QR-42"));
            driver.settle();
            assertEquals("nativeScanFinished(\"QR-42\")", shadowWeb.getLastEvaluatedJavascript());
            // Clears earlier toasts, so the assertion below sees only the one from the failed
            // scan.
            ShadowToast.reset();
            api.scan(null);
            driver.settle();
            // result_type 2 counts as a failure and shows a toast instead of calling the page.
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("result_type", 2));
            driver.settle();
            assertEquals(page.getSimpleName(), "解析二维码失败", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Builds a fix from provider "gps"; for 北京市 the city is "北京", otherwise the city repeats the
     * district.
     */
    private static AMapLocation fix(String province, String district, int error) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(error);
        fix.setProvince(province);
        fix.setCity(province.equals("北京市") ? "北京" : district);
        fix.setDistrict(district);
        return fix;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The grid cell of the service with this name. */
    private static View itemOf(View root, String name) {
        List<View> found = new ArrayList<>();
        // findViewsWithText takes an ArrayList, hence the cast.
        root.findViewsWithText((ArrayList<View>) found, name, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // Only a match on serviceName counts, so other views with the same text, such as a
            // title, are skipped; the cell is the name's parent.
            if (v.getId() == R.id.serviceName) return (View) v.getParent();
        }
        throw new AssertionError("no service " + name);
    }
}
