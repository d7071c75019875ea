/*
 * Wraps an Android PopupMenu so that each selection reaches a single ItemClickListener as the
 * wrapper plus the item ID. Both constructors attach the click hook, so any listener set before
 * the user taps is used; all items go into group 0 with order 0.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

class PopupMenuWrapper {
    private final PopupMenu popupMenu;
    private ItemClickListener listener;

    PopupMenuWrapper(Context context, View anchorView) {
        this.popupMenu = new PopupMenu(context, anchorView);
        this.bindClickListener();
    }

    private void bindClickListener() {
        this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (PopupMenuWrapper.this.listener != null) {
                    PopupMenuWrapper.this.listener.onItemSelected(PopupMenuWrapper.this, item.getItemId());
                }

                // Every click is reported as consumed, even when no listener is set, so the menu
                // does no further handling of its own.
                return true;
            }
        });
    }

    void addItem(int id, String title) {
        // The listener receives only this ID, so two items that share an ID cannot be told apart.
        this.popupMenu.getMenu().add(0, id, 0, title);
    }

    /**
     * Behaves exactly like addItem.
     */
    void addEntry(int id, String title) {
        this.popupMenu.getMenu().add(0, id, 0, title);
    }

    SubMenuWrapper addSubMenu(String title) {
        SubMenu subMenu = this.popupMenu.getMenu().addSubMenu(title);
        return new SubMenuWrapper(subMenu);
    }

    void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    void show() {
        this.popupMenu.show();
    }

    PopupMenuWrapper(Context context, View anchorView, int popupStyle) {
        this.popupMenu = new PopupMenu(context, anchorView, popupStyle);
        this.bindClickListener();
    }

    abstract static class ItemClickListener {
        abstract void onItemSelected(PopupMenuWrapper menuWrapper, int itemId);
    }
}
