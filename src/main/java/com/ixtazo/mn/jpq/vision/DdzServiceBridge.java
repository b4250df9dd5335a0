/*
 * Forwards recognition events to the hosting Android service when that service's simple name is
 * BaseDdzJdService. The constructor records the simple name of the context. Each method checks
 * that name before casting the stored Service and calling it. For any other service, the calls do
 * nothing or return false.
 */
package com.ixtazo.mn.jpq.vision;

import android.app.Service;
import android.content.Context;

import com.ixtazo.mn.jpq.servce.BaseDdzJdService;
import com.ixtazo.cardscan.service.ServiceStopper2;

public class DdzServiceBridge {
	private Service service;
    private Context context;
    private String serviceName = "";
	private String lastCommand = "";
	private String lastArgument = "";
	private String lastStatus = "";


	public DdzServiceBridge(Context context, Service serv) {
		serviceName = ServiceStopper2.getContextSimpleName(context);
		service = serv;
		this.context = context;
    }


    /**
     * Empty output is dropped; otherwise extras and the output both go to onOutputCards.
     */
    public void dispatchMessage(String extras, String strOutput) {
        if (strOutput.length() > 0 && (serviceName.contains("Ddz")
                || serviceName.contains("ddz"))) {
            if (serviceName.equals("BaseDdzJdService")) {
                ((BaseDdzJdService) service).onOutputCards(extras, strOutput);
            }
        }
    }

    /**
     * Returns false for every service name other than BaseDdzJdService, including names containing
     * Pdk.
     */
    public boolean isServiceReady() {
        boolean isReady = false;
        if (serviceName.contains("Ddz")
                || serviceName.contains("ddz")) {
            if (serviceName.equals("BaseDdzJdService")) {
                return ((BaseDdzJdService) service).isServiceReady();
            }
        } else if (serviceName.contains("Pdk")) {
        }
        return isReady;
            }

    public void forwardMessage(String extras, String strOutput) {
        dispatchMessage(extras, strOutput);
            }

    /**
     * Returns the service's own running flag, or false when the service is not a BaseDdzJdService.
     */
    public boolean isRunning() {
        boolean isReady = false;
        if (serviceName.equals("BaseDdzJdService")) {
            return ((BaseDdzJdService) service).isRunning();
        }
        return isReady;
        }

    public void enableRecognition() {
        if (serviceName.equals("BaseDdzJdService")) {
            ((BaseDdzJdService) service).onOcrComplete(true);
        }
    }

    /**
     * Only extras reaches the service, as the argument of onRocketBomb; message is not passed on.
     */
    public void sendText(String extras, String message) {
        if (serviceName.equals("BaseDdzJdService")) {
            ((BaseDdzJdService) service).onRocketBomb(extras);
        }
    }

    /**
     * Forwards non-empty card data to onCardsRecognized; extras does not reach the service.
     */
    public void sendResult(String extras, String cardData) {
        if (cardData.length() > 0 && (serviceName.contains("Ddz")
                || serviceName.contains("ddz"))) {
            if (serviceName.equals("BaseDdzJdService")) {
                ((BaseDdzJdService) service).onCardsRecognized(cardData);
            }
        }
    }
}
