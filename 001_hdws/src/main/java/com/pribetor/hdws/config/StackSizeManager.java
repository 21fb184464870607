/*
 * Holds the active stack-size rules as one immutable Snapshot and replaces it whole on each
 * change, so readers see either the old rules or the new ones. reloadFromFiles reads two
 * NightConfig files, one whose rules must be vanilla and one whose rules must not be. Each file
 * falls back on its own to the rules already active when it is missing or fails to load.
 * applySnapshot then sorts every list by descending specificity. The resolve methods pick the
 * vanilla or modded list by the item id's m_135827_() and return the size of the first matching
 * rule, else the caller's original limit.
 */
package com.pribetor.hdws.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Hot-reloadable stack max sizes for HDWS grid inventory and personal storage cells.
 */
public final class StackSizeManager {
    /**
     * Volatile so that a snapshot written by a reload on one thread is seen whole by readers on
     * others. It starts empty with every section disabled, so resolve returns the original limit
     * until a snapshot is applied.
     */
    private static volatile Snapshot active = Snapshot.empty();

    private StackSizeManager() {}

    /**
     * Passed as hardMax to StackSizeRule.parse for grid-inventory rules and personal-storage
     * rules; a rule that parse rejects is logged with this bound and skipped.
     */
    public static final int INVENTORY_HARD_MAX = 252;
    public static final int PERSONAL_STORAGE_HARD_MAX = 999_999;

    /**
     * Result of reading one file: its two enabled flags and its two rule lists, later merged with
     * the other file's result into a Snapshot.
     */
    private record FileSnapshot(
            boolean inventoryEnabled,
            boolean storageEnabled,
            List<StackSizeRule> inventory,
            List<StackSizeRule> storage
    ) {
    }

    /**
     * Each file is read on its own, so a broken modded file keeps its previous rules while a
     * changed vanilla file still takes effect.
     */
    public static void reloadFromFiles(Path vanillaPath, Path moddedPath) {
        FileSnapshot vanilla = readFile(vanillaPath, true);
        FileSnapshot modded = readFile(moddedPath, false);
        applySnapshot(new Snapshot(
                vanilla.inventoryEnabled(),
                modded.inventoryEnabled(),
                vanilla.storageEnabled(),
                modded.storageEnabled(),
                vanilla.inventory(),
                modded.inventory(),
                vanilla.storage(),
                modded.storage()
        ));
    }

    private static FileSnapshot readFile(Path path, boolean vanillaOnly) {
        // A null or absent path is not treated as an error: that file's half of the active
        // snapshot is kept as it is.
        if (path == null || Files.notExists(path)) return previousFile(vanillaOnly);
        try (CommentedFileConfig config = CommentedFileConfig.builder(path)
                .sync()
                .onFileNotFound(FileNotFoundAction.THROW_ERROR)
                .build()) {
            config.load();
            // Inventory rules may sit under stack_sizes.inventory or directly under stack_sizes,
            // and the nested section wins when it is present; personal storage only has the nested
            // path.
            String inventoryPath = config.contains("stack_sizes.inventory")
                    ? "stack_sizes.inventory"
                    : "stack_sizes";
            String storagePath = "stack_sizes.personal_storage";
            Boolean inventoryEnabled = config.get(inventoryPath + ".enabled");
            Boolean storageEnabled = config.get(storagePath + ".enabled");
            // A missing enabled key counts as true, so a file with only an items list is active;
            // only an explicit false disables a section.
            return new FileSnapshot(
                    inventoryEnabled == null || inventoryEnabled,
                    storageEnabled == null || storageEnabled,
                    readRules(config.get(inventoryPath + ".items"), vanillaOnly, INVENTORY_HARD_MAX),
                    readRules(config.get(storagePath + ".items"), vanillaOnly, PERSONAL_STORAGE_HARD_MAX)
            );
        } catch (Exception e) {
            // Any exception while loading or reading values is logged, and the rules already
            // active for this file are kept.
            System.err.println("[HDWS] Failed to reload stack config: " + path);
            e.printStackTrace();
            return previousFile(vanillaOnly);
        }
    }

    private static FileSnapshot previousFile(boolean vanillaOnly) {
        // The volatile field is read once, so both flags and both lists come from the same
        // snapshot even if another thread swaps it.
        Snapshot previous = active;
        return vanillaOnly
                ? new FileSnapshot(previous.inventoryVanillaEnabled(), previous.storageVanillaEnabled(), previous.inventoryVanilla(), previous.storageVanilla())
                : new FileSnapshot(previous.inventoryModdedEnabled(), previous.storageModdedEnabled(), previous.inventoryModded(), previous.storageModded());
    }

    /**
     * Goes through the same sorting as a file reload, so the lists in a received snapshot need not
     * be sorted beforehand.
     */
    public static void applyRemoteSnapshot(Snapshot snapshot) {
        applySnapshot(snapshot);
    }

    public static int resolveInventory(ItemStack stack) {
        return resolveInventory(stack, stack.m_41720_().getMaxStackSize(stack));
    }

    public static int resolvePersonalStorage(ItemStack stack) {
        return resolvePersonalStorage(stack, stack.m_41720_().getMaxStackSize(stack));
    }

    public static int transferCount(ItemStack stack, int targetLimit) {
        // Raises a limit below 1 to 1 and caps the result at m_41613_(): with m_41613_() 10,
        // targetLimit 0 gives 1, 4 gives 4 and 20 gives 10.
        return Math.max(0, Math.min(stack.m_41613_(), Math.max(1, targetLimit)));
    }

