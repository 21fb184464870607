/*
 * Tests stack limits without a running game: merging and placing in GridInventory, rule parsing,
 * rule priority and file reloads in StackSizeManager, deposits in PersonalStorageData that depend
 * on unlocked tabs, and how LargeStackWorldHelper splits stacks. StackSizeManager keeps its rules
 * in static state. clearRules therefore runs after each test, so that rules loaded by one test
 * cannot change the maximums another one expects. The asserts treat SMALL_STACK as having a
 * maximum of 16 and PLAIN as having 64.
 */
package com.pribetor.hdws.config;

import static com.pribetor.hdws.TestItems.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pribetor.hdws.gear.GridInventory;
import com.pribetor.hdws.storage.PersonalStorageData;
import com.pribetor.hdws.util.LargeStackWorldHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stack merge and split limits: item maximums, configured rules, grid and personal storage. */
class StackLimitsTest {

    @AfterEach
    void clearRules() {
        // Clears the static rules that applyRemoteSnapshot or reloadFromFiles left in place.
        StackSizeManager.clear();
    }

    private static List<Integer> counts(GridInventory grid) {
        // Returns the counts in the grid's item order, which the list asserts below compare
        // against.
        return grid.getItems().stream().map(s -> s.getStack().getCount()).toList();
    }

    @Test
    void addItemTopsUpMatchingStacksThenSplitsTheRestByMaxSize() {
        GridInventory grid = new GridInventory(3, 1);
        // Putting 10 at (2,0) first leaves the other two cells free for the adds that follow.
        assertEquals(10, grid.insertAt(stack(SMALL_STACK, 10), 2, 0, 0));

        assertTrue(grid.addItem(stack(SMALL_STACK, 30)).isEmpty());
        // Worked example: 30 arrive; 6 top the existing 10 up to 16, and the remaining 24 are
        // split into 16 and 8 in the free cells.
        assertEquals(List.of(16, 16, 8), counts(grid), "10+6 on the old stack, then 16 and 8");

        // canAccept only needs room for part of the 10, here the 8 missing from the last stack.
        assertTrue(grid.canAccept(stack(SMALL_STACK, 10)), "room for one is enough to accept");
        ItemStack rest = grid.addItem(stack(SMALL_STACK, 10));
        assertEquals(2, rest.getCount(), "8 topped up to 16, the other 2 come back");
        assertEquals(List.of(16, 16, 16), counts(grid));
    }

    @Test
    void insertAtTakesOnlyTheTargetsRoomAndRequireAllTakesAllOrNothing() {
        GridInventory grid = new GridInventory(2, 1);
        // Of 100 only 64 are taken, because a single placement never goes past the maximum stack
        // size.
        assertEquals(64, grid.insertAt(stack(PLAIN, 100), 0, 0, 0), "one footprint holds one max stack");
        // Setting the count directly leaves exactly 4 of room in the target.
        grid.getItems().get(0).getStack().setCount(60);

        assertEquals(4, grid.insertionCapacity(stack(PLAIN, 10), 0, 0, 0));
        // With requireAll set, 10 do not fit into 4, so nothing is inserted and the count stays at
        // 60.
        assertEquals(0, grid.insertAt(stack(PLAIN, 10), 0, 0, 0, true));
        assertEquals(60, grid.getItems().get(0).getStack().getCount());
        assertEquals(4, grid.insertAt(stack(PLAIN, 10), 0, 0, 0));
        assertEquals(64, grid.getItems().get(0).getStack().getCount());
        assertEquals(0, grid.insertAt(stack(PLAIN, 1), 0, 0, 0), "a full target takes nothing");
    }

    @Test
    void theMostSpecificRuleWinsAndNoRuleLeavesTheItemMaximum() {
        // The NBT rule is listed last; the snapshot is re-sorted so it still beats the item rule.
        List<StackSizeRule> rules = Stream.of("hdwstest:plain=200", "hdwstest:plain|nbt|{Heavy:1b}=8")
                .map(r -> StackSizeRule.parse(r, StackSizeManager.INVENTORY_HARD_MAX)).toList();
        // The rules go into the second list, the one that goes with the only flag set to true.
        StackSizeManager.applyRemoteSnapshot(new StackSizeManager.Snapshot(false, true, false, false,
                List.of(), rules, List.of(), List.of()));
        ItemStack heavy = stack(PLAIN, 1);
        // The Heavy:1b tag makes the NBT rule match this stack as well as the item rule.
        heavy.m_41784_().m_128379_("Heavy", true);

        // Both rules match, and the more specific NBT rule gives 8 rather than 200.
        assertEquals(8, StackSizeManager.resolveInventory(heavy));
        assertEquals(16, StackSizeManager.resolveInventory(stack(SMALL_STACK, 1)), "no rule: the item's own max");
    }

