package ir.garmevio.browser;

public final class R {
    private R() {}

    public static final class bool {
        public static int garmevio_appmetrica_enabled = 2131034114;
        public static int garmevio_gameanalytics_enabled = 2131034115;
        private bool() {}
    }

    public static final class color { public static int ic_launcher_background = 2131099716; private color() {} }
    public static final class drawable { public static int garmevio_game_icon_foreground = 2131230836; public static int ic_launcher_background = 2131230843; public static int ic_launcher_foreground = 2131230844; public static int platform_dialog_button = 2131230859; public static int platform_dialog_surface = 2131230860; public static int splash = 2131230861; private drawable() {} }
    public static final class id { public static int platform_dialog_message = 2131296388; public static int platform_dialog_offline = 2131296389; public static int platform_dialog_retry = 2131296390; public static int platform_dialog_title = 2131296391; private id() {} }
    public static final class layout { public static int activity_main = 2131492892; public static int platform_connection_dialog = 2131492905; private layout() {} }
    public static final class mipmap { public static int ic_launcher = 2131558400; public static int ic_launcher_foreground = 2131558401; public static int ic_launcher_round = 2131558402; private mipmap() {} }
    public static final class string { public static int app_name = 2131623966; public static int custom_url_scheme = 2131623993; public static int garmevio_appmetrica_api_key = 2131624005; public static int garmevio_gameanalytics_game_key = 2131624006; public static int garmevio_gameanalytics_secret_key = 2131624007; public static int garmevio_play_games_app_id = 2131624008; public static int garmevio_screen_orientation = 2131624009; public static int package_name = 2131624011; public static int title_activity_main = 2131624015; private string() {} }
    public static final class style { public static int AppTheme = 2131689477; public static int AppTheme_NoActionBar = 2131689478; public static int AppTheme_NoActionBarLaunch = 2131689479; private style() {} }
    public static final class xml { public static int config = 2131820544; public static int file_paths = 2131820545; public static int network_security_config = 2131820546; private xml() {} }
}
