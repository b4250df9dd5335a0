package com.ixtazo.mn.yhp.card.layout.config.gd;

import com.ixtazo.mn.yhp.card.layout.config.md.CardLayoutMd;

/**
 * A CardLayoutConfig's values under CardLayoutMd's names (the two have the same fields), so that
 * the hand reader that takes a CardLayoutMd (crop.SpReadTask) reads the layout.
 */
public class GdLayoutMd extends CardLayoutMd {

    public GdLayoutMd(CardLayoutConfig c) {
        super(c.frameArea[0], c.frameArea[1], c.serviceName);
        this.scale = c.scale;
        this.cardWidth = c.cardWidth;
        this.cardHeight = c.cardHeight;
        this.padding = c.padding;
        this.upperArea = c.upperArea;
        this.lowerArea = c.lowerArea;
        this.sideArea = c.sideArea;
        this.innerArea = c.innerArea;
        this.frameArea = c.frameArea;
        this.playerInfo = c.playerInfo;
        this.cardInfo = c.cardInfo;
        this.outArrHsv = c.outArrHsv;
        this.spArea = c.spArea;
        this.popArea = c.popArea;
        this.dpArea = c.dpArea;
        this.aspectRatio = c.aspectRatio;
        this.outArea = c.outArea;
        this.twoOutArea = c.twoOutArea;
    }
}
