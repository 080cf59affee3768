/*
 * Result callback for FontLoader requests, carrying a typeface or a failure status.
 */
package app.font;

/**
 * Receives the outcome of a FontLoader request: a typeface, or a status code when it failed.
 */
interface FontCallback {
    void onResult(FontLoader.FontResult result);
}
