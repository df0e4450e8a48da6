/*
 * Completes the WeChat sign-in round trip: the WeChat SDK delivers each launch intent to onReq or
 * onResp on this screen, and onResp drives a two-step login against the app server. A successful
 * sign-in response yields an authorization code, which is posted to the server's authorizedLogin
 * endpoint. If the user that comes back has no user id, the openid is handed to BindPhoneActivity.
 * Otherwise a signed automaticLogin request is sent, and its result fills the shared Constant.user
 * and Constant.usertoken and is announced with an OtherLoginEvent.
 */
package com.veldato.xiuwen.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.User;
import com.veldato.module.common.activity.BindPhoneActivity;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.OtherLoginEvent;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;
import com.veldato.module.common.utils.SpUtil;
import com.veldato.module.common.utils.Utils;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler{

	private IWXAPI api ;
	
    @Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The api field must be created and registered before handleIntent runs, because
		// handleIntent dispatches through it.
		api = WXAPIFactory.createWXAPI(this, Constant.WEICHAT_APPID, false);
        api.registerApp(Constant.WEICHAT_APPID);
		handleIntent(getIntent());
		setTitlelayoutVisible(false);
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

     private void handleIntent(Intent intent) {
        // Calling setIntent keeps getIntent() pointing at the latest delivery when the screen is
        // reused through onNewIntent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
		 // The switch below has only a default branch, so the toast is all a request does.
		 Toast.makeText(this, "openid = " + req.openId, Toast.LENGTH_SHORT).show();
	     
	       switch (req.getType()) {
	       default:
	    	   break;
	       }
	}

	@Override
	public void onResp(BaseResp baseResp) {
		switch (baseResp.errCode) {
        // 发送成功
        case BaseResp.ErrCode.ERR_OK:
        	// Only sign-in (COMMAND_SENDAUTH) responses are cast to SendAuth.Resp; any other successful response
        	// type, such as a share's, closes this screen without a login.
        	if(baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH){
        		final String code = ((SendAuth.Resp) baseResp).code;
    			String url = Constant.URL + "app/user/authorizedLogin";
    			JSONObject jsonParam = new JSONObject();
    			try {
    				jsonParam.put("loginType", "weixin");
    				jsonParam.put("weixinCode", code);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			
    			// The code is sent with loginType "weixin", and the reply is parsed as a User.
    			RequestUtils.postRequest(url, jsonParam, new DisposeDataListener() {

    				@Override
    				public void onSuccess(String response) {

    					User loginUser = new Gson().fromJson(response, User.class);
    					if (loginUser != null) {
    						// An empty user id means no account is linked to this WeChat login
    						// yet, so the flow moves to phone binding with the openid and
    						// loginType "weixin" instead of logging in.
    						if(TextUtils.isEmpty(loginUser.getUserid())){
    							Intent intent = new Intent(WXEntryActivity.this,BindPhoneActivity.class);
    							intent.putExtra("loginType", "weixin");
    							intent.putExtra("openid", loginUser.getOpenid());
    							startActivity(intent);
    							finish();
    						}else{
    							String url = Constant.URL + "app/user/automaticLogin";
    							JSONObject jsonParam = new JSONObject();
    							try {
    								// the secret must be computed from the same timestamp that is sent
    								long timestamp = System.currentTimeMillis();
    								jsonParam.put("loginType", loginUser.getLoginType());
    								jsonParam.put("openid", loginUser.getOpenid());
    								jsonParam.put("timestamp", timestamp);
    								// The secret is an HMAC-SHA1 of the timestamp keyed with
    								// Constant.appKey, so the server can check the request against
    								// the same key.
    								jsonParam.put("secret", Utils.hamcsha1(timestamp, Constant.appKey));
    							} catch (JSONException e) {
    								e.printStackTrace();
    							}
    							RequestUtils.postRequest(url, jsonParam, new DisposeDataListener() {

    								@Override
    								public void onSuccess(String response) {
    									// The token is taken from this second response, while the
    									// stored loginType and openid come from loginUser, the
    									// first response.
    									User user = new Gson().fromJson(response, User.class);
    									if (user != null) {
    										Constant.user = user;
    										Constant.usertoken = user.getToken();
    										SpUtil.putString(WXEntryActivity.this, "loginType", loginUser.getLoginType());
    										SpUtil.putString(WXEntryActivity.this, "openid",loginUser. getOpenid());
    										toast("登录成功");
    										// Subscribers to OtherLoginEvent learn that
    										// Constant.user has just been set.
    										EventBus.getDefault().post(new OtherLoginEvent());
    									}
    								}

    								@Override
    								public void onFailure(String errorMsg) {
    									toast(errorMsg);
    								}
    							});
    							// finish() runs as soon as the second request is queued, so its
    							// callbacks arrive after the screen has started closing.
    							finish();
    						}
    					}
    				}

    				@Override
    				public void onFailure(String errorMsg) {
    					// A failed first request shows the error and closes the screen without a
    					// retry.
    					toast(errorMsg);
    					finish();
    				}
    			});
        	}else{
        		finish();
        	}

            break;
        // 取消发送
        case BaseResp.ErrCode.ERR_USER_CANCEL:
        	finish();
            break;
        // 发送被拒绝
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            finish();
            break;
        // Every error code besides success closes the screen with no message.
        default:
            finish();
            break;
    }
	}

}
