/*
 * Maps a platform display string and a play-mode display string to one Service class, then wraps
 * that class in an explicit Intent built from the caller's Context. The single static method holds
 * no state. It walks an if/else chain on the platform string, then an inner chain on the mode
 * string, and keeps the first class that matches. It returns null when nothing matches or when a
 * test throws. The Intent is only built here and never started, so the caller decides what to do
 * with it, including the null case.
 */
package com.ixtazo.mn.adapter;

import android.content.Context;
import android.content.Intent;

import com.ixtazo.mn.yhp.aclay.test.Child_PicService;
import com.ixtazo.mn.yhp.service.aawx.wx.ChildWxhlDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.ChildWxhlPdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxDdzYlService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxJjDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxTtDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_Wx_HlqmDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_Bfedy2DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdz3Service;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdzErService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyEdyService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfly.Child_Bfly_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bflybh.Child_Bflybh_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bflyrs.Child_Bflyrsmj_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.lymj.Child_LymjFhSkfkbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbFhbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbFhbSkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbMkService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.nbmjg.Child_NbmjgNbskService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.Child_WxTtDdz_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.bfgd.Child_Wx_BfGdService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.bfpdk.Child_Wx_BfPdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.cyddz.Child_CyddzWx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.datouddz.Child_DatouDdz_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.douqi.Child_DouqiWx_Cydg1Service;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.douqi.Child_DouqiWx_CydgService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.dydg.Child_Dydg_dgsrService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz.Child_FeiyDdz_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.feiyddz.Child_FeiyDdz_PdkSrService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.gegeddz.Child_GgDdzWx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.gegepdk.Child_GegePdkwx_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.ggdda.Child_GgDdaWx_DdaService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.hzmj.Child_Hzmj_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.jj.Child_JjWx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.jlpdk.Child_JiuleWx_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.jsmj.Child_Jsmj_Wx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.kxpdk.Child_KxpdkWx_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.nceqw.Child_Nceqw_EqwService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.qspdk.Child_QsPdkErWxService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.qspdk.Child_QsPdkWxService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.tyddz.Child_TyDdzWx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.tyddz.Child_TyDdzWx_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.zjpdk.Child_Zjpdk_PdkService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.zjsk.Child_Zjsk_SkhService;
import com.ixtazo.mn.yhp.service.actself.baxixx.Child_Baxixx_PdkService;
import com.ixtazo.mn.yhp.service.actself.bbmj.Child_BbmjPdkErService;
import com.ixtazo.mn.yhp.service.actself.bbmj.Child_Bbmj_SkService;
import com.ixtazo.mn.yhp.service.actself.bbzj.Child_Bbzj_DdzService;
import com.ixtazo.mn.yhp.service.actself.bbzj.Child_Bbzj_Lh_PdkService;
import com.ixtazo.mn.yhp.service.actself.bbzj.Child_Bbzj_SkService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzsrService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfGd_GdService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfGdfbService;
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_DdzService;
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_Gdy22Service;
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_GdyService;
import com.ixtazo.mn.yhp.service.actself.bflnyx.Child_bflnyxDdzErService;
import com.ixtazo.mn.yhp.service.actself.bflnyx.Child_bflnyxDdzService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpDdzEdyService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpDdzErService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpDdzService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpPdkErService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpPdkService;
import com.ixtazo.mn.yhp.service.actself.bjd.Child_Bjd_PdkService;
import com.ixtazo.mn.yhp.service.actself.bjdmjq.Child_Bjdmjq_PdkService;
import com.ixtazo.mn.yhp.service.actself.bjdwx.Child_Bjdwx_PdkService;
import com.ixtazo.mn.yhp.service.actself.clddz.Child_Clddz_DdzSirService;
import com.ixtazo.mn.yhp.service.actself.clhbmj.Child_clhbmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.cyddz.Child_Cyddz_DdzService;
import com.ixtazo.mn.yhp.service.actself.ddz92.Child_Ddz92_DdzService;
import com.ixtazo.mn.yhp.service.actself.dlbh.Child_Dlbh_qdbhService;
import com.ixtazo.mn.yhp.service.actself.dlbh.Child_Dlbh_wfbhService;
import com.ixtazo.mn.yhp.service.actself.dlbh.Child_Dlbh_whbhService;
import com.ixtazo.mn.yhp.service.actself.dlgame.Child_DlPdkErService;
import com.ixtazo.mn.yhp.service.actself.dlgame.Child_DlPdkService;
import com.ixtazo.mn.yhp.service.actself.dlgj.Child_Dlgj_gjfourService;
import com.ixtazo.mn.yhp.service.actself.dlgj.Child_Dlgj_gjjdService;
import com.ixtazo.mn.yhp.service.actself.dlgj.Child_Dlgj_gjsixService;
import com.ixtazo.mn.yhp.service.actself.dtqp.Child_Dtpq_DdzService;
import com.ixtazo.mn.yhp.service.actself.dtqp.Child_Dtpq_ZgzService;
import com.ixtazo.mn.yhp.service.actself.dymj.Child_Dymj_DdzService;
import com.ixtazo.mn.yhp.service.actself.dymj.Child_Dymj_PdkService;
import com.ixtazo.mn.yhp.service.actself.fzssd.Child_Fzssd_ThsService;
import com.ixtazo.mn.yhp.service.actself.gggame.Child_GgDdzService;
import com.ixtazo.mn.yhp.service.actself.gggame.Child_GgPdkService;
import com.ixtazo.mn.yhp.service.actself.gmmj.Child_Gmmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.hhddz.Child_Hhddz_DdzService;
import com.ixtazo.mn.yhp.service.actself.hjd.Child_Hjd_PdkService;
import com.ixtazo.mn.yhp.service.actself.hljjxyx.Child_Hljjxyx_DdzService;
import com.ixtazo.mn.yhp.service.actself.hlmjyq.Child_hlmjyq_DdzService;
import com.ixtazo.mn.yhp.service.actself.hlsj.Child_Hlsj_SjService;
import com.ixtazo.mn.yhp.service.actself.hngame.Child_HnPdkService;
import com.ixtazo.mn.yhp.service.actself.hnsfmj.Child_hnsfmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.hnsfmj.Child_hnsfmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.hnxhpmj.Child_hnxhpmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildErDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildHlDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildLzDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildPdkErService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildPdkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildSdDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_GdyService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_GzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JJ_GdyService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_PdkErJsService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjgameDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_LzDdzqService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SjService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SrDdzService;
import com.ixtazo.mn.yhp.service.actself.jlkj.Child_Jlkj_wskService;
import com.ixtazo.mn.yhp.service.actself.jsmj.Child_Jsmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jzyl.Child_Jzyl_DdzService;
import com.ixtazo.mn.yhp.service.actself.jzyl.Child_Jzyl_ZgzService;
import com.ixtazo.mn.yhp.service.actself.kdd.Child_Kdd_DdzService;
import com.ixtazo.mn.yhp.service.actself.kele.Child_Kele_DdzService;
import com.ixtazo.mn.yhp.service.actself.kele.Child_Kele_PyErService;
import com.ixtazo.mn.yhp.service.actself.kele.Child_Kele_PyService;
import com.ixtazo.mn.yhp.service.actself.laijj.Child_Laijj_DdzService;
import com.ixtazo.mn.yhp.service.actself.lyfjqp.Child_Lyfjqp_GutianService;
import com.ixtazo.mn.yhp.service.actself.lyscmj.Child_Lyscmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.mddmj.Child_Mddmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_FhMkService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_FhSkService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_NbMkService;
import com.ixtazo.mn.yhp.service.actself.panddz.Child_PanPan_DdzService;
import com.ixtazo.mn.yhp.service.actself.pphyzp.Child_pphyzp_PdkService;
import com.ixtazo.mn.yhp.service.actself.pppdk.Child_Pppdk_PdkService;
import com.ixtazo.mn.yhp.service.actself.qhmj.Child_Qlmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.qhmj.Child_Qlmj_PdkErService;
import com.ixtazo.mn.yhp.service.actself.qhmj.Child_Qlmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.qhqphn.Child_Qhqphn_DdzService;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_Ddz2Service;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_Ddz3Service;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.qqgame.Child_QqHlddzYlService;
import com.ixtazo.mn.yhp.service.actself.qqgame.Child_Qq_PdkService;
import com.ixtazo.mn.yhp.service.actself.qqgame.child_QqHlddzService;
import com.ixtazo.mn.yhp.service.actself.qsmj.Child_qsmj_gdService;
import com.ixtazo.mn.yhp.service.actself.qspdk.Child_qspdk_PdkService;
import com.ixtazo.mn.yhp.service.actself.qyyl.Child_Qyyl_DdzService;
import com.ixtazo.mn.yhp.service.actself.rmqpttmj.Child_Rmqpttmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.rrytmj.Child_Rrytmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.rrytmj.Child_Rrytmj_Service;
import com.ixtazo.mn.yhp.service.actself.sclldq.Child_Sxlldq_DdzService;
import com.ixtazo.mn.yhp.service.actself.sclldq.Child_Sxlldq_LldqService;
import com.ixtazo.mn.yhp.service.actself.syqhdmj.Child_Syqhdmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.tcy.Child_TcyDdzService;
import com.ixtazo.mn.yhp.service.actself.tcy.Child_TcyPdkService;
import com.ixtazo.mn.yhp.service.actself.ttddz.Child_TtDdz2Service;
import com.ixtazo.mn.yhp.service.actself.ttddz.Child_TtDdzService;
import com.ixtazo.mn.yhp.service.actself.tygame.Child_TyDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl2_PyErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlBh_qdService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlBh_wfService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlBh_whService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzWxService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlGdwxService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlPdkErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlPysrService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlSandaiService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlWakenService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlZlmzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_AsService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_CddErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_CddService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_CtService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_Ddz2Service;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_DdzMxService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_DdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_DdzSirService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_EqwService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_HongshiManService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_HongshiService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_HongshiSpeService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_LfDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_MdService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_Md_mfService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_PdkService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_PdkSirService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_SdyService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_SkhService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_WakenSdService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_WakenSiService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_ZlmzErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_ZsyService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_sjService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_wskService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wlddz_GdyService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wlddz_GdySirService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wlddz_GdyWuService;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_DdzService;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_DdzwrService;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_PdkService;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_ZgzService;
import com.ixtazo.mn.yhp.service.actself.xianyi.C_Xianyi_DdzService;
import com.ixtazo.mn.yhp.service.actself.xianyi.C_Xianyi_DdzSirService;
import com.ixtazo.mn.yhp.service.actself.xianyi.C_Xianyi_Dzd27Service;
import com.ixtazo.mn.yhp.service.actself.xianyi.C_Xianyi_PdkService;
import com.ixtazo.mn.yhp.service.actself.xlhnphz.Child_Xlhnphz_PdkErService;
import com.ixtazo.mn.yhp.service.actself.xlhnphz.Child_Xlhnphz_PdkService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_PdkErService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_SandaiService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_WakengService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_WakengSirenService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_ZlmzErService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_ZlmzService;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_PdkEr1Service;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_PdkErService;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.xxcnmj.Child_Xxcnmj_PdkService;
import com.ixtazo.mn.yhp.service.actself.y17mj.Child_Y17mj_DdzService;
import com.ixtazo.mn.yhp.service.actself.yhlcy.Child_yhl_SkService;
import com.ixtazo.mn.yhp.service.actself.yhlcy.Child_yhl_SkhService;
import com.ixtazo.mn.yhp.service.actself.youlemj.Child_Youlemj_PdkErService;
import com.ixtazo.mn.yhp.service.actself.youlemj.Child_Youlemj_PdkService;
import com.ixtazo.mn.yhp.service.actself.youlemj.Child_Youlemj_QfErService;
import com.ixtazo.mn.yhp.service.actself.ywpq.Child_Ywpq_DdzService;
import com.ixtazo.mn.yhp.service.actself.yylsmj.Child_Yylsmj_LmzService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_DdzErService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_DdzService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_PdkErService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_PdkService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_TaoshangService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_ZhadanService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.gnq.Child_ZzGnqWx_DspService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.gnq.Child_ZzGnqWx_PdkService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.jx.Child_Zhongzhi_Jx_PdkErService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.sr.Child_Zhongzhi_Sr_PdkErService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.sr.Child_Zhongzhi_Sr_PdkService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.yg.Child_Zhongzhi_YgWx_DdzService;
import com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_LsskService;
import com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_PdkService;
import com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_WzmkService;
import com.ixtazo.mn.yhp.service.actself.zjyxdt.Child_Zjyx_WzskService;
import com.ixtazo.mn.yhp.service.actself.zxmjq.Child_Zxmjq_DdzService;
import com.ixtazo.mn.yhp.service.acttl.Trxxyl.Child_TrxxylSrDdzService;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_CbdgService;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_Pdk2Service;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_PdkService;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_tsdg28Service;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_xtqfService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjErDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjLfDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjPdkService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_Dtmj_PdkErService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_Dtmj_ZgzWrService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzErService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameGpErService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameLbA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameMkA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameMkService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameSkA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameSkyA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameYbService;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameDdzErA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameGpErA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameQbMkA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameQbSkA1Service;
import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_HlmjDdzService;
import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_HlmjDdzSirService;
import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_HlmjDdzSirenService;
import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_Hlmj_SkService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpDdzService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpErDdzService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpHsSdService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpPdkService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpPyErService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpPysrService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_Jxqp_PdkErService;
import com.ixtazo.mn.yhp.service.acttl.lhdzd.Child_Lhdzd_DzdService;
import com.ixtazo.mn.yhp.service.acttl.wbhld.Child_WbhldDdzService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdzHyDdzsirenService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdz_Ddz2Service;
import com.ixtazo.mn.yhp.service.acttl.wzcysk.Child_WzcyHkService;
import com.ixtazo.mn.yhp.service.acttl.wzcysk.Child_WzcySkService;
import com.ixtazo.mn.yhp.service.acttl.xdqp.Child_XdqpDdzService;
import com.ixtazo.mn.yhp.service.acttl.xdqp.Child_Xdqp_DdzjinService;
import com.ixtazo.mn.yhp.service.acttl.xkele.Child_Xkele_DdzService;
import com.ixtazo.mn.yhp.service.acttl.xkele.Child_Xkele_PyErService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlDdzService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlErDdzService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlPdkService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_XymjDdzService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_DdzLfService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_HsSdService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_HskuaiService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_PdkErService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_PdkService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_PyErService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_SandaiService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_WskService;
import com.ixtazo.mn.yhp.service.adz.cnmj.Child_Cnmj_PyErService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_CyDdzService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_CydgErService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_TsdgService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_cbdgService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_xtqfService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_yxdgService;
import com.ixtazo.mn.yhp.service.adz.fcgg.Child_Fcgg_WskService;
import com.ixtazo.mn.yhp.service.adz.hlbymj.Child_hlbymj_GdyService;
import com.ixtazo.mn.yhp.service.adz.hlgc.Child_hlgc_PdkService;
import com.ixtazo.mn.yhp.service.adz.lddlmj.Child_lddlmj_DdzService;
import com.ixtazo.mn.yhp.service.adz.sjzmj.Child_Sjzmj_DdzService;
import com.ixtazo.mn.yhp.service.adz.szmj.Child_Szmj_PdkService;
import com.ixtazo.mn.yhp.service.adz.ttkxfjmj.Child_Ttkxfjmj_PdkService;
import com.ixtazo.mn.yhp.service.adz.xinyao.Child_xinyao_CbdgService;
import com.ixtazo.mn.yhp.service.adz.xlmj.Child_Xlmj_QfErService;
import com.ixtazo.mn.yhp.service.adz.xymj.Child_Xymj_DdzEr2Service;
import com.ixtazo.mn.yhp.service.adz.xymj.Child_Xymj_DdzErService;
import com.ixtazo.mn.yhp.service.adzshu.lqxx.Child_Lqxx_DdzSpeService;
import com.ixtazo.mn.yhp.service.adzshu.lqxx.Child_Lqxx_PdkSpeService;
import com.ixtazo.mn.yhp.service.adzshu.taob.Child_Taob_DdzService;

