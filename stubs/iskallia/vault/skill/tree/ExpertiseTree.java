// Stand-in for Vault Hunters iskallia.vault.skill.tree.ExpertiseTree: a player's expertises.
package iskallia.vault.skill.tree;

public class ExpertiseTree extends SkillTree {
}
