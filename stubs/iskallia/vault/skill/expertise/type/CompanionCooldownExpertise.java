// Stand-in for Vault Hunters iskallia.vault.skill.expertise.type.CompanionCooldownExpertise: the Companion Loyalty expertise (a cooldown reduction fraction).
package iskallia.vault.skill.expertise.type;

import iskallia.vault.skill.base.Skill;

public class CompanionCooldownExpertise extends Skill {
    private final float cooldownReduction;

    public CompanionCooldownExpertise(float cooldownReduction) {
        this.cooldownReduction = cooldownReduction;
    }

    public float getCooldownReduction() {
        return cooldownReduction;
    }
}
