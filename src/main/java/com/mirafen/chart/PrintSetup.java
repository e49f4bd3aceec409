package com.mirafen.chart;

/**
 * How a chart sheet is printed: margins (inches), centring, the paper, scale and orientation of
 * the SETUP record and the print size of the chart.
 */
public class PrintSetup
{
	public double leftMargin = 0.75;
	public double rightMargin = 0.75;
	public double topMargin = 1.0;
	public double bottomMargin = 1.0;
	public double headerMargin = 0.5;
	public double footerMargin = 0.5;
	public boolean horizontalCenter;
	public boolean verticalCenter;

	/** 1 the sheet's size, 2 fit to the page keeping the proportions, 3 the whole page */
	public short printSize = 3;

	public short paperSize = 9;
	public short scale = 100;
	public int fitWidth = 1;
	public int fitHeight = 1;
	public int firstPageNumber = 1;
	/** page numbers start by themselves (not at firstPageNumber) */
	public boolean autoPageStart = true;
	public boolean landscape = true;
	public boolean leftToRight;
	public boolean blackAndWhite;
	/** true when the paper, scale, orientation and resolution are not set */
	public boolean noPrinterSettings = true;
	public short horizontalResolution = 600;
	public short verticalResolution = 600;
	public int copies = 1;
}
