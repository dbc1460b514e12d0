/*
 * Immutable item with a name and a whole-number price, which Cart sums.
 */
package shop;

public class Item {
    private final String name;

    private final int price;

    public Item(String name, int price) {
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }
}
