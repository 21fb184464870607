package com.pribetor.hdws.crate;

import static com.pribetor.hdws.TestWorld.click;
import static com.pribetor.hdws.TestWorld.drag;
import static com.pribetor.hdws.TestWorld.give;
import static com.pribetor.hdws.TestWorld.grid;
import static com.pribetor.hdws.TestWorld.id;
import static com.pribetor.hdws.TestWorld.tap;
import static com.pribetor.hdws.client.gear.GearPlayer.cell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.pribetor.hdws.TestWorld;
import com.pribetor.hdws.client.crate.ClientCrateData;
import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.client.gear.ModKeyBinds;
import com.pribetor.hdws.config.HdwsConfig;
import com.pribetor.hdws.gear.network.AddCrateTemplatePacket;
import com.pribetor.hdws.gear.network.SetCrateConfigPacket;
import com.pribetor.hdws.gear.network.TakeCrateItemPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.rarity.Rarity;
import host.Game;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Crates placed, opened and searched with the crate key, emptied and filled, and set up by operators. */
class LootCrateTest {
    private static final BlockPos POS = new BlockPos(2, 64, 0);
    // GUI points of the gear screen (960x540): the crate's first cell, the gear grid's cells (0,0), (1,0) and (4,4),
    // and the settings panel's controls.
    private static final int[] CRATE_CELL = {144, 86}, APPLE = cell(0, 0), CHESTPLATE = cell(1, 0), FREE_CELL = cell(4, 4);
    private static final int[] SETTINGS = {445, 55}, MIN_BOX = {215, 94}, MAX_BOX = {254, 94}, TEMPLATE_0 = {144, 142};
    private static final int[] CHANCE_BOX = {448, 350}, PRESET_NAME = {183, 326}, SAVE = {285, 326}, PRESET_CHIP = {343, 326};

    private Game game;

    /** A new world and config folder for each test. */
    @BeforeEach
    void gameDir() {
        TestWorld.fresh("target/loot-crate-test");
    }

    @Test
    void placingPutsAFillerAboveRefusesOverlapsAndBreakingDropsTheContents() {
        try (Game g = game = Game.start("Player")) {
            assertTrue(g.place(g.local(), ModCrateBlocks.SAFE_CRATE.get(), POS));
            assertInstanceOf(CrateFillerBlock.class, block(POS.m_7494_()));
            // A block whose shape would overlap the crate is cancelled with a message. Here the filler keeps that cell
            // taken, so the game's placement event is posted as a replaceable block there would let it come.
            assertTrue(Game.post(new BlockEvent.EntityPlaceEvent(g.level, POS.m_7494_(), Blocks.STONE.m_49966_(), g.local().player)));
            assertEquals("A crate is in the way.", g.local().player.getOverlayMessages().get(0).getString());
            assertInstanceOf(CrateFillerBlock.class, block(POS.m_7494_()));
            assertTrue(g.place(g.local(), ModCrateBlocks.MINI_SAFE_CRATE.get(), new BlockPos(-2, 64, 0)));
            assertTrue(g.level.m_8055_(new BlockPos(-2, 65, 0)).m_60795_());
            // A crate placed west of the player faces east, the side its pick safe shape has the 1/16 front gap on.
            BlockPos west = new BlockPos(-3, 64, 0);
            g.lookAt(g.local(), -2.5, 64.3, 0.5);
            assertTrue(g.place(g.local(), ModCrateBlocks.PICK_SAFE_CRATE.get(), west));
            assertEquals(Direction.EAST, g.level.m_8055_(west).m_61143_(LootCrateBlock.FACING));
            AABB shape = g.level.m_8055_(west).m_60808_(g.level, west).m_83215_();
            assertEquals(0.3 / 16, shape.f_82288_, 1e-6);
            assertEquals(15 / 16.0, shape.f_82291_, 1e-6);

            crate(POS).getGrid().addItem(Game.stack("minecraft:apple", 5));
            g.breakBlock(POS);
            List<String> drops = new ArrayList<>();
            for (Entity e : g.level.getAllEntities()) if (e instanceof ItemEntity item) drops.add(item.m_32055_().m_41613_() + " " + id(item.m_32055_()));
            assertEquals(List.of("5 minecraft:apple"), drops);
            assertTrue(g.level.m_8055_(POS.m_7494_()).m_60795_());
            assertEquals(List.of(), g.errors());
        }
    }

