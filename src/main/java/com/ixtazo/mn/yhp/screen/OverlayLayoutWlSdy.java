/*
 * Works out the layout numbers for one overlay and hands them to the matching screen service. The
 * bitmap's size gives two scale factors against a 1280x720 layout, and an aspect factor against
 * 16:9 that widens the left offsets. The service name picks the fixed values and a seven-int
 * array, and MyApp.counterY can lower cp. The service is cast and called only on an exact name
 * match, and every call logs its values.
 */
package com.ixtazo.mn.yhp.screen;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_SdyService;

public class OverlayLayoutWlSdy {

    public static void applyLayout(Bitmap screen, String fullServiceName, String shortKey, String frameTag, Service service) {
        float[] ratios = {0, 0, 0, 0, 0, 0};
        // scale of the screen against the 1280x720 reference layout
        double vga = screen.getWidth() / 1280.0;
        double vgb = screen.getHeight() / 720.0;
        // ph is the width a 16:9 screen of this height would have, so acleft is the aspect factor
        // against 16:9. For example, at 2340x1080: vga 1.828, vgb 1.5, ph 1920, acleft 1.21875,
        // and cleft becomes 7 × 1.21875 ≈ 8.53.
        float ph = (screen.getHeight() / 720.0f) * 1280f;
        float acleft = screen.getWidth() / ph;
        int cp=0;float spTop = 0.0f, ctop = 0.0f, cratio = 0.0f, cleft = 0.0f, cbottom = 0.0f, ch = 0.0f, cw = 0.0f,chh=0.0f,chw=0.0f,cm=0.0f;
        // contains lets longer names get these values, but only the exact name reaches the call
        // below. Without a match every value stays zero.
        if (fullServiceName.contains("Child_Wl_SdyService")) {
            spTop = 1.7f;    ch = 40.0f;
            cp=900;ctop = 12.6f;  cleft=7f;
            ratios = new float[]{8.5f*acleft, 0.0f, 3.2f, 9, 35f, 50f};chh=320;chw=155;cm=32;cw=52;cleft=cleft*acleft;cratio=1.2f;cbottom=2.25f;
        }

        // Lowers cp by 40, for example from 900 to 860.
        if(MyApp.counterY==1){
            cp-=40;
        }
        int[] extra;
        if(fullServiceName.contains("Child_Wl_SdyService")){
            extra=new int[]{0,0,180,180,20,255,2};
        }else{
            extra=new int[]{0,0,170,180,15,255,1};
        }

        // The cast fails with ClassCastException unless service really is a Child_Wl_SdyService.
        if (fullServiceName.equals("Child_Wl_SdyService")) {

            ((Child_Wl_SdyService) service).applyLayout(vgb, vga,spTop,0,
                    cratio,0,cleft,ctop,cbottom,ch,cw,chh,chw,cm,cp,72,extra,ratios);

        }

        // Runs for every name, matched or not. It prints only two of the seven array entries and
        // none of ratios.
        System.out.println(fullServiceName+"，spTop="+spTop+"，ctop="+ctop+"，cbottom="+cbottom+"，cleft="+cleft+",acleft="+acleft+", virH="+vgb+","+ extra[2]+","+ extra[3]);

    }
}
