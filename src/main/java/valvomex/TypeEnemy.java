package valvomex;

/**
 * WORM and TAIL are separate types, so every tail segment is its own Enemy.
 */
public enum TypeEnemy {
  FLAME,
  TOWER,
  BISHOP,
  QUEEN,
  KING,
  HORSE,
  WORM,    // hlavní tělo červa (id=28)
  TAIL,    // ocas červa (id=30)
  OCTOPUS
}
