// Stand-in for Vault Hunters iskallia.vault.skill.tree.ExpertiseTree: a player's expertises, each a row of tiers learned one level at a time.
package iskallia.vault.skill.tree;

import iskallia.vault.skill.base.Skill;
import iskallia.vault.skill.expertise.type.CompanionCooldownExpertise;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExpertiseTree extends SkillTree {
    /** Companion Loyalty's tiers: each one learned takes this much more off a companion's rest (the stand-in's own values). */
    private static final float[] COMPANION_LOYALTY = {0.1F, 0.1F, 0.1F, 0.1F, 0.1F};

    private final Map<String, List<Skill>> tiers = new LinkedHashMap<>();

    public ExpertiseTree() {
        List<Skill> loyalty = new ArrayList<>();
        for (float reduction : COMPANION_LOYALTY) loyalty.add(new CompanionCooldownExpertise(reduction));
        tiers.put("companion_loyalty", loyalty);
        loyalty.forEach(this::add);
    }

    /**
     * Sets an expertise to a level, as the expertise screen does when a player learns it: its first
     * level tiers are unlocked and the rest locked. Refused for an id or a level the tree doesn't have.
     */
    public void learn(String id, int level) {
        List<Skill> row = tiers.get(id);
        if (row == null) throw new IllegalArgumentException("no expertise " + id + "; there are " + tiers.keySet());
        if (level < 0 || level > row.size()) throw new IllegalArgumentException(id + " has levels 0 to " + row.size());
        for (int i = 0; i < row.size(); i++) row.get(i).setUnlocked(i < level);
    }
}
