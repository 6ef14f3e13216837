package ru.brivoria.vtqrcodedisplay;

public final class R {
    private R() {}

    public static final class color {
        public static final int black=0x7f050021;

        public static final int ic_launcher_background=0x7f05005f;

        public static final int purple_200=0x7f050243;

        public static final int purple_500=0x7f050244;

        public static final int purple_700=0x7f050245;

        public static final int teal_200=0x7f050253;

        public static final int teal_700=0x7f050254;

        public static final int white=0x7f05025a;

        private color() {}
    }

    public static final class drawable {
        public static final int error=0x7f070064;

        public static final int ic_action_name=0x7f070065;

        public static final int ic_launcher_foreground=0x7f070068;

        public static final int ok=0x7f070099;

        public static final int sbp=0x7f07009a;

        private drawable() {}
    }

    public static final class id {
        public static final int buttonCancel=0x7f080062;

        public static final int buttonOk=0x7f080063;

        public static final int infoTextView=0x7f0800e6;

        public static final int infoTextViewA=0x7f0800e7;

        public static final int ipAddrEditText=0x7f0800ea;

        public static final int ipAddrTextView=0x7f0800eb;

        public static final int parent_layout=0x7f080150;

        public static final int parent_layout_a=0x7f080151;

        public static final int qrImageView=0x7f08015d;

        public static final int qrImageViewA=0x7f08015e;

        public static final int sbpImageView=0x7f08016c;

        public static final int sbpImageViewA=0x7f08016d;

        public static final int tcpPortEditText=0x7f0801b6;

        public static final int tcpPortTextView=0x7f0801b7;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main=0x7f0b001c;

        public static final int activity_main_album=0x7f0b001d;

        public static final int setup_dialog_fragment_layout=0x7f0b0067;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher=0x7f0c0000;

        public static final int ic_launcher_round=0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name=0x7f0e001c;

        private string() {}
    }

    public static final class style {
        public static final int Theme_VtQrCodeDisplay=0x7f0f025d;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules=0x7f110000;

        public static final int data_extraction_rules=0x7f110001;

        private xml() {}
    }
}
