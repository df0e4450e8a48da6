// Stand-in for DSBridge's DWebView: a WebView that exposes Java objects to the page
// (as window._dsbridge, or window.<namespace>) and calls the page's JavaScript functions.
package wendu.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONArray;

import java.util.Arrays;

public class DWebView extends WebView {

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    // 对象中带 @JavascriptInterface 的方法可被页面调用
    public void addJavascriptObject(Object object, String namespace) {
        addJavascriptInterface(object, namespace == null ? "_dsbridge" : namespace);
    }

    // 调用页面函数 method，参数按 JSON 编码
    public void callHandler(String method, Object[] args) {
        String json = new JSONArray(Arrays.asList(args)).toString();
        final String script = method + "(" + json.substring(1, json.length() - 1) + ")";
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }
}
