package com.ixtazo.mn.yhp.service.actself.hjd;

import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_PdkService;

/**
 * 黄金岛跑得快记牌服务：Child_Qmnmgmj_PdkService 读本类名下的布局，截屏间隔与手牌识别参数换成本游戏的
 */
public class Child_Hjd_PdkService extends Child_Qmnmgmj_PdkService {
    public Child_Hjd_PdkService() {
        frameDelay = 50;
        handCrop = new int[] {50, 0, 1};
    }
}
