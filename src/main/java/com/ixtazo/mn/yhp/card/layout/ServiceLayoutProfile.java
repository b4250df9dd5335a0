package com.ixtazo.mn.yhp.card.layout;

import com.ixtazo.mn.yhp.card.profile.ServiceProfile;

/**
 * A ServiceLayout's values under ServiceProfile's names, as CardBean.setServiceLayout and the
 * profile CardBean read them, so that the readers that take a ServiceProfile read the layout.
 */
public class ServiceLayoutProfile extends ServiceProfile {

    public ServiceLayoutProfile(ServiceLayout l) {
        super(l.scaleFactors[0], l.scaleFactors[1], l.serviceName);
        this.aspectScale = l.aspectScale;
        this.cardHeight = l.cardHeight;
        this.cardWidth = l.cardWidth;
        this.cardMargin = l.cardMarginA;
        this.layoutA = l.cardMarginB;
        this.layoutB = l.cardMarginC;
        this.layoutC = l.scaleFactorsLive;
        this.layoutD = l.scaleBuffer;
        this.scaleFactors = l.scaleFactors;
        this.playerInfo = l.playerInfo;
        this.cardInfo = l.cardInfo;
        this.outArrHsv = l.outArrHsv;
        this.spArea = l.spArea;
        this.popArea = l.popArea;
        this.dpArea = l.dpArea;
        this.outArea = l.outArea;
        this.twoOutArea = l.twoOutArea;
        this.screenRatio = l.screenRatio;
    }
}
