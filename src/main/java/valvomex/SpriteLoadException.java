package valvomex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Everything wrong with sprites.lst, reported at once.
 *
 * <p>The loader collects problems instead of throwing at the first one:
 * one run lists them all. {@link #getMessage()} is a ready-to-print
 * summary; {@link #getProblems()} gives the structured list.
 */
public class SpriteLoadException extends IOException {

    public enum Severity { WARNING, ERROR }

    public static final class Problem {
        public final int line;
        public final Severity severity;
        public final String message;

        public Problem(int line, Severity severity, String message) {
            this.line = line;
            this.severity = severity;
            this.message = message;
        }

        @Override
        public String toString() {
            // Produces lines such as "sprites.lst:12 [ERROR] Invalid id value 'x'".
            return "sprites.lst:" + line + " [" + severity + "] " + message;
        }
    }

    private final List<Problem> problems;

    public SpriteLoadException(List<Problem> problems) {
        // summarize is static because it must run inside the super(...) call, before any field is
        // set.
        super(summarize(problems));
        // The list is copied, so later changes to the caller's list do not alter the report, and
        // it is wrapped as read-only.
        this.problems = Collections.unmodifiableList(new ArrayList<Problem>(problems));
    }

    public List<Problem> getProblems() {
        return problems;
    }

    private static String summarize(List<Problem> problems) {
        long errors = problems.stream().filter(p -> p.severity == Severity.ERROR).count();
        // Everything that is not ERROR counts as a warning.
        long warnings = problems.size() - errors;
        String detail = problems.stream()
                .map(Problem::toString)
                .collect(Collectors.joining("\n  "));
        return "Sprite list problems ("
                + errors + " error(s), "
                + warnings + " warning(s)):"
                + "\n  " + detail;
    }
}
