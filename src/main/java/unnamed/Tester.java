package unnamed;

public class Tester extends ZMFMain {

    protected void startApp() {


        super.eventHandler = new DefaultHandler();
        super.eventHandler.onStart(this);
    }

}
