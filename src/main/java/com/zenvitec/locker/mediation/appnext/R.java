package com.zenvitec.locker.mediation.appnext;

public final class R {
    public static final class string {
        public static final int mediation_appnext = 0x7f070073;
    }
    public static final class drawable {
        public static final int apnxt_na_i_icon = 0x7f020053;
        public static final int apnxt_na_mute = 0x7f020054;
        public static final int apnxt_na_pause = 0x7f020055;
        public static final int apnxt_na_play = 0x7f020056;
        public static final int apnxt_na_unmute = 0x7f020057;
    }
}