    @Test
    void theCrateKeyOpensACrateThatSearchesThenShowsOneOrTwoRolledItems() {
        try (Game g = game = Game.start("Player")) {
            LootCrateBlockEntity crate = placeCrate(ModCrateBlocks.SAFE_CRATE.get(), POS, preset(300, 1, 2, Rarity.RARE, 5, false));
            openCrate();
            assertTrue(g.mc.f_91080_ instanceof GearScreen s && s.isLootCrateMode());
            assertEquals(0, ClientCrateData.phase);
            // The global search takes 20-40 ticks; each item's own search then 13 at least.
            for (int t = 0; t < 41 && ClientCrateData.phase == 0; t++) g.tick();
            assertEquals(1, ClientCrateData.phase);
            int rolled = ClientCrateData.entries.size();
            assertTrue(rolled == 1 || rolled == 2, "rolled " + rolled);
            assertTrue(ClientCrateData.entries.stream().allMatch(e -> e.stack.m_41619_()), "nothing is shown before it is searched");
            // The items are searched one after the other, 13-60 ticks each.
            for (int t = 0; t < 125 && ClientCrateData.entries.stream().anyMatch(e -> e.stack.m_41619_()); t++) g.tick();
            assertEquals(rolled, crate.getGrid().getItems().size());
            for (ClientCrateData.Entry e : ClientCrateData.entries) {
                assertTrue(List.of("minecraft:apple", "minecraft:iron_chestplate").contains(id(e.stack)), id(e.stack));
            }
            assertEquals(List.of(), g.errors());
        }
    }

    @Test
    void signalSlowdownIdleKickAndRespawn() {
        try (Game g = game = Game.start("Player")) {
            // A pick safe crate with a 5 s signal turns the first opener away and starts the countdown, shown at the client.
            BlockPos pick = new BlockPos(0, 64, 3);
            LootCrateBlockEntity signal = placeCrate(ModCrateBlocks.PICK_SAFE_CRATE.get(), pick, preset(15, 1, 1, Rarity.RARE, 5, true));
            openCrate();
            assertNull(g.mc.f_91080_);
            assertTrue(signal.waitingForSignal());
            assertTrue(((LootCrateBlockEntity) g.clientLevel.m_7702_(pick)).waitingForSignal());
            g.tick(60);
            openCrate();
            assertNull(g.mc.f_91080_);
            g.tick(40);
            openCrate();
            assertInstanceOf(GearScreen.class, g.mc.f_91080_);
            // Its loot respawns 15 s after the roll: the open screen is closed and the crate is as new.
            g.tick(40);
            assertTrue(signal.isLootedPhase());
            g.tick(300);
            assertNull(g.mc.f_91080_);
            assertFalse(signal.isLootedPhase());
            assertTrue(signal.getGrid().isEmpty());

            // A diamond (epic) searched with 10 s a rarity step from common stays hidden far past the usual 3 s.
            List<CratePresetStore.Tpl> diamond = List.of(new CratePresetStore.Tpl(Game.stack("minecraft:diamond", 1), 1f, Rarity.COMMON));
            placeCrate(ModCrateBlocks.SAFE_CRATE.get(), POS, new CratePresetStore.Preset(300, 1, 1, Rarity.COMMON, 200, diamond));
            openCrate();
            g.tick(200);
            assertEquals(1, ClientCrateData.entries.size());
            assertTrue(ClientCrateData.entries.get(0).stack.m_41619_());
            assertTrue(ClientCrateData.entries.get(0).searching);
            // A player idle for 60 s is sent away.
            g.tick(1010);
            assertNull(g.mc.f_91080_);
            assertEquals(List.of(), g.errors());
        }
    }

