/*
 * Abstract event carrying an optional code, a payload, a priority, product data and a context. The
 * three factories each build an AutoEvent from just a payload and a fixed priority, leaving the
 * code, product data and context null.
 */
package transport.event;

public abstract class Event {


    public static Event ofDefault(Object payload) {
        return new AutoEvent(null, payload, BarcodeInputView.DEFAULT, null, null);
    }

    public static Event ofVeryLow(Object payload) {
        return new AutoEvent(null, payload, BarcodeInputView.VERY_LOW, null, null);
    }

    public static Event ofHighest(Object payload) {
        return new AutoEvent(null, payload, BarcodeInputView.HIGHEST, null, null);
    }

    public abstract Integer getCode();

    public abstract Object getPayload();

    public abstract BarcodeInputView getPriority();

    public abstract ProductData getProductData();

    public abstract EventContext getEventContext();

}
