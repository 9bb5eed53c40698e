package com.briverix.vault;

public final class R {
  private R() {}

  public static final class color {
    public static int blackbox_background = 2131099682;

    private color() {}
  }

  public static final class drawable {
    public static int ic_brand_lockbottom = 2131230907;
    public static int ic_launcher_background = 2131230908;
    public static int ic_launcher_foreground = 2131230909;
    public static int ic_launcher_monochrome = 2131230910;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int about_developer = 2131755035;
    public static int about_note = 2131755036;
    public static int about_phone = 2131755037;
    public static int about_site = 2131755038;
    public static int about_title = 2131755039;
    public static int about_version = 2131755040;
    public static int app_name = 2131755042;
    public static int audio_failed = 2131755396;
    public static int audio_hint = 2131755043;
    public static int audio_permission = 2131755044;
    public static int audio_start = 2131755045;
    public static int audio_stop = 2131755046;
    public static int audio_title = 2131755047;
    public static int autolock_immediate = 2131755048;
    public static int camera_failed = 2131755058;
    public static int camera_hint = 2131755059;
    public static int camera_mode_photo = 2131755060;
    public static int camera_mode_video = 2131755061;
    public static int camera_permission_required = 2131755062;
    public static int camera_saved = 2131755063;
    public static int common_back = 2131755066;
    public static int common_cancel = 2131755067;
    public static int common_close = 2131755068;
    public static int common_create = 2131755069;
    public static int deadman_channel_description = 2131755071;
    public static int deadman_channel_name = 2131755072;
    public static int deadman_last_check = 2131755073;
    public static int deadman_rehearsal_hint = 2131755074;
    public static int deadman_rehearsal_run = 2131755075;
    public static int deadman_rehearsal_title = 2131755076;
    public static int deadman_state_armed = 2131755077;
    public static int deadman_state_disarmed = 2131755078;
    public static int deadman_state_triggered = 2131755079;
    public static int deadman_state_warning = 2131755080;
    public static int deadman_tab = 2131755081;
    public static int deadman_triggered_text = 2131755082;
    public static int deadman_triggered_title = 2131755083;
    public static int deadman_warning_text = 2131755084;
    public static int deadman_warning_title = 2131755085;
    public static int emergency_hint = 2131755090;
    public static int emergency_last_answer = 2131755091;
    public static int emergency_loading = 2131755092;
    public static int emergency_minutes = 2131755093;
    public static int emergency_no_model = 2131755094;
    public static int emergency_phase_answering = 2131755095;
    public static int emergency_phase_loading = 2131755096;
    public static int emergency_phase_queued = 2131755097;
    public static int emergency_phase_reading = 2131755098;
    public static int emergency_phase_thinking = 2131755099;
    public static int emergency_seconds = 2131755100;
    public static int emergency_send = 2131755101;
    public static int emergency_stop = 2131755102;
    public static int emergency_title = 2131755103;
    public static int entry_action_camera = 2131755104;
    public static int entry_action_files = 2131755105;
    public static int entry_action_import = 2131755106;
    public static int entry_delete_attachment = 2131755107;
    public static int entry_field_body = 2131755108;
    public static int entry_field_endpoint = 2131755109;
    public static int entry_field_principal = 2131755110;
    public static int entry_field_secret = 2131755111;
    public static int entry_field_title = 2131755112;
    public static int entry_menu_delete = 2131755113;
    public static int entry_menu_move_ark = 2131755114;
    public static int entry_menu_move_vault = 2131755115;
    public static int entry_menu_open = 2131755116;
    public static int entry_menu_release_mark = 2131755394;
    public static int entry_menu_release_unmark = 2131755395;
    public static int entry_no_media = 2131755117;
    public static int entry_save = 2131755118;
    public static int entry_saved = 2131755119;
    public static int health_all_good = 2131755187;
    public static int health_problems = 2131755188;
    public static int health_recheck = 2131755189;
    public static int health_title = 2131755190;
    public static int herald_add_email = 2131755191;
    public static int herald_add_sms = 2131755192;
    public static int herald_attach = 2131755193;
    public static int herald_channel_email = 2131755194;
    public static int herald_channel_email_note = 2131755195;
    public static int herald_channel_sms = 2131755196;
    public static int herald_channel_sms_note = 2131755197;
    public static int herald_edit = 2131755198;
    public static int herald_empty_email = 2131755199;
    public static int herald_empty_sms = 2131755200;
    public static int herald_incomplete = 2131755201;
    public static int herald_message_for = 2131755202;
    public static int herald_remove = 2131755203;
    public static int herald_save = 2131755204;
    public static int herald_saved = 2131755205;
    public static int herald_sms_parts = 2131755206;
    public static int herald_target_email = 2131755207;
    public static int herald_target_phone = 2131755208;
    public static int lock_action_biometric = 2131755211;
    public static int lock_action_create = 2131755212;
    public static int lock_action_unlock = 2131755213;
    public static int lock_deriving_key = 2131755214;
    public static int lock_error_already_initialized = 2131755215;
    public static int lock_error_corrupted = 2131755216;
    public static int lock_error_generic = 2131755217;
    public static int lock_error_hardware_key = 2131755218;
    public static int lock_error_not_initialized = 2131755219;
    public static int lock_error_too_short = 2131755220;
    public static int lock_error_wrong_password = 2131755221;
    public static int lock_hide_password = 2131755222;
    public static int lock_password_label = 2131755223;
    public static int lock_show_password = 2131755224;
    public static int lock_subtitle_create = 2131755225;
    public static int lock_subtitle_unlock = 2131755226;
    public static int lock_warning_no_recovery = 2131755227;
    public static int mailbox_address = 2131755285;
    public static int mailbox_host = 2131755286;
    public static int mailbox_password = 2131755287;
    public static int mailbox_port = 2131755288;
    public static int mailbox_save = 2131755289;
    public static int mailbox_title = 2131755290;
    public static int mailbox_warning = 2131755291;
    public static int model_active = 2131755292;
    public static int model_download = 2131755293;
    public static int model_downloading = 2131755294;
    public static int model_idle = 2131755295;
    public static int model_installed_mark = 2131755296;
    public static int model_specs = 2131755297;
    public static int model_stop = 2131755298;
    public static int quick_audio = 2131755301;
    public static int quick_photo = 2131755302;
    public static int quick_text = 2131755303;
    public static int quick_video = 2131755304;
    public static int settings_archive = 2131755310;
    public static int settings_archive_build = 2131755311;
    public static int settings_archive_hint = 2131755312;
    public static int settings_archive_missing = 2131755313;
    public static int settings_archive_passphrase = 2131755314;
    public static int settings_archive_ready = 2131755315;
    public static int settings_archive_verify = 2131755316;
    public static int settings_autolock = 2131755317;
    public static int settings_autolock_hint = 2131755318;
    public static int settings_biometric = 2131755319;
    public static int settings_biometric_hint = 2131755320;
    public static int settings_biometric_unavailable = 2131755321;
    public static int settings_deadman = 2131755322;
    public static int settings_deadman_hint = 2131755323;
    public static int settings_evacuation = 2131755324;
    public static int settings_evacuation_hint = 2131755325;
    public static int settings_evacuation_passphrase = 2131755326;
    public static int settings_evacuation_warning = 2131755327;
    public static int settings_export = 2131755328;
    public static int settings_geo = 2131755329;
    public static int settings_geo_hint = 2131755330;
    public static int settings_geo_no_permission = 2131755331;
    public static int settings_herald = 2131755332;
    public static int settings_herald_delivered = 2131755333;
    public static int settings_herald_hint = 2131755334;
    public static int settings_herald_reset = 2131755335;
    public static int settings_herald_test = 2131755336;
    public static int settings_model = 2131755337;
    public static int settings_model_catalog = 2131755338;
    public static int settings_model_catalog_hint = 2131755339;
    public static int settings_model_hint = 2131755340;
    public static int settings_model_install = 2131755341;
    public static int settings_model_installed = 2131755342;
    public static int settings_model_none = 2131755343;
    public static int settings_model_remove = 2131755344;
    public static int settings_passphrase_needed = 2131755345;
    public static int settings_passphrase_short = 2131755346;
    public static int settings_restore = 2131755347;
    public static int settings_restore_confirm = 2131755348;
    public static int settings_restore_master = 2131755349;
    public static int settings_restore_title = 2131755350;
    public static int settings_restore_warning = 2131755351;
    public static int settings_scope_all = 2131755352;
    public static int settings_scope_hint = 2131755353;
    public static int settings_screenshot_block = 2131755392;
    public static int settings_screenshot_hint = 2131755393;
    public static int settings_silence_days = 2131755354;
    public static int settings_title = 2131755355;
    public static int settings_warning_days = 2131755356;
    public static int vault_add_entry = 2131755373;
    public static int vault_empty_ark = 2131755374;
    public static int vault_empty_utility = 2131755375;
    public static int vault_export_hint = 2131755376;
    public static int vault_export_running = 2131755377;
    public static int vault_export_title = 2131755378;
    public static int vault_layer_legacy = 2131755379;
    public static int vault_layer_quarantine = 2131755380;
    public static int vault_layer_utility = 2131755381;
    public static int vault_new_entry_hint = 2131755382;
    public static int vault_new_entry_title = 2131755383;
    public static int vault_opened_title = 2131755384;
    public static int vault_search_hint = 2131755385;
    public static int vault_select = 2131755386;
    public static int vault_select_cancel = 2131755387;
    public static int vault_select_export = 2131755388;
    public static int vault_selected = 2131755389;
    public static int vault_title = 2131755390;
    public static int viewer_missing = 2131755391;

    private string() {}
  }

  public static final class style {
    public static int Theme_Blackbox = 2131820852;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131951616;

    private xml() {}
  }
}
