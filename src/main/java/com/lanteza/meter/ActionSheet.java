package com.lanteza.meter;

import android.content.Context;
import android.view.View;

/** PopupMenuWrapper under the name that part of the app calls it by, anchored on a cell. */
final class ActionSheet extends PopupMenuWrapper {

    ActionSheet(Context context, View anchorView) {
        super(context, anchorView);
    }

    abstract static class ItemClickListener extends PopupMenuWrapper.ItemClickListener {
        abstract void onItemSelected(ActionSheet sheet, int itemId);

        @Override
        void onItemSelected(PopupMenuWrapper menuWrapper, int itemId) {
            onItemSelected((ActionSheet) menuWrapper, itemId);
        }
    }
}
