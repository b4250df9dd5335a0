package com.ixtazo.capture.thread;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixtazo.card.layout.CardRules;
import com.ixtazo.cardscan.service.ServiceStopper2;
import com.ixtazo.mn.yhp.service.aawx.wx.ChildWxhlDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxDdzYlService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxJjDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.Child_WxTtDdzService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.qspdk.Child_QsPdkErWxService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.qspdk.Child_QsPdkWxService;
import com.ixtazo.mn.yhp.service.aawx.wx.xcx.tyddz.Child_TyDdzWx_DdzService;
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
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_JjgameDdzService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SkService;
import com.ixtazo.mn.yhp.service.actself.jjgame.Child_SrDdzService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_FhMkService;
import com.ixtazo.mn.yhp.service.actself.nbgame.Child_NbMkService;
import com.ixtazo.mn.yhp.service.actself.qqgame.child_QqHlddzService;
import com.ixtazo.mn.yhp.service.actself.tcy.Child_TcyDdzService;
import com.ixtazo.mn.yhp.service.actself.tcy.Child_TcyPdkService;
import com.ixtazo.mn.yhp.service.actself.ttddz.Child_TtDdzService;
import com.ixtazo.mn.yhp.service.actself.tygame.Child_TyDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_Wl2_PyErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlDdzWxService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlPdkErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlPdkService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlPyErService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlPysrService;
import com.ixtazo.mn.yhp.service.actself.wlddz.Child_WlZlmzService;
import com.ixtazo.mn.yhp.service.actself.xianyi.C_Xianyi_DdzSirService;
import com.ixtazo.mn.yhp.service.acttl.Trxxyl.Child_TrxxylSrDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjErDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjLfDdzService;
import com.ixtazo.mn.yhp.service.acttl.dtmj.Child_DtmjPdkService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameMkService;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameSkA1Service;
import com.ixtazo.mn.yhp.service.acttl.hggame.Child_HggameSkService;
import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_HlmjDdzService;
import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_HlmjDdzSirService;
import com.ixtazo.mn.yhp.service.acttl.hlmj.Child_HlmjDdzSirenService;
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
import com.ixtazo.mn.yhp.service.acttl.xdqp.Child_XdqpDdzService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlDdzService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlErDdzService;
import com.ixtazo.mn.yhp.service.acttl.xl.Child_XlPdkService;
import com.ixtazo.mn.yhp.service.acttl.xymj.Child_XymjDdzService;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;

/**
 * Forwards recognised text and state queries to exactly one game service, chosen by comparing
 * serviceName to fixed class simple names. Each branch casts service to the class it names. If the
 * service passed in is not of that class, the cast throws ClassCastException, and only
 * enableService and getStatusCode catch it. Renaming a service class without updating these
 * literals makes every call for that service a silent no-op.
 */
public class GameServiceBridge {
    /**
     * This is the single instance all calls are forwarded to. Its runtime class must be the one
     * whose simple name equals serviceName.
     */
    private Service service;
    private Context context;

    //用于存放游戏服务的类名
    private String serviceName = "";
    private String pendingCode = "";
    private String pendingResult = "";
    private String pendingExtra = "";
    //加载Opencv库
    private BaseLoaderCallback openCvLoader =  new BaseLoaderCallback(context) {
        // A status of 0 is OpenCV's SUCCESS code and is only logged. Any other status is passed to
        // BaseLoaderCallback's default handling before the log line.
        @Override
        public void onManagerConnected(int status) {
            String statusText = "加载失败2";
            if (status != 0) {
                super.onManagerConnected(status);
            } else {
                statusText = "成功加载1";
            }
            Log.i("opencv", statusText);
        }
    };