    @Test
    void reloadFromFilesReadsBothSectionsAndKeepsRulesWhenAFileIsMissing(@TempDir Path dir) throws IOException {
        // The vanilla file accepts only minecraft ids, so its hdwstest:plain line is dropped, as
        // the last assert counts.
        Path vanilla = Files.writeString(dir.resolve("vanilla.toml"), """
                [stack_sizes.inventory]
                enabled = true
                items = ["minecraft:hdwstest_helmet=100", "hdwstest:plain=2"]
                [stack_sizes.personal_storage]
                items = ["minecraft:hdwstest_helmet=5000"]
                """);
        // The inventory list here is disabled, so PLAIN keeps 64 in the grid, while the enabled
        // storage list sets 300.
        Path modded = Files.writeString(dir.resolve("modded.toml"), """
                [stack_sizes.inventory]
                enabled = false
                items = ["hdwstest:plain=10"]
                [stack_sizes.personal_storage]
                enabled = true
                items = ["hdwstest:plain=300"]
                """);
        StackSizeManager.reloadFromFiles(vanilla, modded);

        assertEquals(100, StackSizeManager.resolveInventory(stack(HELMET, 1)));
        assertEquals(64, StackSizeManager.resolveInventory(stack(PLAIN, 1)), "the modded grid list is disabled");
        assertEquals(5000, StackSizeManager.resolvePersonalStorage(stack(HELMET, 1)));
        assertEquals(300, StackSizeManager.resolvePersonalStorage(stack(PLAIN, 1)), "storage may exceed the grid's 252");
        assertEquals(1, StackSizeManager.snapshot().inventoryVanilla().size(), "a modded id in the vanilla file is dropped");

        // Neither file exists, and the assertions require the earlier rules to stay in force
        // rather than be cleared.
        StackSizeManager.reloadFromFiles(dir.resolve("gone.toml"), dir.resolve("gone2.toml"));
        assertEquals(100, StackSizeManager.resolveInventory(stack(HELMET, 1)));
        assertEquals(300, StackSizeManager.resolvePersonalStorage(stack(PLAIN, 1)));
    }

    @Test
    void personalStorageMergesFirstAndPlacesOnlyOnUnlockedTabs() {
        // Only the fourth flag and the last list are set, which gives PLAIN a storage maximum of
        // 1000; the second argument of parse is the cap the rule is checked against.
        StackSizeManager.applyRemoteSnapshot(new StackSizeManager.Snapshot(false, false, false, true,
                List.of(), List.of(), List.of(), List.of(StackSizeRule.parse("hdwstest:plain=1000", 999_999))));
        PersonalStorageData data = new PersonalStorageData();
        assertTrue(data.ensureStorage("zone", 2, 1, 2));
        // Two stacks, of 400 and 900, are placed directly before any merging is tested.
        data.add("zone", 0, 0, 0, 1, 1, 0, stack(PLAIN, 400));
        data.add("zone", 0, 1, 0, 1, 1, 0, stack(PLAIN, 900));

        // Worked example: of 3000, 600 and 100 top the two stacks up to 1000 each, 700 in all; the
        // other 2300 find no free cell because tab 1 is still locked.
        assertEquals(700, data.addItem("zone", stack(PLAIN, 3000), 0, 0), "both stacks topped up; tab 1 is locked");
        assertEquals(List.of(1000, 1000), data.items("zone").stream().map(i -> i.stack.getCount()).toList());

        assertEquals(0, data.insertAt("zone", stack(PLAIN, 1), 1, 0, 0, 0), "no deposit on a locked tab");
        assertTrue(data.grantTab(1));
        // After the grant all 1400 fit, as two new stacks on tab 1.
        assertEquals(1400, data.addItem("zone", stack(PLAIN, 1400), 0, 0));
        assertEquals(List.of(1, 1), data.items("zone").stream().skip(2).map(i -> i.tab).toList());
        assertEquals(64, StackSizeManager.resolveInventory(stack(PLAIN, 1)), "the grid keeps its own limit");
    }

    @Test
    void largeStacksLeaveTheWorldInPartsOfAtMost64() {
        ItemStack big = stack(PLAIN, 150);
        List<Integer> parts = new ArrayList<>();
        // Worked example: 150 leaves as 64 + 64 + 22, and each part is handed to the consumer.
        LargeStackWorldHelper.dropSafely(big, part -> parts.add(part.getCount()));
        assertEquals(List.of(64, 64, 22), parts);
        // The source stack still reports 150 after the split.
        assertEquals(150, big.getCount());
    }

    @Test
    void splitAndTransferAmountsStayWithinSourceAndTarget() {
        ItemStack ten = stack(PLAIN, 10);
        assertFalse(StackSizeManager.validSelectedAmount(ten, 0, 64));
        assertTrue(StackSizeManager.validSelectedAmount(ten, 10, 64));
        assertFalse(StackSizeManager.validSelectedAmount(ten, 11, 64), "more than the source holds");
        assertFalse(StackSizeManager.validSelectedAmount(ten, 6, 5), "more than the target takes");
        // Even with a limit of 0, one item is moved.
        assertEquals(1, StackSizeManager.transferCount(ten, 0), "a zero limit still moves one");
        assertEquals(10, StackSizeManager.transferCount(ten, 64));
        // A stack of 65, one over PLAIN's 64, cannot be deleted from storage.
        assertFalse(StackSizeManager.canDeleteFromStorage(stack(PLAIN, 65)));
    }
}
