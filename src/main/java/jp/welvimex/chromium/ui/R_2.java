package jp.welvimex.chromium.ui;

/**
 * Holds the resource ids for this package. Every field is a compile-time constant, so Java copies
 * its value into each class that reads it. Code that uses these ids must be recompiled after any
 * value changes here.
 */
public final class R_2 {

  /**
   * Only static constants live here, so the constructor is private to stop instances being made.
   */
  private R_2() {}

  /**
   * Attribute ids all share the 0x7f04 prefix. The top byte is the package id, the next byte is
   * the resource type, and the low 16 bits are the entry.
   */
  public static final class attr {

    /**
     * Worked example: 2130968678 is 0x7f040066, so package 0x7f, type 0x04, entry 0x0066. The same
     * value appears as the first entry of the DualControlLayout array in styleable.
     */
    public static final int buttonAlignment = 2130968678;
    /**
     * 2130968684 is 0x7f04006c. It must stay equal to the first ButtonCompat styleable entry,
     * because ButtonCompat_buttonColor reads offset 0 of that array.
     */
    public static final int buttonColor = 2130968684;
    public static final int buttonRaised = 2130968689;
    /**
     * The four corner radius ids run 0x7f0400f1 to 0x7f0400f4. Their order matches the
     * RoundedCornerImageView offsets 0 to 3, so renumbering one means checking that array and its
     * offsets together.
     */
    public static final int cornerRadiusBottomEnd = 2130968817;
    public static final int cornerRadiusBottomStart = 2130968818;
    public static final int cornerRadiusTopEnd = 2130968819;
    public static final int cornerRadiusTopStart = 2130968820;
    /**
     * 2130969011 is 0x7f0401b3, the only entry of the AsyncViewStub array.
     */
    public static final int layout = 2130969011;
    public static final int leading = 2130969083;
    /**
     * 2130969213 is 0x7f04027d, which sits at offset 1 of DualControlLayout. That places it
     * between buttonAlignment and secondaryButtonText in ascending id order.
     */
    public static final int primaryButtonText = 2130969213;
    public static final int secondaryButtonText = 2130969270;
    public static final int stackedMargin = 2130969311;

    private attr() {
    }
  }

  /**
   * Color ids use the type byte 0x06. For example, 2131099696 is 0x7f060030.
   */
  public static final class color {

    public static final int black_alpha_38 = 2131099696;
    public static final int black_body_color_list = 2131099697;
    public static final int black_title_color_list = 2131099698;
    public static final int blue_when_enabled = 2131099699;
    public static final int default_icon_color = 2131099833;
    public static final int default_icon_color_blue = 2131099834;
    public static final int default_text_color = 2131099835;
    public static final int default_text_color_link = 2131099836;
    public static final int default_text_color_secondary = 2131099837;
    public static final int disabled_text_color = 2131099857;
    public static final int dropdown_dark_divider_color = 2131099859;
    public static final int dropdown_divider_color = 2131099860;
    public static final int modern_blue_300 = 2131099898;
    public static final int modern_blue_600 = 2131099899;
    public static final int modern_grey_100 = 2131099900;
    public static final int modern_grey_200 = 2131099901;
    public static final int modern_grey_300 = 2131099902;
    public static final int modern_grey_400 = 2131099903;
    public static final int modern_grey_50 = 2131099904;
    public static final int modern_grey_500 = 2131099905;
    public static final int modern_grey_600 = 2131099906;
    public static final int modern_grey_700 = 2131099907;
    public static final int modern_grey_800 = 2131099908;
    public static final int modern_grey_900 = 2131099909;

    private color() {
    }
  }

  /**
   * Dimension ids use the type byte 0x07. The fields are not in numeric order:
   * dropdown_icon_margin has a smaller id than the entries above it.
   */
  public static final class dimen {

    public static final int button_compat_corner_radius = 2131165406;
    public static final int config_min_scaling_span = 2131165444;
    public static final int dropdown_item_divider_height = 2131165520;
    public static final int dropdown_item_height = 2131165521;
    public static final int dropdown_item_label_margin = 2131165522;
    public static final int dropdown_icon_margin = 2131165519;
    public static final int headline_size_large = 2131165567;
    public static final int headline_size_medium = 2131165568;
    public static final int text_size_large = 2131165747;
    public static final int text_size_medium = 2131165748;
    public static final int text_size_small = 2131165749;

    private dimen() {
    }
  }

  /**
   * Drawable ids use the type byte 0x08.
   */
  public static final class drawable {

