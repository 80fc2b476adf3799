// Stand-in for Vault Hunters iskallia.vault.skill.base.Skill: a skill, expertise or prestige power a player may have unlocked.
package iskallia.vault.skill.base;

public class Skill {
    private boolean unlocked;

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }
}
