/*
 * Weather header card that shows the current temperature, a condition text and icon, a temperature
 * range, and an air pollution index with a summary label. The one- and two-argument constructors
 * chain to the three-argument one, which inflates view_head_weather and binds the views. Each of
 * the three setters then fills only its own views from string data and parses numbers with
 * Integer.valueOf, so numeric inputs must be plain integer text. setWeatherPollutionIndex and
 * setWeatherData change nothing when given empty input, and the setters can be called in any
 * order.
 */
package com.veldato.xiuwen.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldato.xiuwen.R;

public class HeadWeatherView extends RelativeLayout {

    private Context mContext;

    private TextView weatherPollutionIndex, weatherPollutionPM25, weatherPollution, weatherDescribe, currentTemperature, temperatureRange;
    private ImageView iconWeather;
    public HeadWeatherView(Context context) {
        this(context,null);
    }

    public HeadWeatherView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public HeadWeatherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_head_weather,this,true);
        iconWeather = findViewById(R.id.iconWeather);
        currentTemperature = findViewById(R.id.currentTemperature);
        temperatureRange = findViewById(R.id.temperatureRange);
        weatherDescribe = findViewById(R.id.weatherDescribe);
        weatherPollution = findViewById(R.id.weatherPollution);
        weatherPollutionIndex = findViewById(R.id.weatherPollutionIndex);
        weatherPollutionPM25 = findViewById(R.id.weatherPollutionPM25);
    }

    public void setWeatherPollutionIndex(String  weatherPollutionIndex){
        // Null or empty input leaves the index and summary labels as they were.
        if(!TextUtils.isEmpty(weatherPollutionIndex)&&weatherPollutionIndex!=null){
            this.weatherPollutionIndex.setText(weatherPollutionIndex);
            // Parsing happens after the raw text is already shown, so non-numeric input such as
            // "12a" throws with the index label already updated.
            Integer pollution = Integer.valueOf(weatherPollutionIndex);
            String pollutionSummary = "";
            // The integer bands are contiguous: 0–50 优, 51–100 良, 101–150 轻度污染, 151–200 中度污染,
            // 201–300 重度污染, 301–500 严重污染 and 501–1000 污染爆表. For example, "120" falls in the third
            // band and shows 轻度污染.
            if(pollution >= 0 && pollution <=50){
                pollutionSummary = "优";
            }else if(pollution > 50 && pollution <=100){
                pollutionSummary = "良";
            }else if(pollution > 100 && pollution <=150){
                pollutionSummary = "轻度污染";
            }else if(pollution >= 151 && pollution <=200){
                pollutionSummary = "中度污染";
            }else if(pollution >= 201 && pollution <=300){
                pollutionSummary = "重度污染";
            }else if(pollution >= 301 && pollution <=500){
                pollutionSummary = "严重污染";
            }else if(pollution >= 501 && pollution <=1000){
                pollutionSummary = "污染爆表";
            }
            // Values below 0 or above 1000 match no band, so the label is overwritten with the
            // empty string rather than left unchanged.
            this.weatherPollution.setText(pollutionSummary);
        }
    }

    public void setWeatherData(String minTem,String highTem){
        // Both values are required; if either is null or empty, the range text is not touched.
        if(!TextUtils.isEmpty(minTem)&&!TextUtils.isEmpty(highTem)){
            // The smaller value is shown first whatever order it arrives in. For example, minTem
            // "30" and highTem "22" give "22℃~30℃". Equal values take the else branch and print
            // the same number twice.
            if(Integer.valueOf(highTem) > Integer.valueOf(minTem)){
                temperatureRange.setText(minTem + "℃~" + highTem + "℃");
            }else{
                temperatureRange.setText(highTem + "℃~" + minTem + "℃");
            }
        }
    }

    /**
     * Empty temperature or condition leaves the old text in place. conditionId is parsed without
     * any check, so null, empty or non-numeric input throws.
     */
    public  void setNowTemp(String temperature,String condition,String conditionId){
        if(!TextUtils.isEmpty(temperature)){
            currentTemperature.setText(temperature);
        }
        if(!TextUtils.isEmpty(condition)){
            weatherDescribe.setText(condition);
        }
        // Each listed id N selects drawable wN as the icon background; an id with no case, such as
        // 11 or 50, leaves the previous icon in place.
        switch (Integer.valueOf(conditionId)) {

            case 0:
                iconWeather.setBackgroundResource(R.drawable.w0);
                break;
            case 1:
                iconWeather.setBackgroundResource(R.drawable.w1);
                break;
            case 2:
                iconWeather.setBackgroundResource(R.drawable.w2);
                break;
            case 3:
                iconWeather.setBackgroundResource(R.drawable.w3);
                break;
            case 4:
                iconWeather.setBackgroundResource(R.drawable.w4);
                break;
            case 5:
                iconWeather.setBackgroundResource(R.drawable.w5);
                break;
            case 6:
                iconWeather.setBackgroundResource(R.drawable.w6);
                break;
            case 7:
                iconWeather.setBackgroundResource(R.drawable.w7);
                break;
            case 8:
                iconWeather.setBackgroundResource(R.drawable.w8);
                break;
            case 9:
                iconWeather.setBackgroundResource(R.drawable.w9);
                break;
            case 10:
                iconWeather.setBackgroundResource(R.drawable.w10);
                break;
            case 13:
                iconWeather.setBackgroundResource(R.drawable.w13);
                break;
            case 14:
                iconWeather.setBackgroundResource(R.drawable.w14);
                break;
            case 15:
                iconWeather.setBackgroundResource(R.drawable.w15);
                break;
            case 16:
                iconWeather.setBackgroundResource(R.drawable.w16);
                break;
            case 17:
                iconWeather.setBackgroundResource(R.drawable.w17);
                break;
            case 18:
                iconWeather.setBackgroundResource(R.drawable.w18);
                break;
            case 19:
                iconWeather.setBackgroundResource(R.drawable.w19);
                break;
            case 20:
                iconWeather.setBackgroundResource(R.drawable.w20);
                break;
            case 29:
                iconWeather.setBackgroundResource(R.drawable.w29);
                break;
            case 30:
                iconWeather.setBackgroundResource(R.drawable.w30);
                break;
            case 31:
                iconWeather.setBackgroundResource(R.drawable.w31);
                break;
            case 32:
                iconWeather.setBackgroundResource(R.drawable.w32);
                break;
            case 33:
                iconWeather.setBackgroundResource(R.drawable.w33);
                break;
            case 34:
                iconWeather.setBackgroundResource(R.drawable.w34);
                break;
            case 35:
                iconWeather.setBackgroundResource(R.drawable.w35);
                break;
            case 36:
                iconWeather.setBackgroundResource(R.drawable.w36);
                break;
            case 44:
                iconWeather.setBackgroundResource(R.drawable.w44);
                break;
            case 45:
                iconWeather.setBackgroundResource(R.drawable.w45);
                break;
            case 46:
                iconWeather.setBackgroundResource(R.drawable.w46);
                break;
        }
    }
}
