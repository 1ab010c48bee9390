package org.obvelia.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int obvelia_icon = 0x7f010000;
    }

    public static final class font {
        private font() {
        }

        public static int atkinson_hyperlegible_bold = 0x7f020000;
    }

    public static final class style {
        private style() {
        }

        public static int ObveLiaTheme = 0x7f030000;
    }
}
