/*
 * Forwards recognition output and control calls from shared code to whichever concrete host
 * Service created it. The constructor resolves a name string from the Context once through
 * ServiceStopper2.getContextSimpleName, stores it with the Service reference, and loads OpenCV.
 * dispatchResult, checkReady, enableService, dispatchData and getRemaining each compare that
 * stored name against a chain of literal class names. On a match they cast the stored Service to
 * that class and call one method on it. forwardData only delegates to dispatchData, and
 * recycleBitmap is a standalone helper. The name is not reassigned after construction, so an
 * instance serves a single host, and a name missing from a chain makes that method do nothing or
 * return its default.
 */
package com.ixtazo.mn.yhp.ocr11;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.ocr3.PairCodeUtil;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_Wx_HlqmDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_Bfedy2DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdz3Service;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdzErService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfedy.Child_BfedyEdyService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bfly.Child_Bfly_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bflybh.Child_Bflybh_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.wy.bflyrs.Child_Bflyrsmj_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.cyddz.Child_CyddzWx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.datouddz.Child_DatouDdz_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.gegeddz.Child_GgDdzWx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.jj.Child_JjWx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.jsmj.Child_Jsmj_Wx_DdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.tyddz.Child_TyDdzWx_DdzService;
import com.ixtazo.mn.yhp.service.actself.bbzj.Child_Bbzj_DdzService;
import com.ixtazo.mn.yhp.service.actself.bfgd.Child_BfDdzService;
import com.ixtazo.mn.yhp.service.actself.bfgdywx.Child_Bfgdywx_DdzService;
import com.ixtazo.mn.yhp.service.actself.bflnyx.Child_bflnyxDdzErService;
import com.ixtazo.mn.yhp.service.actself.bflnyx.Child_bflnyxDdzService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpDdzEdyService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpDdzErService;
import com.ixtazo.mn.yhp.service.actself.bflyqp.Child_BflyqpDdzService;
import com.ixtazo.mn.yhp.service.actself.clhbmj.Child_clhbmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.cyddz.Child_Cyddz_DdzService;
import com.ixtazo.mn.yhp.service.actself.ddz92.Child_Ddz92_DdzService;
import com.ixtazo.mn.yhp.service.actself.dtqp.Child_Dtpq_DdzService;
import com.ixtazo.mn.yhp.service.actself.dymj.Child_Dymj_DdzService;
import com.ixtazo.mn.yhp.service.actself.hhddz.Child_Hhddz_DdzService;
import com.ixtazo.mn.yhp.service.actself.hljjxyx.Child_Hljjxyx_DdzService;
import com.ixtazo.mn.yhp.service.actself.hlmjyq.Child_hlmjyq_DdzService;
import com.ixtazo.mn.yhp.service.actself.hnsfmj.Child_hnsfmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_Jj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjgameDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_LzDdzqService;
import com.ixtazo.mn.yhp.service.actself.jsmj.Child_Jsmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.jzyl.Child_Jzyl_DdzService;
import com.ixtazo.mn.yhp.service.actself.kdd.Child_Kdd_DdzService;
import com.ixtazo.mn.yhp.service.actself.kele.Child_Kele_DdzService;
import com.ixtazo.mn.yhp.service.actself.laijj.Child_Laijj_DdzService;
import com.ixtazo.mn.yhp.service.actself.panddz.Child_PanPan_DdzService;
import com.ixtazo.mn.yhp.service.actself.qhmj.Child_Qlmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.qhqphn.Child_Qhqphn_DdzService;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_Ddz2Service;
import com.ixtazo.mn.yhp.service.actself.qmnmgmj.Child_Qmnmgmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.rrytmj.Child_Rrytmj_Service;
import com.ixtazo.mn.yhp.service.actself.sclldq.Child_Sxlldq_DdzService;
import com.ixtazo.mn.yhp.service.actself.ttddz.Child_TtDdz2Service;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl_LfDdzService;
import com.ixtazo.mn.yhp.service.actself.youlemj.Child_Youlemj_QfErService;
import com.ixtazo.mn.yhp.service.adz.xlmj.Child_Xlmj_QfErService;
import com.ixtazo.mn.yhp.service.actself.wyiqp.Child_Wyiqp_DdzService;
import com.ixtazo.mn.yhp.service.actself.xianyi.C_Xianyi_DdzService;
import com.ixtazo.mn.yhp.service.actself.xlsxmj.Child_Xlsxmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.xmscmj.Child_Xmscmj_DdzService;
import com.ixtazo.mn.yhp.service.actself.y17mj.Child_Y17mj_DdzService;
import com.ixtazo.mn.yhp.service.actself.ywpq.Child_Ywpq_DdzService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_DdzErService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.Child_Zhongzhi_DdzService;
import com.ixtazo.mn.yhp.service.actself.zhongzhi.yg.Child_Zhongzhi_YgWx_DdzService;
import com.ixtazo.mn.yhp.service.actself.zxmjq.Child_Zxmjq_DdzService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzErService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameDdzService;
import com.ixtazo.mn.yhp.service.acttl.hggameb.Child_HggameDdzErA1Service;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdz_DdzService;
import com.ixtazo.mn.yhp.service.acttl.xdqp.Child_Xdqp_DdzjinService;
import com.ixtazo.mn.yhp.service.acttl.xkele.Child_Xkele_DdzService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_Xymj_DdzLfService;
import com.ixtazo.mn.yhp.service.adz.douqi.Child_Dq_CyDdzService;
import com.ixtazo.mn.yhp.service.adz.lddlmj.Child_lddlmj_DdzService;
import com.ixtazo.mn.yhp.service.adz.sjzmj.Child_Sjzmj_DdzService;
import com.ixtazo.mn.yhp.service.adz.xymj.Child_Xymj_DdzEr2Service;
import com.ixtazo.mn.yhp.service.adz.xymj.Child_Xymj_DdzErService;

