// Stand-in for Vault Hunters iskallia.vault.item.CompanionSeries: the series a companion belongs to (kept by name in its "PetSeries" tag).
package iskallia.vault.item;

public enum CompanionSeries {
    PET,
    LEGEND
}
