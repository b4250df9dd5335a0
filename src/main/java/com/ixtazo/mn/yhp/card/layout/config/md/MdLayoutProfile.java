package com.ixtazo.mn.yhp.card.layout.config.md;

import com.ixtazo.card.layout2.CardLayoutProfile;

/**
 * A CardLayoutMd's values under CardLayoutProfile's names, in the order CardBeanMd takes them
 * (upper, lower, side and inner areas as the first to fourth regions), so that the croppers that
 * take a CardLayoutProfile read the layout.
 */
public class MdLayoutProfile extends CardLayoutProfile {

    public MdLayoutProfile(CardLayoutMd md) {
        super(md.frameArea[0], md.frameArea[1], md.serviceName);
        this.aspectRatio = md.aspectRatio;
        this.scaleY = md.scale;
        this.cardWidth = md.cardWidth;
        this.cardHeight = md.cardHeight;
        this.unitSize = md.padding;
        this.cornerArea = md.upperArea;
        this.topArea = md.lowerArea;
        this.bottomArea = md.sideArea;
        this.sideArea = md.innerArea;
        this.bmpInfo = md.frameArea;
        this.playerInfo = md.playerInfo;
        this.cardInfo = md.cardInfo;
        this.outArrHsv = md.outArrHsv;
        this.spArea = md.spArea;
        this.popArea = md.popArea;
        this.dpArea = md.dpArea;
        this.outArea = md.outArea;
        this.twoOutArea = md.twoOutArea;
    }
}
