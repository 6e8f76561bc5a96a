package valvomex.input;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Sparse tabular Q-value store over a discrete state space.
 * Shared format used by both training (Q-learning updates) and inference
 * (greedy / softmax action selection, loaded from a classpath-bundled file).
 *
 * Not thread-safe: {@link #q(int)} get-or-creates the row inside the internal
 * {@link Map}.
 */
public class QPolicy {
    private static final int MAGIC = 0x51544231;  // ASCII "QTB1"

    private final Map<Integer, double[]> table = new HashMap<>();
    private final double alpha;
    private final double gamma;
    private final Random rng;
    /** Action-space size. The default constructors use all of RlAction. */
    private final int actions;

    public QPolicy(double alpha, double gamma, long seed) {
        this(alpha, gamma, seed, RlAction.values().length);
    }

    public QPolicy(double alpha, double gamma, long seed, int actions) {
        this.alpha = alpha;
        this.gamma = gamma;
        this.rng = new Random(seed);
        this.actions = actions;
    }

    /** Q-row for the state; auto-initialized to zeros on first access. */
    public double[] q(int state) {
        // Because rows are created on read, looking up a new state grows the table, and that row
        // ends up in the save output.
        return table.computeIfAbsent(state, s -> new double[actions]);
    }

    public int size() {
        return table.size();
    }

    /**
     * Whether this state is already in the table (read-only check, unlike
     * {@link #q(int)} which get-or-creates).
     */
    public boolean isKnown(int state) {
        return table.containsKey(state);
    }

    /** Tabular Q-learning update for a non-terminal transition:
     *  Q(s,a) += alpha * (reward + gamma * max_a' Q(s',a') - Q(s,a)). */
    public void update(int state, int action, double reward, int sPrime) {
        double[] row = q(state);
        // q(sPrime) also inserts a zero row for an unseen next state, which makes its max 0. The
        // max runs over all actions and ignores any validity mask.
        double best = maxValue(q(sPrime));
        double target = reward + gamma * best;
        row[action] += alpha * (target - row[action]);
    }

    /** Terminal transition: there is no next state, so the target is the raw
     *  terminal reward (no discounting). */
    public void updateTerminal(int state, int action, double reward) {
        double[] row = q(state);
        row[action] += alpha * (reward - row[action]);
    }

    /** Highest-Q action among the valid ones (ties broken by lowest index). */
    public int greedyAction(int state, boolean[] valid) {
        double[] row = q(state);
        int best = -1;
        double bestVal = Double.NEGATIVE_INFINITY;
        // valid must have at least actions entries; strict > keeps the lowest index when values
        // tie.
        for (int a = 0; a < actions; a++) {
            if (valid[a] && row[a] > bestVal) {
                bestVal = row[a];
                best = a;
            }
        }
        if (best == -1) throw new IllegalArgumentException("No valid actions available");
        return best;
    }

    /** Softmax sampling over the valid actions. Higher temperature = more
     *  exploration; temperature near 0 converges to greedyAction. */
    public int selectAction(int state, boolean[] valid, double temperature) {
        double[] row = q(state);
        // The floor avoids dividing by zero or by a negative temperature.
        double t = Math.max(temperature, 1e-6);
        double max = Double.NEGATIVE_INFINITY;
        for (int a = 0; a < actions; a++) {
            if (valid[a] && row[a] > max) max = row[a];
        }
        double[] weights = new double[actions];
        double sum = 0.0;
        for (int a = 0; a < actions; a++) {
            if (valid[a]) {
                // Subtracting the max keeps every exponent at or below 0, so exp never overflows
                // and the best valid action weighs exactly 1.
                double w = Math.exp((row[a] - max) / t);
                weights[a] = w;
                sum += w;
            }
        }
        // With no valid action, sum is 0 and the loop returns nothing, so the greedy fallback
        // throws IllegalArgumentException.
        double pick = rng.nextDouble() * sum;
        double acc = 0.0;
        for (int a = 0; a < actions; a++) {
            if (valid[a]) {
                acc += weights[a];
                if (pick <= acc) return a;
            }
        }
        // Numeric edge case: fall back to greedy
        return greedyAction(state, valid);
    }

    private static double maxValue(double[] row) {
        double max = Double.NEGATIVE_INFINITY;
        for (double v : row) {
            if (v > max) max = v;
        }
        return max;
    }

    /** Saves the table in a compact binary format:
     *  int MAGIC, int stateCount, stateCount * (int state, nActions * double). */
    public void save(OutputStream os) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        out.writeInt(MAGIC);
        out.writeInt(table.size());
        // Rows are written in HashMap order, so their order in the file varies between saves; load
        // does not depend on it.
        for (Map.Entry<Integer, double[]> e : table.entrySet()) {
            out.writeInt(e.getKey());
            for (double v : e.getValue()) out.writeDouble(v);
        }
        // This flushes but leaves the stream open for the caller to close.
        out.flush();
    }

    /** Loads a table saved by {@link #save(OutputStream)}; alpha/gamma/seed
     *  are set on the returned instance. */
    public static QPolicy load(InputStream is, double alpha, double gamma, long seed) throws IOException {
        return load(is, alpha, gamma, seed, RlAction.values().length);
    }

    public static QPolicy load(InputStream is, double alpha, double gamma,
                               long seed, int actions) throws IOException {
        DataInputStream in = new DataInputStream(is);
        int magic = in.readInt();
        if (magic != MAGIC) {
            throw new IOException("Bad Q-table magic: " + Integer.toHexString(magic));
        }
        int count = in.readInt();
        QPolicy q = new QPolicy(alpha, gamma, seed, actions);
        for (int i = 0; i < count; i++) {
            int state = in.readInt();
            // Row width comes from the actions argument, not the file; a width different from the
            // one used at save time misreads every later row.
            double[] row = new double[actions];
            for (int a = 0; a < actions; a++) row[a] = in.readDouble();
            q.table.put(state, row);
        }
        return q;
    }
}
