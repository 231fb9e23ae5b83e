package com.microchip.printshop;

public final class R {

    public static final class color {
        public static final int brand_blue = 0x7f020000;
        public static final int brand_blue_dark = 0x7f020001;
        public static final int brand_blue_light = 0x7f020002;
        public static final int brand_tint = 0x7f020003;
        public static final int card = 0x7f020004;
        public static final int ink = 0x7f020005;
        public static final int ink_soft = 0x7f020006;
        public static final int line = 0x7f020007;
        public static final int surface = 0x7f020008;
        public static final int white = 0x7f020009;
    }

    public static final class drawable {
        public static final int bg_button_ghost = 0x7f030000;
        public static final int bg_button_primary = 0x7f030001;
        public static final int bg_card = 0x7f030002;
        public static final int bg_field = 0x7f030003;
        public static final int bg_header = 0x7f030004;
        public static final int bg_logo_badge = 0x7f030005;
        public static final int bg_preview = 0x7f030006;
        public static final int bg_step = 0x7f030007;
        public static final int bg_whatsapp = 0x7f030008;
        public static final int ic_chip_fg = 0x7f030009;
        public static final int ic_chip_mark = 0x7f03000a;
        public static final int logo_wordmark = 0x7f03000b;
    }

    public static final class id {
        public static final int actTitle = 0x7f040002;
        public static final int actIntro = 0x7f040001;
        public static final int adminCustomer = 0x7f040004;
        public static final int adminKind = 0x7f040006;
        public static final int adminMonths = 0x7f040007;
        public static final int adminDevice = 0x7f040005;
        public static final int btnCopyDevice = 0x7f04000b;
        public static final int actError = 0x7f040000;
        public static final int btnMakeCode = 0x7f04000c;
        public static final int adminCode = 0x7f040003;
        public static final int btnCopyCode = 0x7f04000a;
        public static final int cardCode = 0x7f040016;
        public static final int deviceId = 0x7f04001a;
        public static final int codeInput = 0x7f040018;
        public static final int btnActivate = 0x7f040008;
        public static final int logoImage = 0x7f040020;
        public static final int spPrinter = 0x7f040031;
        public static final int btnAddPrinter = 0x7f040009;
        public static final int btnRescan = 0x7f040013;
        public static final int jobStatus = 0x7f04001e;
        public static final int progress = 0x7f040025;
        public static final int cardPreview = 0x7f040017;
        public static final int fileInfo = 0x7f04001b;
        public static final int btnPick = 0x7f04000f;
        public static final int tabSheet = 0x7f04003a;
        public static final int previewImage = 0x7f040021;
        public static final int previewProgress = 0x7f040023;
        public static final int btnPrev = 0x7f040011;
        public static final int previewLabel = 0x7f040022;
        public static final int btnNext = 0x7f04000e;
        public static final int tabPage = 0x7f040039;
        public static final int fromPage = 0x7f04001d;
        public static final int toPage = 0x7f04003b;
        public static final int btnMinus = 0x7f04000d;
        public static final int copiesValue = 0x7f040019;
        public static final int btnPlus = 0x7f040010;
        public static final int summary = 0x7f040038;
        public static final int btnPrint = 0x7f040012;
        public static final int btnSystemPrint = 0x7f040014;
        public static final int btnWhatsapp = 0x7f040015;
        public static final int licensedTo = 0x7f04001f;
        public static final int subDevice = 0x7f040033;
        public static final int subPlan = 0x7f040035;
        public static final int subState = 0x7f040037;
        public static final int subSince = 0x7f040036;
        public static final int printerInfo = 0x7f040024;
        public static final int spColor = 0x7f04002d;
        public static final int spSides = 0x7f040032;
        public static final int spOrient = 0x7f04002f;
        public static final int spPaper = 0x7f040030;
        public static final int spNup = 0x7f04002e;
        public static final int rowCopies = 0x7f040027;
        public static final int rowRange = 0x7f04002b;
        public static final int rowPaper = 0x7f04002a;
        public static final int rowOrient = 0x7f040029;
        public static final int rowSides = 0x7f04002c;
        public static final int rowColor = 0x7f040026;
        public static final int rowNup = 0x7f040028;
        public static final int fileName = 0x7f04001c;
        public static final int subName = 0x7f040034;
    }

    public static final class layout {
        public static final int activity_activation = 0x7f050000;
        public static final int activity_admin = 0x7f050001;
        public static final int activity_main = 0x7f050002;
        public static final int row_subscriber = 0x7f050003;
        public static final int spinner_dropdown_item = 0x7f050004;
        public static final int spinner_item = 0x7f050005;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f060000;
        public static final int ic_launcher_foreground = 0x7f060001;
        public static final int ic_launcher_round = 0x7f060002;
    }

    public static final class array {
        public static final int color_names = 0x7f010000;
        public static final int kind_names = 0x7f010001;
        public static final int months_names = 0x7f010002;
        public static final int nup_names = 0x7f010003;
        public static final int orient_names = 0x7f010004;
        public static final int paper_names = 0x7f010005;
        public static final int sides_names = 0x7f010006;
    }

