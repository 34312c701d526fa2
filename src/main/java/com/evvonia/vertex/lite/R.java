package com.evvonia.vertex.lite;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int av_accent = 2131099677;

    public static int av_background = 2131099678;

    public static int av_divider = 2131099679;

    public static int av_text_primary = 2131099680;

    public static int av_text_secondary = 2131099681;

    public static int black = 2131099686;

    public static int white = 2131100435;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner_tv = 2131230841;

    public static int bg_bottom_blur_gradient = 2131230842;

    public static int bg_floating_footer = 2131230843;

    public static int bg_lite_tag = 2131230844;

    public static int bg_news_bottom_blur = 2131230845;

    public static int bg_news_source_logo_circle = 2131230846;

    public static int bg_news_source_logo_fill = 2131230847;

    public static int bg_news_source_logo_ring = 2131230848;

    public static int bg_pairing_gradient = 2131230849;

    public static int ic_fa_bolt = 2131230953;

    public static int ic_fa_car = 2131230954;

    public static int ic_fa_chart_line = 2131230955;

    public static int ic_fa_cloud = 2131230956;

    public static int ic_fa_cloud_rain = 2131230957;

    public static int ic_fa_cloud_sun = 2131230958;

    public static int ic_fa_coins = 2131230959;

    public static int ic_fa_sun = 2131230960;

    public static int ic_launcher_background = 2131230962;

    public static int ic_launcher_foreground = 2131230963;

    public static int ic_vertex_mark = 2131230972;

    public static int logo_vertex = 2131230974;

    public static int sync_progress_bar = 2131231047;

    public static int vertex_logo = 2131231051;
  }

  public static final class id {
    private id() {}

    public static int bottomBlurScrim = 2131361880;

    public static int brandEdgeLabel = 2131361882;

    public static int brandLiteTag = 2131361883;

    public static int brandLogo = 2131361884;

    public static int brandLogoStack = 2131361885;

    public static int brandMark = 2131361886;

    public static int brandPlayerLabel = 2131361887;

    public static int brandProductRow = 2131361888;

    public static int brandSeparator = 2131361889;

    public static int floatingFooter = 2131362030;

    public static int footerBrand = 2131362031;

    public static int footerBrandCol = 2131362032;

    public static int footerClock = 2131362033;

    public static int footerDiv1 = 2131362034;

    public static int footerDiv2 = 2131362035;

    public static int footerDiv3 = 2131362036;

    public static int footerHeadlinesCol = 2131362037;

    public static int footerHeadlinesLabel = 2131362038;

    public static int footerHeadlinesValue = 2131362039;

    public static int footerLogo = 2131362040;

    public static int footerMarketsCol = 2131362041;

    public static int footerMarketsIcon = 2131362042;

    public static int footerMarketsLabel = 2131362043;

    public static int footerMarketsValue = 2131362044;

    public static int footerModuleLabel = 2131362045;

    public static int footerModuleSource = 2131362046;

    public static int footerModuleValue = 2131362047;

    public static int footerTicker = 2131362048;

    public static int footerWeatherCol = 2131362049;

    public static int footerWeatherIcon = 2131362050;

    public static int footerWeatherLabel = 2131362051;

    public static int footerWeatherValue = 2131362052;

    public static int idleBrand = 2131362071;

    public static int idleContainer = 2131362072;

    public static int idleVersion = 2131362073;

    public static int idleView = 2131362074;

    public static int imageView = 2131362079;

    public static int image_status = 2131362080;

    public static int layout_player = 2131362092;

    public static int layout_status = 2131362093;

    public static int main_root = 2131362103;

    public static int midImageView = 2131362131;

    public static int newsBg = 2131362173;

    public static int newsBgSecondary = 2131362174;

    public static int newsBlurPrimary = 2131362175;

    public static int newsBlurSecondary = 2131362176;

    public static int newsBody = 2131362177;

    public static int newsBodySecondary = 2131362178;

    public static int newsOverlay = 2131362179;

    public static int newsOverlaySecondary = 2131362180;

    public static int newsQr = 2131362181;

    public static int newsQrSecondary = 2131362182;

    public static int newsSource = 2131362183;

    public static int newsSourceLogo = 2131362184;

    public static int newsSourceLogoBg = 2131362185;

    public static int newsSourceLogoBgSecondary = 2131362186;

    public static int newsSourceLogoRing = 2131362187;

    public static int newsSourceLogoRingSecondary = 2131362188;

    public static int newsSourceLogoSecondary = 2131362189;

    public static int newsSourceLogoStack = 2131362190;

    public static int newsSourceLogoStackSecondary = 2131362191;

    public static int newsSourceRow = 2131362192;

    public static int newsSourceRowSecondary = 2131362193;

    public static int newsSourceSecondary = 2131362194;

    public static int newsTextBlock = 2131362195;

    public static int newsTextBlockSecondary = 2131362196;

    public static int newsTitle = 2131362197;

    public static int newsTitleSecondary = 2131362198;

    public static int pairingBrand = 2131362225;

    public static int pairingCode = 2131362226;

    public static int pairingContent = 2131362227;

    public static int pairingHintTop = 2131362228;

    public static int pairingStatus = 2131362229;

    public static int playerRoot = 2131362241;

    public static int player_image = 2131362242;

    public static int player_surface = 2131362243;

    public static int player_webview = 2131362244;

    public static int statusText = 2131362314;

    public static int status_clock_date = 2131362316;

    public static int status_clock_overlay = 2131362317;

    public static int status_clock_time = 2131362318;

    public static int storiesBar = 2131362320;

    public static int storiesBarSecondary = 2131362321;

    public static int syncDetailLabel = 2131362326;

    public static int syncOverlay = 2131362327;

    public static int syncProgressBar = 2131362328;

    public static int syncProgressPct = 2131362329;

    public static int syncProgressRow = 2131362330;

    public static int syncSpinner = 2131362331;

    public static int syncStatusLabel = 2131362332;

    public static int videoTexture = 2131362388;

    public static int videoTextureSecondary = 2131362389;

    public static int view_back_touch = 2131362391;

    public static int yt_loading_overlay = 2131362405;

    public static int yt_loading_spinner = 2131362406;

    public static int zoneWidgetWeb = 2131362407;

    public static int zoneWidgetWebSecondary = 2131362408;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131558428;

    public static int activity_pairing = 2131558429;

    public static int activity_player = 2131558430;

    public static int include_brand_mark = 2131558459;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_round = 2131689473;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820572;

    public static int btn_back_to_status = 2131820580;

    public static int btn_landscape = 2131820581;

    public static int btn_play_external = 2131820582;

    public static int btn_play_videoview = 2131820583;

    public static int btn_portrait = 2131820584;

    public static int btn_reverse_landscape = 2131820585;

    public static int btn_reverse_portrait = 2131820586;

    public static int btn_stop_video = 2131820587;

    public static int btn_unspecified = 2131820588;

    public static int label_orientation_format = 2131820660;

    public static int label_resolution_format = 2131820661;

    public static int label_version_format = 2131820662;

    public static int main_status = 2131820679;

    public static int main_subtitle = 2131820680;

    public static int main_title = 2131820681;

    public static int orientation_landscape = 2131820766;

    public static int orientation_other = 2131820767;

    public static int orientation_portrait = 2131820768;

    public static int orientation_reverse_landscape = 2131820769;

    public static int orientation_reverse_portrait = 2131820770;

    public static int orientation_unspecified = 2131820771;

    public static int player_image_description = 2131820777;

    public static int status_screen_description = 2131820785;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_AVSignageAndroidPlayer = 2131886155;

    public static int Theme_AVSignageAndroidPlayer = 2131886641;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132017152;

    public static int data_extraction_rules = 2132017153;

    public static int device_admin_policies = 2132017154;

    public static int file_paths = 2132017155;

    public static int network_security_config = 2132017156;
  }
}
