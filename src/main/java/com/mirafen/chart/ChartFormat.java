package com.mirafen.chart;

import com.mirafen.CellException;

public class ChartFormat extends K.J_2 {

  /**No data labels.*/
  public final static short eDataLabelNone=0;

  /**The values will be displayed.*/
  public final static short eDataLabelValue=1;

  /**The percentages will be displayed.*/
  public final static short eDataLabelPercent=2;

  /**The name of the categories will be displayed.*/
  public final static short eDataLabelCategory=3;

  /**The name of the categories, and the percentages will be displayed.*/
  public final static short eDataLabelCategoryAndPercent=4;

  /**The sizes of the bubble diagram elements will be shown.*/
  public final static short eDataLabelBubbleSize=5;


  /**The legend will be displayed at the bottom of the chart*/
  public final static short eLegendPlacementBottom = 0;
  /**The legend will be displayed at the corner of the chart*/
  public final static short eLegendPlacementCorner = 1;
  /**The legend will be displayed at the top of the chart*/
  public final static short eLegendPlacementTop = 2;
  /**The legend will be displayed at the right of the chart*/
  public final static short eLegendPlacementRight = 3;
  /**The legend will be displayed at the left of the chart*/
  public final static short eLegendPlacementLeft = 4;


  int valueFormat;

  int markerBGIndex,markerFGIndex,markerSize,markerBGColor,markerFGColor;

  short dataLabelsPosition,dataLabelsType,
  	verticalAlignment,horizontalAlignment,
  	markerStyle;


  boolean markerAuto,linkCurrentDataSource;

  //Set when the marker color has to be converted back to an index
  boolean markerBGFromColor,markerFGFromColor;

  //Flags
  boolean dataLabelsPositionDefined,
  	dataLabelsTypeDefined,
  	linkSourceDefined,
  	markerAutoDefined,
  	markerFGIndexDefined,
  	markerBGIndexDefined,
  	markerSizeDefined,
  	markerStyleDefined,
  	verticalAlignmentDefined,
  	horizontalAlignmentDefined,
  	dataLabelsDefined,
  	markerDefined,
  	alignmentDefined;

  ChartBeanSettings settings;

  A.D_2 fontInfo;


  public ChartFormat(ChartBeanSettings settings) {
    this.settings=settings;
    fontInfo=new A.D_2();
    init();
  }

  final void readFrom(A.C_2 reader) {
    eI=reader.B();
    aI=(short)reader.Z();
    nI=reader.I();
    kI=reader.C();
  }


  public final int color2Index(int color, int allowDefault) {
    // -1 stands for no color and passes through unchanged in both directions.
    if (color == -1) {
      return -1;
    }
    else {
      return super.color2Index(color, allowDefault);
    }
  }

  /**
   * A -1 font index or color falls back to the defaults held by settings.
   */
  final void load(int defaultFontIndex, int defaultColor) {

    GI = (defaultColor != -1) ? defaultColor : settings.I.G();
    A.D_2 fontDetails = settings.B().getFont(defaultFontIndex != -1 ? defaultFontIndex : settings.I.H());
    LI = fontDetails.S;
    RI = fontDetails.A;
    SI = fontDetails.Z;
    HI = fontDetails.C;
    WI = fontDetails.J;
    UI = fontDetails.F;
    NI = fontDetails.B;
    PI = fontDetails.D;
  }

  final void writeTo(A.C_2 writer) {
    // Nothing is written unless qI is set; each field is then written only if its own flag is set.
    if (qI) {

      if (lI) {
        writer.Z(aI);
      }

      if (mI) {
        writer.I(nI);
      }

      if (hI) {
        writer.C(kI);
      }

      if (gI) {
        writer.I(eI);
      }
    }
  }

