// Stand-in for Vault Hunters iskallia.vault.skill.tree.SkillTree: a player's skills of one kind.
package iskallia.vault.skill.tree;

import iskallia.vault.skill.base.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class SkillTree {
    private final List<Skill> skills = new ArrayList<>();

    public void add(Skill skill) {
        skills.add(skill);
    }

    public <T extends Skill> List<T> getAll(Class<T> type, Predicate<T> filter) {
        List<T> out = new ArrayList<>();
        for (Skill skill : skills) {
            if (type.isInstance(skill) && filter.test(type.cast(skill))) out.add(type.cast(skill));
        }
        return out;
    }
}
