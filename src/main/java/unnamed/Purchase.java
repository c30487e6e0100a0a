package unnamed;

/**
 * One plan of a Play billing purchase as the billing screen reads it; the library's purchase lists
 * its product ids, and BillingManager hands on one of these for each.
 */
public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
