/*
 * Builds overlay layout values for two screen services from different packages and passes them to
 * whichever one is named. The screenshot's size gives scale factors against 1280x720, and an
 * aspect factor (width over the 16:9 width for this height) scales cleft. Names are matched with
 * equals for the values and the calls, and with contains for the int array. The two services also
 * differ in the sixteenth argument, 100 against 110.
 */
package com.ixtazo.mn.yhp.screen;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.yhp.service.actself.youlemj.Child_Youlemj_QfErService;
import com.ixtazo.mn.yhp.service.adz.xlmj.Child_Xlmj_QfErService;

public class OverlayLayoutYoulemjXlmj {

    public static void applyLayout(Bitmap screen, String fullServiceName, String shortKey, String frameTag, Service service) {
        float[] ratios = {0, 0, 0, 0, 0, 0};
        // scale of the screen against the 1280x720 reference layout
        double vga = screen.getWidth() / 1280.0;
        double vgb = screen.getHeight() / 720.0;
        float ph = (screen.getHeight() / 720.0f) * 1280f;
        // At 2400x1080, vga is 1.875, vgb 1.5 and acleft 1.25, so cleft = 8 × 1.25 = 10 for both
        // branches.
        float acleft = screen.getWidth() / ph;
        int cp=0;float spTop = 0.0f, ctop = 0.0f, cratio = 0.0f, cleft = 0.0f, cbottom = 0.0f, ch = 0.0f, cw = 0.0f,chh=0.0f,chw=0.0f,cm=0.0f;
        // ratios is the same for both services, and its first entry is 0, not scaled by acleft as
        // in the sibling layouts. The two branches differ in spTop, cbottom, ch, cp, ctop, cw,
        // chh, chw and cratio.
        if (fullServiceName.equals("Child_Youlemj_QfErService")) {
            spTop = 3.8f;  cbottom = 2.3f; ch = 36.0f;
            cp=1050;ctop = 5.5f;  cleft=8;
            ratios = new float[]{0, 3.8f, 1, 1.56f, 600f, 100f};cw=40;chh=360;chw=156;cm=55;cleft=cleft*acleft;cratio=1.56f;
        }else if (fullServiceName.equals("Child_Xlmj_QfErService")) {
            spTop = 3.1f;  cbottom = 1.82f; ch = 40.0f;
            cp=800;ctop = 3.3f;  cleft=8;
            ratios = new float[]{0, 3.8f, 1, 1.56f, 600f, 100f};cw=54;chh=400;chw=190;cm=55;cleft=cleft*acleft;cratio=1.76f;
        }

        // With counterY 1, cp drops by 40, for example from 1050 to 1010 or from 800 to 760.
        if(MyApp.counterY==1){
            cp-=40;
        }
        int[] extra;
        // The prefix test also catches other names that start with Child_Youlemj_Qf. Only the
        // exact one gets a call below.
        if(fullServiceName.contains("Child_Youlemj_Qf")){
            extra=new int[]{0,0,170,180,30,255,1};
        }
        else if(fullServiceName.contains("Child_Xlmj_QfErService")){
            // The Xlmj array differs from the default in its third entry, 60 against 170, its
            // fifth, 30 against 15, and its sixth, 180 against 255.
            extra=new int[]{0,0,60,180,30,180,1};

        }else{
            extra=new int[]{0,0,170,180,15,255,1};
        }

        // The cast throws ClassCastException unless service is of the class matching the name.
        if (fullServiceName.equals("Child_Youlemj_QfErService")) {


            ((Child_Youlemj_QfErService) service).applyLayout(vgb, vga,spTop,0,
                    cratio,0,cleft,ctop,cbottom,ch,cw,chh,chw,cm,cp,100,extra,ratios);
        } else if (fullServiceName.equals("Child_Xlmj_QfErService")) {

            ((Child_Xlmj_QfErService) service).applyLayout(vgb, vga,spTop,0,
                    cratio,0,cleft,ctop,cbottom,ch,cw,chh,chw,cm,cp,110,extra,ratios);

        }

        // Runs for any name. For Xlmj it prints 60 and 180 as the last two numbers.
        System.out.println(fullServiceName+"，spTop="+spTop+"，ctop="+ctop+"，cbottom="+cbottom+"，cleft="+cleft+",acleft="+acleft+", virH="+vgb+","+ extra[2]+","+ extra[3]);

    }
}
