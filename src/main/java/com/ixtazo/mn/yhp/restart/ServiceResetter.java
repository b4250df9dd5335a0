/*
 * Resets the round state of whichever card-game service it was built from. The constructor keeps
 * the Service and the name that ServiceStopper2.getContextSimpleName returns for it. reset() first
 * asks ClickThrottle.canReset(); if allowed, it runs eight dispatch methods. Each one compares
 * that name against a fixed list and, on a match, casts the stored service to that class and calls
 * its own reset method. No name appears in more than one list, so one reset() call makes at most
 * one service call, and a name found in no list makes reset() do nothing.
 */
package com.ixtazo.mn.yhp.restart;

import android.app.Service;
import android.content.Context;
import android.util.Log;

import com.ixtazo.mn.card.state.ClickThrottle;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.ChildWxhlDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxDdzYlService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxJjDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxTtDdzService;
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
import com.ixtazo.mn.yhp.service.actself.dlgame.Child_DlPdkService;
import com.ixtazo.mn.yhp.service.actself.gggame.Child_GgDdzService;
import com.ixtazo.mn.yhp.service.actself.gggame.Child_GgPdkService;
import com.ixtazo.mn.yhp.service.actself.hngame.Child_HnPdkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildErDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildHlDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildLzDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildPdkErService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildPdkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.ChildSdDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SrDdzService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_FhMkService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_NbMkService;
import com.ixtazo.mn.yhp.service.actself.qqgame.child_QqHlddzService;
import com.ixtazo.mn.yhp.service.actself.tcy.Child_TcyDdzService;
import com.ixtazo.mn.yhp.service.actself.tcy.Child_TcyPdkService;
import com.ixtazo.mn.yhp.service.actself.ttddz.Child_TtDdzService;
import com.ixtazo.mn.yhp.service.actself.tygame.Child_TyDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlPdkService;
import com.ixtazo.mn.yhp.service.acttl.Trxxyl.Child_TrxxylSrDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjLfDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjPdkService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameMkService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameSkService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpDdzService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpErDdzService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpHsSdService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpPdkService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpPyErService;
import com.ixtazo.mn.yhp.service.acttl.jxqp.Child_JxqpPysrService;
import com.ixtazo.mn.yhp.service.acttl.wbhld.Child_WbhldDdzService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdzHyDdzsanrService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdzHyDdzsirService;
import com.ixtazo.mn.yhp.service.acttl.wx.bfddz.Child_WxBfDdzHyDdzsirenService;
import com.ixtazo.mn.yhp.service.acttl.wzcysk.Child_WzcyHkService;
import com.ixtazo.mn.yhp.service.acttl.wzcysk.Child_WzcySkService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlDdzService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlErDdzService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlPdkService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_XymjDdzService;

/**
 * Each instance is bound to one service: the name and service are set once in the constructor and
 * never reassigned in this class.
 */
public class ServiceResetter {

    /**
     * The constructor replaces this initial value before any dispatch method can run.
     */
    private String serviceName = "";
    /**
     * Held as the base Service type. Each branch downcasts it to the class its name matched, and
     * protected access lets a subclass do the same in an overridden dispatch method.
     */
    protected Service service;

    public ServiceResetter(Context context) {
        // Throws ClassCastException during construction if the context is not a Service, for
        // example an Activity or the application context.
        this.service = (Service) context;
        // Every branch compares against this value with equals, so it must match a string literal
        // exactly, case included. For example, a service whose name is Child_XlPdkService reaches
        // the first branch of resetPdk and gets resetAll().
        serviceName = ServiceStopper2.getContextSimpleName(context);
    }

    /**
     * Entry point that runs every dispatch chain under one throttle check. Callers get no return
     * value either way.
     */
    public void reset() {
        // When the throttle refuses, none of the eight methods runs, so a rapid repeat call is
        // dropped here rather than deferred.
        if (ClickThrottle.canReset()) {
            // The order does not change the outcome because each name sits in only one chain. It
            // would matter only if a name were added to two chains, where both resets would then
            // run in this order.
            resetSrDdz();
            resetErDdz();
            resetDdz();
            resetPdk();
            resetSk();
            resetJxqpPy();
            resetJxqpHsSd();
            resetNbMk();
        } else {
            // The only sign that the reset was skipped is this error-level log entry; no exception
            // reaches the caller.
            Log.e("重置失败", "操作频繁");
        }
    }

    protected void resetErDdz() {
        // Each cast is valid only because the matched name identifies the service's class. A
        // different class reporting the same name would throw ClassCastException at the cast.
        if (serviceName.equals("ChildErDdzService")) {
            ((ChildErDdzService) service).resetGame();
        } else if (serviceName.equals("Child_JxqpErDdzService")) {
            ((Child_JxqpErDdzService) service).resetGame();
        } else if (serviceName.equals("Child_XlErDdzService")) {
            ((Child_XlErDdzService) service).resetGame();
        }
    }

