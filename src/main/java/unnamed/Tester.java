/*
 * Starts the app by installing a DefaultHandler as its event handler and calling that handler's
 * onStart.
 */
package unnamed;

public class Tester extends ZMFMain {

    protected void startApp() {


        eventHandler = new DefaultHandler();
        eventHandler.onStart(this);
    }

}
