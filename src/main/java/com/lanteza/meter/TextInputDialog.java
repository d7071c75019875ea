/*
 * Shows a single-line text field in a fading alert dialog, prefilled from a callback, and hands
 * the entered text back to that callback when OK is pressed. The text is optionally normalized and
 * must then pass both isValid and isAcceptable; if either rejects it, the dialog stays open. The
 * callback also learns whether the text differs from the initial text. reset clears the spec,
 * listener, field and original text.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

//simple input dialog, callback will be notified with result and then dismissed

final class TextInputDialog extends FadingAlertDialog
{
    private InputType inputSpec;
    private TextInputCallback listener;
    private EditText inputField;
    private String originalText;
    private boolean applyTransform;

    TextInputDialog(Context context, InputType anInputSpec)
    {
        super(context);
        init(anInputSpec);
    }

    /**
     * Callers supply the initial text, an optional validity check that accepts everything by
     * default, an acceptance check and the result handler.
     */
    static abstract class TextInputCallback
    {
        abstract String getInitialText();

        boolean isValid(String aString)
        {
            return true;
        }

        abstract boolean isAcceptable(String aString);
        abstract void onResult(String aString, boolean changed);
    }

    void setListener(TextInputCallback aListener)
    {
        listener = aListener;
    }

    void setTransform(boolean aTransform)
    {
        applyTransform = aTransform;
    }

    private String getInputText()
    {
        String aText = inputField.getText().toString();
        // With applyTransform set, which init makes the default, the text passes through
        // AppUtils.normalizeInput; setTransform(false) returns it as typed.
        return applyTransform ? AppUtils.normalizeInput(aText) : aText;
    }

    @Override
    void reset()
    {
        inputSpec = null;
        listener = null;
        inputField = null;
        originalText = null;

        super.reset();
    }

    private void init(InputType anInputSpec)
    {
        inputSpec = anInputSpec;
        applyTransform = true; //default
    }

    @Override
    public void show()
    {
        Context context = getHostContext();

        // Without a host context nothing is built or shown.
        if (context == null) return;

        LinearLayout contentPane = new LinearLayout(context);
        contentPane.setOrientation(LinearLayout.VERTICAL);

        inputField = new EditText(context);
        inputField.setInputType(inputSpec.getInputTypeFlags());
        inputField.setSingleLine();
        LinearLayout.LayoutParams aLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        aLayoutParam.setMargins(AppUtils.dialogSideMargin, 0, AppUtils.dialogSideMargin, AppUtils.dialogBottomMargin);
        inputField.setLayoutParams(aLayoutParam);
        contentPane.addView(inputField);

        if (listener != null)
        {
            originalText = listener.getInitialText();

            // A null initial text becomes "", so setSelection has a length and the change check
            // below has a string to compare.
            if (originalText == null) originalText = "";

            inputField.setText(originalText);

            // Places the caret after the prefilled text.
            inputField.setSelection(originalText.length());
        }

        setDialogContent(contentPane);

        setNegativeButton(AppUtils.localizedString("Cancel"));
        setPositiveButton(AppUtils.localizedString("OK"));

        super.show();

        //set its clicks to prevent dismissal. it will return result to listener and dismiss itself when appropriate

        getPositiveButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View aView)
            {
                if (listener != null)
                {
                    String aText = getInputText();

                    // Returning here skips dismiss, so a rejected entry leaves the dialog open for
                    // editing.
                    if (!listener.isValid(aText) || !listener.isAcceptable(aText)) return;

                    // Compares the possibly normalized text with the raw original, so
                    // normalization alone can report a change; for example, an original "abc"
                    // gives false for "abc" and true for "abd".
                    boolean anEntryHasChanged = (aText == null && originalText == null) ? false : (aText == null && originalText != null) ? true : (aText != null && originalText == null) ? true : aText.compareTo(originalText) == 0 ? false : true;

                    listener.onResult(aText, anEntryHasChanged);
                }

                // Reached on every accepted entry and also when no listener is set, so OK always
                // closes the dialog in those cases.
                dismiss();
            }
        });

        Window aWindow = getWindow();
        // Asks for the soft keyboard to stay visible while the dialog is shown.
        if (aWindow != null) aWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