    /**
     * The B_DdzJdService children (Child_WxTtDdzService among them) call reset() instead of
     * resetGame(). Keep that difference when editing or reordering the chain.
     */
    protected void resetDdz() {
        // The method called varies per service. resetGame is used for most; reset for
        // Child_JjDdzService, ChildWxhlDdzService, Child_WlDdzService, Child_WxTtDdzService and
        // Child_XymjDdzService; restartRound for ChildHlDdzService; and resetForNewRound for
        // ChildLzDdzService. A new branch must call whatever that class itself exposes. The eight
        // Bfedy/Bfly names at the end are the ones ServiceStarter and ServiceStopper toggle with
        // setCapturing.
        if (serviceName.equals("Child_GgDdzService")) {
            ((Child_GgDdzService) service).resetGame();
        } else if (serviceName.equals("Child_JjDdzService")) {
            ((Child_JjDdzService) service).reset();
        } else if (serviceName.equals("ChildHlDdzService")) {
            ((ChildHlDdzService) service).restartRound();
        } else if (serviceName.equals("ChildLzDdzService")) {
            ((ChildLzDdzService) service).resetForNewRound();
        } else if (serviceName.equals("ChildSdDdzService")) {
            ((ChildSdDdzService) service).resetGame();
        } else if (serviceName.equals("ChildWxhlDdzService")) {
            ((ChildWxhlDdzService) service).reset();
        } else if (serviceName.equals("child_QqHlddzService")) {
            ((child_QqHlddzService) service).resetGame();
        } else if (serviceName.equals("Child_TcyDdzService")) {
            ((Child_TcyDdzService) service).resetGame();
        } else if (serviceName.equals("Child_TtDdzService")) {
            ((Child_TtDdzService) service).resetGame();
        } else if (serviceName.equals("Child_TyDdzService")) {
            ((Child_TyDdzService) service).resetGame();
        } else if (serviceName.equals("Child_WlDdzService")) {
            ((Child_WlDdzService) service).reset();
        } else if (serviceName.equals("Child_WxJjDdzService")) {
            ((Child_WxJjDdzService) service).resetGame();
        } else if (serviceName.equals("Child_WxTtDdzService")) {
            ((Child_WxTtDdzService) service).reset();
        } else if (serviceName.equals("Child_DtmjDdzService")) {
            ((Child_DtmjDdzService) service).resetGame();
        } else if (serviceName.equals("Child_DtmjLfDdzService")) {
            ((Child_DtmjLfDdzService) service).resetGame();
        } else if (serviceName.equals("Child_JxqpDdzService")) {
            ((Child_JxqpDdzService) service).resetGame();
        } else if (serviceName.equals("Child_WbhldDdzService")) {
            ((Child_WbhldDdzService) service).resetGame();
        } else if (serviceName.equals("Child_WxBfDdzHyDdzsanrService")) {
            ((Child_WxBfDdzHyDdzsanrService) service).resetGame();
        } else if (serviceName.equals("Child_XlDdzService")) {
            ((Child_XlDdzService) service).resetGame();
        } else if (serviceName.equals("Child_XymjDdzService")) {
            ((Child_XymjDdzService) service).reset();
        } else if (serviceName.equals("Child_BfedyDdzService")) {
            ((Child_BfedyDdzService) service).resetGame();
        } else if (serviceName.equals("Child_BfedyDdzErService")) {
            ((Child_BfedyDdzErService) service).resetGame();
        } else if (serviceName.equals("Child_Bfly_DdzService")) {
            ((Child_Bfly_DdzService) service).resetGame();
        } else if (serviceName.equals("Child_Bfedy2DdzService")) {
            ((Child_Bfedy2DdzService) service).resetGame();
        } else if (serviceName.equals("Child_BfedyDdz3Service")) {
            ((Child_BfedyDdz3Service) service).resetGame();
        } else if (serviceName.equals("Child_Bflybh_DdzService")) {
            ((Child_Bflybh_DdzService) service).resetGame();
        } else if (serviceName.equals("Child_Bflyrsmj_DdzService")) {
            ((Child_Bflyrsmj_DdzService) service).resetGame();
        } else if (serviceName.equals("Child_BfedyEdyService")) {
            ((Child_BfedyEdyService) service).resetGame();
        }
    }

