/*
 * Action that CenterMenuDialog invokes, with no arguments, when the entry holding it is tapped.
 */
package com.alvitra.patient.view.copy;

public interface MenuCommand {

    public void onClick();
}
