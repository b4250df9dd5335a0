package com.ixtazo.mn.yhp.service.actself.qhmj;

import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_PdkService;

/**
 * 情怀麻将跑得快记牌服务：Child_Qmnmgmj_PdkService 读本类名下的布局，截屏与识别参数取同平台的
 * Child_Qlmj_PdkErService 的值
 */
public class Child_Qlmj_PdkService extends Child_Qmnmgmj_PdkService {
    public Child_Qlmj_PdkService() {
        frameDelay = 50;
        captureHeight = 684;
        handCrop = new int[] {40, 0, 1};
        outBounds = new int[] {20, 72, 90, 116};
    }
}
