/*
 * Shows a title, a weather header and a list of convenience services. initData registers for
 * EventBus, starts a one-shot location request and fetches the service list. An AMapLocation event
 * then sets cityId and fires three weather requests, for air quality, the forecast and current
 * conditions. Each OkHttp callback decodes its JSON into its own field and sends message 1, 2 or 3
 * to the handler. The handler updates HeadWeatherView only when the response code is 0 and every
 * nested object is present.
 */
package com.veldato.xiuwen.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.veldato.module.common.Model.AirQualityBean;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.ItemConveniceService;
import com.veldato.module.common.Model.NowWeatherBean;
import com.veldato.module.common.Model.WeatherDataBean;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;
import com.veldato.xiuwen.Listener.LocationListener;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.ItemConveniceServiceAdapter;
import com.veldato.xiuwen.widget.HeadWeatherView;
import com.veldato.xiuwen.widget.RecycleViewDivider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConveniceServiceFragment extends BaseFragment {

    /**
     * Host shared by all three weather requests. Each request appends its own path and sends
     * WEATHER_APPCODE as an "Authorization: APPCODE <code>" header.
     */
    private static final String WEATHER_HOST = "http://aliv18.data.moji.com";
    private static final String WEATHER_APPCODE = "YOUR_APPCODE";

    private HeadWeatherView weatherView;

    private String title;

    /**
     * The title goes into the field rather than the empty bundle. initView falls back to the
     * convenience_service string when it is null or empty.
     */
    public static ConveniceServiceFragment getInstance(String title) {
        ConveniceServiceFragment fragment = new ConveniceServiceFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.title = title;
        return fragment;
    }


    public AMapLocationClient mLocationClient = null;//定位发起端
    public AMapLocationListener mLocationListener = null;//定位监听器
    public AMapLocationClientOption mLocationOption = null;//定位参数

    private List<ItemConveniceService> servicesData = null;
    private ItemConveniceServiceAdapter adapter = null;
    /**
     * Empty until a location event arrives. All three weather requests send it as the cityId form
     * field.
     */
    private String cityId = "";

    @Override
    public View initView() {
        View view = View.inflate(getActivity(), R.layout.fragment_convenience_service, null);
        TextView title_tx = view.findViewById(R.id.title);
        title_tx.setTextColor(Color.parseColor(Constant.titleColor));
        view.findViewById(R.id.back).setVisibility(View.GONE);
        if (title != null && !title.equals("")) {
            title_tx.setText(title);
        } else {
            title_tx.setText(getString(R.string.convenience_service));
        }
        weatherView = view.findViewById(R.id.weatherView);
        RecyclerView convenienceServiceList = view.findViewById(R.id.convenienceServiceList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        convenienceServiceList.setLayoutManager(layoutManager);
        convenienceServiceList.addItemDecoration(new RecycleViewDivider(
                mContext, LinearLayoutManager.VERTICAL, 28, getResources().getColor(R.color.gray_f4)));
        // The adapter is created only once and kept when the view is rebuilt, so service data
        // already loaded stays attached to the new RecyclerView.
        if (adapter == null) {
            adapter = new ItemConveniceServiceAdapter(getContext(), servicesData);
        }
        convenienceServiceList.setAdapter(adapter);
        // The top background is set only when configuration is switched on and a config object
        // exists.
        if (Constant.isConfiguration && Constant.config != null) {
            setTopbg(Constant.frame.getTop_bg_url(), view.findViewById(R.id.topbglayout));
        }
        return view;
    }

    @Override
    public void initData() {
        // The guard lets initData run more than once, because EventBus throws if the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initMap();
        getConveniceServiceData();
    }


    /**
     * A new AMapLocationClient is built on every call, while an existing listener and option
     * object are reused. The option asks for a single high-accuracy fix with address information
     * and no cached location, then starts locating at once.
     */
    private void initMap() {
        if (mLocationListener == null) {
            mLocationListener = new LocationListener();
        }
        mLocationClient = new AMapLocationClient(getContext());
        if (mLocationOption == null) {
            mLocationOption = new AMapLocationClientOption();
        }
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setOnceLocation(true);//定位一次
        mLocationOption.setNeedAddress(true);//返回地址信息
        mLocationOption.setLocationCacheEnable(false);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.setLocationListener(mLocationListener);
        mLocationClient.startLocation();
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void getLocationWeather(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            String city = Constant.CITYID;
            if (city != null && !"".equals(city)) {
                cityId = city;
            } else {
                cityId = "2998";
            }
        } else {
            cityId = "2998";
        }
        // The three requests run concurrently and may finish in any order. Each answer uses its
        // own message code, so each part of the header updates independently.
        getAirQuality();
        getWeatherData();
        getNowWeatherData();
    }

    /**
     * These are written on OkHttp threads and read in the handler. Each holds the most recent
     * decoded response of its request.
     */
    private NowWeatherBean nowWeatherBean;
    private WeatherDataBean weatherDataBean;
    private AirQualityBean airQualityBean;

    /**
     * 获取15天天气预报
     */
    private void getWeatherData() {
        // Posts cityId as a form field and decodes the reply into weatherDataBean before sending
        // message 2. A failure is only logged, so the header keeps whatever it showed before.
        String Path = "/whapi/json/alicityweather/forecast15days";
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        FormBody formBody = new FormBody.Builder().add("cityId", cityId).build();
        httpClient.newCall(new Request.Builder()
                .url(WEATHER_HOST + Path)
                .addHeader("Authorization", "APPCODE " + WEATHER_APPCODE)
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .post(formBody)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("获取天气数据请求错误");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String weather = response.body().string();

                Gson gson = new Gson();
                weatherDataBean = gson.fromJson(weather, WeatherDataBean.class);
                handler.sendEmptyMessage(2);// 发出消息
            }
        });
    }

    /**
     * 获取空气质量指数
     */
    private void getAirQuality() {
        // Uses the same request pattern as getWeatherData, but decodes into airQualityBean and
        // signals with message 1.
        String Path = "/whapi/json/alicityweather/aqi";
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        FormBody formBody = new FormBody.Builder().add("cityId", cityId).build();
        httpClient.newCall(new Request.Builder()
                .url(WEATHER_HOST + Path)
                .addHeader("Authorization", "APPCODE " + WEATHER_APPCODE)
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .post(formBody)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("空气质量请求错误");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String weather = response.body().string();

                Gson gson = new Gson();
                airQualityBean = gson.fromJson(weather, AirQualityBean.class);
                handler.sendEmptyMessage(1);// 发出消息
            }
        });
    }

    /**
     * 更新便民服务数据
     */
    private void getConveniceServiceData() {
        // The response is decoded as a JSON array of ItemConveniceService, and the adapter's list
        // is replaced wholesale. A failure leaves the list as it was.
        RequestUtils.getRequest(Constant.URL + "/app/activity/activityList", null, new DisposeDataListener() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                servicesData = gson.fromJson(result, new TypeToken<List<ItemConveniceService>>() {
                }.getType());
                adapter.setList(servicesData);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String reasonObj) {

            }
        });
    }

    /**
     * 获取实时天气
     */
    private void getNowWeatherData() {
        // Uses the same request pattern, decoding into nowWeatherBean and signalling with message
        // 3.
        String Path = "/whapi/json/alicityweather/condition";
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        FormBody formBody = new FormBody.Builder().add("cityId", cityId).build();
        httpClient.newCall(new Request.Builder()
                .url(WEATHER_HOST + Path)
                .addHeader("Authorization", "APPCODE " + WEATHER_APPCODE)
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .post(formBody)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("获取实时天气错误");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String weather = response.body().string();

                Gson gson = new Gson();
                nowWeatherBean = gson.fromJson(weather, NowWeatherBean.class);
                handler.sendEmptyMessage(3);// 发出消息
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the PM2.5 value of the AQI block is passed on.
            if (msg.what == 1) {
                if (airQualityBean != null && airQualityBean.getCode() == 0) {
                    AirQualityBean.Data dataBean = airQualityBean.getData();
                    if (dataBean != null) {
                        AirQualityBean.Data.Aqi aqi = dataBean.getAqi();
                        if (aqi != null) {
                            weatherView.setWeatherPollutionIndex(aqi.getPm25());
                        }
                    }
                }
            } else if (msg.what == 2) {
                if (weatherDataBean != null && weatherDataBean.getCode() == 0) {
                    WeatherDataBean.DataBean dataBean = weatherDataBean.getData();
                    if (dataBean != null) {
                        List<WeatherDataBean.DataBean.ForecastBean> list = dataBean.getForecast();
                        // Only the first forecast entry is used: from a 15-day list, index 0
                        // supplies the day and night temperatures. A null or empty list skips the
                        // update.
                        WeatherDataBean.DataBean.ForecastBean forecastBean = list == null || list.isEmpty() ? null : list.get(0);
                        if (forecastBean != null) {
                            weatherView.setWeatherData(forecastBean.getTempDay(), forecastBean.getTempNight());
                        }
                    }
                }
            } else if (msg.what == 3) {
                if (nowWeatherBean != null && nowWeatherBean.getCode() == 0) {
                    NowWeatherBean.DataBean dataBean = nowWeatherBean.getData();
                    // Passes temperature, condition text and condition id together, so all three
                    // come from the same condition object.
                    if (dataBean != null && dataBean.getCondition() != null) {
                        String temp = dataBean.getCondition().getTemp();
                        String condition = dataBean.getCondition().getCondition();
                        String weatherId = dataBean.getCondition().getConditionId();
                        weatherView.setNowTemp(temp, condition, weatherId);
                    }
                }
            }
        }
    };


    @Override
    public void onDestroy() {
        // Dropping pending messages stops late weather replies from reaching weatherView after
        // destruction. The location client is released after the superclass teardown.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        mLocationClient.onDestroy();
    }
}
