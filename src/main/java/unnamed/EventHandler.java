/*
 * A base set of callbacks: onStart prints a trace line, while onClick and onLoad do nothing.
 */
package unnamed;

public class EventHandler {


    public final void onStart(ZMFMain app) {

        System.out.println("startHandler");

    }

    public  void onClick() {

    }

    public  void onLoad(){

    }

}
