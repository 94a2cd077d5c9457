package com.fenlefen.minedrop.ui;

public final class R {

    public static final class drawable {
        public static int computer = 2131099742;
        public static int computer_small = 2131099743;
        public static int history = 2131099744;
        public static int info = 2131099753;
        public static int monitor = 2131099754;
        public static int phone = 2131099768;
        public static int photo = 2131099769;
        public static int selected = 2131099770;
        public static int settings = 2131099771;
        public static int transfer = 2131099774;
        public static int transfer_large = 2131099775;
        public static int verified = 2131099776;
        public static int video = 2131099777;

        private drawable() {
        }
    }

    public static final class font {
        public static int inter_bold = 2131165184;
        public static int inter_medium = 2131165185;
        public static int inter_regular = 2131165186;
        public static int inter_semibold = 2131165187;
        public static int jetbrainsmono_regular = 2131165188;

        private font() {
        }
    }

    public static final class raw {
        public static int inter_license = 2131558400;
        public static int jetbrainsmono_ofl = 2131558401;

        private raw() {
        }
    }

    private R() {
    }
}
