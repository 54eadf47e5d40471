/*
 * Immutable value implementation of Event. The constructor rejects a null payload or priority but
 * accepts a null code, and it keeps neither the product data nor the event context it is given, so
 * both getters return null. equals and hashCode use code, payload and priority, and toString
 * prints the two dropped fields as null.
 */
package transport.event;

final class AutoEvent extends Event {
    private final Integer code;
    private final Object payload;
    private final BarcodeInputView priority;

    AutoEvent(
            Integer code,
            Object payload,
            BarcodeInputView priority,
            ProductData productData,
            EventContext eventContext) {
        // The code may be null; equals and hashCode handle that case explicitly.
        this.code = code;
        if (payload == null) {
            throw new NullPointerException("Null payload");
        }
        this.payload = payload;
        if (priority == null) {
            throw new NullPointerException("Null priority");
        }
        this.priority = priority;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public Object getPayload() {
        return payload;
    }

    @Override
    public BarcodeInputView getPriority() {
        return priority;
    }

    @Override
    public ProductData getProductData() {
        return null;
    }

    @Override
    public EventContext getEventContext() {
        return null;
    }

    @Override
    public String toString() {
        return "Event{"
                + "code=" + code
                + ", payload=" + payload
                + ", priority=" + priority
                + ", productData=" + null
                + ", eventContext=" + null
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Event) {
            Event that = (Event) o;
            // A null code matches only a null code; payload and priority are never null here, so
            // they are compared directly.
            if (((this.code == null) ? (that.getCode() == null) : this.code.equals(that.getCode()))
                    && this.payload.equals(that.getPayload())
                    && this.priority.equals(that.getPriority())) {
                // product data and event context are always null here
                that.getProductData();
                that.getEventContext();
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in by multiplying by 1000003 and then XOR-ing, with a null code
        // contributing 0; for example, with code null, h goes from 1 to 1000003 and stays 1000003
        // after the first XOR.
        int h = 1;
        h *= 1000003;
        h ^= (code == null) ? 0 : code.hashCode();
        h *= 1000003;
        h ^= payload.hashCode();
        h *= 1000003;
        h ^= priority.hashCode();
        h *= 1000003;
        h ^= 0;
        h *= 1000003;
        h ^= 0;
        return h;
    }

}