    public static boolean validSelectedAmount(ItemStack source, int amount, int targetLimit) {
        // Unlike transferCount, a targetLimit of 0 or less rejects every amount.
        return amount > 0 && amount <= source.m_41613_() && amount <= targetLimit;
    }

    /**
     * Disposal/storage deletion is only allowed for stacks that are already legal in a grid cell.
     */
    public static boolean canDeleteFromStorage(ItemStack stack) {
        // Compares against the inventory limit, not the storage limit, so a storage stack above
        // the grid-cell limit cannot be deleted.
        return stack != null
                && !stack.m_41619_()
                && stack.m_41613_() <= resolveInventory(stack);
    }

    public static int resolveInventory(ItemStack stack, int original) {
        // active is copied to a local so the four fields used below come from one snapshot.
        Snapshot active = StackSizeManager.active;
        return resolve(stack, original, active.inventoryVanilla(), active.inventoryModded(),
                active.inventoryVanillaEnabled(), active.inventoryModdedEnabled());
    }

    public static int resolvePersonalStorage(ItemStack stack, int original) {
        Snapshot active = StackSizeManager.active;
        return resolve(stack, original, active.storageVanilla(), active.storageModded(),
                active.storageVanillaEnabled(), active.storageModdedEnabled());
    }

    /**
     * Rules are tried in list order, and applySnapshot sorted them by descending specificity, so
     * the most specific match wins. Example: rule A (specificity 2, size 16) and rule B
     * (specificity 1, size 32) both match, and the result is 16.
     */
    private static int resolve(ItemStack stack, int original, List<StackSizeRule> vanillaRules,
            List<StackSizeRule> moddedRules, boolean vanillaEnabled, boolean moddedEnabled) {
        if (stack == null || stack.m_41619_()) return original;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null) return original;
        // Only the "minecraft" namespace counts as vanilla; every other id uses the modded lists
        // and flags.
        boolean vanilla = "minecraft".equals(id.m_135827_());
        if (vanilla && !vanillaEnabled) return original;
        if (!vanilla && !moddedEnabled) return original;
        List<StackSizeRule> rules = vanilla ? vanillaRules : moddedRules;
        for (StackSizeRule rule : rules) {
            if (rule.matches(stack)) return rule.size();
        }
        return original;
    }

    public static Snapshot snapshot() {
        return active;
    }

    public static void clear() {
        // The empty snapshot disables all four sections, so every resolve returns original.
        active = Snapshot.empty();
    }

    private static void applySnapshot(Snapshot snapshot) {
        // Builds a new Snapshot instead of storing the argument, so the stored lists are sorted
        // copies that are independent of the caller's lists.
        active = new Snapshot(
                snapshot.inventoryVanillaEnabled(),
                snapshot.inventoryModdedEnabled(),
                snapshot.storageVanillaEnabled(),
                snapshot.storageModdedEnabled(),
                sortRules(snapshot.inventoryVanilla()),
                sortRules(snapshot.inventoryModded()),
                sortRules(snapshot.storageVanilla()),
                sortRules(snapshot.storageModded())
        );
    }

    /**
     * Non-string entries are skipped silently. A rule that does not parse, or a vanilla rule in
     * the modded file and the reverse, is logged and dropped.
     */
    private static List<StackSizeRule> readRules(List<?> entries, boolean vanillaOnly, int hardMax) {
        List<StackSizeRule> result = new ArrayList<>();
        if (entries == null) return List.of();
        for (Object entry : entries) {
            if (!(entry instanceof String raw)) continue;
            StackSizeRule rule = StackSizeRule.parse(raw, hardMax);
            if (rule == null) {
                System.err.println("[HDWS STACK] Invalid rule (max " + hardMax + "): " + raw);
                continue;
            }
            if (rule.isVanilla() != vanillaOnly) {
                System.err.println("[HDWS STACK] Rule is in wrong config file: " + raw);
                continue;
            }
            result.add(rule);
        }
        return sortRules(result);
    }

    private static List<StackSizeRule> sortRules(List<StackSizeRule> rules) {
        List<StackSizeRule> copy = new ArrayList<>(rules);
        // The sort is stable, so rules with equal specificity keep their order from the file.
        copy.sort(Comparator.comparingInt(StackSizeRule::specificity).reversed());
        return List.copyOf(copy);
    }

    /**
     * Four enabled flags and four rule lists, split by target (grid inventory or personal storage)
     * and by namespace (vanilla or modded).
     */
    public record Snapshot(
            boolean inventoryVanillaEnabled,
            boolean inventoryModdedEnabled,
            boolean storageVanillaEnabled,
            boolean storageModdedEnabled,
            List<StackSizeRule> inventoryVanilla,
            List<StackSizeRule> inventoryModded,
            List<StackSizeRule> storageVanilla,
            List<StackSizeRule> storageModded
    ) {
        public Snapshot {
            // List.copyOf makes every list unmodifiable and throws NullPointerException for a null
            // list or a null element.
            inventoryVanilla = List.copyOf(inventoryVanilla);
            inventoryModded = List.copyOf(inventoryModded);
            storageVanilla = List.copyOf(storageVanilla);
            storageModded = List.copyOf(storageModded);
        }

        public static Snapshot empty() {
            return new Snapshot(false, false, false, false,
                    List.of(), List.of(), List.of(), List.of());
        }
    }
}
