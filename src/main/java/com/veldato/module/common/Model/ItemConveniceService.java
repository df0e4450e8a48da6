package com.veldato.module.common.Model;

// 便民服务分组与活动分组是同一种数据
public class ItemConveniceService extends ActivityModel {
}
