package app.dorsavo;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_bg = 0x7f020004;

        private color() {}
    }

    public static final class drawable {
        public static int ic_album = 0x7f040000;
        public static int ic_back = 0x7f040001;
        public static int ic_back_arrow = 0x7f040002;
        public static int ic_close = 0x7f040009;
        public static int ic_down = 0x7f04000a;
        public static int ic_download = 0x7f04000b;
        public static int ic_fg = 0x7f04000c;
        public static int ic_fwd = 0x7f04000d;
        public static int ic_heart = 0x7f04000e;
        public static int ic_heart_outline = 0x7f04000f;
        public static int ic_info = 0x7f040010;
        public static int ic_lyrics = 0x7f040011;
        public static int ic_more = 0x7f040012;
        public static int ic_next = 0x7f040013;
        public static int ic_notify = 0x7f040014;
        public static int ic_page = 0x7f040015;
        public static int ic_pause = 0x7f040016;
        public static int ic_person = 0x7f040017;
        public static int ic_play = 0x7f040018;
        public static int ic_playlist_add = 0x7f040019;
        public static int ic_prev = 0x7f04001a;
        public static int ic_repeat = 0x7f04001b;
        public static int ic_repeat_one = 0x7f04001c;
        public static int ic_saved = 0x7f04001d;
        public static int ic_settings = 0x7f04001e;
        public static int ic_share = 0x7f04001f;
        public static int ic_shuffle = 0x7f040020;
        public static int ic_tune = 0x7f040021;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class plurals {
        public static int pl_hidden = 0x7f090000;
        public static int pl_songs = 0x7f090001;

        private plurals() {}
    }

    public static final class string {
        public static int about_btn = 0x7f0a0000;
        public static int about_song = 0x7f0a0001;
        public static int about_tagline = 0x7f0a0002;
        public static int adv_clear = 0x7f0a0003;
        public static int adv_f_artist = 0x7f0a0004;
        public static int adv_f_contrib = 0x7f0a0005;
        public static int adv_f_dedicated = 0x7f0a0006;
        public static int adv_f_lyrics = 0x7f0a0007;
        public static int adv_f_made = 0x7f0a0008;
        public static int adv_f_release = 0x7f0a0009;
        public static int adv_f_title = 0x7f0a000a;
        public static int adv_f_words_by = 0x7f0a000b;
        public static int adv_hint = 0x7f0a000c;
        public static int adv_nothing_to_pick = 0x7f0a000d;
        public static int adv_pick = 0x7f0a000e;
        public static int adv_search = 0x7f0a000f;
        public static int adv_title = 0x7f0a0010;
        public static int app_name = 0x7f0a0012;
        public static int cancel = 0x7f0a001a;
        public static int check_update = 0x7f0a0013;
        public static int close = 0x7f0a001b;
        public static int confirm_remove_all = 0x7f0a001c;
        public static int contact_email = 0x7f0a001d;
        public static int count_all = 0x7f0a001e;
        public static int count_some = 0x7f0a001f;
        public static int err_network = 0x7f0a0021;
        public static int err_not_ready = 0x7f0a0022;
        public static int err_other_source = 0x7f0a0023;
        public static int err_play = 0x7f0a0024;
        public static int err_refused = 0x7f0a0025;
        public static int fav_add = 0x7f0a0040;
        public static int fav_chip = 0x7f0a0041;
        public static int fav_none = 0x7f0a0042;
        public static int fav_remove = 0x7f0a0043;
        public static int group_other = 0x7f0a0044;
        public static int help = 0x7f0a0045;
        public static int help_text = 0x7f0a0046;
        public static int info_credits = 0x7f0a0047;
        public static int info_made = 0x7f0a0048;
        public static int info_none = 0x7f0a0049;
        public static int info_released = 0x7f0a004a;
        public static int lists_export = 0x7f0a004b;
        public static int lists_export_fail = 0x7f0a004c;
        public static int lists_exported = 0x7f0a004d;
        public static int lists_import = 0x7f0a004e;
        public static int lists_import_bad = 0x7f0a004f;
        public static int lists_import_nothing = 0x7f0a0050;
        public static int lists_imported = 0x7f0a0051;
        public static int lists_note = 0x7f0a0052;
        public static int lists_state = 0x7f0a0053;
        public static int lists_title = 0x7f0a0054;
        public static int loading = 0x7f0a0055;
        public static int more = 0x7f0a005c;
        public static int need_address = 0x7f0a005d;
        public static int no_app = 0x7f0a005e;
        public static int no_words = 0x7f0a005f;
        public static int now_playing = 0x7f0a0060;
        public static int offline_busy = 0x7f0a0061;
        public static int offline_channel = 0x7f0a0062;
        public static int offline_failed = 0x7f0a0063;
        public static int offline_saving = 0x7f0a0064;
        public static int offline_state = 0x7f0a0065;
        public static int offline_title = 0x7f0a0066;
        public static int open_file = 0x7f0a0067;
        public static int page_missing = 0x7f0a0068;
        public static int pick_note = 0x7f0a0069;
        public static int pick_original = 0x7f0a006a;
        public static int pick_title = 0x7f0a006b;
        public static int pl_add = 0x7f0a006c;
        public static int pl_add_short = 0x7f0a006d;
        public static int pl_added_to = 0x7f0a006e;
        public static int pl_create = 0x7f0a006f;
        public static int pl_delete = 0x7f0a0070;
        public static int pl_delete_confirm = 0x7f0a0071;
        public static int pl_down = 0x7f0a0072;
        public static int pl_empty = 0x7f0a0073;
        public static int pl_exists = 0x7f0a0074;
        public static int pl_name_hint = 0x7f0a0075;
        public static int pl_name_needed = 0x7f0a0076;
        public static int pl_new = 0x7f0a0077;
        public static int pl_none = 0x7f0a0078;
        public static int pl_pick_title = 0x7f0a0079;
        public static int pl_remove_song = 0x7f0a007a;
        public static int pl_removed_from = 0x7f0a007b;
        public static int pl_rename = 0x7f0a007c;
        public static int pl_shuffle = 0x7f0a007d;
        public static int pl_title = 0x7f0a007e;
        public static int pl_up = 0x7f0a007f;
        public static int play = 0x7f0a0080;
        public static int qr_btn = 0x7f0a0081;
        public static int qr_hint = 0x7f0a0082;
        public static int qr_none = 0x7f0a0083;
        public static int qr_title = 0x7f0a0084;
        public static int remove = 0x7f0a0085;
        public static int remove_all = 0x7f0a0086;
        public static int remove_offline = 0x7f0a0087;
        public static int removed_offline = 0x7f0a0088;
        public static int save_all = 0x7f0a0089;
        public static int save_all_n = 0x7f0a008a;
        public static int save_offline = 0x7f0a008b;
        public static int saved_offline = 0x7f0a008c;
        public static int saving_now = 0x7f0a008d;
        public static int saving_short = 0x7f0a008e;
        public static int screen_auto = 0x7f0a008f;
        public static int screen_phone = 0x7f0a0090;
        public static int screen_tablet = 0x7f0a0091;
        public static int screen_title = 0x7f0a0092;
        public static int search_hint = 0x7f0a0093;
        public static int set_update_note = 0x7f0a0094;
        public static int set_update_title = 0x7f0a0095;
        public static int settings = 0x7f0a0096;
        public static int share_no_site = 0x7f0a0097;
        public static int share_song = 0x7f0a0098;
        public static int share_title = 0x7f0a0099;
        public static int site_hint = 0x7f0a009a;
        public static int src_builtin = 0x7f0a009b;
        public static int src_file = 0x7f0a009c;
        public static int src_title = 0x7f0a009d;
        public static int src_url = 0x7f0a009e;
        public static int src_url_builtin = 0x7f0a009f;
        public static int stop_saving = 0x7f0a00a1;
        public static int terms = 0x7f0a00a2;
        public static int update_now = 0x7f0a00a3;
        public static int updated_ok = 0x7f0a00a4;
        public static int updating = 0x7f0a00a5;
        public static int use_builtin = 0x7f0a00a6;
        public static int use_default_note = 0x7f0a00a7;
        public static int use_default_site = 0x7f0a00a8;
        public static int words = 0x7f0a00a9;

        private string() {}
    }
}
