package valvomex;

/**
 * Fixed-step game clock: 25 logical ticks per second.
 *
 * Ticks carry a timed bonus cycle:
 *   0 .. BONUS_DROP_TICK        - wait before the bonus appears (15 s);
 *   on BONUS_DROP_TICK          - the bonus drop is announced;
 *   BONUS_BLINK_FROM_TICK ..    - the floor bonus fades out (last 3 s);
 *   on BONUS_EXPIRE_TICK        - the bonus expiry is announced and the cycle restarts.
 *
 * The hourglass adds slow-down time ({@link #addHourGlass}); the magnet
 * bonus is started with {@link #activateMagnet}.
 */
public class GameClock {
    public static final int TICKS_PER_SECOND = 25;

    /**
     * In ticks at 25 per second: 375 = 15 s, 625 = 25 s, 550 = 22 s, so the fade lasts 75 ticks (3
     * s).
     */
    private static final int BONUS_DROP_TICK = 375;        // 15 s after the cycle start
    private static final int BONUS_EXPIRE_TICK = 625;      // 25 s cycle length
    private static final int BONUS_BLINK_FROM_TICK = 550;  // fading during the last 3 s

    private int hourGlassTicks;
    private int magnetTicks;
    private int bonusTicks;
    private boolean bonusDropDue;
    private boolean bonusExpired;

    /** Advances one logical tick. */
    public void tick() {
        if (hourGlassTicks > 0) {
            hourGlassTicks--;
        }
        if (magnetTicks > 0) {
            magnetTicks--;
        }
        bonusTicks++;
        if (bonusTicks == BONUS_DROP_TICK) {
            bonusDropDue = true;
        }
        // The counter wraps to 0 here, so bonusAlpha never sees a value of 625 or more.
        if (bonusTicks >= BONUS_EXPIRE_TICK) {
            bonusExpired = true;
            bonusTicks = 0;
        }
    }

    /**
     * Movement-speed divisor: 2 while the hourglass is active, otherwise 1.
     */
    public int speedDivider() {
        return hourGlassTicks > 0 ? 2 : 1;
    }

    public void addHourGlass(int seconds) {
        // Accumulates: two 10 s hourglasses give 500 ticks. The magnet instead replaces its
        // remaining time.
        hourGlassTicks += seconds * TICKS_PER_SECOND;
    }

    public void activateMagnet(int seconds) {
        magnetTicks = seconds * TICKS_PER_SECOND;
    }

    /** Whether the magnet bonus is active. */
    public boolean isMagnetActive() {
        return magnetTicks > 0;
    }

    /** Hourglass seconds remaining, rounded up; 0 when inactive. */
    public int hourGlassSecondsLeft() {
        // Rounds up: 26 ticks → (26 + 24) / 25 = 2 s; 0 ticks → 0.
        return (hourGlassTicks + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
    }

    /** Magnet seconds remaining, rounded up; 0 when inactive. */
    public int magnetSecondsLeft() {
        return (magnetTicks + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
    }

    /** Visual alpha of the floor bonus: 1 for most of its life, fading during the final 3 s. */
    public float bonusAlpha() {
        if (bonusTicks <= BONUS_BLINK_FROM_TICK) {
            return 1.0f;
        }
        // Linear fade, e.g. bonusTicks 600 → 25 / 75 ≈ 0.33.
        float left = BONUS_EXPIRE_TICK - bonusTicks;
        return Math.max(0f, left / (BONUS_EXPIRE_TICK - BONUS_BLINK_FROM_TICK));
    }

    /** Returns (and clears) the pending bonus-drop announcement. */
    public boolean consumeBonusDrop() {
        // Each announcement is returned as true once only, so the caller acts on it a single time.
        boolean due = bonusDropDue;
        bonusDropDue = false;
        return due;
    }

    /** Returns (and clears) the pending bonus-expiry announcement. */
    public boolean consumeBonusExpiry() {
        boolean expired = bonusExpired;
        bonusExpired = false;
        return expired;
    }

    /** Restarts the bonus cycle. */
    public void restartBonusCycle() {
        // Unlike reset, this leaves the running hourglass and magnet time untouched.
        bonusTicks = 0;
        bonusDropDue = false;
        bonusExpired = false;
    }

    public void reset() {
        hourGlassTicks = 0;
        magnetTicks = 0;
        bonusTicks = 0;
        bonusDropDue = false;
        bonusExpired = false;
    }
}
