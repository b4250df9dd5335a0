/*
 * Chooses overlay layout values for three related screen services and passes them to the one whose
 * name matches. Scale factors come from the bitmap against 1280x720, and acleft (width over a 16:9
 * width at this height) multiplies the left offsets. The three branches share most of their
 * constants and differ in cp, ctop and ratios[0]. Branches are chosen by contains, but the call is
 * made only on an exact name. The cast at that point needs service to be of the named class.
 */
package com.ixtazo.mn.yhp.screen;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_SandaiService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_WakengService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_WakengSirenService;

public class OverlayLayoutXlsxmjSandai {

    public static void applyLayout(Bitmap screen, String fullServiceName, String shortKey, String frameTag, Service service) {
        float[] ratios = {0, 0, 0, 0, 0, 0};
        // scale of the screen against the 1280x720 reference layout
        double vga = screen.getWidth() / 1280.0;
        double vgb = screen.getHeight() / 720.0;
        float ph = (screen.getHeight() / 720.0f) * 1280f;
        float acleft = screen.getWidth() / ph;
        // Every value stays zero for a name none of the branches matches.
        int cp=0;float spTop = 0.0f, ctop = 0.0f, cratio = 0.0f, cleft = 0.0f, cbottom = 0.0f, ch = 0.0f, cw = 0.0f,chh=0.0f,chw=0.0f,cm=0.0f;
        // The tests run in order and the first matching substring wins. Only this branch uses 9
        // rather than 8.5 for ratios[0], so at acleft 1.25 it gives 11.25 rather than 10.625.
        if (fullServiceName.contains("Child_Xlsxmj_SandaiService")) {
            cbottom = 2;
            cp=1200;
            ratios = new float[]{9*acleft, 0.0f, 3.2f, 9, 35f, 50f};
            // cleft is 5.8 scaled by the aspect factor. At 1.21875 it is about 7.07, and on a 16:9
            // screen it stays 5.8.
            cleft=5.8f;cleft=cleft*acleft;
            ctop = 3.9f;ch = 30.0f;
            spTop = 1.44f;
            cw=28;chh=270;chw=105;cm=32;cratio=1.2f;cbottom=2;
        }else if(fullServiceName.contains("Child_Xlsxmj_WakengService")){
            cbottom = 2;
            cp=1200;
            ratios = new float[]{8.5f*acleft, 0.0f, 3.2f, 9, 35f, 50f};
            cleft=5.8f;cleft=cleft*acleft;
            ctop = 3.9f;ch = 30.0f;
            spTop = 1.44f;
            cw=28;chh=270;chw=105;cm=32;cratio=1.2f;cbottom=2;
        }else if(fullServiceName.contains("Child_Xlsxmj_WakengSirenService")){
            cbottom = 2;
            cp=930;
            ratios = new float[]{8.5f*acleft, 0.0f, 3.2f, 9, 35f, 50f};
            cleft=5.8f;cleft=cleft*acleft;
            ctop = 8.0f;ch = 30.0f;
            spTop = 1.44f;
            cw=28;chh=270;chw=105;cm=32;cratio=1.2f;cbottom=2;
        }
        // With counterY 1, cp drops by 40, for example from 1200 to 1160 or from 930 to 890.
        if(MyApp.counterY==1){
            cp-=40;
        }
        int[] extra;
        // Only the Sandai name gets 30 in the fifth entry. The Wakeng and WakengSiren services
        // receive the default array with 15.
        if(fullServiceName.contains("Child_Xlsxmj_SandaiService")){
            extra=new int[]{0,0,170,180,30,255,1};
        }else{
            extra=new int[]{0,0,170,180,15,255,1};
        }

        // Each branch passes 70 as the sixteenth argument. The other arguments come from the
        // values above.
        if (fullServiceName.equals("Child_Xlsxmj_SandaiService")) {

            ((Child_Xlsxmj_SandaiService) service).applyLayout(vgb, vga,spTop,0,
                    cratio,0,cleft,ctop,cbottom,ch,cw,chh,chw,cm,cp,70,extra,ratios);

        }else if(fullServiceName.equals("Child_Xlsxmj_WakengService")){
            ((Child_Xlsxmj_WakengService) service).applyLayout(vgb, vga,spTop,0,
                    cratio,0,cleft,ctop,cbottom,ch,cw,chh,chw,cm,cp,70,extra,ratios);

        }else if(fullServiceName.equals("Child_Xlsxmj_WakengSirenService")){
            ((Child_Xlsxmj_WakengSirenService) service).applyLayout(vgb, vga,spTop,0,
                    cratio,0,cleft,ctop,cbottom,ch,cw,chh,chw,cm,cp,70,extra,ratios);

        }

        // Prints the scale, offsets and two array entries for any name, including one that matched
        // no branch.
        System.out.println(fullServiceName+"，spTop="+spTop+"，ctop="+ctop+"，cbottom="+cbottom+"，cleft="+cleft+",acleft="+acleft+", virH="+vgb+","+ extra[2]+","+ extra[3]);

    }
}
