package com.lanteza.meter;

import android.view.MenuItem;
import android.view.SubMenu;

/**
 * The entries of a popup menu's submenu. A tap on one reaches this wrapper's listener with the
 * entry's id, not the popup menu's.
 */
final class SubMenuWrapper {
    private final SubMenu subMenu;
    private ItemListener listener;

    SubMenuWrapper(SubMenu subMenu) {
        this.subMenu = subMenu;
    }

    void addItem(int id, String title) {
        MenuItem item = subMenu.add(0, id, 0, title);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (listener != null) {
                    listener.onItemSelected(SubMenuWrapper.this, menuItem.getItemId());
                }
                // Handled here, so the popup menu's own listener does not see it.
                return true;
            }
        });
    }

    /**
     * Same as addItem.
     */
    void addEntry(int id, String title) {
        addItem(id, title);
    }

    void setListener(ItemListener listener) {
        this.listener = listener;
    }

    abstract static class ItemListener {
        abstract void onItemSelected(SubMenuWrapper sheet, int id);
    }
}