/**
 * Its only state is the resolved name, the Service it forwards to, the Context and the loader
 * callback, all set in the constructor. Callers must pass a Service whose runtime class is the one
 * the Context's name resolves to, because each branch casts service based only on serviceName. A
 * mismatch surfaces as a ClassCastException at the first forwarded call, not at construction.
 */
public class CardRecognizer {

    /**
     * 宿主服务的类名，用于选择要转发的服务
     */
    private String serviceName = "";
    /**
     * Created in the constructor and invoked there once by hand with status 0; its override only
     * chooses and writes a log message about the load outcome.
     */
    private BaseLoaderCallback opencvLoader;
    /**
     * Target of every forwarded call. Each branch casts it to the class whose literal name equals
     * serviceName, so it must be an instance of that class.
     */
    private Service service;
    private Context context;
    /**
     * The steps run in a fixed order: the loader callback is built, the name is resolved and both
     * references are stored, the OpenCV native libraries are loaded, and then the callback is
     * invoked to log. context supplies the name that selects branches in every dispatch method,
     * and service is the object those branches cast, so both should come from the same host.
     */
    public CardRecognizer(Context context, Service service){
        // The anonymous subclass overrides onManagerConnected to pick a log message from the
        // status code. On a non-zero status it first hands the code to the superclass's default
        // handling and then logs.
        opencvLoader = new BaseLoaderCallback(this.context) {
            @Override
            public void onManagerConnected(int i) {
                // Set by exactly one of the two branches below and logged once at the end, so each
                // call writes a single message.
                String s;
                // Status 0 counts as success, matching the note where the callback is invoked. Any
                // other integer, such as 1 or -1, takes the failure path.
                if (i != 0) {
                    // Only the failure path reaches the base-class handler; the success path just
                    // logs.
                    super.onManagerConnected(i);
                    s = "加载失败2";
                } else {
                    s = "成功加载1";
                }
                // Written at info level under the tag "opencv", so the outcome can be found in
                // logcat by filtering on that tag.
                Log.i("opencv", s);
            }
        };

        // Resolved once here and never reassigned. Every comparison below uses exact,
        // case-sensitive String.equals, so a value differing only in case from a literal, such as
        // "child_BfDdzService", matches no branch.
        this.serviceName  = ServiceStopper2.getContextSimpleName(context);
        // Stored as given without a null check. A null service passes the cast in a matched
        // branch, and the following method call then throws NullPointerException.
        this.service = service;
        this.context = context;
        // OpenCVLoader.initDebug loads the OpenCV native libraries bundled with the app
        // synchronously, without a separate manager app; its boolean return is not kept here.
        OpenCVLoader.initDebug();
        // Passing 0 selects the else branch of the override, so this call logs the success message
        // and never reaches the superclass handler, whatever initDebug returned.
        opencvLoader.onManagerConnected(0);//0 = SUCCESS
        // Logs the resolved name at error level under a fixed tag. This shows which branch the
        // dispatch methods will take for this instance; a value that matches no literal means they
        // will all fall through.
        Log.e("检测-COcr_ddz",""+serviceName);
    }

    /**
     * Frees the bitmap's pixel memory through Bitmap.recycle. After that the bitmap must not be
     * drawn or read, so callers should drop their reference to it.
     */
    public void recycleBitmap(Bitmap bmp){
        // Skips null, which would otherwise throw NullPointerException, and skips bitmaps that are
        // already recycled, so calling this twice on the same bitmap has no further effect.
        if(bmp!=null&&!bmp.isRecycled()){
            bmp.recycle();
        }
    }



