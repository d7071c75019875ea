/*
 * Shows a scrolling page with the consent message and an accept button, and keeps the accepted
 * consent version in row key=1 of the meter table. isConsentPending compares the stored version
 * with consentVersion. A click on accept writes consentVersion through acceptUserConsent and
 * closes the page, so later checks return false.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows what the app does with the user's data and records the user's consent, version 2, in the
 * meter row. Setup waits for it before moving on.
 */
public final class UserConsentActivity extends MeterActivity {
    /**
     * The version of the consent that the current text asks for.
     */
    private static final int consentVersion = 2;

    /**
     * One constructor builds a route that opens this activity; the other wraps an intent the
     * activity received.
     */
    static final class ConsentRoute extends ActivityIntent {
        ConsentRoute() {
            super(UserConsentActivity.class);
        }

        ConsentRoute(Intent intent) {
            super(intent);
        }
    }

    static boolean isConsentPending() {
        SQLStatement query = new SQLStatement("SELECT userConsentVersion FROM meter WHERE key=1");
        query.step();
        int version = query.columnInt();
        query.close();
        // Any stored version below the current one counts as pending: a stored 1 gives true, while
        // 2 or higher gives false. Raising consentVersion asks users who accepted older text
        // again.
        return version < consentVersion;
    }

    static void acceptUserConsent() {
        SQLStatement update = new SQLStatement("UPDATE meter SET userConsentVersion=? WHERE key=1");
        // Binds the current version to the single placeholder, so accepting always stores 2,
        // whatever was stored before.
        update.bindInt(consentVersion);
        update.step();
        update.close();
    }

    @Override
    View createContentView() {
        LinearLayout column = new LinearLayout(getThisContext());
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = AppUtils.dpToPx(16);
        column.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(getThisContext());
        message.setText(AppUtils.localize("UserConsentMessage"));
        column.addView(message);

        Button accept = new Button(getThisContext());
        accept.setText(AppUtils.localize("UserConsentAccept"));
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The consent is written before finish, so whatever runs next already sees it as
                // accepted.
                acceptUserConsent();
                finish();
            }
        });
        column.addView(accept);

        // The column sits in a ScrollView, so a long message stays readable and the button stays
        // reachable on short screens.
        ScrollView scroll = new ScrollView(getThisContext());
        scroll.addView(column);
        return scroll;
    }

    @Override
    void onContentReady() {
        // The base setup runs first, and the title is set after it.
        super.onContentReady();
        setTitle(AppUtils.localize("UserConsentTitle"));
    }
}
