package net.simonvt.messagebar;

public final class R {
  private R() {
  }

  public static final class attr {
    private attr() {
    }

    public static final int messageBarButtonStyle = 0x7f03011a;
    public static final int messageBarContainerStyle = 0x7f03011b;
    public static final int messageBarTextStyle = 0x7f03011c;
  }

  public static final class drawable {
    private drawable() {
    }

    public static final int mb__item_background_holo_dark = 0x7f07018b;
    public static final int mb__list_focused_holo = 0x7f07018c;
    public static final int mb__list_longpressed_holo = 0x7f07018d;
    public static final int mb__list_pressed_holo_dark = 0x7f07018e;
    public static final int mb__list_selector_background_transition_holo_dark = 0x7f07018f;
    public static final int mb__list_selector_disabled_holo_dark = 0x7f070190;
    public static final int mb__messagebar_background = 0x7f070191;
    public static final int mb__messagebar_divider = 0x7f070192;
  }

  public static final class id {
    private id() {
    }

    public static final int mbButton = 0x7f080147;
    public static final int mbContainer = 0x7f080148;
    public static final int mbMessage = 0x7f080149;
  }

  public static final class layout {
    private layout() {
    }

    public static final int mb__messagebar = 0x7f0b005d;
  }

  public static final class style {
    private style() {
    }

    public static final int MessageBar = 0x7f0f00ad;
    public static final int MessageBar_Button = 0x7f0f00ae;
    public static final int MessageBar_Container = 0x7f0f00af;
    public static final int MessageBar_Message = 0x7f0f00b0;
  }
}
