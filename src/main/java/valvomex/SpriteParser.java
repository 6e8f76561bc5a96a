/*
 * Turns sprite-list text into SpriteDefinition objects plus a list of problems, without touching
 * any images. parse reads the reader line by line, skips blank and '#' lines, opens a new
 * definition at each [SPRITE] header and hands every key=value line to applyProperty for the
 * current definition. Problems are collected rather than thrown, so one pass reports them all, and
 * the caller decides through ParseResult.hasErrors or throwIfErrors. Name and id uniqueness, and
 * the running id used by '+', are tracked across the whole input.
 */
package valvomex;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvomex.SpriteLoadException.Problem;
import valvomex.SpriteLoadException.Severity;

/**
 * Pure parse layer: any reader -> definitions + problems.
 *
 * <p>Two levels of problem:
 * <ul>
 *   <li>WARNING - something minor happened and is fixed automatically;
 *       continue, but tell the user (e.g. unknown keyword, duplicate name).</li>
 *   <li>ERROR - the line cannot be used (invalid id value, property
 *       before [SPRITE]); work carries on but the result must be
 *       rejected ({@link ParseResult#hasErrors()}).</li>
 * </ul>
 */
public final class SpriteParser {

    /**
     * Wraps the lists built by parse as they are, without copying them.
     */
    public static final class ParseResult {
        public final List<SpriteDefinition> definitions;
        public final List<Problem> problems;

        ParseResult(List<SpriteDefinition> definitions, List<Problem> problems) {
            this.definitions = definitions;
            this.problems = problems;
        }

        /**
         * Warnings alone never make this true.
         */
        public boolean hasErrors() {
            return problems.stream().anyMatch(p -> p.severity == Severity.ERROR);
        }

        /**
         * The exception receives every problem, warnings included, so its summary lists both.
         */
        public void throwIfErrors() throws SpriteLoadException {
            if (hasErrors()) throw new SpriteLoadException(problems);
        }
    }

    private SpriteParser() {}

    public static ParseResult parse(BufferedReader reader) throws IOException {
        List<SpriteDefinition> definitions = new ArrayList<>();
        List<Problem> problems = new ArrayList<>();
        Set<String> seenNames = new HashSet<>();
        Set<Integer> seenIds = new HashSet<>();
        SpriteDefinition current = null;
        // Id of the last sprite that set one, carried into later sprites so that 'id=+' can
        // continue the sequence.
        int lastId = 0;
        int lineNumber = 0;

        String raw;
        while ((raw = reader.readLine()) != null) {
            lineNumber++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;

            // The definition is added at once, so a header with no properties still yields an
            // entry with null name, id and file and zero sizes.
            if (line.equalsIgnoreCase("[SPRITE]")) {
                current = new SpriteDefinition();
                current.sourceLine = lineNumber;
                definitions.add(current);
                continue;
            }

            // Only the first '=' splits the line, so a value may itself contain '='.
            int eq = line.indexOf('=');
            if (eq < 0) {
                problems.add(warn(lineNumber, "Expected 'key=value' or '[SPRITE]': " + line));
                continue;
            }

            // Keys are matched case-insensitively; values keep their case.
            String key = line.substring(0, eq).trim().toLowerCase();
            String value = line.substring(eq + 1).trim();

            if (current == null) {
                problems.add(error(lineNumber, "Property '" + key + "' appears before any [SPRITE] header"));
                continue;
            }

            applyProperty(current, key, value, lineNumber, problems, seenNames, seenIds, lastId);
            // For example, a sprite with id=5 followed by a sprite with id=+ gets 6; a first
            // sprite using '+' gets 1.
            if (current.id != null) lastId = current.id;
        }

        return new ParseResult(definitions, problems);
    }

    private static void applyProperty(SpriteDefinition s, String key, String value, int lineNumber,
                                      List<Problem> problems, Set<String> seenNames,
                                      Set<Integer> seenIds, int lastId) {
        switch (key) {
            case "name":
                // A repeated name only warns and the value is still assigned, as is a repeated id
                // below.
                if (!seenNames.add(value)) {
                    problems.add(warn(lineNumber, "Duplicate sprite name '" + value + "'"));
                }
                s.name = value;
                break;
            case "id":
                // An unparseable id returns null after recording an ERROR, leaving any earlier id
                // of this sprite in place.
                Integer id = parseId(value, lastId, lineNumber, problems);
                if (id != null) {
                    if (!seenIds.add(id)) {
                        problems.add(warn(lineNumber, "Duplicate sprite id " + id));
                    }
                    s.id = id;
                }
                break;
            case "file":
                s.filename = value;
                break;
            case "width":
                // A bad number in any of these fields warns and stores 0.
                s.width = parseIntOrWarn(value, lineNumber, problems, key); break;
            case "height":
                s.height = parseIntOrWarn(value, lineNumber, problems, key); break;
            case "space":
                s.space = parseIntOrWarn(value, lineNumber, problems, key); break;
            case "dx":
                s.centrX = parseIntOrWarn(value, lineNumber, problems, key); break;
            case "dy":
                s.centrY = parseIntOrWarn(value, lineNumber, problems, key); break;
            case "top":
                s.top = parseIntOrWarn(value, lineNumber, problems, key); break;
            case "count":
                s.countFrames = parseIntOrWarn(value, lineNumber, problems, key); break;
            case "tickperframe":
                int tpf = parseIntOrWarn(value, lineNumber, problems, key);
                // Clamped to at least 1, so a zero, negative or invalid value becomes 1.
                s.tickPerFrame = Math.max(1, tpf);
                break;
            default:
                problems.add(warn(lineNumber, "Unknown key '" + key + "'"));
        }
    }

    private static Integer parseId(String value, int lastId, int lineNumber, List<Problem> problems) {
        // '+' is not parsed as a number: it yields one more than the previous id.
        if ("+".equals(value)) return lastId + 1;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            problems.add(error(lineNumber, "Invalid id value '" + value + "'"));
            return null;
        }
    }

    private static int parseIntOrWarn(String value, int lineNumber, List<Problem> problems, String key) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            problems.add(warn(lineNumber, "Invalid integer for '" + key + "': " + value));
            return 0;
        }
    }

    private static Problem warn(int line, String msg) {
        return new Problem(line, Severity.WARNING, msg);
    }

    private static Problem error(int line, String msg) {
        return new Problem(line, Severity.ERROR, msg);
    }
}
