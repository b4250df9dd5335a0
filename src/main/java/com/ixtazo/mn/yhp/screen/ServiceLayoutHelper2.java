/*
 * Takes the size of a captured screen bitmap and a service class name, turns them into one set of
 * numeric layout parameters, and hands that set to the given service. The method first derives
 * scale factors from the bitmap's width and height. It then walks a long if-else chain keyed on
 * the name to fill thirteen local values, some of which also depend on the width-to-height ratio.
 * Next it lowers one value when a static counter in MyApp equals 1, picks a seven-entry int array
 * through a second name chain, casts the Service to the class whose simple name equals the string,
 * and calls that class's applyLayout with everything. No fields are kept, so each call works only
 * from its arguments and that counter.
 */
package com.ixtazo.mn.yhp.screen;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.yhp.service.aawx.wx.ChildWxhlPdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.Child_WxTtDdz_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.bfpdk.Child_Wx_BfPdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.gegepdk.Child_GegePdkwx_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.hzmj.Child_Hzmj_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.jlpdk.Child_JiuleWx_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.kxpdk.Child_KxpdkWx_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.tyddz.Child_TyDdzWx_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.zjpdk.Child_Zjpdk_PdkService;
import com.ixtazo.mn.yhp.service.actself.baxixx.Child_Baxixx_PdkService;
import com.ixtazo.mn.yhp.service.actself.bbmj.Child_BbmjPdkErService;
import com.ixtazo.mn.yhp.service.actself.bbzj.Child_Bbzj_Lh_PdkService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpPdkErService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpPdkService;
import com.ixtazo.mn.yhp.service.actself.bjd.Child_Bjd_PdkService;
import com.ixtazo.mn.yhp.service.actself.bjdmjq.Child_Bjdmjq_PdkService;
import com.ixtazo.mn.yhp.service.actself.bjdwx.Child_Bjdwx_PdkService;
import com.ixtazo.mn.yhp.service.actself.dlgame.Child_DlPdkErService;
import com.ixtazo.mn.yhp.service.actself.dymj.Child_Dymj_PdkService;
import com.ixtazo.mn.yhp.service.actself.hjd.Child_Hjd_PdkService;
import com.ixtazo.mn.yhp.service.actself.hnsfmj.Child_hnsfmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.hnxhpmj.Child_hnxhpmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_PdkErJsService;
import com.ixtazo.mn.yhp.service.actself.lyscmj.Child_Lyscmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.mddmj.Child_Mddmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.pphyzp.Child_pphyzp_PdkService;
import com.ixtazo.mn.yhp.service.actself.pppdk.Child_Pppdk_PdkService;
import com.ixtazo.mn.yhp.service.actself.qhmj.Child_Qlmj_PdkErService;
import com.ixtazo.mn.yhp.service.actself.qhmj.Child_Qlmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.qqgame.Child_Qq_PdkService;
import com.ixtazo.mn.yhp.service.actself.qspdk.Child_qspdk_PdkService;
import com.ixtazo.mn.yhp.service.actself.rrytmj.Child_Rrytmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.syqhdmj.Child_Syqhdmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_PdkService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_ZlmzErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_ZsyService;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_PdkService;
import com.ixtazo.mn.yhp.service.actself.xianyi.C_Xianyi_PdkService;
import com.ixtazo.mn.yhp.service.actself.xlhnphz.Child_Xlhnphz_PdkErService;
import com.ixtazo.mn.yhp.service.actself.xlhnphz.Child_Xlhnphz_PdkService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_PdkErService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_PdkEr1Service;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_PdkErService;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.xxcnmj.Child_Xxcnmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.youlemj.Child_Youlemj_PdkErService;
import com.ixtazo.mn.yhp.service.actself.youlemj.Child_Youlemj_PdkService;
import com.ixtazo.mn.yhp.service.actself.yylsmj.Child_Yylsmj_LmzService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_PdkErService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_PdkService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.gnq.Child_ZzGnqWx_PdkService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.jx.Child_Zhongzhi_Jx_PdkErService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.sr.Child_Zhongzhi_Sr_PdkErService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.sr.Child_Zhongzhi_Sr_PdkService;
import com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_PdkService;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_Pdk2Service;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_PdkService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_Dtmj_PdkErService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_Jxqp_PdkErService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_PdkErService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_PdkService;
import com.ixtazo.mn.yhp.service.adz.hlgc.Child_hlgc_PdkService;
import com.ixtazo.mn.yhp.service.adz.szmj.Child_Szmj_PdkService;
import com.ixtazo.mn.yhp.service.adz.ttkxfjmj.Child_Ttkxfjmj_PdkService;

/**
 * Has no fields. Its single static method works only from its arguments and the MyApp counter it
 * reads.
 */
