package app.page;

/**
 * A page of a display's configuration.
 */
public class Page {
}
