/*
 * Loads a text resource and fills in its placeholders. The constructor substitutes the app name,
 * bundle name, language, locale, a fixed light interface style and the product host. The setters
 * replace invitation tokens afterwards, so getText returns whatever has been substituted so far.
 */
package com.lanteza.meter;

final class EmailTemplate {

    private String text;

    EmailTemplate(final String resourceId) {
        final String rawText = AppUtils.readText(resourceId);
        text = rawText;

        // Replace placeholders with actual data
        final String appName = AppUtils.getAppName();
        // Two different tokens both receive the app name, and String.replace swaps every
        // occurrence, not only the first.
        text = text.replace("Genericmeter", appName);
        text = text.replace("APP-DISPLAY-NAME", appName);
        final String loweredAppBundleName = AppUtils.getBundleName().toLowerCase();
        text = text.replace("APP-BUNDLE-NAME-LOWERCASE", loweredAppBundleName);
        final String language = LanguageManager.getSupportedLanguage();
        text = text.replace("SUPPORTED-LANGUAGE", language);
        final String locale = LanguageManager.getLocaleIdentifier().toLowerCase();
        text = text.replace("SUPPORTED-LOCALE-LOWERCASE", locale);
        text = text.replace("USER-INTERFACE-STYLE", "light");
        final String domain = AppUtils.getProductHost();
        text = text.replace("PRODUCT-HOST", domain);
    }

    /**
     * A null value leaves the placeholder in the text for a later call. Each placeholder can be
     * filled only once, because the token is gone after its first replacement.
     */
    private void replacePlaceholder(final String placeholder, final String toReplace) {
        if (toReplace != null) {
            text = text.replace(placeholder, toReplace);
        }
    }

    void setLanguage(final String language) {
        replacePlaceholder("INVITATION-LANG", language);
    }

    void setNameOrEmail(final String nameOrEmail) {
        replacePlaceholder("INVITATION-NAME-OR-EMAIL", nameOrEmail);
    }

    void setPictureUrl(final String pictureUrl) {
        replacePlaceholder("INVITATION-PICTURE-URL", pictureUrl);
    }

    void setUrl(final String url) {
        replacePlaceholder("INVITATION-URL", url);
    }

    void setMyNameOrEmail(final String nameOrEmail) {
        replacePlaceholder("MY-NAME-OR-EMAIL", nameOrEmail);
    }

    void disableAppleSignIn() {
        replacePlaceholder("SIGN-IN-WITH-APPLE-AVAILABLE", "false");
    }

    String getText() {
        return text;
    }
}
