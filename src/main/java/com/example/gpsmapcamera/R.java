package com.example.gpsmapcamera;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;

        public static int surface = 2131034889;

        public static int white = 2131034898;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_info_panel = 2131165305;
    }

    public static final class id {
        private id() {}

        public static int captureButton = 2131230832;

        public static int galleryButton = 2131230936;

        public static int hintText = 2131230948;

        public static int locationText = 2131230982;

        public static int mapCard = 2131230984;

        public static int mapView = 2131230985;

        public static int previewView = 2131231099;

        public static int statusText = 2131231169;

        public static int titleText = 2131231208;

        public static int topInfoPanel = 2131231212;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689502;

        public static int background_data_dialog_message = 2131689504;

        public static int background_data_dialog_title = 2131689505;

        public static int battery_dialog_message = 2131689508;

        public static int battery_dialog_title = 2131689509;

        public static int cancel_button = 2131689534;

        public static int capture_button = 2131689535;

        public static int continue_button = 2131689559;

        public static int exit_app_button = 2131689563;

        public static int hint_capture = 2131689582;

        public static int install_button = 2131689584;

        public static int install_update_message = 2131689585;

        public static int install_update_title = 2131689586;

        public static int later_button = 2131689588;

        public static int location_format = 2131689589;

        public static int location_waiting = 2131689590;

        public static int marker_title = 2131689612;

        public static int open_app_info_button = 2131689699;

        public static int open_gallery_button = 2131689700;

        public static int open_settings_button = 2131689701;

        public static int permission_dialog_message = 2131689707;

        public static int permission_dialog_title = 2131689708;

        public static int permission_needed_message = 2131689709;

        public static int permission_needed_title = 2131689710;

        public static int resume_install_message = 2131689712;

        public static int status_camera_failed = 2131689728;

        public static int status_camera_location_required = 2131689729;

        public static int status_camera_ready = 2131689730;

        public static int status_capture_failed = 2131689731;

        public static int status_capturing = 2131689732;

        public static int status_checking_update = 2131689733;

        public static int status_downloading_update = 2131689734;

        public static int status_gps_locked = 2131689735;

        public static int status_launching_installer = 2131689736;

        public static int status_location_missing = 2131689737;

        public static int status_permissions_granted = 2131689738;

        public static int status_save_failed = 2131689739;

        public static int status_saved = 2131689740;

        public static int status_starting = 2131689741;

        public static int status_update_download_failed = 2131689742;

        public static int status_update_install_failed = 2131689743;

        public static int status_update_required = 2131689744;

        public static int toast_camera_not_ready = 2131689745;

        public static int toast_capture_failed = 2131689746;

        public static int toast_gallery_open_failed = 2131689747;

        public static int toast_install_permission_required = 2131689748;

        public static int toast_save_failed = 2131689749;

        public static int toast_saved = 2131689750;

        public static int toast_update_download_failed = 2131689751;

        public static int toast_update_install_failed = 2131689752;

        public static int toast_waiting_gps = 2131689753;

        public static int unknown_apps_message = 2131689756;

        public static int unknown_apps_title = 2131689757;

        public static int unknown_error = 2131689758;

        public static int update_now_button = 2131689759;

        public static int update_required_title = 2131689760;
    }

    public static final class style {
        private style() {}

        public static int Theme_GpsMapCameraApp = 2131755559;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;

        public static int network_security_config = 2131886081;
    }
}
