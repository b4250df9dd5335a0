package com.ixtazo.mn.yhp.capture2;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

import com.ixtazo.cardscan.service.ServiceStopper2;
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

public class PdkServiceBridge {
	
    private Context context;
	private Service gameService;
    private String serviceName = "";

    private BaseLoaderCallback openCvLoader;


    private String lastLeftValue = "";
    private String lastRightValue = "";
    private String cachedText = "";
    private int leftRepeatCount = 0;
    private int rightRepeatCount = 0;
	
	public PdkServiceBridge(Context context, Service service) {
		
        openCvLoader = new BaseLoaderCallback(this.context) {
       	 
            @Override
            public void onManagerConnected(int status) {
                if (status != 0) {
                    super.onManagerConnected(status);
                    Log.i("opencv", "加载失败2");
                } else {
                    Log.i("opencv", "成功加载1");
                }
            }
        };
		
      
        serviceName = ServiceStopper2.getContextSimpleName(context);
        gameService = service;
        this.context = context;
		
        OpenCVLoader.initDebug();

        openCvLoader.onManagerConnected(0);

        Log.e("检测", "" + serviceName);
		
	}


    
    public void recycleBitmap(Bitmap bm) {
    	
    	// 释放
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
        
    }
    
	
	public void sendPdkResult(String result1,String result2) {
		
	      if (result2.length() > 10) {

	            	if(serviceName.equals("Child_BflyqpPdkErService")){
	            		
	            		Child_BflyqpPdkErService child = (Child_BflyqpPdkErService) gameService;
	            		child.onResult(result2);
		                
	            	}else if(serviceName.equals("Child_BflyqpPdkService")){
	            		
	            		Child_BflyqpPdkService child = (Child_BflyqpPdkService) gameService;
	            		child.onResult(result2);
		                
	            	}else if(serviceName.equals("Child_BbmjPdkErService")){
	            		
	            		Child_BbmjPdkErService child = (Child_BbmjPdkErService) gameService;
	            		child.onResult(result2);
		                
	            	}else if(serviceName.equals("Child_Qmnmgmj_PdkService")){
	            		
	            		Child_Qmnmgmj_PdkService child = (Child_Qmnmgmj_PdkService) gameService;
	            		child.onResult(result2);
		                
	            	}else if(serviceName.equals("Child_Zhongzhi_PdkService")){
	            		
	            		Child_Zhongzhi_PdkService child = (Child_Zhongzhi_PdkService) gameService;
	            		child.onResult(result2);
		                
	            	}else if(serviceName.equals("Child_Zhongzhi_Sr_PdkService")){
	            		
	            		Child_Zhongzhi_Sr_PdkService child = (Child_Zhongzhi_Sr_PdkService) gameService;
	            		child.onResult(result2);
		                
	            	}else if(serviceName.equals("Child_Zhongzhi_Sr_PdkErService")){
	            		
	            		Child_Zhongzhi_Sr_PdkErService child = (Child_Zhongzhi_Sr_PdkErService) gameService;
	            		child.onResult(result2);

	            	}else if(serviceName.equals("Child_TyDdzWx_PdkService")){
 
	            		Child_TyDdzWx_PdkService child = (Child_TyDdzWx_PdkService) gameService;
	            		child.onResult(result2);
		                
	            	}else if(serviceName.equals("Child_Xymj_PdkService")){
	            		
	            		Child_Xymj_PdkService child = (Child_Xymj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_DlPdkErService")){
	            		
	            		Child_DlPdkErService child = (Child_DlPdkErService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_WxTtDdz_PdkService")){
	            		
	            		Child_WxTtDdz_PdkService child = (Child_WxTtDdz_PdkService) gameService;
	            		child.onResult(result2);
		                
	            	}else if(serviceName.equals("Child_Dtmj_PdkErService")){
	            		
	            		Child_Dtmj_PdkErService child = (Child_Dtmj_PdkErService) gameService;
	            		child.onResult(result2);
		                
	            	}else if(serviceName.equals("Child_Jxqp_PdkErService")){
	            		
	            		Child_Jxqp_PdkErService child = (Child_Jxqp_PdkErService) gameService;
	            		child.onResult(result2);
		                
	            	}else if(serviceName.equals("Child_Qlmj_PdkService")){
	            		
	            		Child_Qlmj_PdkService child = (Child_Qlmj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Qlmj_PdkErService")){
	            		
	            		Child_Qlmj_PdkErService child = (Child_Qlmj_PdkErService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Youlemj_PdkService")){
	            		
	            		Child_Youlemj_PdkService child = (Child_Youlemj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Youlemj_PdkErService")){
	            		
	            		Child_Youlemj_PdkErService child = (Child_Youlemj_PdkErService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Xmscmj_PdkService")){
	            		
	            		Child_Xmscmj_PdkService child = (Child_Xmscmj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Zhongzhi_Jx_PdkErService")){
	            		
	            		Child_Zhongzhi_Jx_PdkErService child = (Child_Zhongzhi_Jx_PdkErService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Xxcnmj_PdkService")){
	            		
	            		Child_Xxcnmj_PdkService child = (Child_Xxcnmj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Bbzj_Lh_PdkService") || serviceName.equals("Child_Bbzj_Lh_PdkService")){
	            		
	            		Child_Bbzj_Lh_PdkService child = (Child_Bbzj_Lh_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_JiuleWx_PdkService")){
	            		
	            		Child_JiuleWx_PdkService child = (Child_JiuleWx_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Zjpdk_PdkService")){
	            		
	            		Child_Zjpdk_PdkService child = (Child_Zjpdk_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_GegePdkwx_PdkService")){
	            		
	            		Child_GegePdkwx_PdkService child = (Child_GegePdkwx_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Bjd_PdkService")){
	            		
	            		Child_Bjd_PdkService child = (Child_Bjd_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Xmscmj_PdkErService")){
	            		
	            		Child_Xmscmj_PdkErService child = (Child_Xmscmj_PdkErService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_hlgc_PdkService")){
	            		
	            		Child_hlgc_PdkService child = (Child_hlgc_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Rrytmj_PdkService")){
	            		
	            		Child_Rrytmj_PdkService child = (Child_Rrytmj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Bjdmjq_PdkService")){
	            		
	            		Child_Bjdmjq_PdkService child = (Child_Bjdmjq_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Hzmj_PdkService")){
	            		
	            		Child_Hzmj_PdkService child = (Child_Hzmj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Yylsmj_LmzService")){
	            		
	            		Child_Yylsmj_LmzService child = (Child_Yylsmj_LmzService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_hnxhpmj_PdkService")){
	            		
	            		Child_hnxhpmj_PdkService child = (Child_hnxhpmj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_hnsfmj_PdkService")){
	            		
	            		Child_hnsfmj_PdkService child = (Child_hnsfmj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_pphyzp_PdkService")){
	            		
	            		Child_pphyzp_PdkService child = (Child_pphyzp_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Ttkxfjmj_PdkService")){
	            		
	            		Child_Ttkxfjmj_PdkService child = (Child_Ttkxfjmj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Mddmj_PdkService")){
	            		
	            		Child_Mddmj_PdkService child = (Child_Mddmj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Zjyx_PdkService")){
	            		
	            		Child_Zjyx_PdkService child = (Child_Zjyx_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Xmscmj_PdkEr1Service")){
	            		
	            		Child_Xmscmj_PdkEr1Service child = (Child_Xmscmj_PdkEr1Service) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Qq_PdkService")){
	            		
	            		Child_Qq_PdkService child = (Child_Qq_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Xymj_PdkErService")){
	            		
	            		Child_Xymj_PdkErService child = (Child_Xymj_PdkErService) gameService;
	            		child.onResult(result2);

	            	}else if(serviceName.equals("Child_qspdk_PdkService")){
	            		
	            		Child_qspdk_PdkService child = (Child_qspdk_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_KxpdkWx_PdkService")){
	            		
	            		Child_KxpdkWx_PdkService child = (Child_KxpdkWx_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_ZzGnqWx_PdkService")){
	            		
	            		Child_ZzGnqWx_PdkService child = (Child_ZzGnqWx_PdkService) gameService;
	            		child.onResult(result2);

	            	}else if(serviceName.equals("Child_Hjd_PdkService")){
	            		
	            		Child_Hjd_PdkService child = (Child_Hjd_PdkService) gameService;
	            		child.onResult(result2);

	            	}else if(serviceName.equals("Child_Lyscmj_PdkService")){
	            		
	            		Child_Lyscmj_PdkService child = (Child_Lyscmj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Wl_ZsyService")){
	            		
	            		Child_Wl_ZsyService child = (Child_Wl_ZsyService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Szmj_PdkService")){
	            		
	            		Child_Szmj_PdkService child = (Child_Szmj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Bjdwx_PdkService")){

	            		Child_Bjdwx_PdkService child = (Child_Bjdwx_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Syqhdmj_PdkService")){
	            		
	            		Child_Syqhdmj_PdkService child = (Child_Syqhdmj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Pppdk_PdkService")){

	            		Child_Pppdk_PdkService child = (Child_Pppdk_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Zhongzhi_PdkErService")) {
	            		
	            		Child_Zhongzhi_PdkErService child = (Child_Zhongzhi_PdkErService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Jj_PdkErJsService")) {
	            		
	            		Child_Jj_PdkErJsService child = (Child_Jj_PdkErJsService) gameService;
	            		child.onResult(result2);
		                
	            	}else if(serviceName.equals("Child_Dymj_PdkService")){
	            		
	            		Child_Dymj_PdkService child = (Child_Dymj_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Wyiqp_PdkService")){
	            		
	            		Child_Wyiqp_PdkService child = (Child_Wyiqp_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Xlhnphz_PdkService")){

	            		Child_Xlhnphz_PdkService child = (Child_Xlhnphz_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Xlhnphz_PdkErService")){
	            		
	            		Child_Xlhnphz_PdkErService child = (Child_Xlhnphz_PdkErService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Wl_PdkService")){
	            		
	            		Child_Wl_PdkService child = (Child_Wl_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Baxixx_PdkService")){

	            		Child_Baxixx_PdkService child = (Child_Baxixx_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("Child_Wl_ZlmzErService")){
	            		
	            		Child_Wl_ZlmzErService child = (Child_Wl_ZlmzErService) gameService;
	            		child.onResult(result2);
	            		
	            	}
	            	
	            	else if(serviceName.equals("Child_Wx_BfPdkService")){
	            		
	            		Child_Wx_BfPdkService child = (Child_Wx_BfPdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}
	            	
	            	else if(serviceName.equals("C_Xianyi_PdkService")){
	            		
	            		C_Xianyi_PdkService child = (C_Xianyi_PdkService) gameService;
	            		child.onResult(result2);
	            		
	            	}else if(serviceName.equals("ChildWxhlPdkService")){
	            		
	            		ChildWxhlPdkService child = (ChildWxhlPdkService) gameService;
	            		child.onResult(result2);

	            	}else if(serviceName.equals("Child_Dq_Jzxlmj_PdkService")){
	            		
	            		Child_Dq_Jzxlmj_PdkService child = (Child_Dq_Jzxlmj_PdkService) gameService;
	            		child.onResult(result2);

	            	}else if(serviceName.equals("Child_Dq_Jzxlmj_Pdk2Service")){
	            		
	            		Child_Dq_Jzxlmj_Pdk2Service child = (Child_Dq_Jzxlmj_Pdk2Service) gameService;
	            		child.onResult(result2);

	            	}

	                Log.e("PDK手牌传递", "result=" + result2);
			
	      };
		
	}
	


    public boolean isServiceReady() {

        if (serviceName.equals("Child_BflyqpPdkErService")) {
            
        	return ((Child_BflyqpPdkErService) gameService).isRunning();
        	
        }else if(serviceName.equals("Child_BflyqpPdkService")){
        	
        	return ((Child_BflyqpPdkService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_BbmjPdkErService")){
        	
        	return ((Child_BbmjPdkErService) gameService).isRunning();
        	
        }else if(serviceName.equals("Child_Qmnmgmj_PdkService")){
        	
        	return ((Child_Qmnmgmj_PdkService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_Zhongzhi_PdkService")){
        	
        	return ((Child_Zhongzhi_PdkService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_Zhongzhi_Sr_PdkService")){
        	
        	return ((Child_Zhongzhi_Sr_PdkService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_Zhongzhi_Sr_PdkErService")){
        	
        	return ((Child_Zhongzhi_Sr_PdkErService) gameService).isRunning();

        }else if(serviceName.equals("Child_TyDdzWx_PdkService")){
        	
        	return ((Child_TyDdzWx_PdkService) gameService).isActive();

        }else if(serviceName.equals("Child_Xymj_PdkService")){
        	
        	return ((Child_Xymj_PdkService) gameService).isActive();

        }else if(serviceName.equals("Child_DlPdkErService")){
        	
        	return ((Child_DlPdkErService) gameService).isActive();

        }else if(serviceName.equals("Child_WxTtDdz_PdkService")){
        	
        	return ((Child_WxTtDdz_PdkService) gameService).isActive();

        }else if(serviceName.equals("Child_Dtmj_PdkErService")){
        	
        	return ((Child_Dtmj_PdkErService) gameService).isRunning();

        }else if(serviceName.equals("Child_Jxqp_PdkErService")){
        	
        	return ((Child_Jxqp_PdkErService) gameService).isRunning();

        }else if(serviceName.equals("Child_Qlmj_PdkService")){
        	
        	return ((Child_Qlmj_PdkService) gameService).isActive();

        }else if(serviceName.equals("Child_Qlmj_PdkErService")){
        	
        	return ((Child_Qlmj_PdkErService) gameService).isRunning();

        }else if(serviceName.equals("Child_Youlemj_PdkService")){
        	
        	return ((Child_Youlemj_PdkService) gameService).isActive();

        }else if(serviceName.equals("Child_Youlemj_PdkErService")){
        	
        	return ((Child_Youlemj_PdkErService) gameService).isRunning();

        }else if(serviceName.equals("Child_Xmscmj_PdkService")){
        	
        	return ((Child_Xmscmj_PdkService) gameService).isActive();

        }else if(serviceName.equals("Child_Zhongzhi_Jx_PdkErService")){
        	
        	return ((Child_Zhongzhi_Jx_PdkErService) gameService).isRunning();

        }else if(serviceName.equals("Child_Xxcnmj_PdkService")){
        	
        	return ((Child_Xxcnmj_PdkService) gameService).isActive();

        }else if(serviceName.equals("Child_Bbzj_Lh_PdkService") ){
        	
        	return ((Child_Bbzj_Lh_PdkService) gameService).isActive();

        }
        else if(serviceName.equals("Child_JiuleWx_PdkService") ){
        	
        	return ((Child_JiuleWx_PdkService) gameService).isActive();

        }else if(serviceName.equals("Child_Zjpdk_PdkService")){
        	
        	return ((Child_Zjpdk_PdkService) gameService).isActive();

        }else if(serviceName.equals("Child_GegePdkwx_PdkService")){
        	
        	return ((Child_GegePdkwx_PdkService) gameService).isActive();

        }else if(serviceName.equals("Child_Bjd_PdkService")){
        	
        	return ((Child_Bjd_PdkService) gameService).isActive();

        }else if(serviceName.equals("Child_Xmscmj_PdkErService")){
        	
        	return ((Child_Xmscmj_PdkErService) gameService).isActive();

        }else if(serviceName.equals("Child_hlgc_PdkService")){
        	
        	return ((Child_hlgc_PdkService) gameService).isActive();

        }else if(serviceName.equals("Child_Rrytmj_PdkService")){
        	
        	return ((Child_Rrytmj_PdkService) gameService).isActive();

        }else if(serviceName.equals("Child_Bjdmjq_PdkService")){
        	
        	return ((Child_Bjdmjq_PdkService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_Hzmj_PdkService")){
        	
        	return ((Child_Hzmj_PdkService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_Yylsmj_LmzService")){
        	
        	return ((Child_Yylsmj_LmzService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_hnxhpmj_PdkService")){
        	
        	return ((Child_hnxhpmj_PdkService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_hnsfmj_PdkService")){
        	
        	return ((Child_hnsfmj_PdkService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_pphyzp_PdkService")){
        	
        	return ((Child_pphyzp_PdkService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_Ttkxfjmj_PdkService")){
        	
        	return ((Child_Ttkxfjmj_PdkService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_Mddmj_PdkService")){
        	
        	return ((Child_Mddmj_PdkService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_Zjyx_PdkService")){
        	
        	return ((Child_Zjyx_PdkService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_Xmscmj_PdkEr1Service")){
        	
        	return ((Child_Xmscmj_PdkEr1Service) gameService).isRunning();
        	
        }else if(serviceName.equals("Child_Qq_PdkService")){
        	
        	return ((Child_Qq_PdkService) gameService).isActive();
        	
        }else if(serviceName.equals("Child_Xymj_PdkErService")){
        	
        	return ((Child_Xymj_PdkErService) gameService).isRunning();
        	
        }else if(serviceName.equals("Child_qspdk_PdkService")){
        	
        	return ((Child_qspdk_PdkService) gameService).isActive();
        }else if(serviceName.equals("Child_KxpdkWx_PdkService")){
        	
        	return ((Child_KxpdkWx_PdkService) gameService).isActive();
        }else if(serviceName.equals("Child_ZzGnqWx_PdkService")){
        	return ((Child_ZzGnqWx_PdkService) gameService).isActive();
      }
      else if(serviceName.equals("Child_Hjd_PdkService")){
        	return ((Child_Hjd_PdkService) gameService).isActive();
      }else if(serviceName.equals("Child_Lyscmj_PdkService")){
        	return ((Child_Lyscmj_PdkService) gameService).isActive();
      }
      else if(serviceName.equals("Child_Wl_ZsyService")){
        	return ((Child_Wl_ZsyService) gameService).isActive();
      }else if(serviceName.equals("Child_Szmj_PdkService")){
        	return ((Child_Szmj_PdkService) gameService).isActive();
      }
      else if(serviceName.equals("Child_Bjdwx_PdkService")){
        	return ((Child_Bjdwx_PdkService) gameService).isActive();
      }
      
      else if(serviceName.equals("Child_Syqhdmj_PdkService")){
        	return ((Child_Syqhdmj_PdkService) gameService).isActive();
      }else if(serviceName.equals("Child_Pppdk_PdkService")){
		return ((Child_Pppdk_PdkService) gameService).isActive();
		}else if(serviceName.equals("Child_Zhongzhi_PdkErService")){	
		    return ((Child_Zhongzhi_PdkErService) gameService).isRunning();
		 }else if(serviceName.equals("Child_Jj_PdkErJsService")){	
		    return ((Child_Jj_PdkErJsService) gameService).isActive();
		 }
		 else if(serviceName.equals("Child_Dymj_PdkService")){
		     return ((Child_Dymj_PdkService) gameService).isActive();
		}else if(serviceName.equals("Child_Wyiqp_PdkService")){
			 return ((Child_Wyiqp_PdkService) gameService).isActive();
		 }else if(serviceName.equals("Child_Xlhnphz_PdkService")){
		       return ((Child_Xlhnphz_PdkService) gameService).isActive();
		}else if(serviceName.equals("Child_Xlhnphz_PdkErService")){
		  return ((Child_Xlhnphz_PdkErService) gameService).isRunning();
		}else if(serviceName.equals("Child_Wl_PdkService")){
		       return ((Child_Wl_PdkService) gameService).isActive();
		     }else if(serviceName.equals("Child_Baxixx_PdkService")){
		          return ((Child_Baxixx_PdkService) gameService).isActive();
		 }else if(serviceName.equals("Child_Wl_ZlmzErService")){
		             return ((Child_Wl_ZlmzErService) gameService).isRunning();
			}else if(serviceName.equals("Child_Wx_BfPdkService")){
		             return ((Child_Wx_BfPdkService) gameService).isActive();
		  }
			else if(serviceName.equals("C_Xianyi_PdkService")){
		    return ((C_Xianyi_PdkService) gameService).isActive();
		  }
			else if(serviceName.equals("ChildWxhlPdkService")){
		    return ((ChildWxhlPdkService) gameService).isActive();
		  }else if(serviceName.equals("Child_Dq_Jzxlmj_PdkService")){	
			    return ((Child_Dq_Jzxlmj_PdkService) gameService).isActive();
			  }
		  else if(serviceName.equals("Child_Dq_Jzxlmj_Pdk2Service")){	
			    return ((Child_Dq_Jzxlmj_Pdk2Service) gameService).isActive();
			  }else {
            return false;
        }
    }
	


	public void dispatchPlay(String Locationpos,String pmains) {
	
		
        String pmain = pmains.replace("E", "");
        
        if (pmain.length() > 0) {

	            	if(serviceName.equals("Child_BflyqpPdkErService")){
	            		
	            		Child_BflyqpPdkErService child = (Child_BflyqpPdkErService) gameService;
	            		child.onResult(Locationpos,pmain);
		                
	            	}else if(serviceName.equals("Child_BflyqpPdkService")){
	            		
	            		Child_BflyqpPdkService child = (Child_BflyqpPdkService) gameService;
	            		child.onResult(Locationpos,pmain);
		                
	            	}else if(serviceName.equals("Child_BbmjPdkErService")){
	            		
	            		Child_BbmjPdkErService child = (Child_BbmjPdkErService) gameService;
	            		child.onResult(Locationpos,pmain);
		                
	            	}else if(serviceName.equals("Child_Qmnmgmj_PdkService")){
	            		
	            		Child_Qmnmgmj_PdkService child = (Child_Qmnmgmj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
		                
	            	}else if(serviceName.equals("Child_Zhongzhi_PdkService")){
	            		
	            		Child_Zhongzhi_PdkService child = (Child_Zhongzhi_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
		                
	            	}else if(serviceName.equals("Child_Zhongzhi_Sr_PdkService")){
	            		
	            		Child_Zhongzhi_Sr_PdkService child = (Child_Zhongzhi_Sr_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
		                
	            	}else if(serviceName.equals("Child_Zhongzhi_Sr_PdkErService")){
	            		
	            		Child_Zhongzhi_Sr_PdkErService child = (Child_Zhongzhi_Sr_PdkErService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_TyDdzWx_PdkService")){
	            		
	            		Child_TyDdzWx_PdkService child = (Child_TyDdzWx_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Xymj_PdkService")){
	            		
	            		Child_Xymj_PdkService child = (Child_Xymj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_DlPdkErService")){
	            		
	            		Child_DlPdkErService child = (Child_DlPdkErService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_WxTtDdz_PdkService")){
	            		
	            		Child_WxTtDdz_PdkService child = (Child_WxTtDdz_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Dtmj_PdkErService")){
	            		
	            		Child_Dtmj_PdkErService child = (Child_Dtmj_PdkErService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Jxqp_PdkErService")){
	            		
	            		Child_Jxqp_PdkErService child = (Child_Jxqp_PdkErService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Qlmj_PdkService")){
	            		
	            		Child_Qlmj_PdkService child = (Child_Qlmj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Qlmj_PdkErService")){
	            		
	            		Child_Qlmj_PdkErService child = (Child_Qlmj_PdkErService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Youlemj_PdkService")){
	            		
	            		Child_Youlemj_PdkService child = (Child_Youlemj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Youlemj_PdkErService")){
	            		
	            		Child_Youlemj_PdkErService child = (Child_Youlemj_PdkErService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Xmscmj_PdkService")){
	            		
	            		Child_Xmscmj_PdkService child = (Child_Xmscmj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Zhongzhi_Jx_PdkErService")){
	            		
	            		Child_Zhongzhi_Jx_PdkErService child = (Child_Zhongzhi_Jx_PdkErService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Xxcnmj_PdkService")){
	            		
	            		Child_Xxcnmj_PdkService child = (Child_Xxcnmj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Bbzj_Lh_PdkService")){
	            		
	            		Child_Bbzj_Lh_PdkService child = (Child_Bbzj_Lh_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_JiuleWx_PdkService")){
	            		
	            		Child_JiuleWx_PdkService child = (Child_JiuleWx_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Zjpdk_PdkService")){
	            		
	            		Child_Zjpdk_PdkService child = (Child_Zjpdk_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_GegePdkwx_PdkService")){
	            		
	            		Child_GegePdkwx_PdkService child = (Child_GegePdkwx_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Bjd_PdkService")){
	            		
	            		Child_Bjd_PdkService child = (Child_Bjd_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Xmscmj_PdkErService")){
	            		
	            		Child_Xmscmj_PdkErService child = (Child_Xmscmj_PdkErService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_hlgc_PdkService")){
	            		
	            		Child_hlgc_PdkService child = (Child_hlgc_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Rrytmj_PdkService")){
	            		
	            		Child_Rrytmj_PdkService child = (Child_Rrytmj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Bjdmjq_PdkService")){
	            		
	            		Child_Bjdmjq_PdkService child = (Child_Bjdmjq_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Hzmj_PdkService")){

	                    // Mid-length plays are only forwarded once the same value has been seen several times in a row for that side
	                    if(pmain.length() > 3 && pmain.length() < 8) {
	                    	
	                    	if(Locationpos.contains("left")) {
	                    		
	                    		if(!lastLeftValue.equals(pmain)){
        		                	
        		                	leftRepeatCount = 0;
        		                	
        		                	lastLeftValue = pmain;
        		                	
        		                }else {
        		                	
        		                	if(leftRepeatCount > 2) {

        		        	    		Child_Hzmj_PdkService child = (Child_Hzmj_PdkService) gameService;
        		        	                child.onResult(Locationpos,pmain);
        		                		
        		                	}else {
        		                		leftRepeatCount++;
        		                	}
        		                	
        		                }
	                    		
	                    	}else if(Locationpos.contains("right")) {
	                    		
	                    		if(!lastRightValue.equals(pmain)){
        		                	
        		                	rightRepeatCount = 0;
        		                	
        		                	lastRightValue = pmain;
        		                	
        		                }else {
        		                	
        		                	if(rightRepeatCount > 2) {

        		        	    		Child_Hzmj_PdkService child = (Child_Hzmj_PdkService) gameService;
        		        	                child.onResult(Locationpos,pmain);
        		                		
        		                	}else {
        		                		rightRepeatCount++;
        		                	}
        		                	
        		                }
	                    		
	                    	}
	                    	
	                    }else {
	                    	Child_Hzmj_PdkService child = (Child_Hzmj_PdkService) gameService;
	    	                    child.onResult(Locationpos,pmain);
	    		                 
	    		                 lastRightValue = "";
	    		                 lastLeftValue = "";
	    		                 leftRepeatCount = 0;
	    		                 rightRepeatCount = 0;
	                    }
	                	
	            	}else if(serviceName.equals("Child_Yylsmj_LmzService")){
	            		
	            		Child_Yylsmj_LmzService child = (Child_Yylsmj_LmzService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_hnxhpmj_PdkService")){
	            		
	            		Child_hnxhpmj_PdkService child = (Child_hnxhpmj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_hnsfmj_PdkService")){
	            		
	            		Child_hnsfmj_PdkService child = (Child_hnsfmj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_pphyzp_PdkService")){
	            		
	            		Child_pphyzp_PdkService child = (Child_pphyzp_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Ttkxfjmj_PdkService")){
	            		
	            		Child_Ttkxfjmj_PdkService child = (Child_Ttkxfjmj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Mddmj_PdkService")){
	            		
	            		Child_Mddmj_PdkService child = (Child_Mddmj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Zjyx_PdkService")){
	            		
	            		Child_Zjyx_PdkService child = (Child_Zjyx_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Xmscmj_PdkEr1Service")){
	            		
	            		Child_Xmscmj_PdkEr1Service child = (Child_Xmscmj_PdkEr1Service) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Qq_PdkService")){
	            		
	            		Child_Qq_PdkService child = (Child_Qq_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_Xymj_PdkErService")){
	            		
	            		Child_Xymj_PdkErService child = (Child_Xymj_PdkErService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_qspdk_PdkService")){
	            		
	            		Child_qspdk_PdkService child = (Child_qspdk_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_KxpdkWx_PdkService")){
	            		
	            		Child_KxpdkWx_PdkService child = (Child_KxpdkWx_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);
	            		
	            	}else if(serviceName.equals("Child_ZzGnqWx_PdkService")){

	            		Child_ZzGnqWx_PdkService child = (Child_ZzGnqWx_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}else if(serviceName.equals("Child_Hjd_PdkService")){

	            		Child_Hjd_PdkService child = (Child_Hjd_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	
	            	else if(serviceName.equals("Child_Lyscmj_PdkService")){

	            		Child_Lyscmj_PdkService child = (Child_Lyscmj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	
	            	else if(serviceName.equals("Child_Wl_ZsyService")){

	            		Child_Wl_ZsyService child = (Child_Wl_ZsyService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	else if(serviceName.equals("Child_Szmj_PdkService")){

	            		Child_Szmj_PdkService child = (Child_Szmj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	
	            	else if(serviceName.equals("Child_Bjdwx_PdkService")){
	            		
	            		Child_Bjdwx_PdkService child = (Child_Bjdwx_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	else if(serviceName.equals("Child_Syqhdmj_PdkService")){
	            		
	            		Child_Syqhdmj_PdkService child = (Child_Syqhdmj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	else if(serviceName.equals("Child_Pppdk_PdkService")){
	            		
	            		Child_Pppdk_PdkService child = (Child_Pppdk_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	
	            	else if(serviceName.equals("Child_Zhongzhi_PdkErService")){

	            		Child_Zhongzhi_PdkErService child = (Child_Zhongzhi_PdkErService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	else if(serviceName.equals("Child_Jj_PdkErJsService")){

	            		Child_Jj_PdkErJsService child = (Child_Jj_PdkErJsService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	
	            	else if(serviceName.equals("Child_Dymj_PdkService")){

	            		Child_Dymj_PdkService child = (Child_Dymj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	
	            	else if(serviceName.equals("Child_Wyiqp_PdkService")){

	            		Child_Wyiqp_PdkService child = (Child_Wyiqp_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	
	            	else if(serviceName.equals("Child_Xlhnphz_PdkService")){

	            		Child_Xlhnphz_PdkService child = (Child_Xlhnphz_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	
	            	else if(serviceName.equals("Child_Xlhnphz_PdkErService")){
	            		
	            		Child_Xlhnphz_PdkErService child = (Child_Xlhnphz_PdkErService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	
	            	else if(serviceName.equals("Child_Wl_PdkService")){

	            		Child_Wl_PdkService child = (Child_Wl_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	
	            	else if(serviceName.equals("Child_Baxixx_PdkService")){

	            		Child_Baxixx_PdkService child = (Child_Baxixx_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	
	            	else if(serviceName.equals("Child_Wl_ZlmzErService")){
	            		
	            		Child_Wl_ZlmzErService child = (Child_Wl_ZlmzErService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	
	            	else if(serviceName.equals("Child_Wx_BfPdkService")){

	            		Child_Wx_BfPdkService child = (Child_Wx_BfPdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}
	            	
	            	else if(serviceName.equals("C_Xianyi_PdkService")){

	            		C_Xianyi_PdkService child = (C_Xianyi_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}

	            	else if(serviceName.equals("ChildWxhlPdkService")){

	            		ChildWxhlPdkService child = (ChildWxhlPdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}else if(serviceName.equals("Child_Dq_Jzxlmj_PdkService")){ 

	            		Child_Dq_Jzxlmj_PdkService child = (Child_Dq_Jzxlmj_PdkService) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}else if(serviceName.equals("Child_Dq_Jzxlmj_Pdk2Service")){ 

	            		Child_Dq_Jzxlmj_Pdk2Service child = (Child_Dq_Jzxlmj_Pdk2Service) gameService;
	            		child.onResult(Locationpos,pmain);

	            	}

					Log.e("跑得快 player="+Locationpos,"，result="+pmain);
 
        }
	}
	
	public void forwardPlay(String Locationpos,String pmain){
		dispatchPlay(Locationpos,pmain);
	}
	

}
