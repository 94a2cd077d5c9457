package com.fenlefen.minedrop.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131099751;
        public static int ic_transfer = 2131099752;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623966;
        public static int gallery_save_not_media = 2131624088;
        public static int qr_allow_camera = 2131624050;
        public static int qr_camera_permission = 2131624051;
        public static int qr_camera_unavailable = 2131624052;
        public static int qr_close = 2131624053;
        public static int qr_copy_address = 2131624054;
        public static int qr_image = 2131624055;
        public static int qr_invalid = 2131624056;
        public static int qr_legacy = 2131624057;
        public static int qr_not_ready = 2131624058;
        public static int qr_retry = 2131624059;
        public static int qr_scan = 2131624060;
        public static int qr_scan_hint = 2131624061;
        public static int qr_self = 2131624062;
        public static int qr_settings = 2131624063;
        public static int qr_show = 2131624064;
        public static int qr_show_hint = 2131624065;
        public static int received_files = 2131624068;
        public static int share_ready = 2131624071;
        public static int share_unavailable = 2131624072;
        public static int tagline = 2131624080;
        public static int transfer_cancel = 2131624084;
        public static int transfer_channel = 2131624085;
        public static int transfer_pause = 2131624086;
        public static int transfer_preparing = 2131624087;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MineDrop = 2131689741;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131820544;

        private xml() {
        }
    }
}
