package unnamed;

public class Tester extends ZMFMain {

    protected void startApp() {


        super.appState = new DefaultHandler();
        super.appState.onStart(this);
    }

}