  /**
   * With oI clear the given index is returned unchanged, even -1. Otherwise the default font is
   * copied and only the flagged attributes are replaced, before an index is taken from the font
   * table.
   */
  final int resolveFontIndex(int defaultFontIndex) {

    if (oI) {
      I_2 fonts = settings.B();

      // fontInfo is reused and overwritten on every call.
      fontInfo.copy(fonts.getFont(defaultFontIndex != -1 ? defaultFontIndex : settings.I.H()));

      if (MI) {
        fontInfo.S = LI;
      }

      if (TI) {
        fontInfo.A = RI;
      }

      if (AI) {
        fontInfo.Z = SI;
      }

      if (KI) {
        fontInfo.C = HI;
      }

      if (XI) {
        fontInfo.J = WI;
      }

      if (VI) {
        fontInfo.F = UI;
      }

      if (OI) {
        fontInfo.B = NI;
      }

      if (QI) {
        fontInfo.D = PI;
      }

      return fonts.makeFontIndex(fontInfo);
    }
    else {
      return defaultFontIndex;
    }
  }

  /**
   * Only marker values whose own flag is set are copied, and only when markerDefined is set.
   */
  final void storeTo(VI format) {

    if (markerDefined) {
      if (markerBGIndexDefined) {
        format.Z = markerBGIndex;
      }

      if (markerFGIndexDefined) {
        format.C = markerFGIndex;
      }

      if (markerSizeDefined) {
        format.B = markerSize;
      }

      if (markerStyleDefined) {
        format.D = markerStyle;
      }

      if (markerAutoDefined) {
        format.I = markerAuto;
      }
    }
  }

  final void writeTo(A.G_2 writer) {
    // Same pattern as the other writeTo: dI gates everything, then each field has its own flag.
    if (dI) {

      if (cI) {
        writer.Z(jI);
      }

      if (zI) {
        writer.I(fI);
      }

      if (bI) {
        writer.C(sI);
      }

      if (iI) {
        writer.I(YI);
      }
    }
  }

  /**
   * Get the position of the data labels.
   * @return short the position of the data labels.
   **/
  public final short getDataLablesPosition() {
    return dataLabelsPosition;
  }

  /**
   * Get the type of the data labels.
   * @return short the type of data labels.
   **/
  public final short getDataLablesType() {
    return dataLabelsType;
  }

  /**
   * Get the group being used with this format.
   * @return The current group.
   **/
  public final K.E_2 getGroup() {
    return settings.t();
  }

  /**
   * Get the horizontal alignment
   * @return short horizontal alignment
   * @see ChartFormat#setHorizontalAlignment
   **/
  public final short getHorizontalAlignment() {
    return horizontalAlignment;
  }

  /**
   * Get the BG color index of the marker.
   * @return The BG color index.
   **/
  public final int getMarkerBGIndex() {
    return markerBGIndex;
  }

  /**
   * Get the FG color index of the marker.
   * @return The FG color index.
   **/
  public final int getMarkerFGIndex() {
    return markerFGIndex;
  }

  /**
   * Get the marker size.
   * @return int the size of the marker.
   **/
  public final int getMarkerSize() {
    return markerSize;
  }
  /**
   * Get the marker style
   * @return short - the marker style
   * @see ChartFormat#setMarkerStyle
   **/
  public final short getMarkerStyle() {
    return markerStyle;
  }
  /**
   * Obtain the palette.
   * @return the current palette.
   **/
  public final A.S_2 getPalette() {
    return settings.A();
  }
  /**
   * Get the vertical alignment
   * @return short vertical alignment
   * @see ChartFormat#setVerticalAlignment
   **/
  public final short getVerticalAlignment() {
    return verticalAlignment;
  }

  public final int index2Color(int index) {
    if (index == -1) {
      return -1;
    }
    else {
      return super.index2Color(index);
    }
  }

  /**
   * The marker colors are derived from the indexes here; an index of -1 gives the color -1.
   */
  public final void indexes2Values() {
    rI = settings.B().getValueFormat(valueFormat);
    super.indexes2Values();

    markerBGColor = index2Color(markerBGIndex);
    markerFGColor = index2Color(markerFGIndex);
  }

  /**
   * Only the group flags are cleared here; the per-field flags keep their values.
   */
  public final void init() {
    super.init();

    //Flags
    dataLabelsDefined=false;
    markerDefined=false;
    alignmentDefined=false;
  }

