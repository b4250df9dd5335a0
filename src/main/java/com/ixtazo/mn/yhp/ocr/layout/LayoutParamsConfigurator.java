/*
 * Chooses screen-layout constants for one of five service names and passes them to that service's
 * applyLayout, along with scale factors measured against a 1280x720 reference frame. Some
 * horizontal values are multiplied by how much wider the bitmap is than 16:9. A name outside the
 * five leaves every layout value at zero, calls no service, and only prints the log line.
 */
package com.ixtazo.mn.yhp.ocr.layout;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjgameDdzService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzErService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzService;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameDdzErA1Service;

public class LayoutParamsConfigurator {
    public static void applyLayoutParams(Bitmap bitmap, String serviceName, String defaultOcr,String tag, Service service) {
        float cardTox = 0.0f, cardToy = 0.0f, cardTow = 0.0f, cardToh = 0.0f, cardminScale = 0.0f, cardmaxScale = 0.0f;
        float cardHeight=0,cardSpacingX=0,panelTopY=0,panelX2=0,panelW2=0;
        int panelX=0,panelH=0;
        float cardxleftTop=0.0f, cardyleft=0.0f, cardxleft=0.0f;
        // virW and virH scale reference coordinates to the bitmap. For a 2560x1440 bitmap, both
        // are 2.0.
        double virW = bitmap.getWidth() / 1280.0;
        double virH = bitmap.getHeight() / 720.0;
        // acleft is the bitmap width divided by the width a 16:9 frame of the same height would
        // have. For 2400x1080: 1080/720*1280 = 1920, and 2400/1920 = 1.25. A 1280x720 bitmap gives
        // 1.0.
        float acleft=bitmap.getHeight() / 720.0f * 1280;
        acleft =  bitmap.getWidth() / acleft;
        // spBooHeight and spFrameTolerance are never reassigned, so every service receives 0 for
        // them.
        float spTop = 0.0f;
        float spBooHeight = 0.0f;
        float spScale =  0.0f;
        float spFrameTolerance = 0.0f;

        // Names are matched exactly. Jjgame scales cardTow, cardTox and cardxleftTop by acleft, so
        // these grow on screens wider than 16:9, while cardToy and cardToh stay fixed.
        if (serviceName.equals("Child_JjgameDdzService")) {
            spTop = 1.42f;
            panelX2 = 365.5f;
            panelTopY = 200;
            panelW2 = 67.0f;
            panelX = 1185;
            cardTow = 3.2f * acleft;
            cardToy = 0;
            cardTox = 1.45f * acleft;
            cardToh = 9.0f;
            cardminScale = 25;
            cardmaxScale = 34;
            cardxleftTop=5.8f * acleft;
            cardyleft=6.66f;
            cardxleft=2.0f;
            spScale=1.24f;
            cardHeight=43.0f;
            cardSpacingX=48;
            panelH = 0;
        }else if(serviceName.equals("Child_HggameDdzService")){
            spTop=1.485f;
            cardyleft=4.8f;
            cardTow = 2.4f;
            cardToy = 5.76f;
            cardTox = 1.7f;
            cardToh = 3.0f;
            cardminScale = 110;
            cardmaxScale = 90;
            cardxleftTop=5.8f * acleft;
            cardxleft=2.25f;
            spScale=1.28f;
            cardHeight=24f;
            cardSpacingX=32f;
            panelX2=204;
            panelTopY=145;
            panelW2=37f;
            panelX=820;
            panelH = 47;
        }else if(serviceName.equals("Child_HggameDdzErService")){
            spTop=1.541f;
            cardyleft=4.0f;
            cardSpacingX=33;
            panelX2=238;
            cardTow = 8.0f * acleft;
            cardToy = 5.5f;
            cardTox = 3.6f * acleft;
            cardToh = 2.8f;
            cardminScale = 88;
            cardmaxScale = 90;
            cardxleftTop=3.2f * acleft;
            cardxleft=2.25f;
            spScale=1.28f;
            cardHeight=28f;
            panelTopY=145;
            panelW2=37f;
            panelX=820;
            panelH = 47;
        }else if(serviceName.equals("Child_HggameDdzA1Service")){
            spTop=1.541f;
            cardTow = 2.4f;
            cardToy = 5.76f;
            cardTox = 1.7f;
            cardToh = 3.0f;
            cardminScale = 110;
            cardmaxScale = 90;
            cardxleftTop=5.8f * acleft;
            cardyleft=7.0f;
            cardxleft=2.4f;
            spScale=1.2f;
            cardHeight=25f;
            cardSpacingX=37;
            panelX2=212.5f;
            panelTopY=145;
            panelW2=37f;
            panelX=820;
            panelH = 58;
        }else if(serviceName.equals("Child_HggameDdzErA1Service")){
            spTop=1.541f;
            cardyleft=4.5f;
            cardTow = 8.0f * acleft;
            cardToy = 5.5f;
            cardTox = 3.6f * acleft;
            cardToh = 2.8f;
            cardminScale = 88;
            cardmaxScale = 90;
            cardxleftTop=3.2f * acleft;
            cardxleft=2.25f;
            spScale=1.28f;
            cardHeight=25f;
            cardSpacingX=37;
            panelX2=212.5f;
            panelTopY=145;
            panelW2=37f;
            panelX=820;
            panelH = 58;
        }
        // The default array is kept only for Jjgame. Any name containing "Child_HggameDdz" gets
        // values 150/30/250 at indexes 2, 4 and 5, and every other name gets 170/15/255. Only
        // indexes 2, 4 and 5 differ between the three arrays.
        int[] sp_para={0,0,185, 180,18,250,1};
        if (serviceName.equals("Child_JjgameDdzService")) {

        }else if(serviceName.contains("Child_HggameDdz")){
            sp_para=new int[]{0,0,150, 180,30,250,1};
        }else {
            sp_para=new int[]{0,0,170, 180,15,255,1};
        }
        // Each branch casts the service to the class matching the name, so a name that does not
        // match the service's real class throws ClassCastException. The six card values are packed
        // into the float array in a fixed order: Tow, Toy, Tox, Toh, minScale, maxScale.
        if (serviceName.equals("Child_JjgameDdzService")) {
            ((Child_JjgameDdzService) service).applyLayout(virH,
                  virW, spTop,
                    spBooHeight,
                    spScale,
                    spFrameTolerance,
                    cardxleftTop,
                    cardyleft,
                    cardxleft,
                    cardHeight,
                    cardSpacingX,
                    panelX2,
                    panelTopY,
                    panelW2,
                    panelX,
                    panelH,
                    sp_para,
                    new float[]{cardTow,cardToy,cardTox,cardToh,cardminScale,cardmaxScale});
        }else if(serviceName.equals("Child_HggameDdzService")){
            ((Child_HggameDdzService) service).applyLayout(virH,
                    virW, spTop,
                    spBooHeight,
                    spScale,
                    spFrameTolerance,
                    cardxleftTop,
                    cardyleft,
                    cardxleft,
                    cardHeight,
                    cardSpacingX,
                    panelX2,
                    panelTopY,
                    panelW2,
                    panelX,
                    panelH,
                    sp_para,
                   new float[]{cardTow,cardToy,cardTox,cardToh,cardminScale,cardmaxScale});

        }else if(serviceName.equals("Child_HggameDdzErService")){
            ((Child_HggameDdzErService) service).applyLayout(virH,
                    virW, spTop,
                    spBooHeight,
                    spScale,
                    spFrameTolerance,
                    cardxleftTop,
                    cardyleft,
                    cardxleft,
                    cardHeight,
                    cardSpacingX,
                    panelX2,
                    panelTopY,
                    panelW2,
                    panelX,
                    panelH,
                    sp_para,
                    new float[]{cardTow,cardToy,cardTox,cardToh,cardminScale,cardmaxScale});

        }else if(serviceName.equals("Child_HggameDdzA1Service")){
            ((Child_HggameDdzA1Service) service).applyLayout(virH,
                    virW, spTop,
                    spBooHeight,
                    spScale,
                    spFrameTolerance,
                    cardxleftTop,
                    cardyleft,
                    cardxleft,
                    cardHeight,
                    cardSpacingX,
                    panelX2,
                    panelTopY,
                    panelW2,
                    panelX,
                    panelH,
                    sp_para,
                    new float[]{cardTow,cardToy,cardTox,cardToh,cardminScale,cardmaxScale});

        }else if(serviceName.equals("Child_HggameDdzErA1Service")){
            ((Child_HggameDdzErA1Service) service).applyLayout(virH,
                    virW, spTop,
                    spBooHeight,
                    spScale,
                    spFrameTolerance,
                    cardxleftTop,
                    cardyleft,
                    cardxleft,
                    cardHeight,
                    cardSpacingX,
                    panelX2,
                    panelTopY,
                    panelW2,
                    panelX,
                    panelH,
                    sp_para,
                    new float[]{cardTow,cardToy,cardTox,cardToh,cardminScale,cardmaxScale});

        }

        // Prints the chosen values even when no service was called, which shows whether an unknown
        // name fell through with zeros.
        System.out.println(serviceName +"，spTop="+spTop+"，ctop="+cardyleft+"，cbottom="+cardxleft+"，ccleft="+cardxleftTop+",acleft="+acleft+", virH="+virH+","+sp_para[2]+","+sp_para[3]);
    }
}
