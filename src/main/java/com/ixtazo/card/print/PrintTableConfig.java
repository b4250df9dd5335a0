package com.ixtazo.card.print;

import com.ixtazo.card.layout.TableLayoutConfig;

/**
 * A CardPrintProfile's values under TableLayoutConfig's names, so that the readers that take a
 * TableLayoutConfig (SpFrameProcessor, ImageCropThread) read the print layout. The regions go as
 * CardLayoutProfile's readers take them: cornerArea left, topArea right, bottomArea pop.
 */
public class PrintTableConfig extends TableLayoutConfig {

	public PrintTableConfig(CardPrintProfile p) {
		super(p.screenWidth, p.screenHeight, p.serviceName);
		this.aspectRatio = p.aspectRatio;
		this.scaleFactor = p.scaleRatio;
		this.unitSize = p.cardWidth;
		this.unitHeight = p.cardHeight;
		this.unitMargin = p.margin;
		this.startOffsets = p.cornerArea;
		this.midOffsets = p.topArea;
		this.endOffsets = p.bottomArea;
		this.tailOffsets = p.sideArea;
		this.screenScales = p.bmpInfo;
		this.playerCounts = p.playerInfo;
		this.areaBounds = p.cardInfo;
		this.rangeConfig = p.outArrHsv;
		this.screenRange = p.spArea;
		this.extraRange = p.popArea;
		this.spacingValues = p.dpArea;
		this.sizeValues = p.outArea;
		this.boundValues = p.twoOutArea;
	}
}
