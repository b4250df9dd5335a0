/*
 * Switches on the work of the service it was built from and is the counterpart of ServiceStopper.
 * It gets the Service and its name the same way ServiceResetter does. start() runs five protected
 * hooks in a fixed order; each hook with a body casts the service to the matched class and calls
 * that class's on switch. Eight names get setCapturing(true) and five get setRunning(true). Unlike
 * ServiceResetter.reset(), start() checks no throttle.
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

public class ServiceStarter {

    private String serviceName = "";
    protected Service service;

    public ServiceStarter(Context context) {
        // Throws ClassCastException during construction if the context is not a Service.
        this.service = (Service) context;
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    public void start() {
        // No name is in both the startBfedy list and the startNbmj list, so at most one setter
        // runs per start() call. startDdz, startSrDdz and startSk do nothing unless a subclass
        // overrides them.
        startBfedy();
        startDdz();
        startSrDdz();
        startSk();
        startNbmj();
    }

    /**
     * Each portrait service is switched with its capture toggle, setCapturing. ServiceStopper
     * mirrors it with false.
     */
    protected void startBfedy() {
        // These are the same eight names that ServiceResetter.resetDdz resets. A name added here
        // without a matching branch in ServiceStopper.stopBfedy would be switched on but never
        // switched off.
        if (serviceName.equals("Child_BfedyDdzService")) {
            ((Child_BfedyDdzService) service).setCapturing(true);
        } else if (serviceName.equals("Child_BfedyDdzErService")) {
            ((Child_BfedyDdzErService) service).setCapturing(true);
        } else if (serviceName.equals("Child_Bfly_DdzService")) {
            ((Child_Bfly_DdzService) service).setCapturing(true);
        } else if (serviceName.equals("Child_Bfedy2DdzService")) {
            ((Child_Bfedy2DdzService) service).setCapturing(true);
        } else if (serviceName.equals("Child_BfedyDdz3Service")) {
            ((Child_BfedyDdz3Service) service).setCapturing(true);
        } else if (serviceName.equals("Child_Bflybh_DdzService")) {
            ((Child_Bflybh_DdzService) service).setCapturing(true);
        } else if (serviceName.equals("Child_Bflyrsmj_DdzService")) {
            ((Child_Bflyrsmj_DdzService) service).setCapturing(true);
        } else if (serviceName.equals("Child_BfedyEdyService")) {
            ((Child_BfedyEdyService) service).setCapturing(true);
        }

    }

    // Empty by default; subclasses may override.
    protected void startDdz() {

    }

    /**
     * Empty, like startDdz. It is called between startDdz and startSk.
     */
    protected void startSrDdz() {

    }

    protected void startNbmj() {
        // Only these five names use setRunning rather than setCapturing. Keep each name's setter
        // in step with ServiceStopper.stopNbmj so that stop undoes exactly what start did.
        if (serviceName.equals("Child_NbmjgNbMkService")) {
            ((Child_NbmjgNbMkService) service).setRunning(true);
        } else if (serviceName.equals("Child_NbmjgNbskService")) {
            ((Child_NbmjgNbskService) service).setRunning(true);
        } else if (serviceName.equals("Child_LymjFhSkfkbMkService")) {
            ((Child_LymjFhSkfkbMkService) service).setRunning(true);
        } else if (serviceName.equals("Child_NbmjgNbFhbMkService")) {
            ((Child_NbmjgNbFhbMkService) service).setRunning(true);
        } else if (serviceName.equals("Child_NbmjgNbFhbSkService")) {
            ((Child_NbmjgNbFhbSkService) service).setRunning(true);
        }
        // Runs after the chain whether or not a name matched, so this log entry does not show that
        // any service was started. A subclass that overrides startNbmj without calling super loses
        // it.
        Log.e("","开始");

    }

    /**
     * Empty and called just before startNbmj, so an override here runs after startBfedy and before
     * the setRunning chain.
     */
    protected void startSk() {

    }

}
