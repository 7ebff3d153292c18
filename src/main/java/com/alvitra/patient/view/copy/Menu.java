/*
 * Holds a caption and a MenuCommand. The Builder fills one Menu in place, and build returns that
 * same object each time, so later setter calls on the builder also change menus it has already
 * built.
 */
package com.alvitra.patient.view.copy;

/**
 * One entry of a CenterMenuDialog: its caption and the command it runs.
 */
public class Menu {
    String caption;
    MenuCommand menuCommand;

    public static class Builder {
        Menu menu = new Menu();

        public Builder setCaption(String caption) {
            menu.caption = caption;
            return this;
        }

        public Builder setMenuCommand(MenuCommand menuCommand) {
            menu.menuCommand = menuCommand;
            return this;
        }

        public Menu build() {
            return menu;
        }
    }
}
