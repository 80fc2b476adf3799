// Stand-in for Vault Hunters iskallia.vault.skill.tree.PrestigeTree: a player's prestige powers.
package iskallia.vault.skill.tree;

public class PrestigeTree extends SkillTree {
}
