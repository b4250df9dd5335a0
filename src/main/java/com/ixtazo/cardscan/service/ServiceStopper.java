package com.ixtazo.cardscan.service;

import android.content.Context;
import android.content.Intent;

import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_CbdgService;
import com.ixtazo.mn.yhp.service.acttl.dqjzxlmj.Child_Dq_Jzxlmj_xtqfService;

public class ServiceStopper
{
    /**
     * 停止 Child_Dq_Jzxlmj 的两个服务
     * */
    public static void stopCaptureServices(Context context)
    {
        context.stopService(new Intent(context, Child_Dq_Jzxlmj_xtqfService.class));
        context.stopService(new Intent(context, Child_Dq_Jzxlmj_CbdgService.class));
    }
}