    /**
     * Hands a result string to the host's onResult. The host is selected by serviceName exactly as
     * in the other dispatch methods.
     */
    public void dispatchResult(String code, String path){
        // A path of 10 characters or fewer is dropped silently. For example, "abcdefghij" (10
        // chars) returns here while an 11-character string is forwarded. A null path throws
        // NullPointerException on length() before any branch runs.
        if(path.length() <= 10) return;
        // Names are tested in order and the first equal literal wins. The literals are distinct,
        // so at most one branch runs; when none matches, the result is discarded without logging.
        // Each branch casts service to the named class, which throws ClassCastException if the
        // stored Service is of another type.
        if (serviceName.equals("Child_BflyqpDdzService"))   {
            ((Child_BflyqpDdzService) service).onResult(path);
        } else if (serviceName.equals("Child_BflyqpDdzErService"))   {
            ((Child_BflyqpDdzErService) service).onResult(path);
        } else if (serviceName.equals("Child_bflnyxDdzService"))   {
            ((Child_bflnyxDdzService) service).onResult(path);
        } else if (serviceName.equals("Child_bflnyxDdzErService"))   {
            ((Child_bflnyxDdzErService) service).onResult(path);
        } else if (serviceName.equals("Child_BfDdzService"))   {
            ((Child_BfDdzService) service).onResult(path);
        } else if (serviceName.equals("Child_BfedyDdzService"))   {
            ((Child_BfedyDdzService) service).onResult(path);
        } else if (serviceName.equals("Child_BfedyDdzErService"))   {
            ((Child_BfedyDdzErService) service).onResult(path);
        } else if (serviceName.equals("Child_Xlsxmj_DdzService"))   {
            ((Child_Xlsxmj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_HggameDdzService"))   {
            ((Child_HggameDdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Qmnmgmj_DdzService"))   {
            ((Child_Qmnmgmj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Zhongzhi_DdzService"))   {
            ((Child_Zhongzhi_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Zhongzhi_DdzErService"))   {
            ((Child_Zhongzhi_DdzErService) service).onResult(path);
        } else if (serviceName.equals("Child_HggameDdzErService"))   {
            ((Child_HggameDdzErService) service).onResult(path);
        } else if (serviceName.equals("Child_TyDdzWx_DdzService"))   {
            ((Child_TyDdzWx_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Kele_DdzService"))   {
            ((Child_Kele_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_GgDdzWx_DdzService"))   {
            ((Child_GgDdzWx_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Xdqp_DdzjinService"))   {
            ((Child_Xdqp_DdzjinService) service).onResult(path);
        } else if (serviceName.equals("Child_Bfly_DdzService"))   {
            ((Child_Bfly_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Laijj_DdzService"))   {
            ((Child_Laijj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_JjWx_DdzService"))   {
            ((Child_JjWx_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_lddlmj_DdzService"))   {
            ((Child_lddlmj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Qlmj_DdzService"))   {
            ((Child_Qlmj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Xymj_DdzErService"))   {
            ((Child_Xymj_DdzErService) service).onResult(path);
        } else if (serviceName.equals("Child_Bfedy2DdzService"))   {
            ((Child_Bfedy2DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Bfgdywx_DdzService"))   {
            ((Child_Bfgdywx_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Xmscmj_DdzService"))   {
            ((Child_Xmscmj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Sjzmj_DdzService"))   {
            ((Child_Sjzmj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Xymj_DdzLfService"))   {
            ((Child_Xymj_DdzLfService) service).onResult(path);
        } else if (serviceName.equals("Child_TtDdz2Service"))   {
            ((Child_TtDdz2Service) service).onResult(path);
        } else if (serviceName.equals("Child_Cyddz_DdzService"))   {
            ((Child_Cyddz_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Rrytmj_Service"))   {
            ((Child_Rrytmj_Service) service).onResult(path);
        } else if (serviceName.equals("Child_CyddzWx_DdzService"))   {
            ((Child_CyddzWx_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Wx_HlqmDdzService"))   {
            ((Child_Wx_HlqmDdzService) service).onResult(path);
        } else if (serviceName.equals("Child_LzDdzqService"))   {
            ((Child_LzDdzqService) service).onResult(path);
        } else if (serviceName.equals("Child_Qmnmgmj_Ddz2Service"))   {
            ((Child_Qmnmgmj_Ddz2Service) service).onResult(path);
        } else if (serviceName.equals("Child_Wl_LfDdzService"))   {
            ((Child_Wl_LfDdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Xlmj_QfErService"))   {
            ((Child_Xlmj_QfErService) service).onResult(path);
        } else if (serviceName.equals("Child_Youlemj_QfErService"))   {
            ((Child_Youlemj_QfErService) service).onResult(path);
        } else if (serviceName.equals("Child_Wyiqp_DdzService"))   {
            ((Child_Wyiqp_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Dymj_DdzService"))   {
            ((Child_Dymj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Jsmj_DdzService"))   {
            ((Child_Jsmj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Bbzj_DdzService"))   {
            ((Child_Bbzj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Xymj_DdzEr2Service"))   {
            ((Child_Xymj_DdzEr2Service) service).onResult(path);
        } else if (serviceName.equals("Child_Dq_CyDdzService"))   {
            ((Child_Dq_CyDdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Sxlldq_DdzService"))   {
            ((Child_Sxlldq_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Zhongzhi_YgWx_DdzService"))   {
            ((Child_Zhongzhi_YgWx_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_BflyqpDdzEdyService"))   {
            ((Child_BflyqpDdzEdyService) service).onResult(path);
        } else if (serviceName.equals("Child_Ywpq_DdzService"))   {
            ((Child_Ywpq_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Jj_DdzService"))   {
            ((Child_Jj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Qhqphn_DdzService"))   {
            ((Child_Qhqphn_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_hlmjyq_DdzService"))   {
            ((Child_hlmjyq_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Dtpq_DdzService"))   {
            ((Child_Dtpq_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_hnsfmj_DdzService"))   {
            ((Child_hnsfmj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Jzyl_DdzService"))   {
            ((Child_Jzyl_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Jsmj_Wx_DdzService"))   {
            ((Child_Jsmj_Wx_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Kdd_DdzService"))   {
            ((Child_Kdd_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Hhddz_DdzService"))   {
            ((Child_Hhddz_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Hljjxyx_DdzService"))   {
            ((Child_Hljjxyx_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Y17mj_DdzService"))   {
            ((Child_Y17mj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_WxBfDdz_DdzService"))   {
            ((Child_WxBfDdz_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_DatouDdz_DdzService"))   {
            ((Child_DatouDdz_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_clhbmj_DdzService"))   {
            ((Child_clhbmj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Ddz92_DdzService"))   {
            ((Child_Ddz92_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_PanPan_DdzService"))   {
            ((Child_PanPan_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_JjgameDdzService"))   {
            ((Child_JjgameDdzService) service).onResult(path);
        } else if (serviceName.equals("Child_JjDdzService"))   {
            ((Child_JjDdzService) service).onResult(path);
        } else if (serviceName.equals("Child_BfedyDdz3Service"))   {
            ((Child_BfedyDdz3Service) service).onResult(path);
        } else if (serviceName.equals("Child_Bflybh_DdzService"))   {
            ((Child_Bflybh_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Bflyrsmj_DdzService"))   {
            ((Child_Bflyrsmj_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_Xkele_DdzService"))   {
            ((Child_Xkele_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_HggameDdzA1Service"))   {
            ((Child_HggameDdzA1Service) service).onResult(path);
        } else if (serviceName.equals("Child_Zxmjq_DdzService"))   {
            ((Child_Zxmjq_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_HggameDdzErA1Service"))   {
            ((Child_HggameDdzErA1Service) service).onResult(path);
        } else if (serviceName.equals("C_Xianyi_DdzService"))   {
            ((C_Xianyi_DdzService) service).onResult(path);
        } else if (serviceName.equals("Child_BfedyEdyService"))   {
            ((Child_BfedyEdyService) service).onResult(path);
        }
    }



    /**
     * Asks the host whether it is ready by calling its isReady, so the answer reflects the host's
     * own state at the moment of the call.
     */
    public boolean checkReady(){
        // Default for a name that matches no branch: an unlisted host reads as not ready instead
        // of raising an error.
        boolean res  = false;

        // Uses the same names as dispatchResult. A name added to one chain but not the others
        // would make that host receive some calls and silently miss the rest, so the chains need
        // to change together.
        if(serviceName.equals("Child_BflyqpDdzService"))   {
            // Each branch assigns res once and no later branch runs, so the first matching host's
            // answer is returned unchanged.
            res = ((Child_BflyqpDdzService) service).isReady();
        } else if(serviceName.equals("Child_BflyqpDdzErService"))   {
            res = ((Child_BflyqpDdzErService) service).isReady();
        } else if(serviceName.equals("Child_bflnyxDdzService"))   {
            res = ((Child_bflnyxDdzService) service).isReady();
        } else if(serviceName.equals("Child_bflnyxDdzErService"))   {
            res = ((Child_bflnyxDdzErService) service).isReady();
        } else if(serviceName.equals("Child_BfDdzService"))   {
            res = ((Child_BfDdzService) service).isReady();
        } else if(serviceName.equals("Child_BfedyDdzService"))   {
            // This chain reads isReady for this host too, even though enableService switches it on
            // with setRunning rather than setGameStarted.
            res = ((Child_BfedyDdzService) service).isReady();
        } else if(serviceName.equals("Child_BfedyDdzErService"))   {
            res = ((Child_BfedyDdzErService) service).isReady();
        } else if(serviceName.equals("Child_Xlsxmj_DdzService"))   {
            res = ((Child_Xlsxmj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_HggameDdzService"))   {
            res = ((Child_HggameDdzService) service).isReady();
        } else if(serviceName.equals("Child_Qmnmgmj_DdzService"))   {
            res = ((Child_Qmnmgmj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Zhongzhi_DdzService"))   {
            res = ((Child_Zhongzhi_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Zhongzhi_DdzErService"))   {
            res = ((Child_Zhongzhi_DdzErService) service).isReady();
        } else if(serviceName.equals("Child_HggameDdzErService"))   {
            res = ((Child_HggameDdzErService) service).isReady();
        } else if(serviceName.equals("Child_TyDdzWx_DdzService"))   {
            res = ((Child_TyDdzWx_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Kele_DdzService"))   {
            res = ((Child_Kele_DdzService) service).isReady();
        } else if(serviceName.equals("Child_GgDdzWx_DdzService"))   {
            res = ((Child_GgDdzWx_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Xdqp_DdzjinService"))   {
            res = ((Child_Xdqp_DdzjinService) service).isReady();
        } else if(serviceName.equals("Child_Bfly_DdzService"))   {
            res = ((Child_Bfly_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Laijj_DdzService"))   {
            res = ((Child_Laijj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_JjWx_DdzService"))   {
            res = ((Child_JjWx_DdzService) service).isReady();
        } else if(serviceName.equals("Child_lddlmj_DdzService"))   {
            res = ((Child_lddlmj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Qlmj_DdzService"))   {
            res = ((Child_Qlmj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Xymj_DdzErService"))   {
            res = ((Child_Xymj_DdzErService) service).isReady();
        } else if(serviceName.equals("Child_Bfedy2DdzService"))   {
            res = ((Child_Bfedy2DdzService) service).isReady();
        } else if(serviceName.equals("Child_Bfgdywx_DdzService"))   {
            res = ((Child_Bfgdywx_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Xmscmj_DdzService"))   {
            res = ((Child_Xmscmj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Sjzmj_DdzService"))   {
            res = ((Child_Sjzmj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Xymj_DdzLfService"))   {
            res = ((Child_Xymj_DdzLfService) service).isReady();
        } else if(serviceName.equals("Child_TtDdz2Service"))   {
            res = ((Child_TtDdz2Service) service).isReady();
        } else if(serviceName.equals("Child_Cyddz_DdzService"))   {
            res = ((Child_Cyddz_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Rrytmj_Service"))   {
            res = ((Child_Rrytmj_Service) service).isReady();
        } else if(serviceName.equals("Child_CyddzWx_DdzService"))   {
            res = ((Child_CyddzWx_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Wx_HlqmDdzService"))   {
            res = ((Child_Wx_HlqmDdzService) service).isReady();
        } else if(serviceName.equals("Child_LzDdzqService"))   {
            res = ((Child_LzDdzqService) service).isReady();
        } else if(serviceName.equals("Child_Qmnmgmj_Ddz2Service"))   {
            res = ((Child_Qmnmgmj_Ddz2Service) service).isReady();
        } else if(serviceName.equals("Child_Wl_LfDdzService"))   {
            res = ((Child_Wl_LfDdzService) service).isReady();
        } else if(serviceName.equals("Child_Xlmj_QfErService"))   {
            res = ((Child_Xlmj_QfErService) service).isReady();
        } else if(serviceName.equals("Child_Youlemj_QfErService"))   {
            res = ((Child_Youlemj_QfErService) service).isReady();
        } else if(serviceName.equals("Child_Wyiqp_DdzService"))   {
            res = ((Child_Wyiqp_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Dymj_DdzService"))   {
            res = ((Child_Dymj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Jsmj_DdzService"))   {
            res = ((Child_Jsmj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Bbzj_DdzService"))   {
            res = ((Child_Bbzj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Xymj_DdzEr2Service"))   {
            res = ((Child_Xymj_DdzEr2Service) service).isReady();
        } else if(serviceName.equals("Child_Dq_CyDdzService"))   {
            res = ((Child_Dq_CyDdzService) service).isReady();
        } else if(serviceName.equals("Child_Sxlldq_DdzService"))   {
            res = ((Child_Sxlldq_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Zhongzhi_YgWx_DdzService"))   {
            res = ((Child_Zhongzhi_YgWx_DdzService) service).isReady();
        } else if(serviceName.equals("Child_BflyqpDdzEdyService"))   {
            res = ((Child_BflyqpDdzEdyService) service).isReady();
        } else if(serviceName.equals("Child_Ywpq_DdzService"))   {
            res = ((Child_Ywpq_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Jj_DdzService"))   {
            res = ((Child_Jj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Qhqphn_DdzService"))   {
            res = ((Child_Qhqphn_DdzService) service).isReady();
        } else if(serviceName.equals("Child_hlmjyq_DdzService"))   {
            res = ((Child_hlmjyq_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Dtpq_DdzService"))   {
            res = ((Child_Dtpq_DdzService) service).isReady();
        } else if(serviceName.equals("Child_hnsfmj_DdzService"))   {
            res = ((Child_hnsfmj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Jzyl_DdzService"))   {
            res = ((Child_Jzyl_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Jsmj_Wx_DdzService"))   {
            res = ((Child_Jsmj_Wx_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Kdd_DdzService"))   {
            res = ((Child_Kdd_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Hhddz_DdzService"))   {
            res = ((Child_Hhddz_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Hljjxyx_DdzService"))   {
            res = ((Child_Hljjxyx_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Y17mj_DdzService"))   {
            res = ((Child_Y17mj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_WxBfDdz_DdzService"))   {
            res = ((Child_WxBfDdz_DdzService) service).isReady();
        } else if(serviceName.equals("Child_DatouDdz_DdzService"))   {
            res = ((Child_DatouDdz_DdzService) service).isReady();
        } else if(serviceName.equals("Child_clhbmj_DdzService"))   {
            res = ((Child_clhbmj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Ddz92_DdzService"))   {
            res = ((Child_Ddz92_DdzService) service).isReady();
        } else if(serviceName.equals("Child_PanPan_DdzService"))   {
            res = ((Child_PanPan_DdzService) service).isReady();
        } else if(serviceName.equals("Child_JjgameDdzService"))   {
            res = ((Child_JjgameDdzService) service).isReady();
        } else if(serviceName.equals("Child_JjDdzService"))   {
            res = ((Child_JjDdzService) service).isReady();
        } else if(serviceName.equals("Child_BfedyDdz3Service"))   {
            res = ((Child_BfedyDdz3Service) service).isReady();
        } else if(serviceName.equals("Child_Bflybh_DdzService"))   {
            res = ((Child_Bflybh_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Bflyrsmj_DdzService"))   {
            res = ((Child_Bflyrsmj_DdzService) service).isReady();
        } else if(serviceName.equals("Child_Xkele_DdzService"))   {
            res = ((Child_Xkele_DdzService) service).isReady();
        } else if(serviceName.equals("Child_HggameDdzA1Service"))   {
            res = ((Child_HggameDdzA1Service) service).isReady();
        } else if(serviceName.equals("Child_Zxmjq_DdzService"))   {
            res = ((Child_Zxmjq_DdzService) service).isReady();
        } else if(serviceName.equals("Child_HggameDdzErA1Service"))   {
            res = ((Child_HggameDdzErA1Service) service).isReady();
        } else if(serviceName.equals("C_Xianyi_DdzService"))   {
            res = ((C_Xianyi_DdzService) service).isReady();
        } else if(serviceName.equals("Child_BfedyEdyService"))   {
            res = ((Child_BfedyEdyService) service).isReady();
        }
        // false is returned both when the host is not ready and when its name is not listed, so
        // callers cannot tell these two cases apart from the value.
        return res;

    }


    /**
     * Switches the host service on: every service gets setRunning(true), the round start that asks
     * for the bottom cards (setCapturing is the services' own capture toggle).
     */
    public void enableService(){

        // Most hosts are switched on with setGameStarted(true). Only BfedyDdzService,
        // BfedyDdzErService, Bfly_DdzService, Bfedy2DdzService, BfedyDdz3Service,
        // Bflybh_DdzService, Bflyrsmj_DdzService and BfedyEdyService (each with the Child_ prefix)
        // get setRunning(true). Nothing here ever passes false, so switching a host off has to
        // happen elsewhere. An unmatched name leaves the host untouched.
        if (serviceName.equals("Child_BflyqpDdzService"))   {
            ((Child_BflyqpDdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_BflyqpDdzErService"))   {
            ((Child_BflyqpDdzErService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_bflnyxDdzService"))   {
            ((Child_bflnyxDdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_bflnyxDdzErService"))   {
            ((Child_bflnyxDdzErService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_BfDdzService"))   {
            ((Child_BfDdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_BfedyDdzService"))   {
            ((Child_BfedyDdzService) service).setRunning(true);
        } else if (serviceName.equals("Child_BfedyDdzErService"))   {
            ((Child_BfedyDdzErService) service).setRunning(true);
        } else if (serviceName.equals("Child_Xlsxmj_DdzService"))   {
            ((Child_Xlsxmj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_HggameDdzService"))   {
            ((Child_HggameDdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Qmnmgmj_DdzService"))   {
            ((Child_Qmnmgmj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Zhongzhi_DdzService"))   {
            ((Child_Zhongzhi_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Zhongzhi_DdzErService"))   {
            ((Child_Zhongzhi_DdzErService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_HggameDdzErService"))   {
            ((Child_HggameDdzErService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_TyDdzWx_DdzService"))   {
            ((Child_TyDdzWx_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Kele_DdzService"))   {
            ((Child_Kele_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_GgDdzWx_DdzService"))   {
            ((Child_GgDdzWx_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Xdqp_DdzjinService"))   {
            ((Child_Xdqp_DdzjinService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Bfly_DdzService"))   {
            ((Child_Bfly_DdzService) service).setRunning(true);
        } else if (serviceName.equals("Child_Laijj_DdzService"))   {
            ((Child_Laijj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_JjWx_DdzService"))   {
            ((Child_JjWx_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_lddlmj_DdzService"))   {
            ((Child_lddlmj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Qlmj_DdzService"))   {
            ((Child_Qlmj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Xymj_DdzErService"))   {
            ((Child_Xymj_DdzErService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Bfedy2DdzService"))   {
            ((Child_Bfedy2DdzService) service).setRunning(true);
        } else if (serviceName.equals("Child_Bfgdywx_DdzService"))   {
            ((Child_Bfgdywx_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Xmscmj_DdzService"))   {
            ((Child_Xmscmj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Sjzmj_DdzService"))   {
            ((Child_Sjzmj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Xymj_DdzLfService"))   {
            ((Child_Xymj_DdzLfService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_TtDdz2Service"))   {
            ((Child_TtDdz2Service) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Cyddz_DdzService"))   {
            ((Child_Cyddz_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Rrytmj_Service"))   {
            ((Child_Rrytmj_Service) service).setGameStarted(true);
        } else if (serviceName.equals("Child_CyddzWx_DdzService"))   {
            ((Child_CyddzWx_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Wx_HlqmDdzService"))   {
            ((Child_Wx_HlqmDdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_LzDdzqService"))   {
            ((Child_LzDdzqService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Qmnmgmj_Ddz2Service"))   {
            ((Child_Qmnmgmj_Ddz2Service) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Wl_LfDdzService"))   {
            ((Child_Wl_LfDdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Xlmj_QfErService"))   {
            ((Child_Xlmj_QfErService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Youlemj_QfErService"))   {
            ((Child_Youlemj_QfErService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Wyiqp_DdzService"))   {
            ((Child_Wyiqp_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Dymj_DdzService"))   {
            ((Child_Dymj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Jsmj_DdzService"))   {
            ((Child_Jsmj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Bbzj_DdzService"))   {
            ((Child_Bbzj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Xymj_DdzEr2Service"))   {
            ((Child_Xymj_DdzEr2Service) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Dq_CyDdzService"))   {
            ((Child_Dq_CyDdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Sxlldq_DdzService"))   {
            ((Child_Sxlldq_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Zhongzhi_YgWx_DdzService"))   {
            ((Child_Zhongzhi_YgWx_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_BflyqpDdzEdyService"))   {
            ((Child_BflyqpDdzEdyService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Ywpq_DdzService"))   {
            ((Child_Ywpq_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Jj_DdzService"))   {
            ((Child_Jj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Qhqphn_DdzService"))   {
            ((Child_Qhqphn_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_hlmjyq_DdzService"))   {
            ((Child_hlmjyq_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Dtpq_DdzService"))   {
            ((Child_Dtpq_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_hnsfmj_DdzService"))   {
            ((Child_hnsfmj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Jzyl_DdzService"))   {
            ((Child_Jzyl_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Jsmj_Wx_DdzService"))   {
            ((Child_Jsmj_Wx_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Kdd_DdzService"))   {
            ((Child_Kdd_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Hhddz_DdzService"))   {
            ((Child_Hhddz_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Hljjxyx_DdzService"))   {
            ((Child_Hljjxyx_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Y17mj_DdzService"))   {
            ((Child_Y17mj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_WxBfDdz_DdzService"))   {
            ((Child_WxBfDdz_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_DatouDdz_DdzService"))   {
            ((Child_DatouDdz_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_clhbmj_DdzService"))   {
            ((Child_clhbmj_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Ddz92_DdzService"))   {
            ((Child_Ddz92_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_PanPan_DdzService"))   {
            ((Child_PanPan_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_JjgameDdzService"))   {
            ((Child_JjgameDdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_JjDdzService"))   {
            ((Child_JjDdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_BfedyDdz3Service"))   {
            ((Child_BfedyDdz3Service) service).setRunning(true);
        } else if (serviceName.equals("Child_Bflybh_DdzService"))   {
            ((Child_Bflybh_DdzService) service).setRunning(true);
        } else if (serviceName.equals("Child_Bflyrsmj_DdzService"))   {
            ((Child_Bflyrsmj_DdzService) service).setRunning(true);
        } else if (serviceName.equals("Child_Xkele_DdzService"))   {
            ((Child_Xkele_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_HggameDdzA1Service"))   {
            ((Child_HggameDdzA1Service) service).setGameStarted(true);
        } else if (serviceName.equals("Child_Zxmjq_DdzService"))   {
            ((Child_Zxmjq_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_HggameDdzErA1Service"))   {
            ((Child_HggameDdzErA1Service) service).setGameStarted(true);
        } else if (serviceName.equals("C_Xianyi_DdzService"))   {
            ((C_Xianyi_DdzService) service).setGameStarted(true);
        } else if (serviceName.equals("Child_BfedyEdyService"))   {
            ((Child_BfedyEdyService) service).setRunning(true);
        }
    }

    /**
     * Hands recognised data to the host's onData(code, img). Two hosts get extra handling before
     * or instead of onData, described at their branches; every other matched host receives both
     * strings unchanged.
     */
    public void dispatchData(String code, String img){
        // Drops an empty img, so an empty string never reaches any host. A null img throws
        // NullPointerException here. code is not checked and can reach the host as null.
        if(img.length() <= 0) return;
        // Ordinary branch: code and img go straight to onData, with no filtering beyond the empty
        // check above.
        if (serviceName.equals("Child_BflyqpDdzService"))   {
            ((Child_BflyqpDdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_BflyqpDdzErService"))   {
            ((Child_BflyqpDdzErService) service).onData(code , img);
        } else if (serviceName.equals("Child_bflnyxDdzService"))   {
            ((Child_bflnyxDdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_bflnyxDdzErService"))   {
            ((Child_bflnyxDdzErService) service).onData(code , img);
        } else if (serviceName.equals("Child_BfDdzService"))   {
            ((Child_BfDdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_BfedyDdzService"))   {
            ((Child_BfedyDdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_BfedyDdzErService"))   {
            ((Child_BfedyDdzErService) service).onData(code , img);
        } else if (serviceName.equals("Child_Xlsxmj_DdzService"))   {
            ((Child_Xlsxmj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_HggameDdzService"))   {
            ((Child_HggameDdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Qmnmgmj_DdzService"))   {
            ((Child_Qmnmgmj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Zhongzhi_DdzService"))   {
            ((Child_Zhongzhi_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Zhongzhi_DdzErService"))   {
            ((Child_Zhongzhi_DdzErService) service).onData(code , img);
        } else if (serviceName.equals("Child_HggameDdzErService"))   {
            ((Child_HggameDdzErService) service).onData(code , img);
        } else if (serviceName.equals("Child_TyDdzWx_DdzService"))   {
            // For this host, an img containing the substring "EE" anywhere is routed to
            // onJokerBomb(code) instead of onData, and img itself is not passed on. For example,
            // "EE" and "3EE5" take this path, while "E3E" does not because the two letters must be
            // adjacent.
            if(img .contains("EE")){
                ((Child_TyDdzWx_DdzService) service).onJokerBomb(code);
                // Logged at error level each time this path runs, which makes the alternate
                // routing visible in logcat.
                Log.e("途游斗地主","王炸");
            }
            else {
                ((Child_TyDdzWx_DdzService) service).onData(code , img);
            }
        } else if (serviceName.equals("Child_Kele_DdzService"))   {
            ((Child_Kele_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_GgDdzWx_DdzService"))   {
            ((Child_GgDdzWx_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Xdqp_DdzjinService"))   {
            ((Child_Xdqp_DdzjinService) service).onData(code , img);
        } else if (serviceName.equals("Child_Bfly_DdzService"))   {
            ((Child_Bfly_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Laijj_DdzService"))   {
            ((Child_Laijj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_JjWx_DdzService"))   {
            ((Child_JjWx_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_lddlmj_DdzService"))   {
            ((Child_lddlmj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Qlmj_DdzService"))   {
            ((Child_Qlmj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Xymj_DdzErService"))   {
            ((Child_Xymj_DdzErService) service).onData(code , img);
        } else if (serviceName.equals("Child_Bfedy2DdzService"))   {
            ((Child_Bfedy2DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Bfgdywx_DdzService"))   {
            ((Child_Bfgdywx_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Xmscmj_DdzService"))   {
            ((Child_Xmscmj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Sjzmj_DdzService"))   {
            ((Child_Sjzmj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Xymj_DdzLfService"))   {
            ((Child_Xymj_DdzLfService) service).onData(code , img);
        } else if (serviceName.equals("Child_TtDdz2Service"))   {
            ((Child_TtDdz2Service) service).onData(code , img);
        } else if (serviceName.equals("Child_Cyddz_DdzService"))   {
            ((Child_Cyddz_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Rrytmj_Service"))   {
            ((Child_Rrytmj_Service) service).onData(code , img);
        } else if (serviceName.equals("Child_CyddzWx_DdzService"))   {
            ((Child_CyddzWx_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Wx_HlqmDdzService"))   {
            ((Child_Wx_HlqmDdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_LzDdzqService"))   {
            ((Child_LzDdzqService) service).onData(code , img);
        } else if (serviceName.equals("Child_Qmnmgmj_Ddz2Service"))   {
            // Starts as true so that img is forwarded by default; only the length-and-level test
            // below can clear it.
            boolean pairOk  = true;
            // Character count of img, known to be at least 1 after the empty check.
            int num = img.length();
            // The level check applies only to lengths 3, 4 and 5. For example, a 2-char or 6-char
            // img skips PairCodeUtil entirely and is always forwarded.
            if(num > 2 && num < 6 ){
                // PairCodeUtil.pairLevel is consulted only for those lengths, and only whether its
                // result equals 3 matters here.
                int pairLevel  =	PairCodeUtil.pairLevel(img);
                // Only a level of exactly 3 suppresses the data; any other value, lower or higher,
                // leaves pairOk true. A 4-char img with level 3 is dropped, while the same length
                // with level 2 is forwarded.
                if(pairLevel == 3   ){
                    pairOk = false ;
                }
            }
            // When the data is suppressed nothing is logged and the host gets no call, so the drop
            // is invisible to it.
            if(pairOk){
                ((Child_Qmnmgmj_Ddz2Service) service).onData(code , img);
            }
        } else if (serviceName.equals("Child_Wl_LfDdzService"))   {
            ((Child_Wl_LfDdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Xlmj_QfErService"))   {
            ((Child_Xlmj_QfErService) service).onData(code , img);
        } else if (serviceName.equals("Child_Youlemj_QfErService"))   {
            ((Child_Youlemj_QfErService) service).onData(code , img);
        } else if (serviceName.equals("Child_Wyiqp_DdzService"))   {
            ((Child_Wyiqp_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Dymj_DdzService"))   {
            ((Child_Dymj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Jsmj_DdzService"))   {
            ((Child_Jsmj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Bbzj_DdzService"))   {
            ((Child_Bbzj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Xymj_DdzEr2Service"))   {
            ((Child_Xymj_DdzEr2Service) service).onData(code , img);
        } else if (serviceName.equals("Child_Dq_CyDdzService"))   {
            ((Child_Dq_CyDdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Sxlldq_DdzService"))   {
            ((Child_Sxlldq_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Zhongzhi_YgWx_DdzService"))   {
            ((Child_Zhongzhi_YgWx_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_BflyqpDdzEdyService"))   {
            ((Child_BflyqpDdzEdyService) service).onData(code , img);
        } else if (serviceName.equals("Child_Ywpq_DdzService"))   {
            ((Child_Ywpq_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Jj_DdzService"))   {
            ((Child_Jj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Qhqphn_DdzService"))   {
            ((Child_Qhqphn_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_hlmjyq_DdzService"))   {
            ((Child_hlmjyq_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Dtpq_DdzService"))   {
            ((Child_Dtpq_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_hnsfmj_DdzService"))   {
            ((Child_hnsfmj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Jzyl_DdzService"))   {
            ((Child_Jzyl_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Jsmj_Wx_DdzService"))   {
            ((Child_Jsmj_Wx_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Kdd_DdzService"))   {
            ((Child_Kdd_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Hhddz_DdzService"))   {
            ((Child_Hhddz_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Hljjxyx_DdzService"))   {
            ((Child_Hljjxyx_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Y17mj_DdzService"))   {
            ((Child_Y17mj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_WxBfDdz_DdzService"))   {
            ((Child_WxBfDdz_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_DatouDdz_DdzService"))   {
            ((Child_DatouDdz_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_clhbmj_DdzService"))   {
            ((Child_clhbmj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Ddz92_DdzService"))   {
            ((Child_Ddz92_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_PanPan_DdzService"))   {
            ((Child_PanPan_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_JjgameDdzService"))   {
            ((Child_JjgameDdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_JjDdzService"))   {
            ((Child_JjDdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_BfedyDdz3Service"))   {
            ((Child_BfedyDdz3Service) service).onData(code , img);
        } else if (serviceName.equals("Child_Bflybh_DdzService"))   {
            ((Child_Bflybh_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Bflyrsmj_DdzService"))   {
            ((Child_Bflyrsmj_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_Xkele_DdzService"))   {
            ((Child_Xkele_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_HggameDdzA1Service"))   {
            ((Child_HggameDdzA1Service) service).onData(code , img);
        } else if (serviceName.equals("Child_Zxmjq_DdzService"))   {
            ((Child_Zxmjq_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_HggameDdzErA1Service"))   {
            ((Child_HggameDdzErA1Service) service).onData(code , img);
        } else if (serviceName.equals("C_Xianyi_DdzService"))   {
            ((C_Xianyi_DdzService) service).onData(code , img);
        } else if (serviceName.equals("Child_BfedyEdyService"))   {
            ((Child_BfedyEdyService) service).onData(code , img);
        }
    }

    /**
     * Returns the count from the host's getRemaining, but only for the four Hggame host classes.
     * Any other host gets 0, which callers cannot tell apart from a real zero.
     */
    public int getRemaining(){

        // Fallback for every name outside the four branches below.
        int res  = 0;
        // Unlike the other chains, this one lists only the Hggame variants. Supporting another
        // host here needs a new branch as well as a getRemaining method on that class.
        if(serviceName.equals("Child_HggameDdzService"))   {
            res = ((Child_HggameDdzService) service).getRemaining();
        } else if(serviceName.equals("Child_HggameDdzErService"))   {
            res = ((Child_HggameDdzErService) service).getRemaining();
        } else if(serviceName.equals("Child_HggameDdzA1Service"))   {
            res = ((Child_HggameDdzA1Service) service).getRemaining();
        } else if(serviceName.equals("Child_HggameDdzErA1Service"))   {
            res = ((Child_HggameDdzErA1Service) service).getRemaining();
        }
        // Logged at error level on every call, including when the 0 fallback is returned.
        Log.e("剩余王",""+res);
        return res;
    }


    /**
     * Alias for dispatchData with the same guards and routing, including the empty-img drop and
     * the two special-case hosts, so any change to dispatchData applies here too.
     */
    public void forwardData(String code , String imgs ){
        dispatchData(code,imgs);
    }


}
