package com.ixtazo.mn.yhp.card.ocr;

import android.app.Service;
import android.content.Context;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;

public class ServiceProbe {
    private String  info="";
    private Service service;
    private Context context;
    public ServiceProbe(Context mContext, Service service) {
        this.info= ServiceStopper2.getContextSimpleName(mContext);
        this.service=service;
        context=mContext;


        Log.e("检测",""+info);

    }
}
