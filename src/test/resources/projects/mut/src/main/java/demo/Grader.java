/*
 * Maps a score from 0 to 100 to a letter: 90 and up gives A, 60 to 89 gives B, below 60 gives C,
 * and any other score throws.
 */
package demo;

public class Grader {
    public String grade(int score) {
        if (score < 0 || score > 100) {
            throw new IllegalArgumentException("score out of range");
        }
        if (score >= 90) {
            return "A";
        }
        if (score >= 60) {
            return "B";
        }
        return "C";
    }
}