/**
 * 游戏意图路由：根据平台名称和玩法名称，生成启动对应服务的Intent。
 */
public class GameIntentRouter {

    /**
     * 根据游戏参数生成启动对应服务的Intent。
     *
     * @param platformName 平台名称
     * @param playType 玩法名称
     * @param context  上下文（用于构建Intent）
     * @return 目标Intent；若无匹配或异常，返回null
     */
    public static Intent resolveGameIntent(String platformName, String playType, Context context) {
        // Routing is first match wins. The platformName tests run top to bottom, and inside each
        // branch the playType tests run top to bottom, so a broad contains() test placed above a
        // narrower one hides it. Matching is case-sensitive and nothing is trimmed, so "2v2" and
        // "2V2" are different strings and a stray space defeats equals(). The variable stays null
        // unless a branch assigns it, and a null here becomes the method's null result.
        Class targetClass = null;
        // A null platformName throws NullPointerException at the first equals() call. A null playType
        // throws only once a matched branch reads it. Both are caught below and end in a null
        // return. If platformName matches no branch, playType is never read, so a null playType with
        // an unknown game returns null without any exception.
        try {
            // The platform is compared with equals(), so only the exact string enters this branch,
            // and a longer string falls through to the later platform tests. Inside, some mode
            // names must equal the whole string and others are contains() keywords. A mode that
            // merely extends one of the exact names skips those tests and can only be caught by a
            // keyword further down.
            if (platformName.equals("JJ比赛")) {
                if (playType.equals("闪电斗地主")) {
                    targetClass = ChildSdDdzService.class;
                } else if (playType.equals("赖子斗地主")) {
                    targetClass = ChildLzDdzService.class;
                } else if (playType.equals("经典斗地主") || playType.equals("百变斗地主") || playType.equals("经典斗地主新")) {
                    targetClass = Child_JjgameDdzService.class;
                } else if (playType.equals("欢乐斗地主")) {
                    targetClass = ChildHlDdzService.class;
                } else if (playType.equals("跑得快")) {
                    targetClass = ChildPdkService.class;
                } else if (playType.contains("二人跑得快")) {
                    if (playType.contains("13") || playType.contains("十三")) {
                        targetClass = Child_Jj_PdkErJsService.class;
                    } else {
                        targetClass = ChildPdkErService.class;
                    }
                } else if (playType.equals("二人斗地主")) {
                    targetClass = ChildErDdzService.class;
                } else if (playType.equals("双扣")) {
                    targetClass = Child_SkService.class;
                } else if (playType.equals("四人斗地主")) {
                    targetClass = Child_SrDdzService.class;
                } else if (playType.contains("取图")) {
                    targetClass = Child_PicService.class;
                } else if (playType.contains("升级")) {
                    targetClass = Child_SjService.class;
                } else if (playType.contains("干瞪眼")) {
                    if (playType.contains("新")) {
                        targetClass = Child_JJ_GdyService.class;
                    } else {
                        targetClass = Child_GdyService.class;
                    }
                } else if (playType.contains("拱猪")) {
                    targetClass = Child_GzService.class;
                } else if (playType.contains("赖子斗地主全牌张")) {
                    targetClass = Child_LzDdzqService.class;
                } else if (playType.contains("锦标赛斗地主")) {
                    targetClass = Child_Jj_DdzService.class;
                }
            } else if (platformName.contains("微信游戏") || platformName.contains("微信小程序")) {
                // Exact match for one mode name. Every other test in this branch is a contains()
                // keyword test, so suffixes are accepted below but not here.
                if (playType.equals("欢乐斗地主小程序版")) {
                    targetClass = ChildWxhlDdzService.class;
                } else if (playType.contains("欢乐斗地主之跑的快")) {
                    targetClass = ChildWxhlPdkService.class;
                } else if (playType.contains("天天斗地主之跑得快")) {
                    targetClass = Child_WxTtDdz_PdkService.class;
                } else if (playType.contains("天天斗地主")) {
                    targetClass = Child_WxTtDdzService.class;
                } else if (playType.equals("欢乐斗地主2v2") || playType.contains("欢乐斗地主2V2")) {
                    targetClass = Child_WxDdzYlService.class;
                } else if (playType.contains("街机斗地主")) {
                    targetClass = Child_WxJjDdzService.class;
                } else if (playType.contains("JJ斗地主")) {
                    targetClass = Child_JjWx_DdzService.class;
                } else if (playType.contains("哥哥打大A")) {
                    targetClass = Child_GgDdaWx_DdaService.class;
                } else if (playType.contains("久乐跑得快")) {
                    targetClass = Child_JiuleWx_PdkService.class;
                } else if (playType.contains("指尖双扣")) {
                    targetClass = Child_Zjsk_SkhService.class;
                } else if (playType.contains("指尖跑得快")) {
                    targetClass = Child_Zjpdk_PdkService.class;
                } else if (playType.contains("禅游斗地主")) {
                    targetClass = Child_CyddzWx_DdzService.class;
                } else if (playType.contains("欢乐全民斗地主")) {
                    targetClass = Child_Wx_HlqmDdzService.class;
                } else if (playType.contains("哥哥跑得快")) {
                    targetClass = Child_GegePdkwx_PdkService.class;
                } else if (playType.contains("南昌二七王3人")) {
                    targetClass = Child_Nceqw_EqwService.class;
                } else if (playType.contains("66红中麻将之跑得快3人")
                        || playType.contains("66徐州麻将之跑得快3人")) {
                    targetClass = Child_Hzmj_PdkService.class;
                } else if (playType.contains("中至余干") && playType.contains("斗地主")) {
                    targetClass = Child_Zhongzhi_YgWx_DdzService.class;
                }
            } else if (platformName.equals("多乐游戏")) {
                // This test comes before the 15-card test so that 二人跑得快15张 goes to the two-player
                // class. That string also contains 跑得快15张, which would otherwise send it to
                // Child_DlPdkService.
                if (playType.contains("二人跑得快") || playType.contains("二人跑得快十五张")) {
                    targetClass = Child_DlPdkErService.class;
                } else if (playType.contains("跑得快15张") || playType.contains("十五张跑得快") || playType.contains("多乐跑得快")) {
                    targetClass = Child_DlPdkService.class;
                }
            } else if (platformName.equals("途游斗地主")) {
                // Platform and mode must both equal the same exact string. Any other mode in this
                // branch yields null.
                if (playType.equals("途游斗地主")) {
                    targetClass = Child_TyDdzService.class;
                }
            } else if (platformName.equals("湖南跑得快")) {
                // Any mode containing 跑得快, including two-player or four-player variants, goes to
                // the one Child_HnPdkService.
                if (playType.contains("跑得快")) {
                    targetClass = Child_HnPdkService.class;
                }
            } else if (platformName.equals("QQ游戏")) {
                // Both 2v2 spellings are tested with contains() here. They sit above the broader
                // keyword test that follows, which these strings also contain, so moving them
                // lower would send 2v2 modes to child_QqHlddzService.
                if (playType.contains("欢乐斗地主2v2") || playType.contains("欢乐斗地主2V2")) {
                    targetClass = Child_QqHlddzYlService.class;
                } else if (playType.contains("欢乐斗地主")) {
                    targetClass = child_QqHlddzService.class;
                } else if (playType.contains("跑得快3人")) {
                    targetClass = Child_Qq_PdkService.class;
                }
            } else if (platformName.equals("闲来地区麻将")) {
                // The 闲来斗地主 keyword is tested first, so a mode containing both it and 跑得快 resolves
                // to Child_XlDdzService.
                if (playType.contains("闲来斗地主")) {
                    targetClass = Child_XlDdzService.class;
                } else if (playType.contains("跑得快")) {
                    targetClass = Child_XlPdkService.class;
                } else if (playType.contains("二人斗地主房间")) {
                    targetClass = Child_XlDdzService.class;
                } else if (playType.equals("二人斗地主")) {
                    targetClass = Child_XlErDdzService.class;
                }
            } else if (platformName.contains("天天斗地主真人版")
            ) {
                // The suffixed mode is tested first because it contains the plain one. A mode with
                // the 2 suffix gives Child_TtDdzService, and the plain name gives
                // Child_TtDdz2Service. Swapping the two tests would send both forms to
                // Child_TtDdz2Service.
                if (playType.contains("天天斗地主2")) {
                    targetClass = Child_TtDdzService.class;
                } else if (playType.contains("天天斗地主")) {
                    targetClass = Child_TtDdz2Service.class;
                }
            } else if (platformName.contains("微乐斗地主")) {
                if (playType.contains("3人斗地主17张")) {
                    targetClass = Child_Wl_Ddz2Service.class;
                } else if (playType.contains("二人斗地主")) {
                    targetClass = Child_WlDdzErService.class;
                } else if (playType.contains("极速斗地主")) {
                    targetClass = Child_WlDdzWxService.class;
                } else if (playType.contains("经典斗地主")) {
                    targetClass = Child_Wl_DdzService.class;
                } else if (playType.contains("免洗斗地主")) {
                    targetClass = Child_Wl_DdzMxService.class;
                } else if (playType.contains("二人跑得快")) {
                    targetClass = Child_WlPdkErService.class;
                } else if (playType.contains("四人跑得快") || playType.contains("跑得快4人")) {
                    targetClass = Child_Wl_PdkSirService.class;
                } else if (playType.contains("跑得快")) {
                    targetClass = Child_Wl_PdkService.class;
                } else if (playType.contains("刨幺4人")) {
                    targetClass = Child_WlPysrService.class;
                } else if (playType.contains("刨幺2人")) {
                    targetClass = Child_Wl2_PyErService.class;
                } else if (playType.contains("经典挖坑")) {
                    targetClass = Child_WlWakenService.class;
                } else if (playType.contains("三代")) {
                    targetClass = Child_WlSandaiService.class;
                } else if (playType.contains("捉老麻子")) {
                    if (playType.contains("2人") || playType.contains("二人")) {
                        targetClass = Child_Wl_ZlmzErService.class;
                    } else {
                        targetClass = Child_WlZlmzService.class;
                    }
                } else if (playType.contains("快红十")) {
                    // Only the exact substring 去34567 selects Child_Wl_HongshiSpeService, and
                    // every other 快红十 mode takes Child_Wl_HongshiService. 慢红十 does not contain
                    // 快红十, so it passes on to its own test.
                    if (playType.contains("去34567")) {
                        targetClass = Child_Wl_HongshiSpeService.class;
                    } else {
                        targetClass = Child_Wl_HongshiService.class;
                    }
                } else if (playType.contains("慢红十")) {
                    targetClass = Child_Wl_HongshiManService.class;
                } else if (playType.contains("微乐掼蛋")) {
                    targetClass = Child_WlGdwxService.class;
                } else if (playType.contains("干瞪眼")) {
                    if (playType.contains("3人")) {
                        targetClass = Child_Wlddz_GdyService.class;
                    } else if (playType.contains("4人")) {
                        targetClass = Child_Wlddz_GdySirService.class;
                    } else if (playType.contains("5人")) {
                        targetClass = Child_Wlddz_GdyWuService.class;
                    }
                } else if (playType.contains("云南春天")) {
                    targetClass = Child_Wl_CtService.class;
                } else if (playType.contains("五十") || playType.contains("510")) {
                    targetClass = Child_Wl_wskService.class;
                } else if (playType.contains("升级")) {
                    targetClass = Child_Wl_sjService.class;
                } else if (playType.contains("锄大地")) {
                    // Only the spelling 2人 selects the two-player class here. A mode spelled with
                    // 二人 is not checked for and goes to Child_Wl_CddService.
                    if (playType.contains("2人")) {
                        targetClass = Child_Wl_CddErService.class;
                    } else {
                        targetClass = Child_Wl_CddService.class;
                    }
                } else if (playType.contains("威海保皇")) {
                    targetClass = Child_WlBh_whService.class;
                } else if (playType.contains("青岛保皇")) {
                    targetClass = Child_WlBh_qdService.class;
                } else if (playType.contains("潍坊保皇")) {
                    targetClass = Child_WlBh_wfService.class;
                } else if (playType.contains("本溪马队四人暗")) {
                    // The 暗 and 明 forms differ only in their last character, so each needs its
                    // full keyword to match.
                    targetClass = Child_Wl_MdService.class;
                } else if (playType.contains("本溪马队四人明")) {
                    targetClass = Child_Wl_Md_mfService.class;
                } else if (playType.contains("双扣暗扣")) {
                    targetClass = Child_Wl_SkhService.class;
                } else if (playType.contains("3人二七王")) {
                    targetClass = Child_Wl_EqwService.class;
                } else if (playType.contains("三打一")) {
                    targetClass = Child_Wl_SdyService.class;
                } else if (playType.contains("斗地主2v2") || playType.contains("斗地主2V2")) {
                    targetClass = Child_Wl_DdzSirService.class;
                } else if (playType.contains("三人挖坑极速") || playType.contains("宝鸡挖坑")) {
                    targetClass = Child_Wl_WakenSdService.class;
                } else if (playType.contains("临汾斗地主")) {
                    targetClass = Child_Wl_LfDdzService.class;
                } else if (playType.contains("微乐A3")) {
                    targetClass = Child_Wl_AsService.class;
                } else if (playType.contains("争上游3人16张")) {
                    targetClass = Child_Wl_ZsyService.class;
                } else if (playType.contains("挖坑4人") || playType.contains("4人挖坑")) {
                    targetClass = Child_Wl_WakenSiService.class;
                }
            } else if (platformName.equals("宁波游戏")) {
                // && binds tighter than ||, so this condition reads A || (B && C && D). A mode
                // containing 宁波明扣 matches on that alone. A 奉化双扣 mode matches only if it also
                // contains both 宁波 and 对家明牌, and one lacking either falls to Child_FhSkService.
                if (playType.contains("宁波明扣") || playType.contains("宁波") && playType.contains("奉化双扣") && playType.contains("对家明牌")) {
                    targetClass = Child_NbMkService.class;
                } else if (playType.contains("奉化明扣")) {
                    targetClass = Child_FhMkService.class;
                } else if (playType.contains("奉化双扣")) {
                    targetClass = Child_FhSkService.class;
                }
            } else if (platformName.equals("同城游")) {
                // 跑得快 is tested first, so a mode naming both games resolves to
                // Child_TcyPdkService.
                if (playType.contains("跑得快")) {
                    targetClass = Child_TcyPdkService.class;
                } else if (playType.contains("斗地主")) {
                    targetClass = Child_TcyDdzService.class;
                }
            } else if (platformName.equals("哥哥斗地主")) {
                // This is the opposite order to the branch above. 斗地主 is tested first, so a mode
                // naming both games resolves to Child_GgDdzService.
                if (playType.contains("斗地主")) {
                    targetClass = Child_GgDdzService.class;
                } else if (playType.contains("跑得快")) {
                    targetClass = Child_GgPdkService.class;
                }
            } else if (platformName.equals("大唐麻将")) {
                if (playType.contains("大唐经典斗地主")) {
                    targetClass = Child_DtmjDdzService.class;
                } else if (playType.equals("二人斗地主")) {
                    targetClass = Child_DtmjErDdzService.class;
                } else if (playType.contains("二人跑得快")) {
                    targetClass = Child_Dtmj_PdkErService.class;
                } else if (playType.contains("跑得快")) {
                    targetClass = Child_DtmjPdkService.class;
                } else if (playType.contains("临汾斗地主")) {
                    targetClass = Child_DtmjLfDdzService.class;
                } else if (playType.contains("扎股子") && playType.contains("5人") && playType.contains("去6")) {
                    targetClass = Child_Dtmj_ZgzWrService.class;
                }
            } else if (platformName.equals("心悦麻将")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_XymjDdzService.class;
                } else if (playType.contains("跑得快2人")) {
                    targetClass = Child_Xymj_PdkErService.class;
                } else if (playType.contains("经典跑得快")) {
                    targetClass = Child_Xymj_PdkService.class;
                } else if (playType.contains("二人斗地主")) {
                    // 居左 anywhere in a 二人斗地主 mode selects Child_Xymj_DdzEr2Service. Without it the
                    // mode gets Child_Xymj_DdzErService.
                    if (playType.contains("居左")) {
                        targetClass = Child_Xymj_DdzEr2Service.class;
                    } else {
                        targetClass = Child_Xymj_DdzErService.class;
                    }
                } else if (playType.contains("快红十")) {
                    // The substring here is 34567 with no prefix. Both 快红十去34567 and 快红十34567 give
                    // Child_Xymj_HskuaiService, and other 快红十 modes give Child_Xymj_HsSdService.
                    if (playType.contains("34567")) {
                        targetClass = Child_Xymj_HskuaiService.class;
                    } else {
                        targetClass = Child_Xymj_HsSdService.class;
                    }
                } else if (playType.contains("临汾斗地主")) {
                    targetClass = Child_Xymj_DdzLfService.class;
                } else if (playType.contains("心悦三代")) {
                    targetClass = Child_Xymj_SandaiService.class;
                } else if (playType.contains("二人刨幺")) {
                    targetClass = Child_Xymj_PyErService.class;
                } else if (playType.contains("五十K") || playType.contains("五十K")) {
                    targetClass = Child_Xymj_WskService.class;
                }
            } else if (platformName.equals("58葫芦岛棋牌")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_WbhldDdzService.class;
                }
            } else if (platformName.equals("吉祥棋牌")) {
                // 二人跑得快 is tested before 跑得快, and the two 刨幺 tests split on 四人 or 二人. 快红十 and 慢红十
                // share one class, Child_JxqpHsSdService.
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_JxqpDdzService.class;
                } else if (playType.contains("二人斗地主")) {
                    targetClass = Child_JxqpErDdzService.class;
                } else if (playType.contains("二人跑得快")) {
                    targetClass = Child_Jxqp_PdkErService.class;
                } else if (playType.contains("跑得快")) {
                    targetClass = Child_JxqpPdkService.class;
                } else if (playType.contains("四人刨幺")) {
                    targetClass = Child_JxqpPysrService.class;
                } else if (playType.contains("二人刨幺")) {
                    targetClass = Child_JxqpPyErService.class;
                } else if (playType.contains("快红十") || playType.contains("慢红十")) {
                    targetClass = Child_JxqpHsSdService.class;
                }
            } else if (platformName.equals("温州茶苑")) {
                // Both keywords carry the 茶苑 prefix, so a bare 双扣, 明扣 or 暗扣 mode yields null in
                // this branch.
                if (playType.contains("茶苑明扣")) {
                    targetClass = Child_WzcySkService.class;
                } else if (playType.contains("茶苑暗扣")) {
                    targetClass = Child_WzcyHkService.class;
                }
            } else if (platformName.equals("唐人休闲娱乐")) {
                if (playType.contains("四人斗地主")) {
                    targetClass = Child_TrxxylSrDdzService.class;
                }
            } else if (platformName.equals("哈狗游戏")) {
                // Two different keywords, 四人暗扣 here and 两帮 further down, resolve to the same
                // Child_HggameYbService.
                if (playType.contains("四人暗扣")) {
                    targetClass = Child_HggameYbService.class;
                } else if (playType.contains("四人明扣")) {
                    targetClass = Child_HggameMkService.class;
                } else if (playType.contains("斗地主")) {
                    if (playType.contains("经典斗地主")) {
                        targetClass = Child_HggameDdzService.class;
                    } else if (playType.contains("二人斗地主")) {
                        targetClass = Child_HggameDdzErService.class;
                    }
                } else if (playType.contains("两帮")) {
                    targetClass = Child_HggameYbService.class;
                } else if (playType.contains("关牌")) {
                    targetClass = Child_HggameGpErService.class;
                }
            } else if (platformName.contains("哈狗游戏") && platformName.contains("新")) {
                // Every 斗地主 mode is resolved here. 2人 or 二人 picks Child_HggameDdzErA1Service and
                // anything else gets Child_HggameDdzA1Service, so in this branch a 斗地主 mode never
                // yields null.
                if (playType.contains("斗地主")) {
                    if (playType.contains("2人") || playType.contains("二人")) {
                        targetClass = Child_HggameDdzErA1Service.class;
                    } else {
                        targetClass = Child_HggameDdzA1Service.class;
                    }
                } else if (playType.contains("千变双扣")) {
                    if (playType.contains("明扣")) {
                        targetClass = Child_HggameQbMkA1Service.class;
                    } else {
                        targetClass = Child_HggameQbSkA1Service.class;
                    }
                } else if (playType.contains("四人暗扣") || playType.contains("四人双扣")) {
                    // Two four-player keyword spellings share Child_HggameSkA1Service. A mode with
                    // 四人明扣 does not contain either and falls to the 明扣 test.
                    targetClass = Child_HggameSkA1Service.class;
                } else if (playType.contains("明扣")) {
                    targetClass = Child_HggameMkA1Service.class;
                } else if (playType.contains("两帮")) {
                    targetClass = Child_HggameLbA1Service.class;
                } else if (playType.contains("三扣一")) {
                    targetClass = Child_HggameSkyA1Service.class;
                } else if (playType.contains("关牌")) {
                    targetClass = Child_HggameGpErA1Service.class;
                }
            } else if (platformName.equals("边锋斗地主小程序")) {
                // The four-player and three-player keywords differ in one character, so neither
                // can catch the other's strings.
                if (playType.contains("好友约局四人斗地主")) {
                    targetClass = Child_WxBfDdzHyDdzsirenService.class;
                } else if (playType.contains("好友约局三人斗地主")) {
                    targetClass = Child_WxBfDdz_Ddz2Service.class;
                }
            } else if (platformName.equals("哈灵麻将")) {
                // The longer four-player keyword with a device suffix must stay above the plain
                // 四人斗地主 test, which it contains.
                if (playType.contains("三人斗地主")) {
                    targetClass = Child_HlmjDdzService.class;
                } else if (playType.contains("四人斗地主-华为P40")) {
                    targetClass = Child_HlmjDdzSirenService.class;
                } else if (playType.contains("四人斗地主")) {
                    targetClass = Child_HlmjDdzSirService.class;
                } else if (playType.contains("四人双扣")) {
                    targetClass = Child_Hlmj_SkService.class;
                }
            } else if (platformName.equals("兴动棋牌") || platformName.equals("兴云棋牌") || platformName.equals("兴洞棋牌") || platformName.equals("兴云力棋牌")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_XdqpDdzService.class;
                } else if (playType.contains("竞技场斗地主")) {
                    targetClass = Child_Xdqp_DdzjinService.class;
                }
            } else if (platformName.contains("牵手跑得快")) {
                if (platformName.contains("微信")) {
                    if (playType.contains("经典跑得快") || playType.contains("十五张跑得快")) {
                        targetClass = Child_QsPdkWxService.class;
                    } else if (playType.contains("二人跑得快") || playType.contains("二人跑得快15") || playType.contains("二人跑得快十五")) {
                        targetClass = Child_QsPdkErWxService.class;
                    }
                } else {
                    // In the non-微信 table, both 3人 and 2人 modes go to Child_qspdk_PdkService. Any
                    // other mode yields null.
                    if (playType.contains("跑得快3人") || playType.contains("跑得快2人")) {
                        targetClass = Child_qspdk_PdkService.class;
                    }
                }
            } else if (platformName.equals("边锋老友棋牌")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_BflyqpDdzService.class;
                } else if (playType.contains("二人斗地主")) {
                    targetClass = Child_BflyqpDdzErService.class;
                } else if (playType.contains("二人跑得快15张")) {
                    targetClass = Child_BflyqpPdkErService.class;
                } else if (playType.contains("跑得快15张")) {
                    targetClass = Child_BflyqpPdkService.class;
                } else if (playType.contains("经典跑得快")) {
                    targetClass = Child_BflyqpPdkService.class;
                } else if (playType.contains("二人跑得快")) {
                    targetClass = Child_BflyqpPdkErService.class;
                } else if (playType.contains("斗地主2打1") || playType.contains("斗地主二打一")) {
                    targetClass = Child_BflyqpDdzEdyService.class;
                }
            } else if (platformName.equals("边锋辽宁游戏")) {
                // Only two 斗地主 keywords are handled here. 经典斗地主 is tested first, so a mode
                // containing both keywords goes to Child_bflnyxDdzService.
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_bflnyxDdzService.class;
                } else if (playType.contains("二人斗地主")) {
                    targetClass = Child_bflnyxDdzErService.class;
                }
            } else if (platformName.equals("边锋掼蛋")) {
                // The three 掼蛋 keywords run from most to least specific. The bare 掼蛋 test would
                // catch the other two if it were moved above them.
                if (playType.contains("边锋安徽掼蛋小程序")) {
                    targetClass = Child_Wx_BfGdService.class;
                } else if (playType.contains("掼蛋翻倍")) {
                    targetClass = Child_BfGdfbService.class;
                } else if (playType.contains("掼蛋")) {
                    targetClass = Child_BfGd_GdService.class;
                } else if (playType.contains("经典斗地主")) {
                    targetClass = Child_BfDdzService.class;
                } else if (playType.contains("四人斗地主")) {
                    targetClass = Child_BfDdzsrService.class;
                }
            } else if (platformName.equals("宝宝麻将")) {
                // 二人跑得快 is checked first. After that, 双扣 or 暗扣 anywhere in the mode selects
                // Child_Bbmj_SkService.
                if (playType.contains("二人跑得快")) {
                    targetClass = Child_BbmjPdkErService.class;
                } else if (playType.contains("双扣") || playType.contains("暗扣")) {
                    targetClass = Child_Bbmj_SkService.class;
                }
            } else if (platformName.equals("宁波麻将馆(微信)")) {
                // The 凤凰版 variants use contains() and come first. The plain names below must equal
                // the whole mode, so a plain name with any other suffix yields null.
                if (playType.contains("宁波奉化明扣凤凰版")) {
                    targetClass = Child_NbmjgNbFhbMkService.class;
                } else if (playType.contains("宁波奉化暗扣凤凰版")) {
                    targetClass = Child_NbmjgNbFhbSkService.class;
                } else if (playType.equals("宁波奉化明扣")) {
                    targetClass = Child_NbmjgNbMkService.class;
                } else if (playType.equals("宁波奉化暗扣")) {
                    targetClass = Child_NbmjgNbskService.class;
                }
            } else if (platformName.equals("乐游麻将(微信)")) {
                if (playType.contains("奉化双扣疯狂版")) {
                    targetClass = Child_LymjFhSkfkbMkService.class;
                }
            } else if (platformName.equals("边锋老友二打一(微信网页)")) {
                // Numbered variants come first. 经典斗地主3 gives Child_BfedyDdz3Service, 经典斗地主2 gives
                // Child_Bfedy2DdzService, and the plain name gives Child_BfedyDdzService.
                if (playType.contains("经典斗地主3")) {
                    targetClass = Child_BfedyDdz3Service.class;
                } else if (playType.contains("经典斗地主2")) {
                    targetClass = Child_Bfedy2DdzService.class;
                } else if (playType.contains("经典斗地主")) {
                    targetClass = Child_BfedyDdzService.class;
                } else if (playType.contains("二人斗地主")) {
                    targetClass = Child_BfedyDdzErService.class;
                } else if (playType.contains("二打一")) {
                    targetClass = Child_BfedyEdyService.class;
                }
            } else if (platformName.equals("浙江游戏大厅")) {
                // The 暗扣 and 双扣 spellings share Child_Zjyx_WzskService, while 明扣 has its own
                // class. A 丽水 mode needs 明扣 to match.
                if (playType.contains("温州熟客暗扣") || playType.contains("温州熟客双扣")) {
                    targetClass = Child_Zjyx_WzskService.class;
                } else if (playType.contains("温州熟客明扣")) {
                    targetClass = Child_Zjyx_WzmkService.class;
                } else if (playType.contains("丽水明扣")) {
                    targetClass = Child_Zjyx_LsskService.class;
                } else if (playType.contains("跑得快3人")) {
                    targetClass = Child_Zjyx_PdkService.class;
                }
            } else if (platformName.equals("闲来陕西麻将")) {
                // Each game is tested as a keyword, with two-player forms before classic forms
                // where both exist. 挖坑 is split on 三人 or 四人 with no fallback, so any other 挖坑 mode
                // yields null.
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_Xlsxmj_DdzService.class;
                } else if (playType.contains("经典三代")) {
                    targetClass = Child_Xlsxmj_SandaiService.class;
                } else if (playType.contains("二人捉老麻子")) {
                    targetClass = Child_Xlsxmj_ZlmzErService.class;
                } else if (playType.contains("经典捉老麻子")) {
                    targetClass = Child_Xlsxmj_ZlmzService.class;
                } else if (playType.contains("二人跑得快")) {
                    targetClass = Child_Xlsxmj_PdkErService.class;
                } else if (playType.contains("经典跑得快") || playType.contains("跑得快15张")) {
                    targetClass = Child_Xlsxmj_PdkService.class;
                } else if (playType.contains("经典挖坑三人")) {
                    targetClass = Child_Xlsxmj_WakengService.class;
                } else if (playType.contains("经典挖坑四人")) {
                    targetClass = Child_Xlsxmj_WakengSirenService.class;
                }
            } else if (platformName.equals("全民内蒙古麻将")) {
                // 经典斗地主 wins over the 新3 test even when both appear. Any other 斗地主 mode without 新3
                // gives Child_Qmnmgmj_Ddz2Service.
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_Qmnmgmj_DdzService.class;
                } else if (playType.contains("经典跑得快")) {
                    targetClass = Child_Qmnmgmj_PdkService.class;
                } else if (playType.contains("斗地主") && playType.contains("新3")) {
                    targetClass = Child_Qmnmgmj_Ddz3Service.class;
                } else if (playType.contains("斗地主")) {
                    targetClass = Child_Qmnmgmj_Ddz2Service.class;
                }
            } else if (platformName.equals("中至游戏") || (platformName.contains("中至九江"))) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_Zhongzhi_DdzService.class;
                } else if (playType.contains("二人斗地主")) {
                    targetClass = Child_Zhongzhi_DdzErService.class;
                } else if (playType.contains("经典跑得快") || playType.contains("十五张跑得快")) {
                    targetClass = Child_Zhongzhi_PdkService.class;
                } else if (playType.contains("讨赏")) {
                    targetClass = Child_Zhongzhi_TaoshangService.class;
                } else if (playType.contains("炸弹")) {
                    targetClass = Child_Zhongzhi_ZhadanService.class;
                } else if (playType.contains("二人跑得快") || playType.contains("2人跑得快")) {
                    targetClass = Child_Zhongzhi_PdkErService.class;
                }
            } else if (platformName.equals("中至上饶")) {
                // Only the two keywords shown are routed. A 斗地主 mode yields null in this branch.
                if (playType.contains("经典跑得快")) {
                    targetClass = Child_Zhongzhi_Sr_PdkService.class;
                } else if (playType.contains("二人跑得快")) {
                    targetClass = Child_Zhongzhi_Sr_PdkErService.class;
                }
            } else if (platformName.equals("中至江西")) {
                if (playType.contains("二人跑得快")) {
                    targetClass = Child_Zhongzhi_Jx_PdkErService.class;
                }
            } else if (platformName.equals("途游斗地主小程序")) {
                // Two 斗地主 keywords share Child_TyDdzWx_DdzService, so this branch has no separate
                // two-player class.
                if (playType.contains("经典斗地主") || playType.contains("二人斗地主")) {
                    targetClass = Child_TyDdzWx_DdzService.class;
                } else if (playType.contains("经典跑得快")) {
                    targetClass = Child_TyDdzWx_PdkService.class;
                }
            } else if (platformName.equals("老友福建棋牌")) {
                if (playType.contains("古田三副")) {
                    targetClass = Child_Lyfjqp_GutianService.class;
                }
            } else if (platformName.equals("科乐斗地主")) {
                // 新 anywhere in the mode picks the first table, which has no fallback: 新刨幺 without
                // 二人 yields null. Without 新, 二人刨幺 is tested before the bare 刨幺 test.
                if (playType.contains("新")) {
                    if (playType.contains("斗地主")) {
                        targetClass = Child_Xkele_DdzService.class;
                    } else if (playType.contains("刨幺") && playType.contains("二人")) {
                        targetClass = Child_Xkele_PyErService.class;
                    }
                } else {
                    if (playType.contains("经典斗地主")) {
                        targetClass = Child_Kele_DdzService.class;
                    } else if (playType.contains("二人刨幺")) {
                        targetClass = Child_Kele_PyErService.class;
                    } else if (playType.contains("刨幺")) {
                        targetClass = Child_Kele_PyService.class;
                    }
                }
            } else if (platformName.equals("哥哥斗地主小程序")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_GgDdzWx_DdzService.class;
                }
            } else if (platformName.equals("边锋老友(微信网页)")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_Bfly_DdzService.class;
                }
            } else if (platformName.equals("来几局")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_Laijj_DdzService.class;
                }
            }else if (platformName.equals("乐达大连麻将")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_lddlmj_DdzService.class;
                }
            } else if (platformName.equals("情怀麻将南京")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_Qlmj_DdzService.class;
                } else if (playType.contains("二人跑得快16张") || playType.contains("二人跑得快15张")) {
                    targetClass = Child_Qlmj_PdkErService.class;
                } else if (playType.contains("经典跑得快") || playType.contains("跑得快15张")) {
                    targetClass = Child_Qlmj_PdkService.class;
                }
            } else if (platformName.equals("边锋干瞪眼小程序")) {
                if (playType.contains("经典干瞪眼")) {
                    // The single character 关 anywhere in a 经典干瞪眼 mode selects
                    // Child_Bfgdywx_Gdy22Service.
                    if (playType.contains("关")) {
                        targetClass = Child_Bfgdywx_Gdy22Service.class;
                    } else {
                        targetClass = Child_Bfgdywx_GdyService.class;
                    }
                } else if (playType.contains("经典斗地主")) {
                    targetClass = Child_Bfgdywx_DdzService.class;
                }
            } else if (platformName.equals("多乐保皇") || (platformName.contains("多特保"))) {
                if (playType.contains("威海保皇")) {
                    targetClass = Child_Dlbh_whbhService.class;
                } else if (playType.contains("青岛保皇")) {
                    targetClass = Child_Dlbh_qdbhService.class;
                } else if (playType.contains("潍坊保皇")) {
                    targetClass = Child_Dlbh_wfbhService.class;
                }
            } else if (platformName.equals("友乐麻将")) {
                if (playType.contains("3人跑得快")) {
                    targetClass = Child_Youlemj_PdkService.class;
                } else if (playType.contains("2人跑得快")) {
                    targetClass = Child_Youlemj_PdkErService.class;
                } else if (playType.contains("2人千分")) {
                    // 2人千分 is tested before 沅江千分. The latter routes to Child_Xlmj_QfErService,
                    // which is imported from a different package than the other classes of this
                    // branch.
                    targetClass = Child_Youlemj_QfErService.class;
                } else if (playType.contains("沅江千分")) {
                    targetClass = Child_Xlmj_QfErService.class;
                }
            } else if (platformName.equals("多乐够级")) {
                if (playType.contains("经典够级")) {
                    targetClass = Child_Dlgj_gjjdService.class;
                } else if (playType.contains("开点发4") || playType.contains("大王2杀1")) {
                    targetClass = Child_Dlgj_gjfourService.class;
                } else if (playType.contains("6副牌")) {
                    targetClass = Child_Dlgj_gjsixService.class;
                }
            } else if (platformName.equals("熊猫四川麻将")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_Xmscmj_DdzService.class;
                } else if (playType.contains("经典跑得快")) {
                    targetClass = Child_Xmscmj_PdkService.class;
                } else if (playType.contains("跑得快2人")) {
                    // 去34 decides between the two two-player classes. Without it the mode gets
                    // Child_Xmscmj_PdkEr1Service.
                    if (playType.contains("去34")) {
                        targetClass = Child_Xmscmj_PdkErService.class;
                    } else {
                        targetClass = Child_Xmscmj_PdkEr1Service.class;
                    }
                }
            } else if (platformName.equals("石家庄麻将")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_Sjzmj_DdzService.class;
                }
            } else if (platformName.equals("小闲川南麻将")) {
                if (playType.contains("经典跑得快")) {
                    targetClass = Child_Xxcnmj_PdkService.class;
                }
            } else if (platformName.equals("宝宝浙江")) {
                // 临海跑得快 is tested first, then 斗地主, then 双扣. A mode containing both 斗地主 and 双扣 goes
                // to Child_Bbzj_DdzService.
                if (playType.contains("临海跑得快")) {
                    targetClass = Child_Bbzj_Lh_PdkService.class;
                } else if (playType.contains("斗地主")) {
                    targetClass = Child_Bbzj_DdzService.class;
                } else if (playType.contains("双扣")) {
                    targetClass = Child_Bbzj_SkService.class;
                }
            } else if (platformName.equals("禅游斗地主")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_Cyddz_DdzService.class;
                }
            }else if (platformName.equals("人人烟台麻将")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_Rrytmj_Service.class;
                } else if (playType.contains("跑得快3人16张")) {
                    targetClass = Child_Rrytmj_PdkService.class;
                }
            }else if (platformName.contains("白今岛") || platformName.contains("白金岛")) {
                if (platformName.contains("麻将圈")) {
                    if (playType.contains("跑得快")) {
                        targetClass = Child_Bjdmjq_PdkService.class;
                    }
                } else if (!platformName.contains("微信") && !platformName.contains("小程序")) {
                    if (playType.contains("跑得快")) {
                        targetClass = Child_Bjd_PdkService.class;
                    }
                } else if (playType.contains("跑得快")) {
                    targetClass = Child_Bjdwx_PdkService.class;
                }
            }else if (platformName.contains("玉海楼茶苑") || (platformName.contains("玉海"))) {
                // Four-player 明扣 and 暗扣 modes each have their own class. A bare 双扣 mode yields
                // null.
                if (playType.contains("四人明扣")) {
                    targetClass = Child_yhl_SkService.class;
                } else if (playType.contains("四人暗扣")) {
                    targetClass = Child_yhl_SkhService.class;
                }
            }else if (platformName.contains("福州十三道")) {
                if (playType.contains("同花顺")) {
                    targetClass = Child_Fzssd_ThsService.class;
                }
            }else if (platformName.contains("决战血流麻将")) {
                // 金币 is tested before 房, so a mode containing both uses the 金币 table. These tables
                // match 跑的快 written with 的. A mode written 跑得快 with 得 yields null here.
                if (playType.contains("金币")) {
                    if (playType.contains("仙桃千分") && playType.contains("28")) {
                        targetClass = Child_Dq_Jzxlmj_xtqfService.class;
                    } else if (playType.contains("赤壁打滚") || playType.contains("赤打滚")) {
                        targetClass = Child_Dq_Jzxlmj_CbdgService.class;
                    } else if (playType.contains("跑的快")) {
                        targetClass = Child_Dq_Jzxlmj_Pdk2Service.class;
                    }
                } else if (playType.contains("房")) {
                    // The first two 房 games need three separate substrings each. They reuse the
                    // Child_Dq_xtqfService and Child_Dq_cbdgService classes used by the non-微信
                    // table below.
                    if (playType.contains("仙桃") && playType.contains("千分") && playType.contains("28")) {
                        targetClass = Child_Dq_xtqfService.class;
                    } else if (playType.contains("赤壁") && playType.contains("打滚") && playType.contains("27")) {
                        targetClass = Child_Dq_cbdgService.class;
                    } else if (playType.contains("通山打拱")) {
                        targetClass = Child_Dq_Jzxlmj_tsdg28Service.class;
                    } else if (playType.contains("跑的快")) {
                        targetClass = Child_Dq_Jzxlmj_PdkService.class;
                    }
                }
            } else if (platformName.contains("斗棋") || platformName.contains("斗七") || platformName.contains("斗其")) {
                if (platformName.contains("微信")) {
                    if (playType.contains("崇阳打拱")) {
                        if (playType.contains("赖子")) {
                            targetClass = Child_DouqiWx_CydgService.class;
                        } else {
                            targetClass = Child_DouqiWx_Cydg1Service.class;
                        }
                    }
                } else {
                    // In the non-微信 table, 赤壁打滚 or its short form 赤打滚 is tested first. 崇阳打滚 needs
                    // 2人 and 仙桃千分 needs 28, and a mode missing its extra substring yields null.
                    if (playType.contains("赤壁打滚") || playType.contains("赤打滚")) {
                        targetClass = Child_Dq_cbdgService.class;
                    } else if (playType.contains("阳新打拱")) {
                        targetClass = Child_Dq_yxdgService.class;
                    } else if (playType.contains("崇阳斗地主")) {
                        targetClass = Child_Dq_CyDdzService.class;
                    } else if (playType.contains("通山打拱")) {
                        targetClass = Child_Dq_TsdgService.class;
                    } else if (playType.contains("崇阳打滚") && playType.contains("2人")) {
                        targetClass = Child_Dq_CydgErService.class;
                    } else if (playType.contains("仙桃千分") && playType.contains("28")) {
                        targetClass = Child_Dq_xtqfService.class;
                    }
                }
            } else if (platformName.contains("长乐斗地主")) {
                // Only 四人斗地主 is routed. Other modes yield null.
                if (playType.contains("四人斗地主")) {
                    targetClass = Child_Clddz_DdzSirService.class;
                }
            } else if (platformName.contains("丰城呱呱")) {
                if (playType.contains("五十K")) {
                    targetClass = Child_Fcgg_WskService.class;
                }
            } else if (platformName.contains("河洛杠次")) {
                if (playType.contains("跑得快3人15张")) {
                    targetClass = Child_hlgc_PdkService.class;
                }
            } else if (platformName.contains("网易棋牌")) {
                // The five-player test precedes 经典斗地主, so 经典斗地主5人 gives Child_Wyiqp_DdzwrService
                // and not Child_Wyiqp_DdzService.
                if (playType.contains("斗地主") && (playType.contains("5人") || playType.contains("五人"))) {
                    targetClass = Child_Wyiqp_DdzwrService.class;
                } else if (playType.contains("经典斗地主")) {
                    targetClass = Child_Wyiqp_DdzService.class;
                } else if (playType.contains("扎股子") && (playType.contains("5人") || playType.contains("五人"))) {
                    targetClass = Child_Wyiqp_ZgzService.class;
                } else if (playType.contains("跑得快") && (playType.contains("2人") || playType.contains("二人"))
                        || playType.contains("跑得快")) {
                    targetClass = Child_Wyiqp_PdkService.class;
                }
            } else if (platformName.contains("东游麻将")) {
                // 经典斗地主 is tested before 跑得快, so a mode containing both goes to
                // Child_Dymj_DdzService.
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_Dymj_DdzService.class;
                } else if (playType.contains("跑得快")) {
                    targetClass = Child_Dymj_PdkService.class;
                }
            } else if (platformName.contains("丫丫老陕麻将")) {
                if (playType.contains("老麻子")) {
                    targetClass = Child_Yylsmj_LmzService.class;
                }
            } else if (platformName.contains("河南新哈皮麻将")) {
                if (playType.contains("跑得快")) {
                    targetClass = Child_hnxhpmj_PdkService.class;
                }
            } else if (platformName.contains("清水麻将")) {
                if (playType.contains("掼蛋")) {
                    targetClass = Child_qsmj_gdService.class;
                }
            } else if (platformName.contains("星耀")) {
                // Two different 打滚 keywords share Child_xinyao_CbdgService.
                if (playType.contains("赤壁打滚") || playType.contains("崇阳打滚")) {
                    targetClass = Child_xinyao_CbdgService.class;
                }
            } else if (platformName.contains("四方河南麻将")) {
                if (playType.contains("跑得快")) {
                    // 跑得快 is tested first, so a mode naming both games gives
                    // Child_hnsfmj_PdkService.
                    targetClass = Child_hnsfmj_PdkService.class;
                } else if (playType.contains("斗地主")) {
                    targetClass = Child_hnsfmj_DdzService.class;
                }
            } else if (platformName.contains("皮皮衡阳字牌")) {
                if (playType.contains("跑得快3人15张") || playType.contains("跑得快")) {
                    targetClass = Child_pphyzp_PdkService.class;
                }
            } else if (platformName.contains("菜鸟麻将")) {
                // Both 刨幺 and 二人 are required. The 2人 spelling does not satisfy this test.
                if (playType.contains("刨幺") && playType.contains("二人")) {
                    targetClass = Child_Cnmj_PyErService.class;
                }
            } else if (platformName.contains("临祈休闲")) {
                // Only the 18-card 跑得快 form is routed. Any 斗地主 mode gives
                // Child_Lqxx_DdzSpeService.
                if (playType.contains("跑得快18张")) {
                    targetClass = Child_Lqxx_PdkSpeService.class;
                } else if (playType.contains("斗地主")) {
                    targetClass = Child_Lqxx_DdzSpeService.class;
                }
            } else if (platformName.contains("天天开心福建麻将")) {
                if (playType.contains("跑得快")) {
                    targetClass = Child_Ttkxfjmj_PdkService.class;
                }
            } else if (platformName.contains("米多多麻将")) {
                if (playType.contains("跑得快")) {
                    targetClass = Child_Mddmj_PdkService.class;
                }
            } else if (platformName.contains("决胜麻将")) {
                // A platform that also contains 微信 uses Child_Jsmj_Wx_DdzService. Otherwise any
                // 斗地主 mode gives Child_Jsmj_DdzService.
                if (platformName.contains("微信")) {
                    if (playType.contains("斗地主")) {
                        targetClass = Child_Jsmj_Wx_DdzService.class;
                    }
                } else if (playType.contains("斗地主")) {
                    targetClass = Child_Jsmj_DdzService.class;
                }
            } else if (platformName.contains("吕梁打七")) {
                // The mode keyword repeats the platform keyword and is tested before 斗地主.
                if (playType.contains("吕梁打七")) {
                    targetClass = Child_Sxlldq_LldqService.class;
                } else if (playType.contains("斗地主")) {
                    targetClass = Child_Sxlldq_DdzService.class;
                }
            } else if (platformName.contains("娱网皮球")) {
                if (playType.contains("斗地主")) {
                    targetClass = Child_Ywpq_DdzService.class;
                }
            } else if (platformName.contains("大同棋牌")) {
                // 扎股子 is tested before 斗地主, so a mode containing both takes Child_Dtpq_ZgzService.
                if (playType.contains("扎股子")) {
                    targetClass = Child_Dtpq_ZgzService.class;
                } else if (playType.contains("斗地主")) {
                    targetClass = Child_Dtpq_DdzService.class;
                }
            } else if (platformName.contains("晋赵娱乐")) {
                // Same order as the previous branch: 扎股子 first, then 斗地主.
                if (playType.contains("扎股子")) {
                    targetClass = Child_Jzyl_ZgzService.class;
                } else if (playType.contains("斗地主")) {
                    targetClass = Child_Jzyl_DdzService.class;
                }
            } else if (platformName.contains("胡乐白银麻将")) {
                if (playType.contains("干瞪眼")) {
                    targetClass = Child_hlbymj_GdyService.class;
                }
            } else if (platformName.contains("情怀棋牌")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_Qhqphn_DdzService.class;
                }
            } else if (platformName.contains("胡乐麻将") && platformName.contains("阳泉")) {
                if (playType.contains("经典斗地主")) {
                    targetClass = Child_hlmjyq_DdzService.class;
                }
            } else if (platformName.contains("开心跑得快")) {
                if (playType.contains("跑得快")) {
                    targetClass = Child_KxpdkWx_PdkService.class;
                }
            } else if (platformName.contains("中至赣南圈") && platformName.contains("微信")) {
                if (playType.contains("打三片")) {
                    targetClass = Child_ZzGnqWx_DspService.class;
                } else if (playType.contains("斗地主")) {
                    targetClass = Child_Zhongzhi_YgWx_DdzService.class;
                } else if (playType.contains("跑得快")) {
                    targetClass = Child_ZzGnqWx_PdkService.class;
                }
            } else if (platformName.contains("中至") && platformName.contains("微信")) {
                // Shares Child_Zhongzhi_YgWx_DdzService and Child_ZzGnqWx_PdkService with the
                // branch above, but has no 打三片 route.
                if (playType.contains("斗地主")) {
                    targetClass = Child_Zhongzhi_YgWx_DdzService.class;
                } else if (playType.contains("跑得快")) {
                    targetClass = Child_ZzGnqWx_PdkService.class;
                }
            } else if (platformName.contains("黄金岛")) {
                if (playType.contains("跑得快")) {
                    targetClass = Child_Hjd_PdkService.class;
                }
            } else if (platformName.contains("扣点点")) {
                if (playType.contains("斗地主")) {
                    targetClass = Child_Kdd_DdzService.class;
                }
            } else if (platformName.contains("和和斗地主") || platformName.contains("平禾斗地主") || platformName.contains("hh斗地主")) {
                if (playType.contains("斗地主")) {
                    targetClass = Child_Hhddz_DdzService.class;
                }
            } else if (platformName.contains("黑龙江家乡游戏")) {
                if (playType.contains("斗地主")) {
                    targetClass = Child_Hljjxyx_DdzService.class;
                }
            } else if (platformName.contains("淘宝")) {
                if (playType.contains("斗地主")) {
                    targetClass = Child_Taob_DdzService.class;
                }
            } else if (platformName.contains("17麻将")) {
                if (playType.contains("斗地主")) {
                    targetClass = Child_Y17mj_DdzService.class;
                }
            }else if (platformName.contains("乐易四川麻将")) {
                if (playType.contains("跑得快")) {
                    targetClass = Child_Lyscmj_PdkService.class;
                }
            }else if (platformName.contains("蜀州麻将")) {
                if (playType.contains("跑得快")) {
                    targetClass = Child_Szmj_PdkService.class;
                }
            }else if (platformName.contains("上燕秦皇岛麻将")) {
                if (playType.contains("跑得快")) {
                    targetClass = Child_Syqhdmj_PdkService.class;
                }
            } else if (platformName.contains("皮皮跑得快")) {
                if (playType.contains("跑得快")) {
                    targetClass = Child_Pppdk_PdkService.class;
                }
            }else if (platformName.contains("大头斗地主")) {
                if (playType.contains("斗地主")) {
                    targetClass = Child_DatouDdz_DdzService.class;
                }
            }else if (platformName.contains("莲花打炸弹")) {
                if (playType.contains("打炸弹")) {
                    targetClass = Child_Lhdzd_DzdService.class;
                }
            }else if (platformName.contains("大冶打拱")) {
                if (playType.contains("打拱")) {
                    targetClass = Child_Dydg_dgsrService.class;
                }
            }else if (platformName.contains("长乐河北麻将")) {
                if (playType.contains("斗地主")) {
                    targetClass = Child_clhbmj_DdzService.class;
                }
            }else if (platformName.contains("92斗地主")) {
                if (playType.contains("斗地主")) {
                    targetClass = Child_Ddz92_DdzService.class;
                }
            }else if (platformName.contains("盼盼麻将")) {
                if (playType.contains("斗地主")) {
                    targetClass = Child_PanPan_DdzService.class;
                }
            }else if (platformName.contains("闲来湖南跑胡子")) {
                // The 3人 and 2人 跑得快 modes are split here. Other modes yield null.
                if (playType.contains("跑得快3人")) {
                    targetClass = Child_Xlhnphz_PdkService.class;
                } else if (playType.contains("跑得快2人")) {
                    targetClass = Child_Xlhnphz_PdkErService.class;
                }
            }else if (platformName.contains("飞扬斗地主")) {
                // The four-player 13-card 跑得快 keyword is tested before 斗地主.
                if (playType.contains("跑得快4人13张")) {
                    targetClass = Child_FeiyDdz_PdkSrService.class;
                }else if (playType.contains("斗地主")) {
                    targetClass = Child_FeiyDdz_DdzService.class;
                }
            }else if (platformName.contains("八喜休闲") ) {
                if (playType.contains("跑得快3人")) {
                    targetClass = Child_Baxixx_PdkService.class;
                }
            }else if (platformName.contains("国民麻将") ) {
                if (playType.contains("斗地主")){
                    targetClass = Child_Gmmj_DdzService.class;
                }
            } else if (platformName.contains("人民棋牌天天麻将") ) {
                if (playType.contains("斗地主")){
                    targetClass = Child_Rmqpttmj_DdzService.class;
                }
            } else if (platformName.contains("仟亿娱乐") ) {
                if (playType.contains("斗地主")){
                    targetClass = Child_Qyyl_DdzService.class;
                }
            } else if (platformName.contains("天天监利麻将") || (platformName.contains("监利开机"))) {
                if (playType.contains("五十K") || (playType.contains("监利开机"))){
                    targetClass = Child_Jlkj_wskService.class;
                }
            } else if (platformName.contains("边锋老友保皇") || (platformName.contains("微信网页") && !platformName.contains("边锋老友乳山麻将")) ) {
                if (playType.contains("斗地主")){
                    targetClass = Child_Bflybh_DdzService.class;
                }
            } else if (platformName.contains("边锋老友乳山麻将") || platformName.contains("微信网页") ) {
                if (playType.contains("斗地主")){
                    targetClass = Child_Bflyrsmj_DdzService.class;
                }
            } else if (platformName.contains("掌心麻将") ) {
                if (playType.contains("斗地主")){
                    targetClass = Child_Zxmjq_DdzService.class;
                }
            }else if (platformName.contains("边锋跑的快")) {
                if (playType.contains("跑的快")){
                    targetClass = Child_Wx_BfPdkService.class;
                }
            } else if (platformName.contains("欢乐升级") ) {
                if (playType.contains("升级")){
                    targetClass = Child_Hlsj_SjService.class;
                }
            }else if (platformName.contains("闲逸")) {
                if (playType.contains("斗地主")){
                    // 4人 selects C_Xianyi_DdzSirService and other 斗地主 modes get
                    // C_Xianyi_DdzService. 跑的快 is written with 的 here too, and 炸弹 maps to
                    // C_Xianyi_Dzd27Service.
                    if (playType.contains("4人")){
                        targetClass = C_Xianyi_DdzSirService.class;
                    }else {
                        targetClass = C_Xianyi_DdzService.class;
                    }
                }else if (playType.contains("跑的快")){
                    targetClass = C_Xianyi_PdkService.class;
                }else if (playType.contains("炸弹")){
                    targetClass = C_Xianyi_Dzd27Service.class;
                }
            }
        } catch (Exception e) {
            // The trace goes to standard error, and execution continues to the null check below,
            // which returns null.
            e.printStackTrace();
        }

        // No match leaves null here, and null is returned rather than building an Intent around a
        // missing class.
        if (targetClass == null) {
            return null;
        }
        // Builds an explicit Intent naming the chosen class. This line is outside the try, so an
        // exception thrown while building the Intent, such as one caused by a null context,
        // reaches the caller instead of becoming a null result.
        return new Intent(context, targetClass);
    }
}
