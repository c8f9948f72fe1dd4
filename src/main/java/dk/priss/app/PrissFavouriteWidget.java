/*
 * A widget provider for the "favourite" kind; PrissWidgetProvider does the work.
 */
package dk.priss.app;

public class PrissFavouriteWidget extends PrissWidgetProvider {

    public PrissFavouriteWidget() {
        super("favourite");
    }
}