    protected void resetSrDdz() {
        // Child_WxBfDdzHyDdzsirService is the one service here reset with restartGame, while the
        // similarly named Child_WxBfDdzHyDdzsirenService uses resetGame. Exact equals keeps the
        // two names apart, so neither branch can catch the other.
        if (serviceName.equals("Child_SrDdzService")) {
            ((Child_SrDdzService) service).resetGame();
        } else if (serviceName.equals("Child_WxDdzYlService")) {
            ((Child_WxDdzYlService) service).resetGame();
        } else if (serviceName.equals("Child_TrxxylSrDdzService")) {
            ((Child_TrxxylSrDdzService) service).resetGame();
        } else if (serviceName.equals("Child_WxBfDdzHyDdzsirenService")) {
            ((Child_WxBfDdzHyDdzsirenService) service).resetGame();
        } else if (serviceName.equals("Child_WxBfDdzHyDdzsirService")) {
            ((Child_WxBfDdzHyDdzsirService) service).restartGame();
        }
    }

    protected void resetPdk() {
        // ChildPdkErService is the only service in this chain reset with resetGameState; the other
        // nine use resetAll. Child_XlPdkService, for example, matches the first test and stops the
        // chain there.
        if (serviceName.equals("Child_XlPdkService")) {
            ((Child_XlPdkService) service).resetAll();
        } else if (serviceName.equals("Child_DlPdkService")) {
            ((Child_DlPdkService) service).resetAll();
        } else if (serviceName.equals("Child_GgPdkService")) {
            ((Child_GgPdkService) service).resetAll();
        } else if (serviceName.equals("Child_HnPdkService")) {
            ((Child_HnPdkService) service).resetAll();
        } else if (serviceName.equals("ChildPdkErService")) {
            ((ChildPdkErService) service).resetGameState();
        } else if (serviceName.equals("ChildPdkService")) {
            ((ChildPdkService) service).resetAll();
        } else if (serviceName.equals("Child_TcyPdkService")) {
            ((Child_TcyPdkService) service).resetAll();
        } else if (serviceName.equals("Child_WlPdkService")) {
            ((Child_WlPdkService) service).resetAll();
        } else if (serviceName.equals("Child_DtmjPdkService")) {
            ((Child_DtmjPdkService) service).resetAll();
        } else if (serviceName.equals("Child_JxqpPdkService")) {
            ((Child_JxqpPdkService) service).resetAll();
        }
    }

    protected void resetSk() {
        // Child_SkService uses resetAll and the other six use resetGame. Child_NbMkService here is
        // a different name from Child_NbmjgNbMkService in resetNbMk, so each belongs to exactly
        // one chain.
        if (serviceName.equals("Child_SkService")) {
            ((Child_SkService) service).resetAll();
        } else if (serviceName.equals("Child_FhMkService")) {
            ((Child_FhMkService) service).resetGame();
        } else if (serviceName.equals("Child_NbMkService")) {
            ((Child_NbMkService) service).resetGame();
        } else if (serviceName.equals("Child_HggameMkService")) {
            ((Child_HggameMkService) service).resetGame();
        } else if (serviceName.equals("Child_HggameSkService")) {
            ((Child_HggameSkService) service).resetGame();
        } else if (serviceName.equals("Child_WzcyHkService")) {
            ((Child_WzcyHkService) service).resetGame();
        } else if (serviceName.equals("Child_WzcySkService")) {
            ((Child_WzcySkService) service).resetGame();
        }
    }


    protected void resetNbMk() {
        // These five names are the same ones ServiceStarter and ServiceStopper switch with
        // setRunning. Child_LymjFhSkfkbMkService resets with resetState; the other four use
        // resetAll.
        if (serviceName.equals("Child_NbmjgNbMkService")) {
            ((Child_NbmjgNbMkService) service).resetAll();
        } else if (serviceName.equals("Child_NbmjgNbskService")) {
            ((Child_NbmjgNbskService) service).resetAll();
        } else if (serviceName.equals("Child_LymjFhSkfkbMkService")) {
            ((Child_LymjFhSkfkbMkService) service).resetState();
        } else if (serviceName.equals("Child_NbmjgNbFhbMkService")) {
            ((Child_NbmjgNbFhbMkService) service).resetAll();
        } else if (serviceName.equals("Child_NbmjgNbFhbSkService")) {
            ((Child_NbmjgNbFhbSkService) service).resetAll();
        }
    }

    protected void resetJxqpPy() {
        // The two services in this chain use different methods: resetState for
        // Child_JxqpPyErService and resetGame for Child_JxqpPysrService.
        if (serviceName.equals("Child_JxqpPyErService")) {
            ((Child_JxqpPyErService) service).resetState();
        } else if (serviceName.equals("Child_JxqpPysrService")) {
            ((Child_JxqpPysrService) service).resetGame();
        }
    }
    protected void resetJxqpHsSd() {
        // A chain with a single name. A non-matching name falls through with no call and no log.
        if (serviceName.equals("Child_JxqpHsSdService")) {
            ((Child_JxqpHsSdService) service).resetGame();
        }
    }


}
