/*
 * Declares 113 named int constants and nothing else, with no methods, state or logic. Their values
 * rise strictly in declaration order, and that order is also the ASCII order of the names, so no
 * two names share a value.
 */
package app.res;

/**
 * Every field is static final with a literal initializer, so javac copies the number into each
 * class that reads it. Editing a value here reaches those classes only once they are recompiled
 * too. Because the values are distinct, they can all sit as case labels in one switch, which would
 * not compile with two equal labels.
 */
public final class ResId {
  /**
   * Smallest value in the table. The values are sparse: action_bar_title at 2131361885 is followed
   * by action_container at 2131361887, and 2131361886 is not used here, so a name's value cannot
   * be worked out from its neighbour's.
   */
  public static final int action_bar=2131361879;

  public static final int action_bar_activity_content=2131361880;

  public static final int action_bar_container=2131361881;

  public static final int action_bar_root=2131361882;

  public static final int action_bar_spinner=2131361883;

  public static final int action_bar_subtitle=2131361884;

  public static final int action_bar_title=2131361885;

  public static final int action_container=2131361887;

  public static final int action_context_bar=2131361888;

  public static final int action_divider=2131361893;

  public static final int action_image=2131361897;

  public static final int action_menu_divider=2131361901;

  public static final int action_menu_presenter=2131361902;

  public static final int action_mode_bar=2131361903;

  public static final int action_mode_bar_stub=2131361904;

  public static final int action_mode_close_button=2131361905;

  public static final int action_text=2131361915;

  public static final int actions=2131361918;

  public static final int activity_chooser_view_content=2131361922;

  public static final int add=2131361925;

  public static final int alertTitle=2131361946;

  public static final int async=2131362009;

  public static final int blocking=2131362048;

  public static final int bottom=2131362051;

  public static final int buttonPanel=2131362079;

  public static final int checkbox=2131362114;

  public static final int chronometer=2131362121;

  public static final int circle=2131362122;

  public static final int color_grid=2131362141;

  public static final int color_view=2131362142;

  public static final int contentPanel=2131362175;

  public static final int custom=2131362208;

  public static final int customPanel=2131362209;

  public static final int decor_content_parent=2131362233;

  public static final int default_activity_button=2131362234;

  public static final int edit_query=2131362301;

  public static final int end=2131362321;

  public static final int expand_activities_button=2131362343;

  public static final int expanded_menu=2131362344;

  public static final int forever=2131362432;

  public static final int home=2131362479;

  public static final int icon=2131362485;

  public static final int icon_frame=2131362487;

  public static final int icon_group=2131362488;

  public static final int image=2131362494;

  public static final int info=2131362527;

  public static final int italic=2131362547;

  public static final int item_touch_helper_previous_elevation=2131362558;

  public static final int large=2131362571;

  public static final int left=2131362579;

  public static final int line1=2131362586;

  public static final int line3=2131362587;

  public static final int list=2131362593;

  /**
   * ASCII puts capital M (77) before the underscore (95), so listMode comes before list_item. Its
   * value, 2131362594, is also below list_item's 2131362596, so name order and value order stay in
   * step.
   */
  public static final int listMode=2131362594;

  public static final int list_item=2131362596;

  public static final int message=2131362666;

  public static final int multiply=2131362726;

  public static final int none=2131362771;

  public static final int normal=2131362772;

  public static final int notification_background=2131362778;

  public static final int notification_main_column=2131362779;

  public static final int notification_main_column_container=2131362780;

  public static final int parentPanel=2131362852;

  public static final int progress_circular=2131362928;

  public static final int progress_horizontal=2131362929;

  public static final int radio=2131362939;

  public static final int right=2131362972;

  public static final int right_icon=2131362974;

  public static final int right_side=2131362975;

  public static final int screen=2131363004;

  public static final int scrollIndicatorDown=2131363006;

  public static final int scrollIndicatorUp=2131363007;

  public static final int scrollView=2131363008;

  public static final int search_badge=2131363012;

  public static final int search_bar=2131363013;

  public static final int search_button=2131363016;

  public static final int search_close_btn=2131363017;

  public static final int search_edit_frame=2131363018;

  public static final int search_go_btn=2131363020;

  public static final int search_mag_icon=2131363021;

  public static final int search_plate=2131363024;

  public static final int search_src_text=2131363025;

  public static final int search_voice_btn=2131363041;

  public static final int seekbar=2131363051;

  public static final int seekbar_value=2131363052;

  public static final int select_dialog_listview=2131363054;

  public static final int shortcut=2131363072;

  public static final int spacer=2131363116;

  public static final int spinner=2131363118;

  public static final int split_action_bar=2131363121;

  public static final int square=2131363125;

  public static final int src_atop=2131363126;

  public static final int src_in=2131363127;

  public static final int src_over=2131363128;

  public static final int start=2131363132;

  public static final int submenuarrow=2131363172;

  public static final int submit_area=2131363173;

  public static final int switchWidget=2131363185;

  public static final int tabMode=2131363186;

  public static final int tag_transition_group=2131363198;

  public static final int text=2131363237;

  /**
   * text2 comes before textSpacerNoButtons because the digit 2 (50) sorts before capital S (83). A
   * name inserted by this ordering needs a value between its neighbours to keep the values
   * ascending.
   */
  public static final int text2=2131363238;

  public static final int textSpacerNoButtons=2131363240;

  public static final int textSpacerNoTitle=2131363241;

  public static final int time=2131363263;

  public static final int title=2131363282;

  /**
   * titleDividerNoCustom comes before title_template because capital D (68) sorts before the
   * underscore (95), and its value follows the same order.
   */
  public static final int titleDividerNoCustom=2131363283;

  public static final int title_template=2131363287;

  public static final int top=2131363297;

  public static final int topPanel=2131363298;

  public static final int uniform=2131363323;

  public static final int up=2131363326;

  /**
   * Largest value, 2131363422 - 2131361879 = 1543 above action_bar, so the 113 names spread over
   * 1544 possible values. It is still below Integer.MAX_VALUE (2147483647), so every constant fits
   * in an int without overflow.
   */
  public static final int wrap_content=2131363422;
}
