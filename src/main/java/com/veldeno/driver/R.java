package com.veldeno.driver;

public final class R {
  public static final class style {
    public static final int PlusTheme = 0x7F020000;
  }

  public static final class drawable {
    public static final int icon = 0x7F010001;
    public static final int ic_notice = 0x7F010000;
  }
}