    public static final int button_borderless_compat = 2131231068;
    public static final int button_compat = 2131231069;
    public static final int button_compat_shape = 2131231070;
    public static final int dropdown_label_color = 2131231165;
    public static final int dropdown_popup_background = 2131231166;
    public static final int dropdown_popup_background_down = 2131231167;
    public static final int dropdown_popup_background_up = 2131231168;

    private drawable() {
    }
  }

  /**
   * View ids use the type byte 0x09. These are the values looked up with findViewById for the
   * dropdown row.
   */
  public static final class id {

    public static final int apart = 2131296699;
    public static final int dropdown_label = 2131297226;
    public static final int dropdown_label_wrapper = 2131297227;
    public static final int dropdown_popup_window = 2131297228;
    public static final int dropdown_sublabel = 2131297229;
    public static final int end = 2131297242;
    public static final int end_dropdown_icon = 2131297243;
    public static final int start = 2131297869;
    public static final int start_dropdown_icon = 2131297874;

    private id() {
    }
  }

  /**
   * Integer resource ids use the type byte 0x0a.
   */
  public static final class integer {

    public static final int min_screen_width_bucket = 2131361805;

    private integer() {
    }
  }

  /**
   * Layout ids use the type byte 0x0c. For example, 2131493047 is 0x7f0c00b7.
   */
  public static final class layout {

    public static final int dropdown_item = 2131493047;

    private layout() {
    }
  }

  /**
   * Style ids use the type byte 0x11. For example, 2131820755 is 0x7f1100d3.
   */
  public static final class style {

    public static final int BlackBody = 2131820755;
    public static final int BlackBodyDefault = 2131820756;
    public static final int BlackButtonText = 2131820757;
    public static final int BlackCaption = 2131820758;
    public static final int BlackCaptionDefault = 2131820759;
    public static final int BlackDisabledText1 = 2131820760;
    public static final int BlackDisabledText2 = 2131820761;
    public static final int BlackDisabledText3 = 2131820762;
    public static final int BlackHeadline1 = 2131820763;
    public static final int BlackHeadline2 = 2131820764;
    public static final int BlackHint1 = 2131820765;
    public static final int BlackHint2 = 2131820766;
    public static final int BlackLink = 2131820767;
    public static final int BlackTitle1 = 2131820768;
    public static final int BlackTitle2 = 2131820769;
    public static final int BlueButtonText1 = 2131820770;
    public static final int BlueButtonText2 = 2131820771;
    public static final int BlueLink1 = 2131820772;
    public static final int BlueLink2 = 2131820773;
    public static final int BlueLink3 = 2131820774;
    public static final int ButtonCompat = 2131820775;
    public static final int ButtonCompatBase = 2131820776;
    public static final int ButtonCompatBorderless = 2131820777;
    public static final int ButtonCompatBorderlessOverlay = 2131820778;
    public static final int ButtonCompatOverlay = 2131820779;
    public static final int DropdownPopupWindow = 2131820789;
    public static final int RobotoMediumStyle = 2131820861;
    public static final int TextAppearance = 2131820885;
    public static final int WhiteBody = 2131821053;
    public static final int WhiteBodyIncognito = 2131821054;
    public static final int WhiteButtonText = 2131821055;
    public static final int WhiteHeadline1 = 2131821056;
    public static final int WhiteHeadline2 = 2131821057;
    public static final int WhiteHeadlineIncognito = 2131821058;
    public static final int WhiteLink = 2131821059;
    public static final int WhiteTitle1 = 2131821060;
    public static final int WhiteTitle2 = 2131821061;

    private style() {
    }
  }

  /**
   * Each array lists attribute ids in ascending order. Each offset constant is a position in one
   * of these arrays, used to read a value from the matching typed-array result. If an attribute id
   * changes, its array entry must change to the same value. The array must stay sorted, and the
   * offsets must follow the new order.
   */
  public static final class styleable {

