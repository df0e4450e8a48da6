/*
 * Turns each AMap location fix into a region id stored in the shared Constant.CITYID, then posts
 * the fix on the default EventBus for other components. A successful fix in Guizhou province is
 * mapped by district name to a fixed id string, Beijing gets "2", and any other region or a failed
 * fix gets "2998". The id is written before the post, so subscribers that read Constant.CITYID
 * when the event arrives see the value for this fix.
 */
package com.veldato.xiuwen.Listener;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.veldato.module.common.Model.Constant;

import org.greenrobot.eventbus.EventBus;

/**
 * AMap location callback that stores no per-fix state; its only output is the static
 * Constant.CITYID plus the EventBus post at the end.
 */
public class LocationListener implements AMapLocationListener {
    private boolean sendData = false;

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A null fix leaves Constant.CITYID at its previous value and goes straight to the post at
        // the end.
        if (aMapLocation != null) {
            // Only error code 0 is read as a usable fix; any other code takes the fallback branch,
            // which sets "2998" and logs the code and message.
            if (aMapLocation.getErrorCode() == 0) {
                //可在其中解析amapLocation获取相应内容。
                if(aMapLocation.getCity().equals("北京")){
                    // This early write to "2" is kept only when the province check below fails,
                    // which sends control to the non-Guizhou branch; that branch skips its "2998"
                    // write for Beijing.
                    Constant.CITYID="2";
                }
                // The province decides which branch runs: Guizhou uses the district table, and
                // every other province falls to the city check.
                String province=aMapLocation.getProvince();
                // This holds the district from getDistrict(), not the city. The
                // switch below is keyed on district names.
                String district=aMapLocation.getDistrict();
                // An empty default means a Guizhou district with no matching case ends up as "" in
                // Constant.CITYID, not as any fallback id.
                String cityId="";
                // The exact full province name is compared, so a short form without the trailing 省
                // would miss this branch and count as outside Guizhou.
                if(province.equals("贵州省")) {
                    // A Java string switch on a null district throws NullPointerException, so this
                    // lookup needs getDistrict() to return a non-null value. Matching is exact and
                    // case-sensitive. There is no default case, so an unmatched name keeps cityId
                    // as "".
                    switch (district) {
                        case "花溪区":
                            cityId="2987";
                            break;
                        case "乌当区":
                            cityId="2989";
                            break;
                        case "白云区":
                            cityId="2988";
                            break;
                        case "观山湖区":
                            cityId="2998";
                            break;
                        case "南明区":
                            cityId="2991";
                            break;
                        case "云岩区":
                            cityId="2990";
                            break;
                        case "小河区":
                            cityId="2992";
                            break;
                        case "开阳县":
                            cityId="2984";
                            break;
                        case "清镇市":
                            cityId="2983";
                            break;
                        // Worked path: province "贵州省" with district "修文县" sets cityId to "2985",
                        // and that value replaces any earlier Constant.CITYID.
                        case "修文县":
                            cityId="2985";
                            break;
                        case "息烽县":
                            cityId="2986";
                            break;
                        // City-level names such as "贵阳市" are matched alongside district names,
                        // because the switch compares whatever string getDistrict() returns.
                        case "贵阳市":
                            cityId="2982";
                            break;
                        // The case order has no effect on the result, because each label is
                        // distinct and every case ends in break.
                        case "汇川区":
                            cityId="3013";
                            break;
                        case "遵义市":
                            cityId="3000";
                            break;
                        case "赤水市":
                            cityId="3001";
                            break;
                        case "仁怀市":
                            cityId="3002";
                            break;
                        case "播州区":
                            cityId="3003";
                            break;
                        case "桐梓县":
                            cityId="3005";
                            break;
                        case "绥阳县":
                            cityId="3004";
                            break;
                        case "习水县":
                            cityId="3006";
                            break;
                        case "凤冈县":
                            cityId="3007";
                            break;
                        case "正安县":
                            cityId="3008";
                            break;
                        case "余庆县":
                            cityId="3009";
                            break;
                        case "湄潭县":
                            cityId="3010";
                            break;
                        case "红花岗区":
                            cityId="3014";
                            break;
                        // Two labels fall through to one assignment, so both "西秀区" and "安顺市" give
                        // "3016".
                        case "西秀区":
                        case "安顺市":
                            cityId="3016";
                            break;
                        case "镇宁布依族苗族自治县":
                            cityId="3019";
                            break;
                        case "紫云苗族布依族自治县":
                            cityId="3020";
                            break;
                        case "关岭布依族苗族自治县":
                            cityId="3021";
                            break;
                        case "平坝区":
                            cityId="3018";
                            break;
                        case "普定县":
                            cityId="3017";
                            break;

                        // As with the case above, "碧江区" and "铜仁市" share "3023" through
                        // fall-through.
                        case "碧江区":
                        case "铜仁市":
                            cityId="3023";
                            break;
                        case "江口县":
                            cityId="3025";
                            break;
                        case "德江县":
                            cityId="3024";
                            break;
                        case "玉屏侗族自治县":
                            cityId="3028";
                            break;
                        case "思南县":
                            cityId="3026";
                            break;
                        case "印江土家族苗族自治县":
                            cityId="3030";
                            break;
                        case "松桃苗族自治县":
                            cityId="3029";
                            break;
                        case "沿河土家族自治县":
                            cityId="3031";
                            break;
                        case "万山区":
                            cityId="3032";
                            break;
                        case "石阡县":
                            cityId="3027";
                            break;
                        // "七星关区" and "毕节市" both fall through to "3034".
                        case "七星关区":
                        case "毕节市":
                            cityId="3034";
                            break;
                        case "赫章县":
                            cityId="3040";
                            break;
                        case "织金县":
                            cityId="3038";
                            break;
                        case "纳雍县":
                            cityId="3041";
                            break;
                        case "威宁彝族回族苗族自治县":
                            cityId="3042";
                            break;
                        case "大方县":
                            cityId="3036";
                            break;
                        case "金沙县":
                            cityId="3039";
                            break;
                        case "黔西县":
                            cityId="3035";
                            break;
                        // The ids in this table are not in the same order as the cases, so a new
                        // entry's id must be taken from the id source and not guessed from its
                        // neighbours.
                        case "安龙县":
                            cityId="3051";
                            break;
                        case "晴隆县":
                            cityId="3049";
                            break;
                        case "册享县":
                            cityId="3048";
                            break;
                        case "普安县":
                            cityId="3047";
                            break;
                        case "兴义市":
                            cityId="3044";
                            break;
                        case "贞丰县":
                            cityId="3050";
                            break;
                        case "兴仁县":
                            cityId="3046";
                            break;
                        case "望谟县":
                            cityId="3045";
                            break;
                        case "凯里市":
                            cityId="3053";
                            break;
                        // "钟山区" and "六盘水市" share "2994" through fall-through.
                        case "钟山区":
                        case "六盘水市":
                            cityId="2994";
                            break;
                        case "盘县":
                            cityId="2996";
                            break;
                        case "水城县":
                            cityId="2995";
                            break;
                        case "六枝特区":
                            cityId="2997";
                            break;
                        // Each case string must match the returned district text character for
                        // character, including suffixes such as 县, 市 or 自治县.
                        case "都匀市":
                            cityId="3070";
                            break;
                        case "福泉市":
                            cityId="3071";
                            break;
                        case "剑河县":
                            cityId="3063";
                            break;
                        case "台江县":
                            cityId="3059";
                            break;
                        case "雷山县":
                            cityId="3065";
                            break;
                        case "麻江县":
                            cityId="3058";

                            break;
                        case "丹寨县":
                            cityId="3068";
                            break;
                        case "黄平县":
                            cityId="3061";
                            break;
                        case "施秉县":
                            cityId="3054";
                            break;
                        case "岑巩县":
                            cityId="3067";
                            break;
                        case "镇远县":
                            cityId="3057";
                            break;
                        case "从江县":
                            cityId="3055";
                            break;
                        case "黎平县":
                            cityId="3066";
                            break;

                        case "天柱县":
                            cityId="3060";
                            break;
                        case "榕江县":
                            cityId="3062";
                            break;
                        case "锦屏县":
                            cityId="3056";

                            break;
                        case "三穗县":
                            cityId="3064";
                            break;
                        // Adding a district means adding one case with its id and a break; leaving
                        // out the break would let the next case overwrite cityId.
                        case "独山县":
                            cityId="3080";
                            break;
                        case "贵定县":
                            cityId="3072";
                            break;
                        case "三都水族自治县":
                            cityId="3081";
                            break;
                        case "荔波县":
                            cityId="3076";
                            break;

                        case "长顺县":
                            cityId="3079";
                            break;
                        case "瓮安县":
                            cityId="3075";
                            break;
                        case "惠水县":
                            cityId="3073";
                            break;
                        case "龙里县":
                            cityId="3077";
                            break;
                        case "罗甸县":
                            cityId="3074";
                            break;
                        case "平塘县":
                            cityId="3078";
                            break;

                    }
                // This write runs for every Guizhou fix, matched or not, so it also replaces the
                // "2" written above. Unmatched districts store the empty string.
                Constant.CITYID=cityId;
                }else if(!aMapLocation.getCity().equals("北京")){
                    // Outside Guizhou and Beijing every location gets "2998", the same id as "观山湖区".
                    Constant.CITYID="2998";
                }
            } else {
                // A failed fix gets the same id as a non-Guizhou, non-Beijing fix, so consumers of
                // Constant.CITYID cannot tell the two cases apart.
                Constant.CITYID="2998";
                //显示错误信息ErrCode是错误码，errInfo是错误信息。
                Log.e("AmapError","location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
            }
        }
        // The post runs after every branch, including error fixes, so subscribers receive the raw
        // AMapLocation and must check its error code themselves.
        EventBus.getDefault().post(aMapLocation);


    }
}
