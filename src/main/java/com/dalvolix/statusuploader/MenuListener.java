/*
 * Callback for a selected options menu item, passed as MenuItem.
 */
package com.dalvolix.statusuploader;

import android.view.MenuItem;

public interface MenuListener {
    void onOptionSelected(MenuItem item);
}