    @Test
    void itemsAreTakenIntoTheGridAndDepositedBack() {
        try (Game g = game = Game.start("Player")) {
            give(g, g.local(), "minecraft:apple", 5);
            List<CratePresetStore.Tpl> chestplate = List.of(new CratePresetStore.Tpl(Game.stack("minecraft:iron_chestplate", 1), 1f, Rarity.COMMON));
            LootCrateBlockEntity crate = placeCrate(ModCrateBlocks.SAFE_CRATE.get(), POS, new CratePresetStore.Preset(300, 1, 1, Rarity.RARE, 5, chestplate));
            openCrate();
            // The loot is rolled when the global search ends (20-40 ticks); its own search takes 13 ticks at least,
            // so a take right after the roll is of a hidden item, and is refused.
            for (int t = 0; t < 41 && crate.getGrid().isEmpty(); t++) g.tick();
            ModNetwork.CHANNEL.sendToServer(new TakeCrateItemPacket(POS, 0, 0, -1, -1, false));
            g.tick();
            assertEquals(1, crate.getGrid().getItems().size());
            g.tick(70);
            assertEquals("minecraft:iron_chestplate", id(ClientCrateData.entries.get(0).stack));

            drag(g, CRATE_CELL, FREE_CELL);
            assertTrue(crate.getGrid().isEmpty());
            assertEquals(List.of("5 apple", "1 iron_chestplate"), grid(g.local().player));
            click(g, APPLE, 0, true);
            assertEquals(List.of("1 iron_chestplate"), grid(g.local().player));
            assertEquals("minecraft:apple", id(crate.getGrid().getItems().get(0).getStack()));
            assertEquals(5, crate.getGrid().getItems().get(0).getStack().m_41613_());
            // Put in beside the apple, on crate cells never searched, the chestplate can be taken straight back.
            click(g, FREE_CELL, 0, true);
            assertEquals(List.of(), grid(g.local().player));
            g.tick();
            click(g, new int[]{CRATE_CELL[0] + 42, CRATE_CELL[1]}, 0, true);
            assertEquals(List.of("1 iron_chestplate"), grid(g.local().player));
            assertEquals(1, crate.getGrid().getItems().size());
            assertEquals(List.of(), g.errors());
        }
    }

    @Test
    void anOperatorSetsUpACrateSavesAPresetAndAppliesItToAnother() throws IOException {
        try (Game g = game = Game.start("Player")) {
            g.setOp(g.local(), 4);
            give(g, g.local(), "minecraft:apple", 5);
            give(g, g.local(), "minecraft:iron_chestplate", 1);
            LootCrateBlockEntity first = placeCrate(ModCrateBlocks.SAFE_CRATE.get(), POS, null);
            openCrate();
            click(g, SETTINGS);
            assertTrue(((GearScreen) g.mc.f_91080_).isCrateSettingsMode());
            click(g, APPLE, 0, true);
            click(g, CHESTPLATE, 0, true);
            click(g, TEMPLATE_0);
            click(g, CHANCE_BOX);
            g.type("80");
            tap(g, GLFW.GLFW_KEY_ENTER);
            click(g, MIN_BOX);
            tap(g, GLFW.GLFW_KEY_1);
            click(g, MAX_BOX);
            tap(g, GLFW.GLFW_KEY_2);
            tap(g, GLFW.GLFW_KEY_ENTER);
            click(g, PRESET_NAME);
            g.type("loot1");
            click(g, SAVE);
            assertEquals(List.of("minecraft:apple", "minecraft:iron_chestplate"), templateIds(first));
            assertEquals(0.8f, first.getTemplates().get(0).chance, 1e-6);

            JsonObject saved = HdwsConfig.readJson("crate_presets.json").getAsJsonObject("loot1");
            assertEquals(1, saved.get("minItems").getAsInt());
            assertEquals(2, saved.get("maxItems").getAsInt());
            assertEquals(2, saved.getAsJsonArray("templates").size());
            tap(g, GLFW.GLFW_KEY_ESCAPE);

            LootCrateBlockEntity second = placeCrate(ModCrateBlocks.MINI_SAFE_CRATE.get(), new BlockPos(-2, 64, 0), null);
            openCrate();
            click(g, SETTINGS);
            click(g, PRESET_CHIP);
            assertEquals(List.of("minecraft:apple", "minecraft:iron_chestplate"), templateIds(second));
            assertEquals(2, second.asPreset().maxItems());

            // A hand edit that broke the file is not overwritten by the next save.
            Path presets = HdwsConfig.file("crate_presets.json");
            Files.writeString(presets, "{\"loot1\": {,}");
            click(g, PRESET_NAME);
            g.type("loot2");
            click(g, SAVE);
            assertEquals("{\"loot1\": {,}", Files.readString(presets));
            assertEquals(List.of(), g.errors());
        }
    }

