/*
 * Shopping cart that sums item prices and takes a whole-number percent discount off the total.
 */
package shop;

import java.util.ArrayList;
import java.util.List;

public class Cart {
    private final List<Item> items = new ArrayList<>();

    public void add(Item item) {
        items.add(item);
    }

    public int total(int discount) {
        int sum = 0;
        for (Item item : items) {
            sum += item.getPrice();
        }
        return applyDiscount(sum, discount);
    }

    private int applyDiscount(int sum, int discount) {
        // Integer arithmetic: a sum of 250 with discount 10 gives 250 - 2500 / 100 = 225.
        return sum - sum * discount / 100;
    }
}
