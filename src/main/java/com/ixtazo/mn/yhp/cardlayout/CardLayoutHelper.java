/*
 * Turns a screenshot's size and a service name into layout numbers and passes them to the matching
 * service. Sizes are scaled against a 1280x720 frame and fixed per-service constants are picked.
 * Only a Child_Dq_yxdgService receives them, through applyCardLayout, and the values are then
 * printed.
 */
package com.ixtazo.mn.yhp.cardlayout;

import android.app.Service;
import android.graphics.Bitmap;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_yxdgService;

/**
 * 卡片布局参数应用器。
 * 按截图尺寸与服务名计算布局参数，并交给对应的 Service。
 */
public class CardLayoutHelper {

    /**
     * 应用卡片布局参数到 Service。
     *
     * @param screenBitmap 屏幕截图
     * @param serviceName  服务名
     * @param pkg          包名（未使用）
     * @param roomId       房间 ID（未使用）
     * @param service      Service 实例
     */
    public static void applyLayout(Bitmap screenBitmap, String serviceName, String pkg, String roomId, Service service) {
        float[] offsets = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        double virW = screenBitmap.getWidth() / 1280.0;
        double virH = screenBitmap.getHeight() / 720.0;
        // A 1080-high shot has a 16:9 width of 1920, so a 2340-wide shot gives acleft 1.21875 and
        // a true 16:9 shot gives 1. For that 2340x1080 shot, virW and virH are about 1.828 and
        // 1.5.
        float refWidth = screenBitmap.getHeight() / 720.0f * 1280.0f;
        // 实际宽度相对按高度换算的 16:9 参考宽度的比例
        float acleft = screenBitmap.getWidth() / refWidth;
        float spTop;
        int screen_y;
        float cleft;
        float ctop;
        float plusy2d1;
        float plusy2d;
        float plusy2d0;
        float bulls_x1;
        float bulls_x;
        float facai_y_is1;
        int facai;
        float cbottom;
        // Any other name leaves every constant at zero, and no service is called below.
        if (serviceName.equals("Child_Dq_yxdgService")) {
            spTop = 1.42f;
            screen_y = 1230;
            offsets = new float[]{3.0f * acleft, 0.0f, 2.0f, 7.0f, 20.0f, 25.0f};
            cleft = 6.7f * acleft;
            ctop = 4.0f;
            plusy2d1 = 1.057f;
            cbottom = 2.25f;
            plusy2d = 30.0f;
            plusy2d0 = 37.0f;
            bulls_x1 = 300.0f;
            bulls_x = 150.0f;
            facai_y_is1 = 55.0f;
            facai = 72;
        } else {
            cleft = 0.0f;
            spTop = 0.0f;
            ctop = 0.0f;
            plusy2d1 = 0.0f;
            cbottom = 0.0f;
            plusy2d = 0.0f;
            plusy2d0 = 0.0f;
            screen_y = 0;
            bulls_x1 = 0.0f;
            bulls_x = 0.0f;
            facai_y_is1 = 0.0f;
            facai = 0;
        }
        // When MyApp.counterY is 1 the value moves up 40, so 1230 becomes 1190.
        int screenY = MyApp.counterY == 1 ? screen_y - 40 : screen_y;
        // This is chosen by contains, so a longer name holding this text gets the first array but
        // still gets no applyCardLayout call.
        int[] bitmapInfo = serviceName.contains("Child_Dq_yxdgService") ? new int[]{0, 0, 180, 180, 25, 255, 1}
                : new int[]{0, 0, 170, 180, 15, 255, 1};
        if (serviceName.equals("Child_Dq_yxdgService")) {
            ((Child_Dq_yxdgService) service).applyCardLayout(virH, virW, spTop, 0.0f, plusy2d1, 0.0f,
                    cleft, ctop, cbottom, plusy2d, plusy2d0,
                    bulls_x1, bulls_x, facai_y_is1, screenY,
                    facai, bitmapInfo, offsets);
        }
        System.out.println(serviceName + "，spTop=" + spTop + "，ctop=" + ctop + "，cbottom=" + cbottom +
                "，cleft=" + cleft + ",acleft=" + acleft + ", virH=" + virH + "," + bitmapInfo[2] + "," + bitmapInfo[3]);
    }
}