    @Test
    void aHiddenTemplateRowTakesNoClicksAndANumericBoxEndsTheChanceEditor() {
        try (Game g = game = Game.start("Player")) {
            g.setOp(g.local(), 4);
            List<CratePresetStore.Tpl> apples = Collections.nCopies(25, new CratePresetStore.Tpl(Game.stack("minecraft:apple", 1), 1f, Rarity.COMMON));
            LootCrateBlockEntity crate = placeCrate(ModCrateBlocks.SAFE_CRATE.get(), POS, new CratePresetStore.Preset(300, 1, 1, Rarity.RARE, 5, apples));
            openCrate();
            click(g, SETTINGS);
            // Three of the four template rows show; a right-click just below them hits no hidden template.
            click(g, new int[]{TEMPLATE_0[0], TEMPLATE_0[1] + 120}, GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
            assertEquals(25, crate.getTemplates().size());
            // A numeric box clicked while the chance is being edited takes the digits.
            click(g, TEMPLATE_0);
            click(g, CHANCE_BOX);
            click(g, MAX_BOX);
            tap(g, GLFW.GLFW_KEY_2);
            tap(g, GLFW.GLFW_KEY_ENTER);
            assertEquals(2, crate.asPreset().maxItems());
            assertEquals(1f, crate.getTemplates().get(0).chance, 1e-6);
            assertEquals(List.of(), g.errors());
        }
    }

    @Test
    void onlyOperatorsAndCreativePlayersChangeSettings() {
        try (Game g = game = Game.start("Player")) {
            give(g, g.local(), "minecraft:apple", 5);
            LootCrateBlockEntity crate = placeCrate(ModCrateBlocks.SAFE_CRATE.get(), POS, null);
            openCrate();
            click(g, SETTINGS);
            assertTrue(((GearScreen) g.mc.f_91080_).isLootCrateMode());
            // Sent by the client anyway, the server refuses them.
            ModNetwork.CHANNEL.sendToServer(new AddCrateTemplatePacket(POS, Game.stack("minecraft:apple", 1)));
            ModNetwork.CHANNEL.sendToServer(new SetCrateConfigPacket(POS, 1, 1, 15, Rarity.COMMON, 0, false, 60));
            g.tick();
            assertEquals(List.of(), templateIds(crate));
            assertEquals(CrateConstants.DEFAULT_MAX_ITEMS, crate.asPreset().maxItems());
            tap(g, GLFW.GLFW_KEY_ESCAPE);

            g.setGameMode(g.local(), GameType.CREATIVE);
            g.tick();
            openCrate();
            click(g, SETTINGS);
            assertTrue(((GearScreen) g.mc.f_91080_).isCrateSettingsMode());
            assertEquals(List.of(), g.errors());
        }
    }

    // ---- helpers ----

    private static CratePresetStore.Preset preset(int respawnSec, int min, int max, Rarity slowdownFrom, int step, boolean signal) {
        List<CratePresetStore.Tpl> templates = List.of(
                new CratePresetStore.Tpl(Game.stack("minecraft:apple", 5), 0.8f, Rarity.COMMON),
                new CratePresetStore.Tpl(Game.stack("minecraft:iron_chestplate", 1), 0.5f, Rarity.COMMON));
        return new CratePresetStore.Preset(respawnSec, min, max, slowdownFrom, step, templates, signal, 5);
    }

    /** Places a crate, gives it a preset (null: none) and turns the player's eyes to it. */
    private LootCrateBlockEntity placeCrate(Block block, BlockPos pos, CratePresetStore.Preset preset) {
        assertTrue(game.place(game.local(), block, pos));
        LootCrateBlockEntity crate = crate(pos);
        if (preset != null) crate.applyPreset(preset);
        game.lookAt(game.local(), pos.m_123341_() + 0.5, pos.m_123342_() + 0.3, pos.m_123343_() + 0.5);
        game.tick();
        return crate;
    }

    private void openCrate() {
        tap(game, ModKeyBinds.OPEN_CRATE_KEY.getKey().m_84873_());
        game.tick();
    }

    private Block block(BlockPos pos) {
        return game.level.m_8055_(pos).m_60734_();
    }

    private LootCrateBlockEntity crate(BlockPos pos) {
        return assertInstanceOf(LootCrateBlockEntity.class, game.level.m_7702_(pos));
    }

    private static List<String> templateIds(LootCrateBlockEntity crate) {
        return crate.getTemplates().stream().map(t -> id(t.stack)).collect(Collectors.toList());
    }
}
