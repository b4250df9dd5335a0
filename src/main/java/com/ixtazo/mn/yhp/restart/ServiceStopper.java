/*
 * Switches off the work of the service it was built from, undoing ServiceStarter. It gets the
 * Service and its name the same way. stop() runs five protected hooks in the same order as
 * start(). stopBfedy calls setCapturing(false) on the eight names that startBfedy turns on,
 * stopNbmj calls setRunning(false) on the five that startNbmj turns on, and the other three hooks
 * are empty unless overridden. A name in neither list leaves the service untouched apart from the
 * log entry.
 */
package com.ixtazo.mn.yhp.restart;

import android.app.Service;
import android.content.Context;
import android.util.Log;

import com.ixtazo.cardscan.service.ServiceStopper2;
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

public class ServiceStopper {
    private String serviceName = "";
    protected Service service;

    public ServiceStopper(Context context) {
        // Throws ClassCastException during construction if the context is not a Service.
        this.service = (Service) context;
        // This is the same lookup ServiceStarter uses, so a given service reaches the mirrored
        // branch in both classes.
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    public void stop() {
        // No throttle is checked, so each repeated stop() call reaches the setter again and just
        // passes false once more.
        stopBfedy();
        stopDdz();
        stopSrDdz();
        stopSk();
        stopNbmj();
    }

    /**
     * Each portrait service is stopped with setCapturing(false), matching how ServiceStarter
     * starts them. Calling setRunning on them here would leave capture on.
     */
    protected void stopBfedy() {
        // Same eight names, in the same order, as ServiceStarter.startBfedy. Adding a name to one
        // list but not the other leaves that service either never switched on or never switched
        // off.
        if (serviceName.equals("Child_BfedyDdzService")) {
            ((Child_BfedyDdzService) service).setCapturing(false);
        } else if (serviceName.equals("Child_BfedyDdzErService")) {
            ((Child_BfedyDdzErService) service).setCapturing(false);
        } else if (serviceName.equals("Child_Bfly_DdzService")) {
            ((Child_Bfly_DdzService) service).setCapturing(false);
        } else if (serviceName.equals("Child_Bfedy2DdzService")) {
            ((Child_Bfedy2DdzService) service).setCapturing(false);
        } else if (serviceName.equals("Child_BfedyDdz3Service")) {
            ((Child_BfedyDdz3Service) service).setCapturing(false);
        } else if (serviceName.equals("Child_Bflybh_DdzService")) {
            ((Child_Bflybh_DdzService) service).setCapturing(false);
        } else if (serviceName.equals("Child_Bflyrsmj_DdzService")) {
            ((Child_Bflyrsmj_DdzService) service).setCapturing(false);
        } else if (serviceName.equals("Child_BfedyEdyService")) {
            ((Child_BfedyEdyService) service).setCapturing(false);
        }
    }

    // Empty by default; subclasses may override.
    protected void stopDdz() {

    }

    /**
     * Empty, like stopDdz. It is called between stopDdz and stopSk.
     */
    protected void stopSrDdz() {

    }

    protected void stopNbmj() {
        // Each setRunning(false) mirrors the setRunning(true) in ServiceStarter.startNbmj.
        // Child_LymjFhSkfkbMkService belongs to this list, not to stopBfedy, so it is switched
        // with setRunning only.
        if (serviceName.equals("Child_NbmjgNbMkService")) {
            ((Child_NbmjgNbMkService) service).setRunning(false);
        } else if (serviceName.equals("Child_NbmjgNbskService")) {
            ((Child_NbmjgNbskService) service).setRunning(false);
        } else if (serviceName.equals("Child_LymjFhSkfkbMkService")) {
            ((Child_LymjFhSkfkbMkService) service).setRunning(false);
        } else if (serviceName.equals("Child_NbmjgNbFhbMkService")) {
            ((Child_NbmjgNbFhbMkService) service).setRunning(false);
        } else if (serviceName.equals("Child_NbmjgNbFhbSkService")) {
            ((Child_NbmjgNbFhbSkService) service).setRunning(false);
        }
        // Logged whether or not any name matched, so this entry does not show that a service was
        // stopped. An override of stopNbmj that skips super also drops it.
        Log.e("","停止");
    }

    /**
     * Empty and called just before stopNbmj, so an override here runs before the setRunning(false)
     * chain.
     */
    protected void stopSk() {

    }


}
