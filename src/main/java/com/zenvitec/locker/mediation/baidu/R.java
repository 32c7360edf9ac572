package com.zenvitec.locker.mediation.baidu;

public final class R {
    public static final class string {
        public static final int mediation_baidu = 0x7f070074;
    }
}
