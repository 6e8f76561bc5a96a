package valvomex.input;

import valvomex.Item;
import valvomex.Level;
import valvomex.Player;
import valvomex.ResurrectEffect;

/**
 * AI controller for the player, driven by a {@link GoalExecutor}.
 *
 * On each tile boundary: share a life with a dead partner on the same tile,
 * flee from a nearby enemy, walk toward a dead partner, otherwise pursue the
 * best weighted goal, or wander.
 */
public class AiPlayerControl implements AiController, AiDebugView {
  private final Player player;
  private final Level level;
  private final GoalExecutor exec;

  public AiPlayerControl(Player player, Level level) {
    this.player = player;
    this.level = level;
    this.exec = new GoalExecutor(player, level);
  }

  /** Sets the partner's bound explicitly. */
  public AiPlayerControl(Player player, Level level, int partnerBoundX,
      int partnerBoundY) {
    this.player = player;
    this.level = level;
    this.exec = new GoalExecutor(player, level, partnerBoundX, partnerBoundY);
  }

  @Override
  public void tick() {
    if (!player.isAlive()) return;
    // Decisions are made only when the player sits exactly on a 32 px tile.
    if (!(player.x % 32 == 0 && player.y % 32 == 0)) return;
    int lx = player.getLX(), ly = player.getLY();
    // SEPULKA: if a partner is dead and on our LX/LY, bring them back to life.
    tryShareLife(lx, ly);
    if (exec.enemyInDanger()) {
      exec.begin(GoalType.FLEE_ENEMY);
      // If fleeing is no longer RUNNING, the player falls through to the other goals in the same
      // tick.
      if (exec.step() == GoalExecutor.Status.RUNNING) return;
    }
    int[] revive = exec.deadPartnerTarget();
    // A dead partner outranks the weighted goals, and WANDER runs only when no goal is chosen.
    if (revive != null) { exec.navigateToward(revive); return; }
    GoalType g = exec.bestWeightedGoal();
    if (g != null) { exec.begin(g); exec.step(); return; }
    exec.begin(GoalType.WANDER);
    exec.step();
  }

  /** If we hold SEPULKA and a partner is dead at our LX/LY, spend it to
   * resurrect them. */
  private void tryShareLife(int lx, int ly) {
    if (!player.items.contains(Item.SEPULKA)) return;
    for (Player p : level.playersSupplier.get()) {
      if (p == player || p.isAlive()) continue;
      // Only partners that have lost the game can be revived.
      if (!p.lose_game) continue;
      if (p.getLX() != lx || p.getLY() != ly) continue;
      // One SEPULKA revives at most one partner, and the break stops after the first match.
      player.items.remove(Item.SEPULKA);
      p.resurrect();
      p.restore();
      level.audio().play("thank-you");
      level.setActor(new ResurrectEffect(p.getX(), p.getY()));
      break;
    }
  }

  // AiDebugView implementation — delegate to exec
  @Override
  public int getDebugDistance(int lx, int ly) {
    return exec.getDebugDistance(lx, ly);
  }

  @Override
  public String getDebugArrow(int lx, int ly) {
    return exec.getDebugArrow(lx, ly);
  }

  @Override
  public int[] getDebugTarget() {
    return exec.getDebugTarget();
  }
}
