// Stand-in for Vault Hunters iskallia.vault.skill.prestige.CommanderPrestigePower: a prestige power multiplying companion temporal duration.
package iskallia.vault.skill.prestige;

import iskallia.vault.skill.base.Skill;

public class CommanderPrestigePower extends Skill {
    private final float durationMultiplier;

    public CommanderPrestigePower(float durationMultiplier) {
        this.durationMultiplier = durationMultiplier;
    }

    public float getDurationMultiplier() {
        return durationMultiplier;
    }
}
