/*
 * Loads a YAML map from difficulty name to an ordered list of level strings, then walks the list
 * for the selected difficulty. difficulty indexes DIFFICULTY_NAMES, so the TEST..TOWER constants
 * must stay aligned with that array, and currentLevel indexes the level list for that name.
 */
package valvomex;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class Scenario {
    public static final int TEST = 0;
    public static final int EASY = 1;
    public static final int NORMAL = 2;
    public static final int HARD = 3;
    public static final int VAULT = 4;
    public static final int TOWER = 5;

    private final Map<String, List<String>> levelsMap;
	int currentLevel;

    private static final String[] DIFFICULTY_NAMES = {"test", "easy", "normal", "hard", "vault", "tower"};
    private int difficulty;

    Scenario(BufferedReader inStream, boolean testMode) throws IOException {
        // The test flag selects the test scenario, otherwise the easy one.
        Yaml levels = new Yaml();
        // The top-level YAML must be a mapping from names to lists of strings; the cast is
        // unchecked.
        levelsMap = (Map<String, List<String>>) levels.load(inStream);
        currentLevel = 0;
        difficulty = testMode ? TEST : EASY;
	}
	public String getLevel(){
        // The YAML needs a key for the current difficulty name, and currentLevel must be within
        // that list.
        return levelsMap.get(DIFFICULTY_NAMES[difficulty]).get(currentLevel);
	}
    public String getLevel(int index){
        return levelsMap.get(DIFFICULTY_NAMES[difficulty]).get(index);
	}
	public String nextLevel(){
		// With 3 levels, currentLevel goes 0→1→2 and then stays at 2 while null is returned.
		if (currentLevel < countLevels() - 1){
			currentLevel++;
			return getLevel(currentLevel);
		}
		return null;
	}
    /**
     * No range check: the value must be an index into DIFFICULTY_NAMES, 0 to 5.
     */
    public void setDifficulty(int difficulty){
        this.difficulty = difficulty;
    }
    public boolean last(){
        // nextLevel never moves currentLevel past size-1, so only setCurrentLevel can make this
        // true.
        return currentLevel >= countLevels();
	}
    public int countLevels(){
        return levelsMap.get(DIFFICULTY_NAMES[difficulty]).size();
	}
  
    public int getDifficulty() {
        return difficulty;
    }
    public String getDifficultyName() {
        return DIFFICULTY_NAMES[difficulty];
    }
    public void setCurrentLevel(int currentLevel) {
        this.currentLevel = currentLevel;
    }
}
