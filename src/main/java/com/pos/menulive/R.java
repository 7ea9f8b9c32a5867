package com.pos.menulive;

public final class R {
    
    private R() {}
    
    public static final class id {
        private id() {}
        
        public static int mainview = 2131230978;
        public static int welcomelayout = 2131231241;
        public static int webview = 2131231240;
        public static int Button02 = 2131230723;
        public static int Button03 = 2131230724;
        public static int LinearLayout02 = 2131230727;
        public static int button3 = 2131230824;
        public static int imageView = 2131230953;
        public static int textView = 2131231197;
        public static int textView2 = 2131231198;
        
        // Bluetooth Printer UI IDs
        public static int bluetoothPrinterCard = 2131230818;
        public static int usbPrinterCard = 2131231229;
        public static int connectionLabel = 2131230850;
        public static int printerLabel = 2131231097;
        public static int printerLayout = 2131231098;
        public static int printSizelabel = 2131231095;
        public static int radioGroup = 2131231104;
        public static int textViewForPrinter = 2131231199;
        public static int inch2 = 2131230955;
        public static int inch3 = 2131230956;
        
        // Printer Test Mode UI IDs
        public static int copyAndClearCacheBtn = 2131230858;
        public static int copyAndClearCachePrinterBtn = 2131230859;
        public static int currentMerchantCode = 2131230863;
        public static int merchantCodeTxt = 2131231006;
        public static int merchantActionsLayout = 2131231004;
        public static int merchantCodeInputLayout = 2131231005;
        public static int paperSizeLayout = 2131231080;
        public static int printerConnectionLayout = 2131231096;
        public static int printerMerchantLayout = 2131231100;
        public static int printerMerchantCode = 2131231099;
    }
    
    public static final class layout {
        private layout() {}
        
        public static int activity_main = 2131427356;
    }
    
    public static final class drawable {
        private drawable() {}
        
        public static int logo = 2131165364;
        public static int menulivbgbl = 2131165386;
        public static int noti_icon = 2131165425;
        // Bluetooth Printer drawable IDs
        public static int ic_bluetooth = 2131165340;
        public static int ic_printer = 2131165360;
        public static int ic_usb = 2131165362;
        public static int ic_usb_cable = 2131165363;
        public static int ic_delete = 2131165349;
        public static int ic_launcher = 2131165351;
        public static int ic_launcher_round = 2131165352;
    }
    
    public static final class raw {
        private raw() {}
        
        public static int neworder = 2131689473;
        public static int sample = 2131689474;
    }
    
    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_adaptive_back = 2131558401;
        public static int ic_launcher_adaptive_fore = 2131558402;
        public static int ic_launcher_round = 2131558403;
    }
    
    public static final class color {
        private color() {}
        
        public static int light_green = 2131034228;
        public static int dark_green = 2131034176;
        public static int black = 2131034147;
        public static int accent = 2131034137;
        public static int background_light = 2131034144;
        public static int bluetooth_blue = 2131034148;
        public static int brand_accent = 2131034149;
        public static int brand_background = 2131034150;
        public static int light_blue = 2131034227;
        public static int primary = 2131034882;
        public static int primary_dark = 2131034883;
        public static int primary_light = 2131034886;
        public static int printer_button_bg = 2131034893;
        public static int purple_200 = 2131034894;
        public static int purple_500 = 2131034895;
        public static int purple_700 = 2131034896;
        public static int skip_button_bg = 2131034903;
        public static int surface = 2131034905;
        public static int surface_light = 2131034906;
        public static int surface_variant = 2131034907;
        public static int teal_200 = 2131034914;
        public static int teal_700 = 2131034915;
        public static int text_on_primary = 2131034916;
        public static int text_primary = 2131034917;
        public static int text_secondary = 2131034918;
        public static int white = 2131034922;
        public static int error = 2131034219;
        public static int warning = 2131034921;
        public static int success = 2131034904;
        public static int ic_launcher_background = 2131034226;
    }
    
    public static final class string {
        private string() {}
        
        public static int api_base_url = 2131755036;
        public static int app_name = 2131755037;
        public static int gcm_defaultSenderId = 2131755080;
        public static int google_api_key = 2131755081;
        public static int google_app_id = 2131755082;
        public static int google_crash_reporting_api_key = 2131755083;
        public static int google_storage_bucket = 2131755084;
        public static int project_id = 2131755193;
        public static int receipt_footer = 2131755194;
        public static int webview_base_url = 2131755202;
    }
    
    public static final class style {
        private style() {}
        
        public static int AppTheme_NoActionBar = 2131820555;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int device_filter = 2131951618;
    }
}
