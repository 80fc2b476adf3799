// Stand-in for Vault Hunters iskallia.vault.entity.entity.pet.trait.IPetTrait: a trait (e.g. a coat tint) a pet carries.
package iskallia.vault.entity.entity.pet.trait;

public interface IPetTrait {
    String getType();
}
