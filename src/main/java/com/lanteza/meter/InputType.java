/*
 * Maps each app-level text field kind to the android.text.InputType bit flags used to configure an
 * input field's keyboard. Most kinds combine a class constant, TYPE_CLASS_TEXT or
 * TYPE_CLASS_NUMBER, with variation or flag bits; Title and Initials return only a capitalization
 * flag with no class bits.
 */
package com.lanteza.meter;

enum InputType {
    Title,
    Integer,
    SignedInteger,
    Float,
    SignedFloat,
    ShortMessage,
    LongMessage,
    EmailAddress,
    EmailSubject,
    PersonName,
    Password,
    Initials,
    URL,
    Text;

    /**
     * Each constant has its own case; the return after the switch yields TYPE_CLASS_TEXT and is
     * required because Java does not treat an enum switch without default as covering every path.
     */
    int getInputTypeFlags() {
        switch (this)
        {
            case Title:
                return android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS;
            case Integer:
                return android.text.InputType.TYPE_CLASS_NUMBER;
            case SignedInteger:
                return android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED;
            case Float:
                return android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
            case SignedFloat:
                // Signed and decimal flags are ORed onto the number class, so SignedFloat accepts
                // input such as -3.5 while Integer accepts only digits.
                return android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
            case ShortMessage:
                return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
            case LongMessage:
                // LongMessage adds sentence capitalization and multi-line entry on top of the
                // long-message variation.
                return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | android.text.InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            case EmailAddress:
                return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case URL:
                return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI;
            case EmailSubject:
                return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT;
            case PersonName:
                return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
            case Password:
                // The password variation makes the field mask the characters typed.
                return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
            case Initials:
                return android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            case Text:
                return android.text.InputType.TYPE_CLASS_TEXT;
        }
        return android.text.InputType.TYPE_CLASS_TEXT;
    }
}
