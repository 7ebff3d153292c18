/*
 * Shows the added Menu entries as a cancelable AlertDialog list in the order they were added. On a
 * tap it runs the chosen entry's menuCommand when that entry has one.
 */
package com.alvitra.patient.view.copy;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class CenterMenuDialog {
    List<Menu> menuList = new ArrayList<Menu>();
    AlertDialog.Builder builder;

    public CenterMenuDialog(Context context) {
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
    }

    public void addMenu(Menu menu) {
        menuList.add(menu);
    }

    public void show() {
        String[] arr = new String[menuList.size()];
        for (int i = 0; i < menuList.size(); i++) {
            arr[i] = menuList.get(i).caption;
        }
        builder.setItems(arr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The tapped index matches menuList because the caption array was filled in the
                // same order.
                Menu menu = menuList.get(i);
                if (menu.menuCommand != null) {
                    menu.menuCommand.onClick();
                }

            }
        });
        builder.create().show();
    }
}