    /** Attributes of the AsyncViewStub. */
    public static final int[] AsyncViewStub = {
      0x7f0401b3,
    };
    /**
     * <p>This symbol is the offset where the {@code jp.welvimex.chromium.ui:layout}
     * attribute's value can be found in the {@link #AsyncViewStub} array.
     *
     * @attr name jp.welvimex.chromium.ui:layout
     */
    public static final int AsyncViewStub_layout = 0;
    /** Attributes that can be used with a ButtonCompat view. */
    public static final int[] ButtonCompat = {
      0x7f04006c, 0x7f040071
    };
    /**
     * <p>This symbol is the offset where the {@code jp.welvimex.chromium.ui:buttonColor}
     * attribute's value can be found in the {@link #ButtonCompat} array.
     *
     * @attr name jp.welvimex.chromium.ui:buttonColor
     */
    public static final int ButtonCompat_buttonColor = 0;
    /**
     * <p>This symbol is the offset where the {@code jp.welvimex.chromium.ui:buttonRaised}
     * attribute's value can be found in the {@link #ButtonCompat} array.
     *
     * @attr name jp.welvimex.chromium.ui:buttonRaised
     */
    public static final int ButtonCompat_buttonRaised = 1;
    /** Attributes that can be used with a RoundedCornerImageView. */
    public static final int[] RoundedCornerImageView = {
      0x7f0400f1, 0x7f0400f2, 0x7f0400f3, 0x7f0400f4
    };
    /**
     * <p>This symbol is the offset where the {@code
     * jp.welvimex.chromium.ui:cornerRadiusBottomEnd} attribute's value can be found in the {@link
     * #RoundedCornerImageView} array.
     *
     * @attr name jp.welvimex.chromium.ui:cornerRadiusBottomEnd
     */
    public static final int RoundedCornerImageView_cornerRadiusBottomEnd = 0;
    /**
     * <p>This symbol is the offset where the {@code
     * jp.welvimex.chromium.ui:cornerRadiusBottomStart} attribute's value can be found in the {@link
     * #RoundedCornerImageView} array.
     *
     * @attr name jp.welvimex.chromium.ui:cornerRadiusBottomStart
     */
    public static final int RoundedCornerImageView_cornerRadiusBottomStart = 1;
    /**
     * <p>This symbol is the offset where the {@code jp.welvimex.chromium.ui:cornerRadiusTopEnd}
     * attribute's value can be found in the {@link #RoundedCornerImageView} array.
     *
     * @attr name jp.welvimex.chromium.ui:cornerRadiusTopEnd
     */
    public static final int RoundedCornerImageView_cornerRadiusTopEnd = 2;
    /**
     * <p>This symbol is the offset where the {@code jp.welvimex.chromium.ui:cornerRadiusTopStart}
     * attribute's value can be found in the {@link #RoundedCornerImageView} array.
     *
     * @attr name jp.welvimex.chromium.ui:cornerRadiusTopStart
     */
    public static final int RoundedCornerImageView_cornerRadiusTopStart = 3;
    /** Attribues of the TextViewWithLeading. */
    public static final int[] TextViewWithLeading = {
      0x7f0401fb
    };
    /**
     * <p>This symbol is the offset where the {@code jp.welvimex.chromium.ui:leading}
     * attribute's value can be found in the {@link #TextViewWithLeading} array.
     *
     * @attr name jp.welvimex.chromium.ui:leading
     */
    public static final int TextViewWithLeading_leading = 0;

    /** Attributes that can be used with a DualControlLayout view. */
    public static final int[] DualControlLayout = {
      0x7f040066, 0x7f04027d, 0x7f0402b6, 0x7f0402df
    };
    /**
     * <p>This symbol is the offset where the {@code
     * jp.welvimex.chromium.ui:buttonAlignment} attribute's value can be found in the {@link
     * #DualControlLayout} array.
     *
     * @attr name jp.welvimex.chromium.ui:buttonAlignment
     */
    public static final int DualControlLayout_buttonAlignment = 0;
    /**
     * <p>This symbol is the offset where the {@code
     * jp.welvimex.chromium.ui:primaryButtonText} attribute's value can be found in the {@link
     * #DualControlLayout} array.
     *
     * @attr name jp.welvimex.chromium.ui:primaryButtonText
     */
    public static final int DualControlLayout_primaryButtonText = 1;
    /**
     * <p>This symbol is the offset where the {@code
     * jp.welvimex.chromium.ui:secondaryButtonText} attribute's value can be found in the {@link
     * #DualControlLayout} array.
     *
     * @attr name jp.welvimex.chromium.ui:secondaryButtonText
     */
    public static final int DualControlLayout_secondaryButtonText = 2;
    /**
     * <p>This symbol is the offset where the {@code
     * jp.welvimex.chromium.ui:stackedMargin} attribute's value can be found in the {@link
     * #DualControlLayout} array.
     *
     * @attr name jp.welvimex.chromium.ui:stackedMargin
     */
    public static final int DualControlLayout_stackedMargin = 3;


    /**
     * Only the arrays and offsets above are exposed, so instances are never needed.
     */
    private styleable() {
    }
  }
}