public class ServiceLayoutHelper2 {
    /**
     * Needs a non-null bitmap and serviceName, since both are dereferenced before any check.
     * service must be an instance of the class whose simple name equals serviceName exactly, or
     * the cast in the dispatch chain throws ClassCastException. A name that matches no dispatch
     * entry still has its parameters computed and logged, but no applyLayout is called. A bitmap
     * of zero height does not throw: float division gives Infinity or NaN in acleft and
     * aspectRatio, and realW becomes 0.
     */
    public static void applyServiceLayout(final Bitmap bitmap,String serviceName, String packageName1, String packageName2, Service service) {
        // Six zeros, passed unchanged as the last argument of every applyLayout call.
        final float[] sawp = new float[]{0f,0f, 0f, 0f, 0f, 0f};
        // This is the width scale against a 1280-wide reference, despite the name. Example: a 2340
        // by 1080 frame gives 2340 / 1280 = 1.828125. It is passed second to applyLayout, after
        // realW.
        final double realH = bitmap.getWidth() / 1280d;
        // This is the height scale against 720, despite the name. Example: 1080 / 720 = 1.5. It is
        // passed before realH in applyLayout.
        final double realW = bitmap.getHeight() / 720d;
        // This is the width the frame would have at 16:9 for its actual height. Example: height
        // 1080 gives 1080 / 720 * 1280 = 1920.
        final float virW =  bitmap.getHeight()/720f * 1280f;
        // Measures how far the frame is stretched beyond 16:9. It is 1.0 for 1920 by 1080, 1.125
        // for 2160 by 1080 and 1.21875 for 2340 by 1080. It equals aspectRatio divided by 16/9,
        // and it drives the scaled cleft values and several thresholds below.
        final float acleft = bitmap.getWidth()/virW;
        // The cast makes this a float division. Without it two ints would divide and truncate, so
        // 2340 by 1080 would give 2 instead of about 2.1667.
        final float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        // These are defaults that reach applyLayout for any branch that leaves a value unset. Most
        // branches set every value, but some skip csize3, cpi or csp, and those then carry 32, 150
        // or 28.
        float spTop = 0f;
        float spBottom = 0f;
        float ctop = 0f;
        // Only the Child_DlPdkErService branch leaves this at 28, because it sets no csp. Every
        // other branch, the fallback included, sets csp to 0.
        float csp = 28f;
        float cleft = 0f;
        float csize2 =0f;
        float csize1 = 0f;
        // Branches that do not set csize3 keep 32, for example both Child_Xlsxmj branches, the
        // Child_Zhongzhi_Sr ones, the Child_Xmscmj ones and Child_qspdk_PdkService.
        float csize3 = 32f;
        float cbottom = 0f;
        int cspeed1=0;
        // Branches that do not set cpi keep 150, for example Child_BflyqpPdkService, Child_Xlsxmj,
        // Child_Youlemj, Child_Dymj and Child_Wyiqp. Child_Mddmj also keeps 150 when acleft is 1.1
        // or less.
        float cpi = 150f;
        float temp = 0f;
        // limtUe and temp start at 0. The fallback resets limtUe but not temp, so an unknown name
        // leaves temp at this 0.
        int limtUe = 0;
        // Per-service layout parameters; most horizontal offsets scale with the screen stretch (acleft)
        if (serviceName.equals("Child_BflyqpPdkService")) {
            // cleft here scales with acleft: 8 * 1.125 = 9.0 at 2160 by 1080, and 8 * 1.21875 =
            // 9.75 at 2340 by 1080. This branch and the next four use equals, so only the exact
            // name matches them.
            cspeed1 = 1120;cleft = 8f*acleft;cbottom = 2.75f;ctop = 8f;csp = 0f;spBottom = 1.18f;spTop = 1.45f;
            csize1 = 35;
            // The test is strictly above 1.2. So 2340 by 1080 (1.21875) gets 39, while 2160 by
            // 1080 (1.125) and 16:9 keep 35.
            if(acleft>1.2) {csize1 = 39;}
            csize2 = 252;csize3 = 28;limtUe = 70;temp= 55;
        }else if (serviceName.equals("Child_BflyqpPdkErService")) {
            // Matches the previous branch except for cleft (2.2 scaled), spBottom 1.24 and a
            // csize1 with no ratio step. cpi stays at the default 150.
            cspeed1 = 1120;cleft = 2.2f*acleft;cbottom = 2.75f;ctop = 8f;csp = 0f;spBottom = 1.24f;spTop = 1.45f;
            csize1 = 35;csize2 = 252;csize3 = 28;limtUe = 70;temp = 55;
        }else if (serviceName.equals("Child_BbmjPdkErService")) {
            // cpi is not set, so it stays 150. With acleft 1.21875, cleft is 3.2 * 1.21875 = 3.9.
            cspeed1=1170;cleft = 3.2f*acleft;cbottom = 2.66f;ctop = 5.5f;csp = 0f;spBottom = 1.3f;spTop = 1.61f;
            csize1 = 30;csize2= 448;csize3 = 28;limtUe = 50;temp = 55;
        }else if (serviceName.equals("Child_Xlsxmj_PdkErService")) {
            // The two Child_Xlsxmj branches differ only in ctop, 3.2 here against 3.6 below. Both
            // leave csize3 at 32 and cpi at 150.
            cspeed1=1200;cleft = 5.8f*acleft;cbottom = 2.1f;ctop = 3.2f;csp = 0f;spBottom = 1.24f;spTop = 1.45f;
            csize1 = 28;csize2 = 288;limtUe = 70;temp = 55;
        }else if (serviceName.equals("Child_Xlsxmj_PdkService")) {
            cspeed1=1200;cleft = 5.8f*acleft;cbottom = 2.1f;ctop = 3.6f;csp = 0f;spBottom = 1.24f;spTop = 1.45f;
            csize1 = 28;csize2 = 288; limtUe = 70;temp = 55;
        }else if (serviceName.contains("Child_Qmnmgmj_PdkService")) {
            // From here on most branches test contains. A longer name that includes one of these
            // strings is caught by the first branch that contains it, so the order of the chain
            // decides which parameters such a name gets.
            cspeed1 = 1100; cleft = 5.6f*acleft;cbottom = 2.0f;ctop = 6.5f;csp = 0f;spBottom = 1.2f;spTop = 1.45f;
            csize1 = 34;csize2 = 279;csize3 = 31;cpi = 130;limtUe = 70;temp= 32;
        } else if (serviceName.contains("Child_Zhongzhi_PdkService")) {
            // The three adjacent Child_Zhongzhi layouts share cspeed1 1260, spBottom 1.2, spTop
            // 1.45 and cpi 155. They differ in cleft, cbottom, ctop and the sizes.
            cspeed1 = 1260;cleft = 7.7f*acleft;cbottom = 1.94f;ctop = 3.9f;csp = 0f;spBottom = 1.2f;spTop = 1.45f;
            csize1 = 37;csize2 = 270;csize3 = 30;cpi = 155;limtUe = 70;temp= 60;
        } else if (serviceName.contains("Child_Zhongzhi_Sr_PdkService")) {
            // Matches Child_Zhongzhi_PdkService above apart from cbottom 2.2, ctop 5.76, csize1
            // 38, csize2 288 and limtUe 68. It also leaves csize3 at 32.
            cspeed1= 1260;cleft = 7.7f*acleft;cbottom = 2.2f;ctop= 5.76f;csp = 0f;spBottom = 1.2f;spTop = 1.45f;
            csize1= 38;csize2 = 288;cpi = 155;limtUe = 68;temp = 60;
        }else if (serviceName.contains("Child_Zhongzhi_Sr_PdkErService")) {
            // Identical to the Child_Zhongzhi_Jx_PdkErService branch further down: cleft 4.0
            // scaled, cbottom 2.5 and ctop 5.76, with the same sizes and limits.
            cspeed1 = 1260;cleft = 4.0f*acleft;cbottom = 2.5f;ctop = 5.76f;csp = 0f;spBottom = 1.2f;spTop = 1.45f;
            csize1 = 38;csize2= 288;cpi = 155;limtUe = 68;temp= 60;
        }else if (serviceName.contains("Child_TyDdzWx_PdkService")) {
            // spTop 1.65 is higher than the 1.45 of the Child_Zhongzhi branches. cleft 6.1 scaled
            // comes to about 7.43 at 2340 by 1080.
            cspeed1 = 1045;cleft = 6.1f*acleft;cbottom = 2.4f;ctop = 6;csp = 0f;spBottom = 1.24f;spTop=1.65f;
            csize1= 46;csize2 = 304;csize3 = 38;cpi = 155;limtUe = 68;temp= 48;
        }
        else if (serviceName.contains("Child_Xymj_PdkService")) {
            // cleft is a plain 7.8 here, not multiplied by acleft, so it does not grow on wider
            // frames. The same holds for every branch whose cleft has no acleft factor.
            cspeed1= 1170;cleft = 7.8f;cbottom = 2.09f;ctop = 7.2f;csp = 0f;spBottom = 1.285f;spTop = 1.7f;
            csize1=52;csize2=288;csize3 =36;cpi=185;limtUe=72;temp= 71;
        }
        else if (serviceName.contains("Child_Xymj_PdkErService")) {
            // Shares every value with Child_Xymj_PdkService except cleft (4.2), cbottom (3.33) and
            // ctop (18).
            cspeed1= 1170;cleft = 4.2f;cbottom = 3.33f;ctop = 18;csp = 0f;spBottom = 1.285f;spTop = 1.7f;
            csize1=52;csize2=288;csize3 =36;cpi=185;limtUe=72;temp= 71;
        }
        else if (serviceName.contains("Child_DlPdkErService")) {
            // No csp is set here, so this service receives the default 28 where every other named
            // branch passes 0.
            cspeed1 = 980;cleft = 5.5f;cbottom = 1.92f;ctop = 4.8f;spBottom = 1.2f;spTop = 1.56f;
            csize1= 44;csize2= 246.5f;csize3 =29;cpi = 155;limtUe = 62;temp=54;
        }
        else if (serviceName.contains("Child_WxTtDdz_PdkService")) {
            // cleft 6.2 scaled gives 6.2 at 16:9 and about 7.56 at 2340 by 1080. csize2 360 is
            // also used by Child_Bjd_PdkService.
            cspeed1 = 1140;cleft = 6.2f*acleft;cbottom = 2.05f;ctop = 4.5f;csp = 0f;spBottom = 1.2f;spTop = 1.675f;
            csize1= 40;csize2= 360;csize3 = 36;cpi = 140;limtUe = 68;temp= 39;
        }
        else if (serviceName.contains("Child_Dtmj_PdkErService")) {
            // cspeed1 and limtUe get base values first, so the ratio test on the next line can
            // raise them.
            cleft = 2f*acleft;cspeed1 = 940;limtUe = 73;
            // For 2340 by 1080, acleft 1.21875 is above 1.2, giving cspeed1 1000 and limtUe 84.
            // 2160 by 1080 keeps 940 and 73. If MyApp.counterY is 1, another 40 comes off cspeed1
            // later.
            if(acleft>1.2) {cspeed1 = 1000;limtUe = 84;}
            cbottom = 2.15f;ctop = 6.5f;csp = 0f;spBottom = 1.16f;spTop = 1.46f;
            csize1 = 43; csize2 = 263.5f;csize3 = 31;temp = 44;
        }else if (serviceName.contains("Child_Jxqp_PdkErService")) {
            // ctop 60 stands far above the single-digit ctop most branches use. Only
            // Child_Wl_ZlmzErService (36), Child_Xymj_PdkErService (18) and the three branches at
            // 10 also exceed single digits.
            cspeed1 = 1000;cleft = 4.0f;cbottom = 2.8f;ctop = 60;csp = 0f;spBottom = 1.3f;spTop = 1.68f;
            csize1= 53;csize2= 357;csize3 = 42;cpi = 200;limtUe = 72;temp= 71;
        }
        else if (serviceName.contains("Child_Qlmj_PdkService")) {
            // Compared with the Er variant below, this branch has cleft 8 against 7.5, cbottom
            // 2.05 against 3.4, csize1 42 against 43, csize2 306 against 333 and csize3 36 against
            // 37. ctop is 10 in both.
            cspeed1 = 1180;cleft = 8f;cbottom = 2.05f;ctop=10;csp = 0f;spBottom = 1.24f;spTop = 1.56f;
            csize1=42;csize2=306;csize3 = 36;cpi = 200;limtUe = 62;temp= 60;
        }
        else if (serviceName.contains("Child_Qlmj_PdkErService")) {
            cspeed1 = 1180;cleft = 7.5f;cbottom = 3.4f;ctop = 10;csp = 0f;spBottom = 1.24f;spTop = 1.56f;
            csize1=43;csize2=333;csize3 = 37;cpi = 200;limtUe = 62;temp= 60;
        }
        else if (serviceName.contains("Child_Youlemj_PdkService")) {
            // The two Child_Youlemj branches differ only in cleft (5.2 against 2.3) and cbottom
            // (2.25 against 2.0). Both use a fixed cleft and the default cpi 150.
            cspeed1 = 1180;cleft = 5.2f;cbottom = 2.25f;ctop = 4.5f;csp = 0f;spBottom = 1.2f;spTop = 1.38f;
            csize1=46;csize2=430;csize3 = 43;limtUe = 65;temp= 40;
        }
        else if (serviceName.contains("Child_Youlemj_PdkErService")) {
            cspeed1 = 1180;cleft = 2.3f;cbottom = 2.0f;ctop = 4.5f;csp = 0f;spBottom = 1.2f;spTop = 1.38f;
            csize1=46;csize2=430;csize3 = 43;limtUe = 65;temp= 40;
        }
        else if (serviceName.contains("Child_Xmscmj_PdkService")) {
            // Leaves csize3 at 32. cleft 7.6 scales with acleft here, unlike the two Child_Xmscmj
            // Er branches further down, whose cleft is a fixed 4.8.
            cspeed1 = 1170;cleft = 7.6f*acleft;cbottom = 3.2f;ctop = 5.8f;csp = 0f;spBottom = 1.2f;spTop = 1.48f;
            csize1=29;csize2=384;cpi = 155;limtUe = 70;temp= 63;
        }
        else if (serviceName.contains("Child_Zhongzhi_Jx_PdkErService")) {
            cspeed1 = 1260;cleft = 4.0f*acleft;cbottom = 2.5f;ctop = 5.76f;csp = 0f;spBottom = 1.2f;spTop = 1.45f;
            csize1 = 38;csize2= 288;cpi = 155;limtUe = 68;temp= 60;
        }
        else if (serviceName.contains("Child_Xxcnmj_PdkService")) {
            // cleft 11.5 has no acleft factor, so it is the same on every frame. Among fixed cleft
            // values only Child_Pppdk_PdkService's 12 is larger.
            cspeed1 = 960;cleft = 11.5f;cbottom = 1.71f;ctop = 3.4f;csp = 0f;spBottom = 1.2f;spTop = 1.4f;
            csize1=36;csize2=288;cpi = 155;limtUe = 58;temp= 60;
        }
        else if (serviceName.contains("Child_Bbzj_Lh_PdkService")) {
            // At 2340 by 1080, cleft is 8.5 * 1.21875 = 10.36, about 1.86 more than the 8.5 it
            // gets at 16:9.
            cspeed1=1150;cleft = 8.5f*acleft;cbottom = 2.09f;ctop = 3.2f;csp = 0f;spBottom = 1.22f;spTop = 1.47f;
            csize1= 28;csize2 = 252;csize3 =28;cpi = 155;limtUe = 58;temp= 60;
        }
        else if (serviceName.contains("Child_JiuleWx_PdkService")) {
            // Child_JiuleWx and the Child_Zjpdk branch below share cleft 5.5 scaled, cbottom 2.11,
            // ctop 4.8 and spBottom 1.28. They differ in speed, sizes and spTop (1.67 against
            // 1.6).
            cspeed1 = 1120;cleft = 5.5f*acleft;cbottom = 2.11f;ctop = 4.8f;csp = 0f;spBottom = 1.28f;spTop=1.67f;
            csize1= 47;csize2 = 280;csize3 =35;cpi = 146;limtUe = 58;temp= 46;
        }
        else if (serviceName.contains("Child_Zjpdk_PdkService")) {
            // cspeed1 840 is the lowest base value any branch assigns, apart from the fallback's
            // 0.
            cspeed1 = 840;cleft = 5.5f*acleft;cbottom = 2.11f;ctop = 4.8f;csp = 0f;spBottom = 1.28f;spTop = 1.6f;
            csize1=32;csize2=240;csize3 = 30;cpi = 120;limtUe = 66;temp= 30;
        }
        else if (serviceName.contains("Child_GegePdkwx_PdkService")) {
            cspeed1 = 1190;cleft = 5.4f*acleft;cbottom = 2.11f;ctop = 4.0f;csp = 0f;spBottom = 1.26f;spTop = 1.57f;
            csize1=50;csize2=216;csize3 =36;cpi = 130;limtUe = 62;temp= 59;
        }
        else if (serviceName.contains("Child_Bjd_PdkService")) {
            // cleft 10 scaled gives 10.0 at 16:9 and 12.19 at 2340 by 1080.
            cspeed1 = 1090;cleft = 10f*acleft;cbottom = 2.11f;ctop = 6.3f;csp = 0f;spBottom = 1.26f;spTop = 1.64f;
            csize1=42;csize2=360;csize3 =36;cpi = 160;limtUe = 72;temp= 30;
        }
        else if (serviceName.contains("Child_Xmscmj_PdkErService")) {
            cspeed1 = 1170;cleft = 4.8f;cbottom = 3.4f;ctop = 10f;csp = 0f;spBottom = 1.2f;spTop = 1.48f;
            csize1=28;csize2=384;cpi=120;limtUe = 70;temp= 65;
        }
        else if (serviceName.contains("Child_hlgc_PdkService")) {
            cspeed1 = 1000;cleft = 5.8f*acleft;cbottom = 2.4f;ctop = 7.5f;csp = 0f;spBottom = 1.18f;spTop=1.37f;
            csize1= 54;csize2 = 296;csize3 = 37;cpi = 180;limtUe = 70;temp= 78;
        }
        else if (serviceName.contains("Child_Rrytmj_PdkService")) {
            // cleft 5.3 scaled comes to about 6.46 at 2340 by 1080.
            cspeed1 = 930;cleft = 5.3f*acleft;cbottom = 2.1f;ctop = 3.22f;csp = 0f;spBottom = 1.3f;spTop = 1.6f;
            csize1=32;csize2=310;csize3 = 31;cpi = 166;limtUe = 64;temp= 31;
        }
        else if (serviceName.contains("Child_Bjdmjq_PdkService")) {
            cspeed1 = 1070;cleft = 8.1f*acleft;cbottom = 1.9f;ctop = 4.0f;csp = 0f;spBottom = 1.19f;spTop = 1.41f;
            csize1=42;csize2=420;csize3 =42;cpi = 160;limtUe = 68;temp= 73;
        }
        else if (serviceName.contains("Child_Hzmj_PdkService")) {
            // This branch and the next two set no cpi, so all three pass 150.
            cspeed1 = 1150;cleft = 7.5f*acleft;cbottom = 2.18f;ctop = 5.14f;csp = 0f;spBottom = 1.18f;spTop = 1.41f;
            csize1=33;csize2=224;csize3 =28;limtUe = 60;temp= 60;
        }
        else if (serviceName.contains("Child_Yylsmj_LmzService")) {
            cspeed1 = 1080;cleft = 6.5f*acleft;cbottom = 2.18f;ctop = 6.0f;csp = 0f;spBottom = 1.18f;spTop = 1.44f;
            csize1=43;csize2=336;csize3 =42;limtUe =63;temp= 60;
        }
        else if (serviceName.contains("Child_hnxhpmj_PdkService")) {
            cspeed1 = 1100;cleft = 6.5f*acleft;cbottom = 2.2f;ctop = 4.0f;csp = 0f;spBottom = 1.18f;spTop = 1.4f;
            csize1=32;csize2=264;csize3 =33;limtUe = 68;temp= 60;
        }
        else if (serviceName.contains("Child_hnsfmj_PdkService")) {
            // Fixed cleft 8.5, while the Child_pphyzp branch next uses 8.5 scaled by acleft. The
            // two are equal at 16:9, but at 2340 by 1080 they are 8.5 against 10.36.
            cspeed1 = 1160;cleft = 8.5f;cbottom = 2.0f;ctop = 5.2f;csp = 0f;spBottom = 1.2f;spTop = 1.5f;
            csize1= 46;csize2=288;csize3 =36;cpi = 160;limtUe = 84;temp= 64;
        }
        else if (serviceName.contains("Child_pphyzp_PdkService")) {
            // csize1 is not set here. The aspect-ratio test below supplies it.
            cspeed1 = 1070;cleft = 8.5f*acleft;cbottom = 1.9f;ctop = 5.2f;csp = 0f;spBottom = 1.2f;spTop = 1.5f;
            csize2=350;csize3 =36;cpi = 170;limtUe = 80;temp= 77;
            // Recomputes the same value as aspectRatio.
            float tpphyzp = (float) bitmap.getWidth() / bitmap.getHeight();
            // Uses exact float equality. 2160 by 1080 gives exactly 2.0 and gets 52, and 2340 by
            // 1080 (about 2.17) gets 55. Any ratio below 2, such as 16:9, falls to the else with
            // csize1 48, csize3 35 and temp 66, and so does a ratio like 1.9999.
            if(tpphyzp == 2) { csize1=52;} else if(tpphyzp>2) { csize1=55;}
            else {csize3 = 35;csize1 = 48;temp = 66;}
        }
        else if (serviceName.contains("Child_Ttkxfjmj_PdkService")) {
            // cleft is divided by acleft here, so it shrinks on wider frames: 6.9 at 16:9 and
            // about 5.66 at 2340 by 1080.
            cspeed1 = 1110;cleft = 6.9f/acleft;cbottom = 2.8f;ctop = 5.3f;csp = 0f;spBottom = 1.16f;spTop =1.36f;
            csize1= 42;csize2=279;csize3 =31;cpi = 160;limtUe = 69;temp= 64;
        }
        else if (serviceName.contains("Child_Mddmj_PdkService")) {
            // cspeed1 1080 holds only when acleft is 1.1 or less. Wider frames overwrite it with
            // 1160 below.
            cspeed1 = 1080;
            // Three nested thresholds on acleft. At 2340 by 1080 (1.21875) the first two fire,
            // giving spTop 1.5 and temp 69. The inner else then sets cleft 7.25, ctop 4.6 and
            // limtUe 85, and csize1 stays 41.
            if (acleft > 1.1) {
                spTop = 1.47f;cspeed1 = 1160;csize1 = 41;temp = 66;
                if (acleft > 1.15) {spTop = 1.5f;temp = 69;}
                // Only above 1.24, for example 2400 by 1080 at 1.25, do csize1 42, temp 72, ctop
                // 3.8 and cleft 6.5 apply. This overrides the temp 69 set just above.
                if (acleft > 1.24) {
                    cbottom = 1.76f;ctop = 3.8f;csp = 0f;spBottom = 1.2f;cleft = 6.5f;csize1 = 42;csize2 = 162;csize3 = 40;cpi = 160;limtUe = 85;temp = 72;
                } else {
                    // Sets no spTop, temp or csize1, so it keeps those chosen by the 1.1 and 1.15
                    // tests above.
                    cbottom = 1.76f;ctop = 4.6f;csp = 0f;spBottom = 1.2f;cleft = 7.25f;csize2 = 162;csize3 = 40;cpi = 160;limtUe = 85;
                }
            } else {
                // Frames with acleft at most 1.1, such as 1920 by 1080, land here with cspeed1
                // 1080 and the default cpi 150.
                cbottom = 1.76f;ctop = 4.6f;csp = 0f;spBottom = 1.2f;cleft = 7.25f;spTop = 1.42f;
                csize1= 37;csize2 = 162;csize3 =36;limtUe = 72;temp = 63;
            }
        }
        else if (serviceName.contains("Child_Zjyx_PdkService")) {
            // cleft 5.5 scaled gives about 6.70 at 2340 by 1080.
            cspeed1 = 1010;cleft = 5.5f*acleft;cbottom = 2.2f;ctop = 4.5f;csp = 0f;spBottom = 1.18f;spTop = 1.4f;
            csize1= 34;csize2=216;csize3 = 24;cpi = 160;limtUe = 52;temp= 64;
        }
        else if (serviceName.contains("Child_Xmscmj_PdkEr1Service")) {
            // Same values as the Child_Xmscmj_PdkErService branch, csize3 32 included.
            cspeed1 = 1170;cleft = 4.8f;cbottom = 3.4f;ctop = 10f;csp = 0f;spBottom = 1.2f;spTop = 1.48f;
            csize1=28;csize2=384;cpi=120;limtUe = 70;temp= 65;
        }
        else if (serviceName.contains("Child_Qq_PdkService")) {
            // cleft is divided by acleft: 4.8 at 16:9 and about 3.94 at 2340 by 1080.
            cspeed1 = 900;cleft = 4.8f/acleft;cbottom = 2.25f;ctop = 5.7f;csp = 0f;spBottom = 1.32f;spTop = 1.6f;
            csize1= 53;csize2=288;csize3 =36;cpi = 145;limtUe = 66;temp= 58;
        }
        else if (serviceName.contains("Child_Qq_PdkService")) {
            cspeed1 = 1000;cleft = 4.0f;cbottom = 2.8f;ctop = 60;csp = 0f;spBottom = 1.3f;spTop = 1.68f;
            csize1= 53;csize2= 357;csize3 = 42;cpi = 200;limtUe = 72;temp= 71;
        }
        else if (serviceName.contains("Child_qspdk_PdkService")) {
            cspeed1 = 1190;cleft = 8.6f*acleft;cbottom = 2.2f;ctop = 5.14f;csp = 0f;spBottom = 1.2f;spTop = 1.48f;
            csize1= 45;csize2=272;cpi = 200;limtUe = 75;temp= 71;
        }
        else if (serviceName.contains("Child_KxpdkWx_PdkService")) {
            // cleft 9.2 scaled reaches about 11.21 at 2340 by 1080.
            cspeed1 = 1050;cleft = 9.2f*acleft;cbottom = 2.2f;ctop = 7.2f;csp = 0f;spBottom = 1.2f;spTop = 1.62f;
            csize1= 38;csize2=255;csize3 =30;cpi = 200;limtUe = 79;temp= 71;
        }
        else if (serviceName.contains("Child_ZzGnqWx_PdkService")) {
            // cleft 6.0 scaled gives 7.31 at 2340 by 1080.
            cspeed1 = 1120;cleft = 6.0f*acleft;cbottom = 2.2f;ctop = 4.7f;csp = 0f;spBottom = 1.18f;spTop = 1.43f;
            csize1= 43;csize2=306;csize3 =36;cpi = 154;limtUe = 79;temp= 41;
        }
        else if (serviceName.contains("Child_Hjd_PdkService")) {
            // csize2 195.5 is one of the few fractional csize2 values. The others are 246.5 and
            // 263.5.
            cspeed1 = 920;cleft = 4.2f*acleft;cbottom = 1.9f;ctop = 6.0f;csp = 0f;spBottom = 1.19f;spTop = 1.4f;
            csize1= 47;csize2=195.5f;csize3 =23;cpi = 154;limtUe = 62;temp= 41;
        }
        else if (serviceName.contains("Child_Lyscmj_PdkService")) {
            cspeed1 = 1200;cleft = 7.8f*acleft;cbottom = 2.2f;ctop = 6f;csp = 0f;spBottom = 1.2f;spTop = 1.44f;
            csize1= 40;csize2=432;csize3 =36;cpi = 160;limtUe = 67;temp= 41;
            // Above acleft 1.15, for example at 2340 by 1080, spTop rises to 1.5 and limtUe to 78.
            // 2160 by 1080, at 1.125, keeps 1.44 and 67.
            if(acleft>1.15) {spTop = 1.5f;limtUe = 78;}
        }
        else if (serviceName.equals("Child_Wl_ZsyService")) {
            // Matched by equals, like the Child_Szmj branch below, so only the exact name takes
            // it.
            cspeed1 = 1120;cleft = 7.5f;cbottom = 2.38f;ctop = 6.9f;csp = 0f;spBottom = 1.24f;spTop = 1.68f;
            csize1= 55;csize2=288;csize3 =36;cpi = 175;limtUe = 72;temp= 71;
        } else if (serviceName.equals("Child_Szmj_PdkService")) {
            // Fixed cleft 3.4 with cpi 175, the same cpi as Child_Wl_ZsyService above.
            cspeed1 = 1030;cleft = 3.4f;cbottom = 2.5f;ctop = 5.5f;csp = 0f;spBottom = 1.15f;spTop = 1.4f;
            csize1= 52;csize2=288;csize3 =36;cpi = 175;limtUe = 80;temp= 71;
        }
        else if (serviceName.contains("Child_Bjdwx_PdkService")) {
            // Shares cleft 8.5 scaled with Child_Bbzj_Lh_PdkService and Child_pphyzp_PdkService,
            // which comes to 10.36 at 2340 by 1080.
            cspeed1 = 1100;cleft = 8.5f*acleft;cbottom = 2.3f;ctop = 6.5f;csp = 0f;spBottom = 1.25f;spTop = 1.6f;
            csize1= 37;csize2=400;csize3 =40;cpi = 140;limtUe = 72;temp= 30;
        }
        else if (serviceName.contains("Child_Syqhdmj_PdkService")) {
            // A ratio wider than 2.15 gives 4.7. So 2340 by 1080 (about 2.17) gets 4.7, while 2160
            // by 1080 and 16:9 get 5.9.
            float tempSyw = (float)bitmap.getWidth() / bitmap.getHeight(); cleft = tempSyw > 2.15 ? 4.7f:5.9f;
            cspeed1 = 1100;cbottom = 1.8f;ctop = 3.45f;csp = 0f;spBottom = 1.16f;spTop = 1.39f;
            csize1= 30;csize2=192;csize3 =24;cpi = 130;limtUe = 58;temp= 54;
        }
        else if (serviceName.contains("Child_Pppdk_PdkService")) {
            // limtUe 46 and the pppdkSize3 default of 46 below apply to frames narrower than 2:1.
            // The ratio test replaces both for wider ones.
            ctop = 8.5f;limtUe = 46;
            float pppdkSize3 = 46f;
            // The same width-to-height ratio as aspectRatio, computed again.
            float thb = (float)bitmap.getWidth() / bitmap.getHeight();
            // Frames wider than 2.1:1 get their own values; ratios from 2 up to 2.1 take the
            // ratio-2 values.
            if(thb>2.1) {limtUe = 56;pppdkSize3 = 54;csize3 =38;} else if( thb >= 2 ) { limtUe = 56; pppdkSize3 = 56;csize3 = 36;}
            // csize1 copies csize3 before csize3 is overwritten on the next line. Order matters:
            // ratio above 2.1 gives csize1 38, ratio 2 to 2.1 gives 36; narrower keeps the default 32.
            csize1 = csize3;cbottom = 2.4f;csp = 0f;cleft = 12f;spTop = 1.73f;csize2=460;cspeed1 = 1100;cpi = 190;temp= 54;
            // csize3 ends as 54 above 2.1, 56 from 2 to 2.1, otherwise 46.
            csize3 = pppdkSize3;spBottom = 1.24f;
        }
        else if (serviceName.contains("Child_Zhongzhi_PdkErService")) {
            // Unlike the other Child_Zhongzhi layouts, this one uses spBottom 1.22 and the
            // smallest of their scaled cleft factors, 3.5.
            cspeed1=1260;cleft = 3.5f*acleft;cbottom = 2.48f;ctop = 5.2f;csp = 0f;spBottom = 1.22f;spTop = 1.45f;
            csize1= 37;csize2=270;csize3 =30;cpi = 155;limtUe = 70;temp= 60;
        }
        else if (serviceName.contains("Child_Jj_PdkErJsService")) {
            // Paired with its own cart row further down, with third entry 184 and fifth entry 18.
            cspeed1 = 890;cleft = 2.1f;cbottom = 2.3f;ctop = 6.6f;csp = 0f;spBottom = 1.2f;spTop = 1.41f;
            csize1= 47;csize2=304;csize3 =38;cpi = 170;limtUe = 72;temp= 72;
        }
        else if (serviceName.contains("Child_Dymj_PdkService")) {
            // Same structure as the Child_Dtmj_PdkErService branch: base cspeed1 940 and limtUe
            // 73, raised to 1000 and 84 above acleft 1.2. It differs in cleft (8 scaled), spBottom
            // 1.15 and spTop 1.53.
            cleft = 8f*acleft;ctop = 6.5f;cspeed1 = 940;limtUe = 73;
            if (acleft>1.2) {cspeed1 = 1000;limtUe = 84;}
            cbottom = 2.15f;csp = 0f;spBottom = 1.15f;spTop = 1.53f;
            csize1= 43;csize2=263.5f;csize3 =31;temp= 44;
        }
        else if (serviceName.contains("Child_Wyiqp_PdkService")) {
            ctop = 3.42f;csize1= 48;csize2=263.5f;
            // At 2:1 or wider, 2160 by 1080 included, cleft is 4.5. 16:9 gets 5.5. cpi is left at
            // 150.
            if(aspectRatio>=2) {cleft = 4.5f;} else {cleft = 5.5f;}
            cbottom = 2.05f;csp = 0f;spBottom = 1.2f;spTop = 1.6f;cspeed1 = 1020;csize3=31;limtUe = 72;temp= 44;
        }
        else if (serviceName.contains("Child_Xlhnphz_PdkService")) {
            // ctop 0 with cbottom 7.3, the largest cbottom in the chain. cpi is left at 150.
            cspeed1=1160;cleft = 3.5f;cbottom = 7.3f;ctop =0;csp = 0f;spBottom = 1.2f;spTop = 1.44f;
            csize1= 46;csize2=263.5f;csize3 = 31;limtUe = 66;temp= 44;
        }
        else if (serviceName.contains("Child_Xlhnphz_PdkErService")) {
            // Differs from the branch above in cbottom (4.3), csize2 (310) and cpi (170, where the
            // other keeps 150).
            cspeed1 = 1160;cleft = 3.5f;cbottom = 4.3f;ctop = 0;csp = 0f;spBottom = 1.2f;spTop = 1.44f;
            csize1= 46;csize2=310;csize3 =31;cpi =170;limtUe = 66;temp= 44;
        }
        else if (serviceName.contains("Child_Wl_PdkService")) {
            // cleft 8.4 scaled. spTop and limtUe change only in the narrow band tested next.
            cspeed1 = 1170;cleft = 8.4f*acleft;cbottom = 2.5f;ctop = 6.85f;csp = 0f;spBottom = 1.285f;spTop = 1.65f;
            csize1= 53;csize2=350;csize3 =35;cpi = 165;limtUe = 72;temp= 71;
            // Both bounds are strict and the band is one thousandth wide, so only a ratio just
            // above 2.04 takes spTop 1.68 and limtUe 71. 2160 by 1080 and 2340 by 1080 keep 1.65
            // and 72.
            if (aspectRatio >  2.04&&aspectRatio<2.041) {spTop = 1.68f;limtUe = 71;}
        }
        else if (serviceName.contains("Child_Baxixx_PdkService")) {
            cspeed1 = 1120;cleft = 6.5f;cbottom = 1.8f;ctop = 6.5f;csp = 0f;spBottom = 1.19f;spTop = 1.4f;
            csize1= 38;csize2=330;csize3 =33;cpi = 165;limtUe = 63;temp= 71;
        }
        else if (serviceName.contains("Child_Wl_ZlmzErService")) {
            // The two sides differ only in spTop (1.68 against 1.645) and limtUe (70 against 69).
            // 2340 by 1080, at about 2.17, takes the first and 2160 by 1080, at 2.0, the second.
            if (aspectRatio> 2.045) {ctop = 36;cspeed1 = 1090;cleft = 6.0f;cbottom = 2.88f;csp = 0f;spBottom = 1.285f;spTop = 1.68f;csize1= 52;csize2=280;csize3 =35;cpi = 200;limtUe = 70;}
            else {
                ctop = 36;cspeed1 = 1090;cleft = 6.0f;cbottom = 2.88f;csp = 0f;spBottom = 1.285f;spTop = 1.645f;csize1= 52;csize2=280;csize3 =35;cpi = 200;limtUe = 69;}
            // Set after the if-else, so both sides get temp 71.
            temp = 71;
        }
        else if (serviceName.contains("Child_Wx_BfPdkService")) {
            ctop = 5.5f;
            // Both sides set cbottom 2.4 and ctop 5.5, so the ratio does not change this layout.
            if (aspectRatio>=2) {
                cbottom = 2.4f;ctop = 5.5f;
            }
            else {cbottom = 2.4f;}
            // cleft 7.5 is fixed here, not scaled.
            csp = 0f;spBottom = 1.2f;cleft = 7.5f;spTop = 1.69f;csize1= 46;csize2=304;cspeed1 = 1100;csize3 =38;cpi = 200;limtUe = 72;temp = 71;
        }
        else if (serviceName.contains("C_Xianyi_PdkService")) {
            // cleft 7.6 scaled gives about 9.26 at 2340 by 1080.
            cspeed1 = 1100;cleft = 7.6f*acleft;cbottom = 2.4f;ctop = 5.0f;csp = 0f;spBottom = 1.2f;spTop = 1.56f;
            csize1=36;csize2=240;csize3 =30;cpi = 200;limtUe = 71;temp= 65;
        }
        else if (serviceName.contains("ChildWxhlPdkService")) {
            cleft = 7.4f*acleft;ctop = 4.4f;cspeed1 = 1050;
            // cspeed1 is 1050 whether or not this test fires.
            if(aspectRatio>=2) {cspeed1=1050;}
            cbottom = 2.2f;csp = 0f;spBottom = 1.2f;spTop = 1.61f;csize1= 52;csize2=312;csize3 =39;limtUe = 71;temp= 50;
        }
        else if (serviceName.contains("Child_Dq_Jzxlmj_PdkService")) {
            cleft = 6.5f*acleft;ctop = 4.2f;cspeed1 = 1100;
            // cspeed1 is 1100 whether or not this test fires.
            if(aspectRatio >=2) {cspeed1 = 1100;}
            cbottom = 2.15f;csp = 0f;spBottom = 1.2f;spTop = 1.42f;csize1=40;csize2=320;csize3 =40;limtUe = 71;temp = 50;
        }
        else if (serviceName.contains("Child_Dq_Jzxlmj_Pdk2Service")) {
            cleft = 7.5f*acleft;ctop = 6.9f;
            cspeed1 = 1240;
            // At 2:1 or wider, cspeed1 is 1250 instead of 1240, before the counterY adjustment.
            if(aspectRatio >=2) { cspeed1 = 1250; }
            cbottom = 2.4f;csp = 0f;spBottom = 1.2f;spTop = 1.66f;csize1=52;csize2 = 344;csize3 =43;cpi = 180;limtUe = 71;temp = 50;
        } else {
            // Any name no branch matches gets all zeros, including csize3 and cpi, which would
            // otherwise keep their defaults. Such a name also matches no dispatch call, so these
            // values reach only the log line.
            cspeed1 = 0;cbottom = 0f;ctop = 0f;csp = 0f;spBottom = 0f;cleft = 0f;spTop = 0f;
            csize1 = 0f;csize2 = 0f;csize3 = 0f;cpi = 0f;limtUe = 0;
        }
        // Read from shared static state at call time, so the same name and bitmap can give cspeed1
        // values 40 apart: 1120 becomes 1080. For the fallback, cspeed1 becomes -40.
        if (MyApp.counterY == 1) {
            cspeed1 = cspeed1 - 40;
        }
        // Color threshold ranges per service
        int[] cart;
        // Names containing Child_Baxixx_Pdk skip this whole chain and take the row in the outer
        // else. Every row starts with 0, 0 and has 180 in fourth place, and its sixth entry lies
        // between 250 and 255.
        if (!serviceName.contains("Child_Baxixx_Pdk")) {
            // The first contains match wins. Broad prefixes such as Child_Xlhnphz_,
            // Child_Zhongzhi_, Child_Xmscmj_ and Child_Rrytmj_ therefore cover every name that
            // includes them.
            if (serviceName.contains("Child_Xlhnphz_") || serviceName.contains("Child_Wyiqp_PdkService")) {
                cart = new int[]{0, 0, 178, 180, 25, 255, 1};
            } else if (serviceName.contains("Child_Jj_PdkErJsService")) {
                cart = new int[]{0, 0, 184, 180, 18, 255, 1};
            } else if (serviceName.contains("Child_Pppdk_PdkService")) {
                cart = new int[]{0, 0, 170, 180, 25, 255, 1};
            } else if (serviceName.contains("Child_Syqhdmj_PdkService")) {
                cart = new int[]{0, 0, 180, 180, 20, 255, 1};
            } else if (serviceName.contains("Child_Bjd_PdkService")) {
                cart = new int[]{0, 0, 190, 180, 15, 250, 1};
            } else if (serviceName.contains("Child_Lyscmj_PdkService")) {
                cart = new int[]{0, 0, 155, 180, 30, 255, 1};
            } else if (serviceName.contains("Child_Hjd_PdkService")) {
                cart = new int[]{0, 0, 190, 180, 18, 255, 1};
            } else if (serviceName.contains("Child_Zjyx_PdkService")) {
                cart = new int[]{0, 0, 190, 180, 20, 255, 1};
            } else if (serviceName.contains("child_QqHlddz")) {
                cart = new int[]{0, 0, 190, 180, 10, 255, 33};
            } else if (serviceName.contains("Child_Mddmj_PdkService")) {
                cart = new int[]{0, 0, 175, 180, 25, 255, 1};
            } else if (serviceName.contains("Child_Ttkxfjmj_PdkService")) {
                cart = new int[]{0, 0, 150, 180, 28, 254, 1};
            } else if (serviceName.contains("Child_pphyzp_PdkService")) {
                cart = new int[]{0, 0, 175, 180, 35, 254, 1};
            } else if (serviceName.contains("Child_hnsfmj_PdkService")) {
                cart = new int[]{0, 0, 160, 180, 35, 253, 1};
            } else if (serviceName.contains("Child_hnxhpmj_PdkService")) {
                cart = new int[]{0, 0, 180, 180, 22, 251, 1};
            } else if (serviceName.contains("Child_Yylsmj_LmzService")) {
                cart = new int[]{0, 0, 190, 180, 25, 255, 1};
            } else if (serviceName.contains("Child_Hzmj_PdkService")) {
                cart = new int[]{0, 0, 170, 180, 30, 255, 1};
            } else if (serviceName.contains("Child_Bjdmjq_PdkService")) {
                cart = new int[]{0, 0, 180, 180, 25, 255, 1};
            } else if (serviceName.contains("Child_Rrytmj_")) {
                cart = new int[]{0, 0, 145, 180, 25, 255, 1};
            } else if (serviceName.contains("Child_hlgc_PdkService")) {
                cart = new int[]{0, 0, 190, 180, 20, 255, 1};
            } else if (serviceName.contains("Child_Bjd_PdkService")) {
                cart = new int[]{0, 0, 190, 180, 15, 250, 1};
            } else if (serviceName.contains("Child_Zjpdk_PdkService")) {
                cart = new int[]{0, 0, 209, 180, 15, 255, 1};
            } else if (serviceName.contains("Child_BflyqpPdkService") || serviceName.contains("Child_BflyqpPdkErService")) {
                cart = new int[]{0, 0, 175, 180, 30, 255, 1};
            } else if (serviceName.contains("Child_BbmjPdkErService") || serviceName.contains("Child_Qmnmgmj_") || serviceName.contains("Child_Zhongzhi_")) {
                cart = new int[]{0, 0, 170, 180, 30, 255, 1};
            }else if (serviceName.contains("Child_TyDdzWx_")) {
                cart = new int[]{0, 0, 175, 180, 20, 250, 1};
            }else if (serviceName.contains("Child_Xymj_")) {
                cart = new int[]{0, 0, 185, 180, 20, 250, 1};
            }else if (serviceName.contains("Child_Wl") || serviceName.contains("Child_Xymj") || serviceName.contains("Child_Jxqp")) {
                cart = new int[]{0, 0, 185, 180, 20, 255, 1};
            } else if (serviceName.contains("Child_DlPdk")) {
                cart = new int[]{0, 0, 170, 180, 20, 255, 1};
            } else if (serviceName.contains("Child_Dtmj")) {
                cart = new int[]{0, 0, 170, 180, 20, 255, 2};
            } else if (serviceName.contains("Child_Qlmj_PdkErService")) {
                cart = new int[]{0, 0, 182, 180, 15, 255, 1};
            } else if (serviceName.contains("Child_Xmscmj_")) {
                cart = new int[]{0, 0, 165, 180, 32, 255, 1};
            }  else if (serviceName.contains("Child_Xxcnmj_PdkService")) {
                cart = new int[]{0, 0, 170, 180, 30, 255, 1};
            } else {
                cart = new int[]{0, 0, 170, 180, 16, 255, 1};
            }
        } else {
            // The row for names containing Child_Baxixx_Pdk.
            cart = new int[]{0, 0, 175, 180, 25, 255, 1};
        }
        // Dispatch uses equals, unlike much of the layout chain, so only exact simple names reach
        // applyLayout. The argument order is the same for every class: realW (height scale) before
        // realH (width scale), a literal 0 after spBottom, and csize3 ahead of csize1 and csize2.
        // Each cast must match the runtime class of service, or it throws ClassCastException.
        if ( serviceName.equals("Child_KxpdkWx_PdkService")){((Child_KxpdkWx_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_BflyqpPdkService")){((Child_BflyqpPdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_BflyqpPdkErService")){((Child_BflyqpPdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_BbmjPdkErService")){((Child_BbmjPdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Xlsxmj_PdkErService")){((Child_Xlsxmj_PdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Xlsxmj_PdkService")){((Child_Xlsxmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Qmnmgmj_PdkService")){((Child_Qmnmgmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Zhongzhi_PdkService")){((Child_Zhongzhi_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Zhongzhi_Sr_PdkService")){((Child_Zhongzhi_Sr_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Zhongzhi_Sr_PdkErService")){((Child_Zhongzhi_Sr_PdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_TyDdzWx_PdkService")){((Child_TyDdzWx_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Xymj_PdkService")){((Child_Xymj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_DlPdkErService")){((Child_DlPdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_WxTtDdz_PdkService")){((Child_WxTtDdz_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Dtmj_PdkErService")){((Child_Dtmj_PdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Jxqp_PdkErService")){((Child_Jxqp_PdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Qlmj_PdkService")){((Child_Qlmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Qlmj_PdkErService")){((Child_Qlmj_PdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Youlemj_PdkService")){((Child_Youlemj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Youlemj_PdkErService")){((Child_Youlemj_PdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Xmscmj_PdkService")){((Child_Xmscmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Zhongzhi_Jx_PdkErService")){((Child_Zhongzhi_Jx_PdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Xxcnmj_PdkService")){((Child_Xxcnmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Bbzj_Lh_PdkService")){((Child_Bbzj_Lh_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_JiuleWx_PdkService")){((Child_JiuleWx_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_Zjpdk_PdkService")){((Child_Zjpdk_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }else if ( serviceName.equals("Child_GegePdkwx_PdkService")){((Child_GegePdkwx_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Bjd_PdkService")){((Child_Bjd_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Xmscmj_PdkErService")){((Child_Xmscmj_PdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_hlgc_PdkService")){((Child_hlgc_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Rrytmj_PdkService")){((Child_Rrytmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Bjdmjq_PdkService")){((Child_Bjdmjq_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Hzmj_PdkService")){((Child_Hzmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Yylsmj_LmzService")){((Child_Yylsmj_LmzService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_hnxhpmj_PdkService")){((Child_hnxhpmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_hnsfmj_PdkService")){((Child_hnsfmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_pphyzp_PdkService")){((Child_pphyzp_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Ttkxfjmj_PdkService")){((Child_Ttkxfjmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Mddmj_PdkService")){((Child_Mddmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Zjyx_PdkService")){((Child_Zjyx_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Xmscmj_PdkEr1Service")){((Child_Xmscmj_PdkEr1Service) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Qq_PdkService")){((Child_Qq_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Xymj_PdkErService")){((Child_Xymj_PdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_qspdk_PdkService")){((Child_qspdk_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_ZzGnqWx_PdkService")){((Child_ZzGnqWx_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Hjd_PdkService")){((Child_Hjd_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Lyscmj_PdkService")){((Child_Lyscmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Wl_ZsyService")){((Child_Wl_ZsyService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Szmj_PdkService")){((Child_Szmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Bjdwx_PdkService")){((Child_Bjdwx_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Syqhdmj_PdkService")){((Child_Syqhdmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Pppdk_PdkService")){((Child_Pppdk_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Zhongzhi_PdkErService")){((Child_Zhongzhi_PdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Jj_PdkErJsService")){((Child_Jj_PdkErJsService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Dymj_PdkService")){((Child_Dymj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Wyiqp_PdkService")){((Child_Wyiqp_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Xlhnphz_PdkService")){((Child_Xlhnphz_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Xlhnphz_PdkErService")){((Child_Xlhnphz_PdkErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Wl_PdkService")){((Child_Wl_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Baxixx_PdkService")){((Child_Baxixx_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Wl_ZlmzErService")){((Child_Wl_ZlmzErService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Wx_BfPdkService")){((Child_Wx_BfPdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("C_Xianyi_PdkService")){((C_Xianyi_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("ChildWxhlPdkService")){((ChildWxhlPdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Dq_Jzxlmj_PdkService")){((Child_Dq_Jzxlmj_PdkService) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
		}else if ( serviceName.equals("Child_Dq_Jzxlmj_Pdk2Service")){((Child_Dq_Jzxlmj_Pdk2Service) service).applyLayout(realW, realH, spTop, csp, spBottom, 0.0F, cleft, ctop, cbottom, csize3, csize1, csize2, cpi, temp, cspeed1, limtUe, cart, sawp);
        }
        // Prints to standard output. The label virH shows realW, the height scale. cart[2] and
        // cart[3] always exist because every row has seven entries. The first four separators are
        // full-width commas and the rest are ASCII commas.
        System.out.println(serviceName+"，spTop="+spTop+"，ctop="+ctop+"，cbottom="+cbottom+"，cleft="+cleft+",acleft="+acleft+", virH="+realW+","+cart[2]+","+cart[3]);
    }

}
