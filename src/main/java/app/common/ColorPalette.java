package app.common;

/**
 * Colours told apart at a glance, for the slices of the holdings allocation.
 */
public class ColorPalette {

    public static final String[] colors = {
            "#1565C0", "#EF6C00", "#2E7D32", "#C62828", "#6A1B9A", "#00838F",
            "#F9A825", "#4E342E", "#AD1457", "#558B2F", "#283593", "#757575"
    };
}