  /**
   * Whether the marker is automatic.
   * @return boolean
   **/
  public final boolean isMarkerAuto() {
    return markerAuto;
  }

  /**
   * Tags 50 to 59 belong to this class; any other tag goes to the superclass.
   */
  public final boolean isUndefined(short metaTag) throws CellException
  {
    switch (metaTag)
    {
      case 50:
        return (!horizontalAlignmentDefined);

      case 51:
        return (!verticalAlignmentDefined);

      case 52:
        return (!dataLabelsTypeDefined);

      case 53:
        return (!dataLabelsPositionDefined);

      case 54:
        return (!markerStyleDefined);

      case 55:
        return (!markerFGIndexDefined);

      case 56:
        return (!markerBGIndexDefined);

      case 57:
        return (!markerSizeDefined);

      case 58:
        return (!markerAutoDefined);

      case 59:
        return (!linkSourceDefined);

      default:
        return super.isUndefined(metaTag);
    }
  }

  /**
   * Get the linkage state of the current format.
   * @return boolean if the current format is linked to a data source.
   **/
  public final boolean isLinkCurrentDataSource() {
    return linkCurrentDataSource;
  }

  final void loadFrom(VI format) {
    markerAuto = format.I;
    markerBGIndex = format.Z;
    markerFGIndex = format.C;
    markerSize = format.B;
    markerStyle = format.D;
  }

  final void readFrom(A.G_2 reader) {
    YI = reader.B();
    jI = reader.Z();
    fI = reader.I();
    sI = reader.C();
  }

  /**
   * The group flags dataLabelsDefined, markerDefined and alignmentDefined are not touched;
   * useAllFormats sets them.
   */
  public final void setAllDefined(boolean yes) {

    super.setAllDefined(yes);

  	dataLabelsPositionDefined = yes;
  	dataLabelsTypeDefined = yes;
  	linkSourceDefined = yes;
  	markerAutoDefined = yes;
  	markerFGIndexDefined = yes;
  	markerBGIndexDefined = yes;
  	markerSizeDefined = yes;
  	markerStyleDefined = yes;
  	verticalAlignmentDefined = yes;
    horizontalAlignmentDefined= yes;
  }

  /**
   *Set the position of the data labels.
   * @param position The position of the data labels
   * @exception CellException
   **/
  public final void setDataLablesPosition(short position) throws CellException {
    // Valid positions are 0 to 9. Out of range throws error 2 and leaves the field unchanged.
    if (position < 0 || position > 9) {
      throw new CellException((short) 2);
    }
    else {
      dataLabelsPosition = position;
      dataLabelsDefined = true;
      dataLabelsPositionDefined = true;
    }
  }

  /**
   *Set the type of the data labels.
   * @param type The type of the data labels
   * @exception CellException
   **/
  public final void setDataLablesType(short type) throws CellException {
    // Range 0 to 5 covers eDataLabelNone to eDataLabelBubbleSize.
    if (type < 0 || type > 5) {
      throw new CellException((short) 2);
    }
    else {
      dataLabelsType = type;
      dataLabelsDefined = true;
      dataLabelsTypeDefined = true;
    }
  }

  /**
 * Set the horizontal alignment
 * @param align horizontal alignment
 * @see ChartFormat#getHorizontalAlignment
 **/
  public final void setHorizontalAlignment(short align) throws CellException {
    // Alignment values run from 1 to 4, with no 0.
    if (align < 1 || align > 4) {
      throw new CellException((short) 2);
    }
    else {
      horizontalAlignment = align;
      alignmentDefined = true;
      horizontalAlignmentDefined = true;
    }
  }

  /**
   * Set whether the marker is automatic.
   * @param state - is marker auto
   **/
  public final void setMarkerAuto(boolean state) {
    markerAuto=state;
    markerDefined = true;
    markerAutoDefined = true;
  }

  /**
   * Set the BG color index of the marker.
   * @param color The BG color index
   **/
  public final void setMarkerBGIndex(int color) {
    // Clearing markerBGFromColor keeps values2Indexes from replacing this index with one derived
    // from the color.
    markerBGIndex = color;
    markerBGFromColor = false;
    markerDefined = true;
    markerBGIndexDefined = true;
  }

