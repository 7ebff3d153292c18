// Stand-in for the grant library's PermissionsResultAction (no registry serves it). Own code
// written from the app's callers: told once whether all asked permissions were granted, or the
// first one that was denied.
package com.anthonycr.grant;

public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
