package demo;

public class Grader {
    public String grade(int score) {
        if (score < 0) {
            throw new IllegalArgumentException("negative score");
        }
        if (score >= 90) {
            return "A";
        }
        return "B";
    }
}
