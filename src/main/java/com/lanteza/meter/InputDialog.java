/*
 * Shows a text entry dialog whose keyboard type comes from an InputType config and whose text
 * passes through an InputCallback. show builds an EditText seeded with the callback's initial
 * text. On OK the entry is normalized, checked by validate and isAcceptable, and passed to onSave
 * with a modified flag before the dialog closes. reset clears the config, callback and view
 * references.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

final class InputDialog extends FadingAlertDialog {
    private InputType inputConfig;
    private InputCallback callback;
    private EditText editText;
    private String currentText;

    /**
     * 440 dp is converted to pixels once, when the class is loaded.
     */
    private final static int MIN_HEIGHT = AppUtils.dpToPx(440.0f);

    InputDialog(Context context, InputType config) {
        super(context);
        setConfig(config);
    }

    private void setConfig(InputType config) {
        inputConfig = config;
    }
    @Override
    void reset() {
        inputConfig = null;
        callback = null;
        editText = null;
        currentText = null;
        super.reset();
    }

    /**
     * validate accepts everything unless overridden; both validate and isAcceptable must return
     * true before onSave runs, and isAcceptable is not called when validate fails.
     */
    abstract static class InputCallback {
        boolean validate(String text) {
            return true;
        }
        abstract boolean isAcceptable(String text);
        abstract String getInitialText();
        abstract void onSave(String text, boolean modified);
    }
    void setCallback(InputCallback callback) {
        this.callback = callback;
    }

    private String getInputText() {
        String text = editText.getText().toString();
        text = AppUtils.normalizeText(text);
        return text;
    }

    @Override
    public void show() {
        Context context = getHostContext();
        if (context == null) return;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        editText = new EditText(context);
        // Needs the config passed to the constructor; reset sets it to null.
        editText.setInputType(inputConfig.getInputTypeFlags());

        editText.setSingleLine(false);
        editText.setGravity(Gravity.TOP);
        editText.setMinimumHeight(MIN_HEIGHT);

        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(AppUtils.standardMargin, 0, AppUtils.standardMargin, AppUtils.bottomMargin);
        layout.addView(editText, params);

        String initial;
        // Without a callback the field stays empty and currentText stays null.
        if (callback != null) {
            initial = callback.getInitialText();
            currentText = (initial != null) ? initial : "";
            editText.setText(currentText);
            editText.setSelection(currentText.length());
        }

        setBodyView(layout);

        String text = AppUtils.localize("Cancel");
        setNegativeButton(text);

        text = AppUtils.localize("OK");
        setPositiveButton(text);

        super.show();

        // The listener is set after super.show(); returning early on rejected input skips dismiss,
        // so the dialog stays open for correction.
        getPositiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    String userInput = getInputText();
                    if (!callback.validate(userInput) || !callback.isAcceptable(userInput)) {
                        return;
                    }
                    boolean modified = true;
                    // Example: an initial text of "abc" left as "abc" gives modified false, while
                    // changing it to "abd" gives true.
                    if (userInput == null && currentText == null)
                        modified = false;
                    else if (userInput == null && currentText != null)
                        modified = true;
                    else if (userInput != null && currentText == null)
                        modified = true;
                    else if (userInput.compareTo(currentText) == 0)
                        modified = false;
                    callback.onSave(userInput, modified);
                }
                dismiss();
            }
        });

        Window window = getWindow();
        // The window can be null, so the keyboard mode is set only when one exists; the mode asks
        // for the soft keyboard to show with the dialog.
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
