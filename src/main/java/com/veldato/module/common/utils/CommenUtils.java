/*
 * Sends user interactions (comments, likes, collections, their reversals and play counts) as JSON
 * POSTs to paths under Constant.URL, and reloads the home and on-demand channel lists. Every
 * interaction call goes through post. It publishes the given event on the EventBus only when the
 * request succeeds and otherwise shows the failure text as a toast; the play-count calls pass no
 * event. The channel loaders rebuild shared lists in Constant through fill and post their event
 * whether the request succeeded or failed.
 */
package com.veldato.module.common.utils;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.veldato.module.common.Model.ChannelItem;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.HomeChannel;
import com.veldato.module.common.event.CommentEvent;
import com.veldato.module.common.event.DemandChannelEvent;
import com.veldato.module.common.event.HomeChannelEvent;
import com.veldato.module.common.event.ManagelEvent;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

// 评论、点赞、收藏、播放量统计与频道刷新
public class CommenUtils {

    public static void comment(String type, String targetid, String content) {
        // params only builds the type and targetid pair; content is added afterwards with its own
        // put.
        JSONObject params = params("type", type, "targetid", targetid);
        try {
            params.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // CommentEvent carries no data, so subscribers learn only that a comment was accepted, not
        // which one.
        post("app/Interaction/comment", params, new CommentEvent());
    }

    public static void like(String type, String targetid) {
        // The event carries the action name and the target id so that subscribers can update the
        // matching item once the server confirms.
        post("app/Interaction/like", params("type", type, "targetid", targetid), new ManagelEvent("like", targetid));
    }

    public static void unLike(String type, String targetid) {
        post("app/Interaction/unLike", params("type", type, "targetid", targetid), new ManagelEvent("unlike", targetid));
    }

    public static void collect(String type, String targetid) {
        post("app/Interaction/collect", params("type", type, "targetid", targetid), new ManagelEvent("collect", targetid));
    }

    public static void unCollect(String type, String targetid) {
        post("app/Interaction/unCollect", params("type", type, "targetid", targetid), new ManagelEvent("uncollect", targetid));
    }

    // 播放量统计，不关心结果
    public static void addDemand(String videoid) {
        post("app/onDemand/addPlayCount", params("videoid", videoid), null);
    }

    public static void addLive(String liveid) {
        post("app/liveBroad/addPlayCount", params("liveid", liveid), null);
    }

    // 服务端确认后才发事件；失败时提示原因
    private static void post(String path, JSONObject params, final Object event) {
        RequestUtils.postRequest(Constant.URL + path, params, new DisposeDataListener() {
            @Override
            public void onSuccess(String responseObj) {
                // A null event means fire-and-forget: nothing is posted on success and no toast is
                // shown on failure.
                if (event != null) {
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public void onFailure(String reasonObj) {
                if (event != null) {
                    // Uses the application context from Utils, so the toast does not depend on the
                    // calling screen still existing; Utils.init must have run first.
                    Toast.makeText(Utils.getContext(), reasonObj, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Arguments are read as key, value pairs: params("videoid", "42") yields {"videoid":"42"}.
     * Callers must pass an even count, or reading keyValues[i + 1] throws
     * ArrayIndexOutOfBoundsException, which this catch does not handle.
     */
    private static JSONObject params(String... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    // 登录或注销后重新取首页频道；失败也发事件，登录页据此关闭
    public static void getHomeChannels() {
        RequestUtils.getRequest(Constant.URL + "app/HomePage/getUserChannelList", null, new DisposeDataListener() {
            @Override
            public void onSuccess(String responseObj) {
                // The first channel's children are read only when fill reports at least one
                // channel, so get(0) never runs on an empty list.
                if (fill(Constant.homeChannel, responseObj)) {
                    Constant.homeChildItems = Constant.homeChannel.get(0).getChildren();
                }
                // Posted on success and failure alike, so screens waiting on this event are always
                // released; on failure Constant.homeChannel is left as it was.
                EventBus.getDefault().post(new HomeChannelEvent());
            }

            @Override
            public void onFailure(String reasonObj) {
                EventBus.getDefault().post(new HomeChannelEvent());
            }
        });
    }

    public static void getDemandChannels() {
        RequestUtils.getRequest(Constant.URL + "app/onDemand/getDemandChannelList", null, new DisposeDataListener() {
            @Override
            public void onSuccess(String responseObj) {
                // Same flow as the home list, but it writes the on-demand lists in Constant.
                if (fill(Constant.demandChannel, responseObj)) {
                    Constant.demandChildItems = Constant.demandChannel.get(0).getChildren();
                }
                EventBus.getDefault().post(new DemandChannelEvent());
            }

            @Override
            public void onFailure(String reasonObj) {
                EventBus.getDefault().post(new DemandChannelEvent());
            }
        });
    }

    // 游客：固定频道 + 默认频道；登录用户：固定频道 + 已订阅频道。有频道时返回 true
    private static boolean fill(List<ChannelItem> channels, String res) {
        // An empty response returns before clear, so the existing list keeps its previous content.
        if (TextUtils.isEmpty(res)) {
            return false;
        }
        HomeChannel homeChannel = new Gson().fromJson(res, HomeChannel.class);
        // The shared list from Constant is cleared and refilled in place, so every holder of that
        // same reference sees the new channels.
        channels.clear();
        if (homeChannel.getUsing_FixedChannel() != null) {
            channels.addAll(homeChannel.getUsing_FixedChannel());
        }
        // A null Constant.user is the guest case described above.
        List<ChannelItem> more = Constant.user == null ? homeChannel.getUsing_NotFixedChannel() : homeChannel.getSubscribeList();
        if (more != null) {
            channels.addAll(more);
        }
        return channels.size() > 0;
    }
}
