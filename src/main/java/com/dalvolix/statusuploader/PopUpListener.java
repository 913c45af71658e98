/*
 * Callback for a popup menu choice, carrying the item view and file.
 */
package com.dalvolix.statusuploader;

import android.view.View;

import java.io.File;

public interface PopUpListener {
    void processMenuClick(int itemId, View itemView, File itemFile);
}