    public static final class string {
        // Activation
        public static final int activation_title = 0x7f07000c;
        public static final int activation_intro = 0x7f07000b;
        public static final int activation_device_label = 0x7f070006;
        public static final int activation_copy = 0x7f070005;
        public static final int activation_copied = 0x7f070004;
        public static final int activation_code_label = 0x7f070003;
        public static final int activation_code_hint = 0x7f070002;
        public static final int activation_go = 0x7f07000a;
        public static final int activation_call = 0x7f070001;
        public static final int activation_bad = 0x7f070000;
        public static final int activation_used = 0x7f07000d;
        public static final int activation_done = 0x7f070007;
        public static final int activation_expired_title = 0x7f070009;
        public static final int activation_expired_body = 0x7f070008;

        // Admin generator
        public static final int admin_title = 0x7f070022;
        public static final int admin_customer = 0x7f070014;
        public static final int admin_kind = 0x7f070016;
        public static final int admin_kind_new = 0x7f070017;
        public static final int admin_kind_renew = 0x7f070018;
        public static final int admin_months = 0x7f07001a;
        public static final int admin_make = 0x7f070019;
        public static final int admin_result = 0x7f070020;
        public static final int admin_copy = 0x7f070013;
        public static final int admin_need = 0x7f07001b;
        public static final int admin_saved = 0x7f070021;
        public static final int admin_pin = 0x7f07001c;
        public static final int admin_device = 0x7f070015;
        public static final int admin_pin_short = 0x7f07001e;
        public static final int admin_pin_set = 0x7f07001d;
        public static final int admin_pin_wrong = 0x7f07001f;
        public static final int months_6 = 0x7f07003b;
        public static final int months_12 = 0x7f070039;
        public static final int months_24 = 0x7f07003a;

        // WhatsApp reminder
        public static final int wa_button = 0x7f070061;

        // Licensee identity
        public static final int licensed_to = 0x7f070036;

        // App identity + main screen
        public static final int app_name = 0x7f070023;
        public static final int brand_latin = 0x7f070025;
        public static final int preparing = 0x7f07004a;
        public static final int discovery_failed = 0x7f07002a;
        public static final int printer_searching = 0x7f070052;
        public static final int printer_none = 0x7f070051;
        public static final int printer_title = 0x7f070054;
        public static final int caps_failed = 0x7f070027;
        public static final int unsupported = 0x7f070060;
        public static final int pick_file = 0x7f070048;
        public static final int no_file = 0x7f07003d;
        public static final int loading = 0x7f070037;
        public static final int no_pdf = 0x7f07003e;
        public static final int error_open = 0x7f07002c;
        public static final int preview = 0x7f07004c;
        public static final int page_of = 0x7f070043;
        public static final int page_tab = 0x7f070044;
        public static final int pages_count = 0x7f070045;
        public static final int sheet_tab = 0x7f07005b;
        public static final int sheet_of = 0x7f07005a;
        public static final int range_from = 0x7f070055;
        public static final int range_to = 0x7f070056;
        public static final int copies = 0x7f070029;
        public static final int color = 0x7f070028;
        public static final int sides = 0x7f07005c;
        public static final int orientation = 0x7f070042;
        public static final int paper = 0x7f070046;
        public static final int per_sheet = 0x7f070047;
        public static final int options = 0x7f070041;
        public static final int summary_one = 0x7f07005e;
        public static final int summary = 0x7f07005d;
        public static final int print = 0x7f07004d;
        public static final int print_system = 0x7f07004f;
        public static final int share_hint = 0x7f070059;
        public static final int printer_state_fmt = 0x7f070053;
        public static final int add_printer = 0x7f07000e;
        public static final int rescan = 0x7f070057;
        public static final int sending = 0x7f070058;
        public static final int no_printer = 0x7f07003f;
        public static final int job_sent = 0x7f070032;
        public static final int wa_msg_new = 0x7f070062;
        public static final int wa_msg_renew = 0x7f070063;
        public static final int wa_none = 0x7f070064;
        public static final int license_lifetime = 0x7f070033;
        public static final int license_until = 0x7f070035;
        public static final int license_soon = 0x7f070034;
        public static final int toast_pick_first = 0x7f07005f;
        public static final int prev = 0x7f07004b;
        public static final int next = 0x7f07003c;
        public static final int cancel = 0x7f070026;
        public static final int ok = 0x7f070040;
        public static final int doc_title = 0x7f07002b;
        public static final int job_processing = 0x7f070031;
        public static final int job_done = 0x7f07002f;
        public static final int job_canceled = 0x7f07002e;
        public static final int job_aborted = 0x7f07002d;
        public static final int job_failed = 0x7f070030;
        public static final int bad_range = 0x7f070024;
        public static final int minus = 0x7f070038;
        public static final int plus = 0x7f070049;
        public static final int add_printer_title = 0x7F070012;
        public static final int add_printer_hint = 0x7F070010;
        public static final int add_printer_path  = 0x7F070011;
        public static final int add_printer_bad   = 0x7F07000F;
        public static final int print_system_hint = 0x7F070050;
        public static final int print_note        = 0x7F07004E;
    }

    public static final class style {
        public static final int AppTheme = 0x7f080000;
        public static final int Label = 0x7f080001;
    }
}