  /**
   * Set the FG color index of the marker.
   * @param color The FG color index
   **/
  public final void setMarkerFGIndex(int color) {
    markerFGIndex = color;
    markerFGFromColor = false;
    markerDefined = true;
    markerFGIndexDefined = true;
  }

  /**
   * Set the marker size. The range for this is 40 to 1440.
   * @param size the size of the marker
   **/
  public final void setMarkerSize(int size) throws CellException {
    // The range is inclusive, so 40 and 1440 are accepted.
    if (size < 40 || size > 1440) {
      throw new CellException((short) 2);
    }
    else {
      markerSize = size;
      markerDefined = true;
      markerSizeDefined = true;
    }
  }

  /**
   * Set the marker style
   * @param style the marker style
   * @see ChartFormat#getMarkerStyle
   **/
  public final void setMarkerStyle(short style) throws CellException {
    // Valid styles are 0 to 10.
    if (style < 0 || style > 10) {
      throw new CellException((short) 2);
    }
    else {
      markerStyle = style;
      markerDefined = true;
      markerStyleDefined = true;
    }
  }

  /**
   * Only per-field flags change here, never the group flags, so isChanged is unaffected.
   */
  public final void setUndefined(short metaTag, boolean isUndefined) throws
      CellException {

    boolean defined = !isUndefined;

    switch (metaTag) {
      case 50:
        horizontalAlignmentDefined = defined;
        return;

      case 51:
        verticalAlignmentDefined = defined;
        return;

      case 52:
        dataLabelsTypeDefined = defined;
        return;

      case 53:
        dataLabelsPositionDefined = defined;
        return;

      case 54:
        markerStyleDefined = defined;
        return;

      case 55:
        markerFGIndexDefined = defined;
        return;

      case 56:
        markerBGIndexDefined = defined;
        return;

      case 57:
        markerSizeDefined = defined;
        return;

      case 58:
        markerAutoDefined = defined;
        return;

      case 59:
        linkSourceDefined = defined;
        return;

      default: {
        super.setUndefined(metaTag, isUndefined);
      }

    }
  }


  /**
   * Set the linkage state of the current format.
   * @param set if the current format is linked to a data source.
   **/
  public final void setLinkCurrentDataSource(boolean set) {
    linkCurrentDataSource=set;
    // Setting pI makes isChanged report true.
    pI = true;
    linkSourceDefined= true;
  }

  /**
   * Set the vertical alignment
   * @param align vertical alignment
   * @see ChartFormat#getVerticalAlignment
   **/
  public final void setVerticalAlignment(short align) throws CellException {
    if (align < 1 || align > 4) {
      throw new CellException((short) 2);
    }
    else {
      verticalAlignment = align;
      alignmentDefined = true;
      verticalAlignmentDefined = true;
    }
  }

  public final void useAllFormats() {

     super.useAllFormats();

  	 dataLabelsDefined = true;
  	 markerDefined = true;
  	 alignmentDefined = true;
  }

  /**
   * Data label, marker and alignment settings or the link flag count.
   */
  final boolean isChanged() {
    return (dataLabelsDefined || markerDefined || alignmentDefined || pI);
  }

  /**
   * Unlike setLinkCurrentDataSource, this sets neither linkSourceDefined nor pI.
   */
  final void setValueFormat(int valueFormatIndex, boolean linkSource) {
    valueFormat = valueFormatIndex;
    linkCurrentDataSource=linkSource;
  }

  public final void values2Indexes() throws CellException {
    // When tI is clear the value format index falls back to 0.
    valueFormat = tI ? settings.B().makeValueFormatIndex(rI) : 0;
    super.values2Indexes();

    if (markerBGFromColor) {
      // The background marker converts with allowDefault 1 and the foreground with 0.
      markerBGIndex = color2Index(markerBGColor, 1);
    }

    if (markerFGFromColor) {
      markerFGIndex = color2Index(markerFGColor, 0);
    }

  }

}
