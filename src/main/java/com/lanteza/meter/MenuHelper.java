/*
 * Adds items to an Android submenu and routes all their clicks through one shared listener. That
 * listener passes each clicked item's id to the ItemClickListener.
 */
package com.lanteza.meter;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

final class MenuHelper
{
    private final SubMenu subMenu;

    private ItemClickListener listener;
    private final MenuItem.OnMenuItemClickListener clickListener =
        new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if(listener != null)
                {
                    listener.onItemClick(MenuHelper.this, item.getItemId());
                }

                // The click is always reported as handled, even when no listener is set.
                return true;
            }
        };

    MenuHelper(SubMenu subMenu)
    {
        this.subMenu = subMenu;
    }

    void addItem(int identifier, String label)
    {
        subMenu.add(Menu.NONE, identifier, Menu.NONE, label).
            setOnMenuItemClickListener(clickListener);
    }

    /**
     * Works the same as addItem: the item goes into this submenu, not into a nested one.
     */
    void addSubItem(int identifier, String label)
    {
        subMenu.add(Menu.NONE, identifier, Menu.NONE, label).
            setOnMenuItemClickListener(clickListener);
    }

    void setListener(ItemClickListener listener)
    {
        this.listener = listener;
    }

    abstract static class ItemClickListener
    {
        abstract void onItemClick(MenuHelper helper, int id);
    }
}
