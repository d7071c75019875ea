/*
 * Shows a screen for writing text and returns it. createContentView reads the request from the
 * intent and builds the text field, plus a counter when counting is asked for. onContentReady and
 * the done button both read that request later, so they depend on createContentView having run
 * first. The done button returns the text in a ComposeResult and finishes the screen, unless the
 * text is blank and empty text is not allowed.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Writes a message: a text field under the given title, and a done (or send) button that hands
 * the text back as ComposeResult. With character counting the number of characters shows under
 * the text; without allowEmpty the button does nothing while the text is empty.
 */
public final class ComposeActivity extends MeterActivity {

    /**
     * Set in createContentView and read afterwards by onContentReady and the done button.
     */
    private ComposeRequest request;
    private EditText textField;
    /**
     * Null unless counting is on. updateCount is reached only in that case.
     */
    private ThemedTextView countView;

    @Override
    View createContentView() {
        request = new ComposeRequest(getIntent());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int margin = AppUtils.dpToPx(8);
        layout.setPadding(margin, margin, margin, margin);
        textField = new EditText(this);
        textField.setGravity(Gravity.TOP);
        textField.setInputType(InputType.LongMessage.getInputTypeFlags());
        String text = request.getText();
        // A missing first text starts the field empty.
        textField.setText(text != null ? text : "");
        // A height of 0 with weight 1 lets the text field take all the space the counter leaves.
        layout.addView(textField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        if (request.isCountCharacters()) {
            countView = new ThemedTextView(this);
            countView.setGravity(Gravity.END);
            layout.addView(countView);
            // Shows the count before any edit; for example, a first text of "Hello" shows 5.
            updateCount();
            textField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Recounted after every change, whether typed or pasted.
                    updateCount();
                }
            });
        }
        return layout;
    }

    private void updateCount() {
        // length counts UTF-16 units, so a character outside the basic plane counts as 2.
        countView.setText(AppUtils.format("%d", textField.getText().length()));
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(request.getTitleText());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String doneTitle = request.getDoneTitle();
        // Without a done title the button reads the localized "Done".
        MenuItem item = menu.add(doneTitle != null ? doneTitle : AppUtils.localize("Done"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String text = textField.getText().toString();
                // Whitespace-only text counts as empty. Returning true consumes the tap, so the
                // screen stays open.
                if (text.trim().isEmpty() && !request.isAllowEmpty()) {
                    return true;
                }
                ComposeResult result = new ComposeResult();
                // The text is returned as typed, untrimmed.
                result.setText(text);
                setResult(RESULT_OK, result.getIntent());
                finish();
                return true;
            }
        });
        return true;
    }

    /**
     * The screen's title, first text and button title, and whether characters are counted and
     * an empty text is accepted (it is unless set otherwise).
     */
    static class ComposeRequest extends MeterActivity.ActivityIntent {
        ComposeRequest() {
            super(ComposeActivity.class);
        }

        ComposeRequest(Intent intent) {
            super(intent);
        }

        String getTitleText() {
            return getIntent().getStringExtra(prefixKey("titleText"));
        }

        void setTitleText(String title) {
            getIntent().putExtra(prefixKey("titleText"), title);
        }

        String getText() {
            return getIntent().getStringExtra(prefixKey("text"));
        }

        void setText(String text) {
            getIntent().putExtra(prefixKey("text"), text);
        }

        String getDoneTitle() {
            return getIntent().getStringExtra(prefixKey("doneTitle"));
        }

        void setDoneTitle(String title) {
            getIntent().putExtra(prefixKey("doneTitle"), title);
        }

        boolean isCountCharacters() {
            return getIntent().getBooleanExtra(prefixKey("countCharacters"), false);
        }

        void setCountCharacters(boolean count) {
            getIntent().putExtra(prefixKey("countCharacters"), count);
        }

        boolean isAllowEmpty() {
            return getIntent().getBooleanExtra(prefixKey("allowEmpty"), true);
        }

        void setAllowEmpty(boolean allowEmpty) {
            getIntent().putExtra(prefixKey("allowEmpty"), allowEmpty);
        }
    }

    /**
     * The form the e-mail updates screen opens it with, to write a message to send.
     */
    static final class ComposeLauncher extends ComposeRequest {
        /**
         * The send title is simply the done button's title.
         */
        void setSendButtonTitle(String title) {
            setDoneTitle(title);
        }
    }

    static final class ComposeResult extends MeterActivity.IntentBase {
        ComposeResult() {
        }

        ComposeResult(Intent intent) {
            super(intent);
        }

        String getText() {
            return getIntent().getStringExtra(prefixKey("text"));
        }

        /**
         * The same value as getText.
         */
        String getMessageText() {
            return getText();
        }

        void setText(String text) {
            getIntent().putExtra(prefixKey("text"), text);
        }
    }
}