    /**
     * The service passed in must be the same object the context's simple name was read from,
     * otherwise the casts in the dispatch methods will fail.
     */
    public GameServiceBridge(Context context, Service service) {
        // serviceName is resolved once, here, and never changes afterwards. A bridge therefore
        // stays bound to one service for its whole life, so a different service needs a new
        // bridge.
        this.serviceName = ServiceStopper2.getContextSimpleName(context);
        this.service = service;
        this.context = context;
        //加载OpenCv
        OpenCVLoader.initDebug();
        // Passing 0, OpenCV's SUCCESS status, takes the success branch of the callback below,
        // which only logs.
        openCvLoader.onManagerConnected(0);
        Log.e("检测",serviceName+"");

    }
    /**
     * This integer reaches only Child_WlDdzService, through setMode(int), and is ignored for every other
     * service.
     */
    public void dispatchInt(int code) {
        if(serviceName.equals("Child_WlDdzService")) {
            ((Child_WlDdzService)service).setMode(code);
        }
    }
    /**
     * Null and already-recycled bitmaps are skipped, so repeated calls with the same bitmap are
     * harmless. Once recycled, a bitmap's pixels must not be drawn or read again by any other
     * holder.
     */
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
    /**
     * Only these ten services receive text here, as the opponent's cards, and any other service gets
     * nothing. This is a separate entry point from the hand-card calls in dispatchPlayText, even for
     * the same services.
     */
    public void dispatchMkText(String key, String text) {
        if(serviceName.equals("Child_NbMkService")) {
            ((Child_NbMkService)service).onPopCardsDetected(text);
        }else if(serviceName.equals("Child_FhMkService")) {
            ((Child_FhMkService)service).onOpponentCards(text);

        }else if(serviceName.equals("Child_WzcySkService")) {
            ((Child_WzcySkService)service).onOpponentCards(text);
        }else if(serviceName.equals("Child_HggameMkService")) {
            ((Child_HggameMkService)service).onOpponentCards(text);
        }else if(serviceName.equals("Child_JxqpPyErService")) {
            ((Child_JxqpPyErService)service).handlePopCards(text);
        }else if(serviceName.equals("Child_JxqpPysrService")) {
            ((Child_JxqpPysrService)service).recordOpponentCards(text);

        }else if(serviceName.equals("Child_WlPysrService")) {
            ((Child_WlPysrService)service).handlePopCards(text);
        }else if(serviceName.equals("Child_WlPyErService")) {
            ((Child_WlPyErService)service).handlePopCards(text);
        }else if(serviceName.equals("Child_HggameSkA1Service")) {
            ((Child_HggameSkA1Service)service).onOpponentCards(text);
        }else if(serviceName.equals("Child_Wl2_PyErService")) {
            ((Child_Wl2_PyErService)service).handlePopCards(text);
        }
    }
    /**
     * This is true for every service except Child_TyDdzWx_DdzService, whose answer comes from its
     * own isReady().
     */
    public boolean isReady() {
        if(serviceName.equals("Child_TyDdzWx_DdzService")) {
            return ((Child_TyDdzWx_DdzService)service).isReady();
        }else {
            return  true;
        }
    }
    /**
     * This sends unkeyed play text to the service's hand-card method, whose name depends on the
     * service's base, so keep each class paired with the method used here. Services not listed,
     * such as Child_TyDdzWx_DdzService, receive nothing.
     */
    public void dispatchPlayText(String type, String text) {
        boolean isErDizhuService = serviceName.equals("ChildLzDdzService")
                || serviceName.equals("ChildSdDdzService")
                || serviceName.equals("ChildPdkErService");

        // Only the three services named just above lose every '3', '4' and '5' before dispatch.
        // For example "33457JQ" becomes "7JQ", and "345" becomes "", which the length check below
        // then drops. ChildPdkErService is on this list even though it is routed through the Pdk
        // group.
        if (isErDizhuService && (text.contains("3") || text.contains("4") || text.contains("5"))) {
            text = text.replace("3", "").replace("4", "").replace("5", "");
        }
        // This check drops empty text, including text emptied by the strip above. A null text
        // throws NullPointerException on this line, or on the contains calls above for the three
        // stripped services.
        if(text.length() > 0) {
            // Routing goes by substring group first and by exact name second. A name containing
            // "Ddz" or "ddz" is checked only against this list, even if it also contains "Pdk".
            // The lowercase test exists for child_QqHlddzService. A service added to the wrong
            // group's list can never be reached.
            if(serviceName.contains("Ddz") || serviceName.contains("ddz")) {
                if(serviceName.equals("Child_JjDdzService")) {
                    ((Child_JjDdzService)service).onResult(text);
                }else if(serviceName.equals("ChildHlDdzService")) {
                    ((ChildHlDdzService)service).onSelfCardsRecognized(text);
                }else if(serviceName.equals("ChildSdDdzService")) {
                    ((ChildSdDdzService)service).onSelfCardsDetected(text);
                }else if(serviceName.equals("ChildLzDdzService")) {
                    ((ChildLzDdzService)service).onSelfCardsRead(text);
                }else if(serviceName.equals("ChildErDdzService")) {
                    ((ChildErDdzService)service).onSelfCardsRecognized(text);
                }else if(serviceName.equals("ChildWxhlDdzService")) {
                    ((ChildWxhlDdzService)service).onResult(text);
                }else if(serviceName.equals("Child_TyDdzService")) {
                    ((Child_TyDdzService)service).onHandCardsRecognized(text);
                }else if(serviceName.equals("child_QqHlddzService")) {
                    ((child_QqHlddzService)service).onHandCardsRecognized(text);
                }else if(serviceName.equals("Child_XlDdzService")) {
                    ((Child_XlDdzService)service).onHandCardsRecognized(text);
                }else if(serviceName.equals("Child_TtDdzService")) {
                    ((Child_TtDdzService)service).onHandCardsRecognized(text);
                }else if(serviceName.equals("Child_WlDdzService")) {
                    ((Child_WlDdzService)service).onResult(text);
                }else if(serviceName.equals("Child_SrDdzService")) {
                    ((Child_SrDdzService)service).onCardsReceived(text);
                }else if(serviceName.equals("Child_WxTtDdzService")) {
                    ((Child_WxTtDdzService)service).onResult(text);
                }else if(serviceName.equals("Child_TcyDdzService")) {
                    ((Child_TcyDdzService)service).onHandCardsRecognized(text);
                }else if(serviceName.equals("Child_GgDdzService")) {
                    ((Child_GgDdzService)service).onHandCardsRecognized(text);
                }else if(serviceName.equals("Child_WxDdzYlService")) {
                    ((Child_WxDdzYlService)service).onResult(text);
                }else if(serviceName.equals("Child_WxJjDdzService")) {
                    ((Child_WxJjDdzService)service).onHandCardsRecognized(text);

                } else if(serviceName.equals("Child_XlErDdzService")) {
                    ((Child_XlErDdzService)service).onSelfCardsRecognized(text);
                }else if (serviceName.equals("Child_DtmjDdzService")) {
                    // Child_DtmjDdzService is the only service with a length filter here. Text is
                    // forwarded only when it is exactly 17 or 20 characters long and is otherwise
                    // dropped without notice. The keyed path in dispatchPlayTextWithKey applies no
                    // such filter.
                    if (text.length() == 17 || text.length() == 20) {
                        ((Child_DtmjDdzService) service).onHandCardsRecognized(text);
                    }
                }else if (serviceName.equals("Child_DtmjErDdzService")) {

                    ((Child_DtmjErDdzService) service).onHandCardsRecognized(text);
                }else if (serviceName.equals("Child_XymjDdzService")) {

                    ((Child_XymjDdzService) service).onResult(text);
                }else if (serviceName.equals("Child_WbhldDdzService")) {

                    ((Child_WbhldDdzService) service).onHandCardsRecognized(text);
                }else if (serviceName.equals("Child_JxqpDdzService")) {

                    ((Child_JxqpDdzService) service).onHandCardsRecognized(text);

                }else if (serviceName.equals("Child_JxqpErDdzService")) {

                    ((Child_JxqpErDdzService) service).onHandCardsRecognized(text);
                }else if (serviceName.equals("Child_DtmjLfDdzService")) {

                    ((Child_DtmjLfDdzService) service).onCardTextFound(text);


                }else if (serviceName.equals("Child_TrxxylSrDdzService")) {

                    ((Child_TrxxylSrDdzService) service).onCardsReceived(text);
                }else if (serviceName.equals("Child_WxBfDdzHyDdzsanrService")) {

                    ((Child_WxBfDdzHyDdzsanrService) service).onHandCardsRecognized(text);
                }else if(serviceName.equals("Child_WxBfDdzHyDdzsirService")) {
                    ((Child_WxBfDdzHyDdzsirService)service).onHandCardsReceived(text);
                }else if(serviceName.equals("Child_WxBfDdzHyDdzsirenService")) {
                    ((Child_WxBfDdzHyDdzsirenService)service).onCardsReceived(text);
                }else if(serviceName.equals("Child_XdqpDdzService")) {
                    ((Child_XdqpDdzService)service).onHandCardsRecognized(text);
                }else if(serviceName.equals("Child_JjgameDdzService")) {
                    ((Child_JjgameDdzService)service).onResult(text);
                }else if(serviceName.equals("Child_HlmjDdzService")) {
                    ((Child_HlmjDdzService)service).onResult(text);
                }else if(serviceName.equals("Child_HlmjDdzSirService")) {
                    ((Child_HlmjDdzSirService)service).onResult(text);
                }else if(serviceName.equals("Child_WlDdzErService")) {
                    ((Child_WlDdzErService)service).onResult(text);
                }else if(serviceName.equals("Child_WlDdzWxService")) {
                    ((Child_WlDdzWxService)service).onResult(text);
                }else if(serviceName.equals("Child_HlmjDdzSirenService")) {
                    ((Child_HlmjDdzSirenService)service).onCardsReceived(text);
                }else if(serviceName.equals("C_Xianyi_DdzSirService")) {
                    ((C_Xianyi_DdzSirService)service).onResult(text);
                }
            }else if(serviceName.contains("Pdk")) {
                // Only names without "Ddz" or "ddz" reach this list. A new Pdk service whose class
                // name also contains "Ddz" would be caught by the first group and never get here.
                if(serviceName.equals("ChildPdkService")) {
                    ((ChildPdkService)service).handleSelfCards(text);
                }else if(serviceName.equals("ChildPdkErService")) {
                    ((ChildPdkErService)service).onSelfCardsDetected(text);
                }else if(serviceName.equals("Child_DlPdkService")) {
                    ((Child_DlPdkService)service).handleSelfCards(text);
                }else if(serviceName.equals("Child_HnPdkService")) {
                    ((Child_HnPdkService)service).handleSelfCards(text);
                }else if(serviceName.equals("Child_WlPdkService")) {
                    ((Child_WlPdkService)service).handleSelfCards(text);
                }else if(serviceName.equals("Child_XlPdkService")) {
                    ((Child_XlPdkService)service).handleSelfCards(text);

                }else if(serviceName.equals("Child_TcyPdkService")) {
                    ((Child_TcyPdkService)service).handleSelfCards(text);
                }else if(serviceName.equals("Child_GgPdkService")) {
                    ((Child_GgPdkService)service).handleSelfCards(text);
                }else if(serviceName.equals("Child_DtmjPdkService")) {
                    ((Child_DtmjPdkService)service).handleSelfCards(text);
                }else if(serviceName.equals("Child_JxqpPdkService")) {
                    ((Child_JxqpPdkService)service).handleSelfCards(text);
                }else if(serviceName.equals("Child_QsPdkWxService")) {
                    ((Child_QsPdkWxService)service).onResult(text);
                }else if(serviceName.equals("Child_QsPdkErWxService")) {
                    ((Child_QsPdkErWxService)service).onResult(text);
                }else if(serviceName.equals("Child_WlPdkErService")) {
                    ((Child_WlPdkErService)service).onResult(text);
                }
            }else {
                // This group takes every name containing neither "Ddz", "ddz" nor "Pdk". A name on
                // none of the three lists is dropped silently.
                if(serviceName.equals("Child_NbMkService")) {
                    ((Child_NbMkService)service).onSelfCardsDetected(text);
                }else if(serviceName.equals("Child_FhMkService")) {
                    ((Child_FhMkService)service).onResult(text);
                }else if(serviceName.equals("Child_SkService")) {
                    ((Child_SkService)service).onSelfCardFound(text);
                }else if(serviceName.equals("Child_WzcySkService")) {
                    ((Child_WzcySkService)service).onResult(text);
                }else if(serviceName.equals("Child_HggameSkService")) {
                    ((Child_HggameSkService)service).onResult(text);
                }else if(serviceName.equals("Child_HggameMkService")) {
                    ((Child_HggameMkService)service).onResult(text);
                }else if(serviceName.equals("Child_JxqpPysrService")) {
                    ((Child_JxqpPysrService)service).recordSelfCards(text);
                }else if(serviceName.equals("Child_JxqpHsSdService")) {
                    ((Child_JxqpHsSdService)service).onResult(text);
                }else if(serviceName.equals("Child_WzcyHkService")) {
                    ((Child_WzcyHkService)service).recordSelfCards(text);
                }else if(serviceName.equals("Child_JxqpPyErService")) {
                    ((Child_JxqpPyErService)service).handleSelfCards(text);
                }else if(serviceName.equals("Child_WlPysrService")) {
                    ((Child_WlPysrService)service).handleSelfCards(text);
                }else if(serviceName.equals("Child_WlPyErService")) {
                    ((Child_WlPyErService)service).handleSelfCards(text);
                }else if(serviceName.equals("Child_WlZlmzService")) {
                    ((Child_WlZlmzService)service).onResult(text);
                }else if(serviceName.equals("Child_HggameSkA1Service")) {
                    ((Child_HggameSkA1Service)service).onResult(text);
                }else if(serviceName.equals("Child_Wl2_PyErService")) {
                    ((Child_Wl2_PyErService)service).handleSelfCards(text);
                }
            }
        }
    }
    /**
     * Returns the boolean query of the bound service. The method varies by base, for example
     * isReady, isHandActive or isRoundStarted. Group order matches dispatchPlayText. A name that
     * matches no branch falls through to false.
     */
    public boolean checkState() {
        if(serviceName.contains("Ddz") || serviceName.contains("ddz")) {
            if(serviceName.equals("Child_JjDdzService")) {
                return ((Child_JjDdzService)service).isReady();
            }else if(serviceName.equals("ChildHlDdzService")) {
                return ((ChildHlDdzService)service).isRoundStarted();
            }else if(serviceName.equals("ChildSdDdzService")) {
                return ((ChildSdDdzService)service).isRoundActive();
            }else if(serviceName.equals("ChildLzDdzService")) {
                return ((ChildLzDdzService)service).isRoundStarted();
            }else if(serviceName.equals("ChildErDdzService")) {
                return ((ChildErDdzService)service).isRoundActive();
            }else if(serviceName.equals("ChildWxhlDdzService")) {
                return ((ChildWxhlDdzService)service).isReady();
            }else if(serviceName.equals("Child_TyDdzService")) {
                return ((Child_TyDdzService)service).isHandActive();
            }else if(serviceName.equals("child_QqHlddzService")) {
                return ((child_QqHlddzService)service).isHandActive();
            }else if(serviceName.equals("Child_XlDdzService")) {
                return ((Child_XlDdzService)service).isHandActive();
            }else if(serviceName.equals("Child_TtDdzService")) {
                return ((Child_TtDdzService)service).isHandActive();
            }else if(serviceName.equals("Child_WlDdzService")) {
                return ((Child_WlDdzService)service).isReady();
            }else if(serviceName.equals("Child_SrDdzService")) {
                return ((Child_SrDdzService)service).canContinue();
            }else if(serviceName.equals("Child_WxTtDdzService")) {
                return ((Child_WxTtDdzService)service).isReady();
            }else if(serviceName.equals("Child_TcyDdzService")) {
                return ((Child_TcyDdzService)service).isHandActive();
            }else if(serviceName.equals("Child_GgDdzService")) {
                return ((Child_GgDdzService)service).isHandActive();
            }else if(serviceName.equals("Child_WxDdzYlService")) {
                return ((Child_WxDdzYlService)service).isRunning();
            }else if(serviceName.equals("Child_WxJjDdzService")) {
                return ((Child_WxJjDdzService)service).isHandActive();
            }else if(serviceName.equals("Child_XlErDdzService")) {
                return ((Child_XlErDdzService)service).isRoundActive();
            }else if(serviceName.equals("Child_DtmjDdzService")) {
                return ((Child_DtmjDdzService)service).isHandActive();
            }else if(serviceName.equals("Child_DtmjErDdzService")) {
                return ((Child_DtmjErDdzService)service).isHandActive();
            }else if(serviceName.equals("Child_XymjDdzService")) {
                return ((Child_XymjDdzService)service).isReady();
            }else if(serviceName.equals("Child_WbhldDdzService")) {
                return ((Child_WbhldDdzService)service).isHandActive();
            }else if(serviceName.equals("Child_JxqpDdzService")) {
                return ((Child_JxqpDdzService)service).isHandActive();
            }else if(serviceName.equals("Child_JxqpErDdzService")) {
                return ((Child_JxqpErDdzService)service).isHandActive();
            }else if(serviceName.equals("Child_DtmjLfDdzService")) {
                return ((Child_DtmjLfDdzService)service).isRoundStarted();
            }else if(serviceName.equals("Child_WxBfDdzHyDdzsanrService")) {
                return ((Child_WxBfDdzHyDdzsanrService)service).isHandActive();
            }else if(serviceName.equals("Child_WxBfDdzHyDdzsirService")) {
                return ((Child_WxBfDdzHyDdzsirService)service).canContinue();
            }else if(serviceName.equals("Child_TrxxylSrDdzService")) {
                return ((Child_TrxxylSrDdzService)service).canContinue();
            }else if(serviceName.equals("Child_WxBfDdzHyDdzsirenService")) {
                return ((Child_WxBfDdzHyDdzsirenService)service).canContinue();
            }else if(serviceName.equals("Child_XdqpDdzService")) {
                return ((Child_XdqpDdzService)service).isHandActive();
            }else if(serviceName.equals("Child_JjgameDdzService")) {
                return ((Child_JjgameDdzService)service).isReady();
            }else if(serviceName.equals("Child_HlmjDdzService")) {
                return ((Child_HlmjDdzService)service).isReady();
            }else if(serviceName.equals("Child_HlmjDdzSirService")) {
                return ((Child_HlmjDdzSirService)service).isRunning();
            }else if(serviceName.equals("Child_WlDdzErService")) {
                return ((Child_WlDdzErService)service).isReady();
            }else if(serviceName.equals("Child_WlDdzWxService")) {
                return ((Child_WlDdzWxService)service).isReady();
            }else if(serviceName.equals("Child_HlmjDdzSirenService")) {
                return ((Child_HlmjDdzSirenService)service).canContinue();
            }else if(serviceName.equals("C_Xianyi_DdzSirService")) {
                return ((C_Xianyi_DdzSirService)service).isRunning();
            }
        }else if(serviceName.contains("Pdk")) {
            if(serviceName.equals("ChildPdkService")) {
                return ((ChildPdkService)service).isSelfCardReady();
            }else if(serviceName.equals("ChildPdkErService")) {
                return ((ChildPdkErService)service).isGameStarted();
            }else if(serviceName.equals("Child_DlPdkService")) {
                return ((Child_DlPdkService)service).isSelfCardReady();
            }else if(serviceName.equals("Child_HnPdkService")) {
                return ((Child_HnPdkService)service).isSelfCardReady();
            }else if(serviceName.equals("Child_XlPdkService")) {
                return ((Child_XlPdkService)service).isSelfCardReady();
            }else if(serviceName.equals("Child_WlPdkService")) {
                return ((Child_WlPdkService)service).isSelfCardReady();
            }else if(serviceName.equals("Child_TcyPdkService")) {
                return ((Child_TcyPdkService)service).isSelfCardReady();
            }else if(serviceName.equals("Child_GgPdkService")) {
                return ((Child_GgPdkService)service).isSelfCardReady();
            }else if(serviceName.equals("Child_DtmjPdkService")) {
                return ((Child_DtmjPdkService)service).isSelfCardReady();
            }else if(serviceName.equals("Child_JxqpPdkService")) {
                return ((Child_JxqpPdkService)service).isSelfCardReady();
            }else if(serviceName.equals("Child_QsPdkWxService")) {
                return ((Child_QsPdkWxService)service).isReady();
            }else if(serviceName.equals("Child_QsPdkErWxService")) {
                return ((Child_QsPdkErWxService)service).isReady();
            }else if(serviceName.equals("Child_WlPdkErService")) {
                return ((Child_WlPdkErService)service).isReady();
            }
        }else {
            if(serviceName.equals("Child_NbMkService")) {
                return ((Child_NbMkService)service).isRunning();
            }else if(serviceName.equals("Child_FhMkService")) {
                return ((Child_FhMkService)service).isRunning();
            }else if(serviceName.equals("Child_SkService") || serviceName.equals("Child_SkService")) {
                return ((Child_SkService)service).isSelfReady();
            }else if(serviceName.equals("Child_WzcySkService")) {
                return ((Child_WzcySkService)service).isRunning();
            }else if(serviceName.equals("Child_HggameSkService")) {
                return ((Child_HggameSkService)service).isRunning();
            }else if(serviceName.equals("Child_HggameMkService")) {
                return ((Child_HggameMkService)service).isRunning();
            }else if(serviceName.equals("Child_JxqpPysrService")) {
                return ((Child_JxqpPysrService)service).isHandReceived();
            }else if(serviceName.equals("Child_JxqpHsSdService")) {
                return ((Child_JxqpHsSdService)service).isReady();
            }else if(serviceName.equals("Child_WzcyHkService")) {
                return ((Child_WzcyHkService)service).isHandReceived();
            }else if(serviceName.equals("Child_JxqpPyErService")) {
                return ((Child_JxqpPyErService)service).isRoundActive();
            }else if(serviceName.equals("Child_WlPysrService")) {
                return ((Child_WlPysrService)service).isRoundActive();
            }else if(serviceName.equals("Child_WlPyErService")) {
                return ((Child_WlPyErService)service).isRoundActive();
            }else if(serviceName.equals("Child_WlZlmzService")) {
                return ((Child_WlZlmzService)service).isReady();
            }else if(serviceName.equals("Child_HggameSkA1Service")) {
                return ((Child_HggameSkA1Service)service).isRunning();
            }else if(serviceName.equals("Child_Wl2_PyErService")) {
                return ((Child_Wl2_PyErService)service).isRoundActive();
            }
        }
        // This is reached only when serviceName matches no branch in its group, so an unknown or
        // unlisted service reads as false.
        return false;
    }
    /**
     * Calls the bound service's boolean setter with true. Exceptions, including a
     * ClassCastException from a mismatched service, are printed and swallowed, so the caller never
     * learns that enabling failed. Only Ddz-group services have branches here, and for Pdk
     * services, other services and the Ddz services not listed this method does nothing.
     */
    public void enableService() {
        try {
            if(serviceName.equals("Child_JjDdzService")) {
                ((Child_JjDdzService)service).setGameStarted(true);
            }else if(serviceName.equals("ChildHlDdzService")) {
                ((ChildHlDdzService)service).onGameStateChanged(true);
            }else if(serviceName.equals("ChildSdDdzService")) {
                ((ChildSdDdzService)service).checkGameStart(true);
            }else if(serviceName.equals("ChildLzDdzService")) {
                ((ChildLzDdzService)service).startRoundIfNeeded(true);
            }else if(serviceName.equals("Child_SrDdzService")) {
                ((Child_SrDdzService)service).onRoundBegin(true);
            }else if(serviceName.equals("child_QqHlddzService")) {
                ((child_QqHlddzService)service).requestBottomIfReady(true);
            }else if(serviceName.equals("Child_WlDdzService")) {
                ((Child_WlDdzService)service).setGameStarted(true);
            }else if(serviceName.equals("Child_WxTtDdzService")) {
                ((Child_WxTtDdzService)service).setGameStarted(true);
            }else if(serviceName.equals("Child_TcyDdzService")) {
                ((Child_TcyDdzService)service).requestBottomIfReady(true);
            }else if(serviceName.equals("Child_GgDdzService")) {
                ((Child_GgDdzService)service).requestBottomIfReady(true);
            }else if(serviceName.equals("Child_WxJjDdzService")) {
                ((Child_WxJjDdzService)service).requestBottomIfReady(true);
            }else if(serviceName.equals("Child_XlErDdzService")) {
                ((Child_XlErDdzService)service).onRoundChanged(true);
            }else if(serviceName.equals("Child_DtmjDdzService")) {
                ((Child_DtmjDdzService)service).requestBottomIfReady(true);
            }else if(serviceName.equals("Child_DtmjErDdzService")) {
                ((Child_DtmjErDdzService)service).requestBottomIfReady(true);
            }else if(serviceName.equals("Child_XymjDdzService")) {
                ((Child_XymjDdzService)service).setGameStarted(true);
            }else if(serviceName.equals("Child_WbhldDdzService")) {
                ((Child_WbhldDdzService)service).requestBottomIfReady(true);
            }else if(serviceName.equals("Child_JxqpDdzService")) {
                ((Child_JxqpDdzService)service).requestBottomIfReady(true);
            }else if(serviceName.equals("Child_JxqpErDdzService")) {
                ((Child_JxqpErDdzService)service).requestBottomIfReady(true);
            }else if(serviceName.equals("Child_DtmjLfDdzService")) {
                ((Child_DtmjLfDdzService)service).retryBottom(true);


            }else if(serviceName.equals("Child_XlDdzService")) {
                ((Child_XlDdzService)service).requestBottomIfReady(true);
            }else if(serviceName.equals("Child_TrxxylSrDdzService")) {
                ((Child_TrxxylSrDdzService)service).onRoundBegin(true);
            }else if(serviceName.equals("Child_WxBfDdzHyDdzsanrService")) {
                ((Child_WxBfDdzHyDdzsanrService)service).requestBottomIfReady(true);
            }else if(serviceName.equals("Child_WxBfDdzHyDdzsirService")) {
                ((Child_WxBfDdzHyDdzsirService)service).onBottomReady(true);
            }else if(serviceName.equals("Child_WxBfDdzHyDdzsirenService")) {
                ((Child_WxBfDdzHyDdzsirenService)service).onRoundBegin(true);
            }else if(serviceName.equals("Child_XdqpDdzService")) {
                ((Child_XdqpDdzService)service).requestBottomIfReady(true);
            }else if(serviceName.equals("Child_JjgameDdzService")) {
                ((Child_JjgameDdzService)service).setGameStarted(true);
            }else if(serviceName.equals("Child_HlmjDdzService")) {
                ((Child_HlmjDdzService)service).setGameStarted(true);
            }else if(serviceName.equals("Child_HlmjDdzSirService")) {
                ((Child_HlmjDdzSirService)service).prepareTurn(true);
            }else if(serviceName.equals("Child_WlDdzErService")) {
                ((Child_WlDdzErService)service).setGameStarted(true);
            }else if(serviceName.equals("Child_WlDdzWxService")) {
                ((Child_WlDdzWxService)service).setGameStarted(true);
            }else if(serviceName.equals("Child_HlmjDdzSirenService")) {
                ((Child_HlmjDdzSirenService)service).onRoundBegin(true);
            }else if(serviceName.equals("C_Xianyi_DdzSirService")) {
                ((C_Xianyi_DdzSirService)service).prepareTurn(true);
            }else if(serviceName.equals("ChildErDdzService")) {
                ((ChildErDdzService)service).onRoundChanged(true);
            }
        }catch (Exception e) {
            // Any failure is logged and swallowed, so enableService always returns normally.
            e.printStackTrace();
        }
    }
    /**
     * This is the keyed counterpart of dispatchPlayText: each service gets its base's played-cards
     * method. The strip, the substitutions and the Xl
     * Pdk split all happen in this method, so every keyed caller gets them.
     */
    public void dispatchPlayTextWithKey(String key, String text) {
        boolean isErDizhuService = serviceName.equals("ChildLzDdzService")
                || serviceName.equals("ChildSdDdzService")
                || serviceName.equals("ChildPdkErService");

        // Same strip as in dispatchPlayText, for the same three services. It runs before the
        // per-service substitutions further down, but none of those substitutions apply to these
        // three services.
        if (isErDizhuService && (text.contains("3") || text.contains("4") || text.contains("5"))) {
            text = text.replace("3", "").replace("4", "").replace("5", "");
        }
        // This check drops empty text, including text emptied by the strip above. A null text
        // throws here or in the contains calls above.
        if(text.length() > 0) {
            if(serviceName.contains("Ddz") || serviceName.contains("ddz")) {
                if(serviceName.equals("Child_JjDdzService")) {
                    ((Child_JjDdzService)service).onData(key,text);
                }else if(serviceName.equals("ChildHlDdzService")) {
                    ((ChildHlDdzService)service).onPlayedCardsRecognized(key,text);
                }else if(serviceName.equals("ChildLzDdzService")) {
                    ((ChildLzDdzService)service).onPlayedCards(key,text);
                }else if(serviceName.equals("ChildSdDdzService")) {
                    ((ChildSdDdzService)service).onPlayedCardsDetected(key,text);
                }else if(serviceName.equals("ChildErDdzService")) {
                    ((ChildErDdzService)service).onPlayedCardsRecognized(key,text);
                }else if(serviceName.equals("ChildWxhlDdzService")) {
                    ((ChildWxhlDdzService)service).onData(key,text);
                }else if(serviceName.equals("Child_TyDdzService")) {
                    ((Child_TyDdzService)service).onPlayedCardsRecognized(key,text);
                }else if(serviceName.equals("child_QqHlddzService")) {
                    ((child_QqHlddzService)service).onPlayedCardsRecognized(key,text);
                }else if(serviceName.equals("Child_XlDdzService")) {
                    ((Child_XlDdzService)service).onPlayedCardsRecognized(key,text);
                }else if(serviceName.equals("Child_TtDdzService")) {
                    ((Child_TtDdzService)service).onPlayedCardsRecognized(key,text);
                }else if(serviceName.equals("Child_WlDdzService")) {
                    ((Child_WlDdzService)service).onData(key,text);
                }else if(serviceName.equals("Child_SrDdzService")) {
                    // This is an exact-match substitution for Child_SrDdzService only. "ED"
                    // becomes "E", while strings such as "EDD" or "XED" pass through unchanged.
                    // This service takes its played-cards method on the keyed path and its hand
                    // method on the unkeyed one.
                    if (text.equals("ED")) {
                        text = "E";
                    }
                    ((Child_SrDdzService)service).predictCard(key,text);
                }else if(serviceName.equals("Child_WxTtDdzService")) {
                    ((Child_WxTtDdzService)service).onData(key,text);
                }else if(serviceName.equals("Child_TcyDdzService")) {
                    ((Child_TcyDdzService)service).onPlayedCardsRecognized(key,text);
                }else if(serviceName.equals("Child_GgDdzService")) {
                    ((Child_GgDdzService)service).onPlayedCardsRecognized(key,text);
                }else if(serviceName.equals("Child_WxDdzYlService")) {
                    ((Child_WxDdzYlService)service).onData(key,text);
                }else if(serviceName.equals("Child_WxJjDdzService")) {
                    // This is an exact-match substitution for Child_WxJjDdzService only. "E1E"
                    // becomes "EE", and any other text is forwarded unchanged.
                    if (text.equals("E1E")) {
                        text = "EE";
                    }
                    ((Child_WxJjDdzService)service).onPlayedCardsRecognized(key,text);
                }else if(serviceName.equals("Child_XlErDdzService")) {
                    ((Child_XlErDdzService)service).onPlayedCardsRecognized(key,text);
                }else if(serviceName.equals("Child_DtmjDdzService")) {
                    ((Child_DtmjDdzService)service).onPlayedCardsRecognized(key,text);


                }else if (serviceName.equals("Child_DtmjErDdzService")) {
                    ((Child_DtmjErDdzService) service).onPlayedCardsRecognized(key, text);
                }else if (serviceName.equals("Child_XymjDdzService")) {
                    ((Child_XymjDdzService) service).onData(key, text);
                }else if (serviceName.equals("Child_WbhldDdzService")) {
                    ((Child_WbhldDdzService) service).onPlayedCardsRecognized(key, text);
                }else if (serviceName.equals("Child_JxqpDdzService")) {
                    ((Child_JxqpDdzService) service).onPlayedCardsRecognized(key, text);
                }else if (serviceName.equals("Child_JxqpErDdzService")) {
                    ((Child_JxqpErDdzService) service).onPlayedCardsRecognized(key, text);
                }else if (serviceName.equals("Child_DtmjLfDdzService")) {
                    ((Child_DtmjLfDdzService) service).onSideTextFound(key, text);
                }else if (serviceName.equals("Child_TrxxylSrDdzService")) {
                    ((Child_TrxxylSrDdzService) service).predictCard(key, text);
                }else if (serviceName.equals("Child_WxBfDdzHyDdzsirService")) {
                    ((Child_WxBfDdzHyDdzsirService) service).sendPlayedCards(key, text);
                }else if (serviceName.equals("Child_WxBfDdzHyDdzsanrService")) {
                    ((Child_WxBfDdzHyDdzsanrService) service).onPlayedCardsRecognized(key, text);
                }else if(serviceName.equals("Child_WxBfDdzHyDdzsirenService")) {
                    ((Child_WxBfDdzHyDdzsirenService)service).predictCard(key,text);
                }else if(serviceName.equals("Child_XdqpDdzService")) {
                    ((Child_XdqpDdzService)service).onPlayedCardsRecognized(key,text);
                }else if(serviceName.equals("Child_JjgameDdzService")) {
                    ((Child_JjgameDdzService)service).onData(key,text);
                }else if(serviceName.equals("Child_HlmjDdzService")) {
                    ((Child_HlmjDdzService)service).onData(key,text);
                }else if(serviceName.equals("Child_HlmjDdzSirService")) {
                    ((Child_HlmjDdzSirService)service).onData(key,text);
                }else if(serviceName.equals("Child_WlDdzErService")) {
                    ((Child_WlDdzErService)service).onData(key,text);
                }else if(serviceName.equals("Child_WlDdzWxService")) {
                    ((Child_WlDdzWxService)service).onData(key,text);
                }else if(serviceName.equals("Child_HlmjDdzSirenService")) {
                    ((Child_HlmjDdzSirenService)service).predictCard(key,text);
                }else if(serviceName.equals("C_Xianyi_DdzSirService")) {
                    ((C_Xianyi_DdzSirService)service).onData(key,text);
                }
            }else if(serviceName.contains("Pdk")) {
                if(serviceName.equals("ChildPdkService")) {
                    ((ChildPdkService)service).handleOutCard(key,text);
                }else if(serviceName.equals("ChildPdkErService")) {
                    ((ChildPdkErService)service).onPlayedCardsDetected(key,text);
                }else if(serviceName.equals("Child_DlPdkService")) {
                    ((Child_DlPdkService)service).handleOutCard(key,text);
                }else if(serviceName.equals("Child_HnPdkService")) {
                    ((Child_HnPdkService)service).handleOutCard(key,text);
                }else if(serviceName.equals("Child_WlPdkService")) {
                    ((Child_WlPdkService)service).handleOutCard(key,text);
                }else if(serviceName.equals("Child_XlPdkService")) {
                    // four-card hands matching the rule go through the separate Xl Pdk entry
                    if(text.length()==4&& CardRules.isSpecialHand(text)){
                        // The length test runs first, so CardRules.isSpecialHand only ever sees
                        // four-character strings here. A matching hand goes to handleBomb
                        // instead of handleOutCard and is never sent to both.
                        dispatchXlPdkText(key,text);
                    }else {
                        ((Child_XlPdkService) service).handleOutCard(key, text);
                    }
                }else if(serviceName.equals("Child_TcyPdkService")) {
                    ((Child_TcyPdkService)service).handleOutCard(key,text);
                }else if(serviceName.equals("Child_GgPdkService")) {
                    ((Child_GgPdkService)service).handleOutCard(key,text);
                }else if(serviceName.equals("Child_DtmjPdkService")) {
                    ((Child_DtmjPdkService)service).handleOutCard(key,text);
                }else if(serviceName.equals("Child_JxqpPdkService")) {
                    ((Child_JxqpPdkService)service).handleOutCard(key,text);
                }else if(serviceName.equals("Child_QsPdkWxService")) {
                    ((Child_QsPdkWxService)service).onResult(key,text);
                }else if(serviceName.equals("Child_QsPdkErWxService")) {
                    ((Child_QsPdkErWxService)service).onResult(key,text);
                }else if(serviceName.equals("Child_WlPdkErService")) {
                    ((Child_WlPdkErService)service).onData(key,text);
                }
            }else {
                if(serviceName.equals("Child_NbMkService")) {
                    ((Child_NbMkService)service).onPlayedCards(key,text);
                }else if(serviceName.equals("Child_FhMkService")) {
                    ((Child_FhMkService)service).onData(key,text);
                }else if(serviceName.equals("Child_SkService")) {
                    ((Child_SkService)service).onOutCards(key,text);
                }else if(serviceName.equals("Child_WzcySkService")) {
                    ((Child_WzcySkService)service).onData(key,text);
                }else if(serviceName.equals("Child_HggameSkService")) {
                    ((Child_HggameSkService)service).onData(key,text);
                }else if(serviceName.equals("Child_HggameMkService")) {
                    ((Child_HggameMkService)service).onData(key,text);
                }else if(serviceName.equals("Child_JxqpPysrService")) {
                    ((Child_JxqpPysrService)service).recordTableCard(key,text);
                }else if(serviceName.equals("Child_JxqpHsSdService")) {
                    ((Child_JxqpHsSdService)service).onData(key,text);
                }else if(serviceName.equals("Child_WzcyHkService")) {
                    ((Child_WzcyHkService)service).recordTableCard(key,text);
                }else if(serviceName.equals("Child_JxqpPyErService")) {
                    ((Child_JxqpPyErService)service).handlePlayedCards(key,text);
                }else if(serviceName.equals("Child_WlPysrService")) {
                    ((Child_WlPysrService)service).handlePlayedCards(key,text);
                }else if(serviceName.equals("Child_WlPyErService")) {
                    ((Child_WlPyErService)service).handlePlayedCards(key,text);
                }else if(serviceName.equals("Child_WlZlmzService")) {
                    ((Child_WlZlmzService)service).onResult(key,text);
                }else if(serviceName.equals("Child_HggameSkA1Service")) {
                    ((Child_HggameSkA1Service)service).onData(key,text);
                }else if(serviceName.equals("Child_Wl2_PyErService")) {
                    ((Child_Wl2_PyErService)service).handlePlayedCards(key,text);
                }
            }
        }
    }
    /**
     * Only Child_XlDdzService is queried here. Exceptions from that call are printed and
     * swallowed.
     */
    public int getStatusCode() {
        int status = 0;
        try {
            if(serviceName.equals("Child_XlDdzService")) {
                status = ((Child_XlDdzService)service).getHandLength();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }
    /**
     * This shares dispatchPlayTextWithKey's exact behaviour, including the 3/4/5 strip, the "ED"
     * and "E1E" substitutions and the Xl Pdk split.
     */
    public void forwardPlayText(String key, String text) {
        dispatchPlayTextWithKey(key, text);
    }
    /**
     * Only five Ddz services react here, and each receives just the key, through its base's bomb
     * method (onJokerBomb, onBombDetected or reportKingBomb).
     */
    public void dispatchDealText(String key, String text) {
        if(serviceName.equals("Child_JjDdzService")) {
            ((Child_JjDdzService)service).onJokerBomb(key);
        }else if(serviceName.equals("ChildHlDdzService")) {
            ((ChildHlDdzService)service).onBombDetected(key);
        }else if(serviceName.equals("ChildSdDdzService")) {
            ((ChildSdDdzService)service).onBombDetected(key);
        }else if(serviceName.equals("ChildLzDdzService")) {
            ((ChildLzDdzService)service).reportKingBomb(key);
        }else if(serviceName.equals("Child_JjgameDdzService")) {
            ((Child_JjgameDdzService)service).onJokerBomb(key);
        }
    }
    /**
     * This is false for every service except Child_TrxxylSrDdzService, whose answer would come from
     * its own flag.
     */
    public boolean hasExtraFlag() {
        boolean flag = false;
        if(serviceName.equals("Child_TrxxylSrDdzService")) {
            flag = ((Child_TrxxylSrDdzService)service).canContinue();
        }
        return flag;
    }
    /**
     * This forwards only when bound to Child_XlPdkService and does nothing otherwise. Called
     * directly, it skips the four-character special-hand check that dispatchPlayTextWithKey
     * applies before calling it.
     */
    public void dispatchXlPdkText(String key, String text) {
        if(serviceName.equals("Child_XlPdkService")) {
            ((Child_XlPdkService)service).handleBomb(key,text);
        }
    }
}
