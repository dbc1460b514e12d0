/*
 * Abstract sample class. Its static kind names a shape from a side count, through a switch, a
 * ternary, a loop with an if-else chain and a try-catch, beside an instance method and an abstract
 * one.
 */
package ledger;

import java.util.List;

public abstract class Shapes {
    /** The kind of a shape. */
    public static String kind(int sides, List<String> names) {
        switch (sides) {
            case 3:
                return "triangle"; // three
            case 4:
                return names.isEmpty() ? "square" : names.get(0);
            default:
                break;
        }
        for (String name : names) {
            if (name.isBlank()) {
                continue;
            } else if (name.length() > 3) {
                Rules.limit(sides);
            }
        }
        try {
            // For a side count that is not 3 or 4 the loop has no return, so kind(-1, an empty
            // list) reaches this line and returns "0", since the limit of -1 is 0.
            return Integer.toString(Rules.limit(sides));
        } catch (IllegalStateException e) {
            return "none";
        }
    }

    // the area of a square
    protected int area(int a) {
        return a * a;
    }

    abstract void draw();
}
