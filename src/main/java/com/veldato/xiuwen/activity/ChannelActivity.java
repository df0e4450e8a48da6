/*
 * Lets the user manage their channel subscriptions. The top grid edits the shared
 * Constant.homeChannel list in place: it can be reordered by dragging, and in edit mode its delete
 * icons unsubscribe a channel. LoadData fills channelModels with the available channels grouped by
 * type, minus the ones already subscribed. Each subscribe or unsubscribe posts to the server
 * first, and only its onSuccess moves the channel between homeChannel, recentList and
 * channelModels; a failure only posts a NetworkEvent. A ChannelEvent from the bus also subscribes
 * its channel, and closing the screen posts a HomeChannelEvent.
 */
package com.veldato.xiuwen.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldato.module.common.Model.ChannelItem;
import com.veldato.module.common.Model.ChannelModel;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.ChannelEvent;
import com.veldato.module.common.event.HomeChannelEvent;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;
import com.veldato.xiuwen.Listener.OnItemOnclikListener;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.ChannelBottomAdapter;
import com.veldato.xiuwen.adapter.RecycleAdapter;
import com.veldato.xiuwen.adapter.RecycleBottomAdapter;
import com.veldato.xiuwen.callback.ItemDragHelperCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelActivity extends BaseActivity {
	RecyclerView recyclerView  , bottomRecycleView;
    RecycleAdapter topadapter;
    ChannelBottomAdapter bottomadapter;
    RecycleBottomAdapter recentAdapter;
    /**
     * Channels unsubscribed while this screen is open, shown in the recent grid; unsubscribe
     * success appends to it and subscribe success removes from it.
     */
    ArrayList<ChannelItem> recentList = new ArrayList<>();

    RecyclerView recentRecycleView;
    /**
     * Edit mode for the top grid, toggled by tv_caozuo and passed to topadapter.changeAllImg;
     * starts false in initView.
     */
    Boolean caozuo_flag;
	TextView tv_caozuo,title;
	/**
	 * Available channels grouped by type; stays an empty list until LoadData succeeds and replaces
	 * it.
	 */
	List<ChannelModel> channelModels = new ArrayList<>();
	LinearLayout recentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// EventBus refuses to register the same subscriber twice, so it is checked first.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
		setContentView(R.layout.home_activity_channel);
		// initView must run before listenView, because listenView sets listeners on the adapters
		// initView creates; LoadData adds the bottom adapter later, when its reply arrives.
		initView();
		listenView();
		LoadData();
	}

	/**
	 * POSTING delivers the event on the thread that posted it; this only starts the subscribe
	 * request.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void refresh(ChannelEvent event) {
		subscribeChannel(event.getChannelItem());
	}

	private void initView() {
		recentRecycleView = $(R.id.recent_delete);
		recentLayout = $(R.id.recent_layout);
		tv_caozuo = $(R.id.tv_caozuo);
		title=$(R.id.title);
		title.setText("频道管理");
		$(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		caozuo_flag = false;

		recyclerView = $(R.id.recyle_top);

		// The adapter is built on the shared homeChannel list itself, so later adds and removes on
		// that list show after a notify.
		topadapter = new RecycleAdapter(Constant.homeChannel,getApplication());
		GridLayoutManager manager = new GridLayoutManager(getApplicationContext(), 4);
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(topadapter);
		// 长按拖动调整已订阅频道的顺序
		new ItemTouchHelper(new ItemDragHelperCallback(topadapter)).attachToRecyclerView(recyclerView);

		recentAdapter = new RecycleBottomAdapter(this,recentList);
		GridLayoutManager manager1 = new GridLayoutManager(getApplicationContext(), 4);
		recentRecycleView.setLayoutManager(manager1);
		recentRecycleView.setAdapter(recentAdapter);
		// The header background is applied only when the configuration has been loaded.
		if(Constant.isConfiguration && Constant.config!=null){
			setHeadBg(Constant.frame.getTop_bg_url(),$(R.id.topbglayout));
		}
	}

	private void listenView() {
		topadapter.SetOnClikListener(new OnItemOnclikListener() {
			@Override
			public void OnItemClik(View view, int pos) {
				// Only a tap on the delete icon unsubscribes; other taps on a top item do nothing.
				if (view.getId() == R.id.img_toprecycle_delete) {
					ChannelItem channel = Constant.homeChannel.get(pos);
					unsubscribeChannel(channel,pos);
				}
			}

			@Override
			public void OnItemLongClik(View view, int pos) {

			}
		});

		recentAdapter.setOnClikListener(new OnItemOnclikListener() {
			@Override
			public void OnItemClik(View view, int pos) {
				ChannelItem channel = recentList.get(pos);
				subscribeChannel(channel,pos);
			}

			@Override
			public void OnItemLongClik(View view, int pos) {

			}
		});

		tv_caozuo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Flips edit mode and the button label, then redraws every top item so its delete
				// icon matches.
				if (caozuo_flag) {
					caozuo_flag = false;
					tv_caozuo.setText("编辑");
				} else {
					caozuo_flag = true;
					tv_caozuo.setText("完成");
				}
				topadapter.changeAllImg(caozuo_flag);
				topadapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 加载数据
	 */
	private void LoadData() {
		String url = Constant.URL + "app/HomePage/getUsableChannelList" ;
		RequestUtils.getRequest(url,null ,new DisposeDataListener(){
			@Override
			public void onSuccess(String response) {
			    // An empty reply returns before the bottom adapter exists, which is why later code
			    // checks bottomadapter for null.
			    if(response==null || "".equals(response)){
			        return;
				}
				Gson gson = new Gson();
				channelModels = gson.fromJson(response,new TypeToken<List<ChannelModel>>() {
				}.getType());

                // Drops already-subscribed channels from their groups by matching type id and then
                // channel id; for example, a subscribed channel with type 2 and id 7 turns group
                // 2's list [5, 7, 9] into [5, 9].
                for(ChannelItem channelItem : Constant.homeChannel){
					for(int i=0;i<channelModels.size();i++){
						if(channelItem.getChannel_typeid().equals(channelModels.get(i).getChannel_typeid())) {
							for (int j=0;j<channelModels.get(i).getChannel_list().size();j++){
								if(channelItem.getChannelid().equals(channelModels.get(i).getChannel_list().get(j).getChannelid())) {
									// The break right after the remove stops the loop, so the
									// shifted indexes are never read.
									channelModels.get(i).getChannel_list().remove(j);
									break;
								}
							}
						}
					}
				}

				// The bottom adapter is created only here, after filtering.
				bottomadapter = new ChannelBottomAdapter(ChannelActivity.this, channelModels);
				bottomRecycleView = findViewById(R.id.recyle_bottom);
				LinearLayoutManager manager1 = new LinearLayoutManager(ChannelActivity.this, LinearLayoutManager.VERTICAL, false);
				bottomRecycleView.setLayoutManager(manager1);
				bottomRecycleView.setAdapter(bottomadapter);
			}

			@Override
			public void onFailure(String failureContent) {
				EventBus.getDefault().post(new NetworkEvent());
			}
		});
	}

	/**
	 * 取消订阅
	 */
	public void unsubscribeChannel(final ChannelItem channelItem, final int position) {
		String url = Constant.URL + "app/HomePage/unsubscribeChannel" ;
		JSONObject params = new JSONObject();
		try {
			params.put("channelid",channelItem.getChannelid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestUtils.postRequest(url,params ,new DisposeDataListener(){
			@Override
			public void onSuccess(String response) {

			    // Puts the channel back at the end of each group with its type; if channelModels
			    // has not loaded yet, nothing is added.
			    for (int i=0;i<channelModels.size();i++){
			        if(channelItem.getChannel_typeid().equals(channelModels.get(i).getChannel_typeid())){
                        channelModels.get(i).getChannel_list().add(channelItem);
                    }
                }
                // 按频道本身删除：点击时的位置可能已被先到的答复改变
                Constant.homeChannel.remove(channelItem);

				// The recent grid becomes visible as soon as it holds an item.
				recentList.add(channelItem);
				recentLayout.setVisibility(View.VISIBLE);
				recentAdapter.notifyDataSetChanged();
				topadapter.notifyDataSetChanged();
				// 可选频道列表未到时下方还没有适配器
				if (bottomadapter != null)
					bottomadapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String failureContent) {
				EventBus.getDefault().post(new NetworkEvent());
			}
		});
	}

	/**
	 * 订阅
	 */
	public void subscribeChannel(final ChannelItem channelItem, final int position) {
		String url = Constant.URL + "app/HomePage/subscribeChannel" ;
		JSONObject params = new JSONObject();
		try {
			params.put("channelid",channelItem.getChannelid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestUtils.postRequest(url,params ,new DisposeDataListener(){
			@Override
			public void onSuccess(String response) {

                // Appends the channel to the end of the subscribed list, after any dragged order.
                Constant.homeChannel.add(channelItem);
				// remove(Object) goes by equals; a channel that is not in recentList leaves it
				// unchanged.
				recentList.remove(channelItem);
				// Hides the recent section once its last channel is re-subscribed.
				if(recentList.size()==0) {
					recentLayout.setVisibility(View.GONE);
				}
				recentAdapter.setmData(recentList);
				topadapter.setmData(Constant.homeChannel);

				// Takes the channel out of its type group, as LoadData does, so it is not shown as
				// both subscribed and available.
				for (int i=0;i<channelModels.size();i++){
					if(channelItem.getChannel_typeid().equals(channelModels.get(i).getChannel_typeid())){
						for (int j=0;j<channelModels.get(i).getChannel_list().size();j++){
							if(channelItem.getChannelid().equals(channelModels.get(i).getChannel_list().get(j).getChannelid())) {
								channelModels.get(i).getChannel_list().remove(j);
								break;
							}
						}
					}
				}

				recentAdapter.notifyDataSetChanged();
				topadapter.notifyDataSetChanged();
				if (bottomadapter != null)
					bottomadapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String failureContent) {
				EventBus.getDefault().post(new NetworkEvent());
			}
		});
	}


	/**
	 * 收到频道事件时订阅
	 */
	public void subscribeChannel(final ChannelItem channelItem) {
		// Used for bus events: on success it only appends to homeChannel and refreshes the top
		// grid, leaving recentList and channelModels as they are.
		String url = Constant.URL + "app/HomePage/subscribeChannel" ;
		JSONObject params = new JSONObject();
		try {
			params.put("channelid",channelItem.getChannelid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestUtils.postRequest(url,params ,new DisposeDataListener(){
			@Override
			public void onSuccess(String response) {

				Constant.homeChannel.add(channelItem);
				topadapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String failureContent) {
				EventBus.getDefault().post(new NetworkEvent());
			}
		});
	}


	@Override
	protected void onDestroy() {
		// The HomeChannelEvent is posted before unregistering, so other subscribers hear that this
		// screen, and any changes made on it, has closed.
		EventBus.getDefault().post(new HomeChannelEvent());
		EventBus.getDefault().unregister(this);//反注册EventBus
		super.onDestroy();
	}
}
