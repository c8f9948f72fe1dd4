/*
 * A widget provider for the "task" kind; PrissWidgetProvider does the work.
 */
package dk.priss.app;

public class PrissTaskWidget extends PrissWidgetProvider {

    public PrissTaskWidget() {
        super("task");
    }
}
