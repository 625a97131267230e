/*
 * An EventHandler whose load and click callbacks just print a fixed console message.
 */
package unnamed;

public final class DefaultHandler extends EventHandler {


    public final void onLoad(){
        System.out.println("onLoad fuck off");
    }

    public final void onClick(){
        System.out.println("onClick fuck off");
    }

}
