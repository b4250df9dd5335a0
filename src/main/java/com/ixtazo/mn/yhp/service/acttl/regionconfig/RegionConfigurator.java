package com.ixtazo.mn.yhp.service.acttl.regionconfig;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_HlmjDdzService;

/**
 * Eng name: RegionConfigurator
 * Chinese name: 区域配置器
 */
public class RegionConfigurator {

    /**
     * 配置服务区域计算参数
     */
    public static void configureRegion(Bitmap bitmap, String serviceName, String regionType, String scaleType, Service service) {
        float width = 1280;
        float height = 720;
        float[] scaleValues = {0, 0, 0, 0, 0, 0};

        double virW = bitmap.getWidth() / 1280.0;
        double virH = bitmap.getHeight() / 720.0;
        float virW1 = bitmap.getHeight() / height * width;
        float acW = bitmap.getWidth() / virW1;
        float ctop = 0, cleft = 0, cbottom = 0, sphand = 0, sphand_left = 0, cardH = 0, yqW = 0, yqH = 0, childH = 0, childW = 0;
        int posX = 0, posY = 0;

        switch (serviceName) {
            case "Child_HlmjDdzService":
                ctop = 4.4f;
                cleft = 5.5f;
                cleft = cleft / acW;
                cbottom = 2.05f;

                sphand = 1.48f;
                sphand_left = 1.24f;

                cardH = 238;
                yqW = 150;
                yqH = 40;
                childH = 38;
                childW = 28;
                posX = 1160;
                posY = 57;
                scaleValues = new float[]{8.2f, 5.0f, 1.14f, 2.6f, 40, 70};
                break;
            default:
                break;
        }

        int[] configValues = {0, 0, 170, 180, 15, 255, 1};
        if (serviceName.contains("Child_Xymj")) {
            configValues = new int[]{0, 0, 170, 180, 30, 255, 2};
        } else if (serviceName.contains("Child_Hlmj")) {
            configValues  = new int[]{0, 0, 160, 180, 30, 255, 2};
        }

        if (serviceName.equals("Child_HlmjDdzService")) {
            ((Child_HlmjDdzService) service).applyLayout(virH, virW, sphand, 0f, sphand_left, 0f, cleft, ctop, cbottom, childW, childH, cardH, yqW, yqH, posX, posY, configValues, scaleValues);
        }
        System.out.println(serviceName + "，spTop=" + sphand + "，ctop=" + ctop + "，cbottom=" + cbottom + "，cleft=" + cleft + ",acleft=" + acW + ", virH=" + virH + "," + configValues[2]);
    }
}
