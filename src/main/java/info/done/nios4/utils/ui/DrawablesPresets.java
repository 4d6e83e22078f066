package info.done.nios4.utils.ui;

import android.content.Context;

/**
 * Maps menu icon numbers and home art numbers to drawable resource IDs looked up by name at
 * runtime.
 */
public final class DrawablesPresets {

  private static class MenuIcon {
    //The number of the icon
    public int number;
    //Used to build the drawable resource name of the icon
    public String name;
    //Just for debug
    public String label;

    public MenuIcon(int number, String label, String name) {
      this.number = number;
      this.name = name;
      this.label = label;
    }
  }

  //This is the list of icons
  //Important: the first field must be the default icon, because it gets returned if the number is not found
  private static MenuIcon[] ICONS = new MenuIcon[]{
          new MenuIcon(0, "NOTHINGB", "vuoto50"),
          new MenuIcon(1, "NOMINATIVE", "A50G"),
          new MenuIcon(2, "CUSTOMER", "B50G"),
          new MenuIcon(3, "SUPPLIER", "C50G"),
          new MenuIcon(4, "VECTOR", "D50G"),
          new MenuIcon(5, "DOCUMENT", "E50G"),
          new MenuIcon(6, "QUOTE", "H50G"),
          new MenuIcon(7, "ORDER", "G50G"),
          new MenuIcon(8, "DDT", "F50G"),
          new MenuIcon(9, "CONTRACT", "I50G"),
          new MenuIcon(10, "INVOICE", "L50G"),
          new MenuIcon(11, "PEN", "M50G"),
          new MenuIcon(12, "BOOK", "N50G"),
          new MenuIcon(13, "PHONEBOOK", "O50G"),
          new MenuIcon(14, "CALENDAR", "P50G"),
          new MenuIcon(15, "WORLD", "Q50G"),
          new MenuIcon(16, "CALCULATOR", "R50G"),
          new MenuIcon(17, "BANK", "S50G"),
          new MenuIcon(18, "MONEY", "T50G"),
          new MenuIcon(19, "PIGGYBANK", "U50G"),
          new MenuIcon(20, "PAPERCLIP", "V50G"),
          new MenuIcon(21, "SMARTPHONE", "Z50G"),
          new MenuIcon(22, "CAMERA", "ZA50G"),
          new MenuIcon(23, "SCREWDRIVER", "ZB50G"),
          new MenuIcon(24, "WRENCH", "ZC50G"),
          new MenuIcon(25, "HAMMER", "zd50G"),
          new MenuIcon(26, "SQUARE", "ZE50G"),
          new MenuIcon(27, "CIRCLE", "ZF50G"),
          new MenuIcon(28, "STAR", "ZG50G"),
          new MenuIcon(29, "SPHERE", "ZH50G"),
          new MenuIcon(30, "OBJECTS", "ZI50G"),
          new MenuIcon(31, "GEAR", "ZL50G"),
          new MenuIcon(32, "CLOUD", "ZM50G"),
          new MenuIcon(33, "VIDEOCAM", "ZN50G"),
          new MenuIcon(34, "SMILE", "ZO50G")
  };

  /**
   * Returns a resource identifier for the menu icon with the number provided, or the default icon if it does not exist
   */
  public static int getMenuIconResource(Context context, int number) {
    return getMenuIconResource(context, number, false);
  }

  public static int getMenuIconResource(Context context, int number, boolean big) {
    // Starts from the default so an unknown number still yields an icon; numbers are unique, so at
    // most one entry matches.
    MenuIcon icon = ICONS[0];
    for (MenuIcon i : ICONS)
      if (i.number == number)
        icon = i;
    // Builds the name in lower case, e.g. number 25 gives "menu_icon_zd50g", or
    // "menu_icon_zd50g_big" when big is true. getIdentifier() returns 0 if no such drawable
    // exists.
    return context.getResources().getIdentifier("menu_icon_" + icon.name.toLowerCase() + (big ? "_big" : ""), "drawable", context.getPackageName());
  }

  public static int getHomeArtResource(Context context, int number) {
    // Number 3 looks up "sfondobenvenuto3"; the result is 0 when that drawable is absent.
    return context.getResources().getIdentifier("sfondobenvenuto" + number, "drawable", context.getPackageName());
  }
}
