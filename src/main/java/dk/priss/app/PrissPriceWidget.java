/*
 * A widget provider for the "price" kind; PrissWidgetProvider does the work.
 */
package dk.priss.app;

public class PrissPriceWidget extends PrissWidgetProvider {

    public PrissPriceWidget() {
        super("price");
    }
}
