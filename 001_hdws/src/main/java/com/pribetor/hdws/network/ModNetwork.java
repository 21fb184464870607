/*
 * Creates the mod's one Forge SimpleChannel and binds each message type listed in register() to it
 * with an encoder, a decoder and a handler. The channel object exists as soon as the class
 * initializes, but it knows no messages until register() runs. register() takes ids from a static
 * counter in call order, so the number a message travels under is fixed by its position in that
 * method, not by its class. Client and server must run the same sequence with the same
 * PROTOCOL_VERSION, because the version string is what lets the channel turn away a peer whose
 * list differs.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.network.AddCrateTemplatePacket;
import com.pribetor.hdws.gear.network.ApplyCratePresetPacket;
import com.pribetor.hdws.gear.network.ApplyStorageUpgradePacket;
import com.pribetor.hdws.gear.network.CloseCratePacket;
import com.pribetor.hdws.gear.network.DepositCrateItemPacket;
import com.pribetor.hdws.gear.network.OpenCratePacket;
import com.pribetor.hdws.gear.network.OpenDeletedItemsPacket;
import com.pribetor.hdws.gear.network.OpenLootBagPacket;
import com.pribetor.hdws.gear.network.OpenZoneStoragePacket;
import com.pribetor.hdws.gear.network.PacketOpenPersonalStorage;
import com.pribetor.hdws.gear.network.PersonalDepositPacket;
import com.pribetor.hdws.gear.network.PersonalTakePacket;
import com.pribetor.hdws.gear.network.RemoveCrateTemplatePacket;
import com.pribetor.hdws.gear.network.RenameStorageTabPacket;
import com.pribetor.hdws.gear.network.RestoreDeletedItemPacket;
import com.pribetor.hdws.gear.network.SaveCratePresetPacket;
import com.pribetor.hdws.gear.network.SetCrateConfigPacket;
import com.pribetor.hdws.gear.network.SetZoneRadiiPacket;
import com.pribetor.hdws.gear.network.SetZoneStorageConfigPacket;
import com.pribetor.hdws.gear.network.SortPersonalStoragePacket;
import com.pribetor.hdws.gear.network.StashItemInBagPacket;
import com.pribetor.hdws.gear.network.StorageItemActionPacket;
import com.pribetor.hdws.gear.network.SyncCratePacket;
import com.pribetor.hdws.gear.network.SyncCrateSettingsPacket;
import com.pribetor.hdws.gear.network.SyncDeletedItemsPacket;
import com.pribetor.hdws.gear.network.SyncLootBagPacket;
import com.pribetor.hdws.gear.network.SyncPersonalStoragePacket;
import com.pribetor.hdws.gear.network.TakeAllLootBagPacket;
import com.pribetor.hdws.gear.network.TakeCrateItemPacket;
import com.pribetor.hdws.gear.network.TakeLootBagItemPacket;
import com.pribetor.hdws.gear.network.UpdateCrateTemplatePacket;
import com.pribetor.hdws.gear.network.UseZoneBlockPacket;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Holds only static state: the channel and the id counter are shared by every caller in the
 * process, and nothing here is per-player.
 */
public class ModNetwork {
    /**
     * Peers compare this string by exact equality, so "12" and "12.0" count as different. When the
     * registration order or a message's wire layout changes, peers with the old and new layouts
     * still accept each other unless this string changes as well.
     */
    private static final String PROTOCOL_VERSION = "12";
    /**
     * The arguments after the name follow NetworkRegistry.newSimpleChannel. The supplier gives the
     * version this side announces, and the two predicates decide which announced versions are
     * accepted from a client and from a server. Both use PROTOCOL_VERSION::equals, so a connection
     * is accepted in either role only when the other side reports exactly the same string. The
     * resource location hdws:hdws is the channel name both sides look up.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hdws", "hdws"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );
    /**
     * Next id to hand out. It starts at 0 and is never reset, so the first registration gets 0,
     * the second 1, and so on; a second call to register() would keep counting from where the
     * first stopped instead of reusing the same ids.
     */
    private static int packetId = 0;

    /**
     * Post-increment returns the current value and then advances it, which is why the first
     * message, SyncGearPacket, receives 0 rather than 1.
     */
    private static int nextId() {
        return packetId++;
    }

    /**
     * Has to run on both client and server before any of these messages is sent or received, since
     * an unregistered class cannot be encoded and an unknown id cannot be decoded. Inserting a
     * line anywhere but the end shifts the id of every later message by one; appending leaves
     * existing ids as they were.
     */
    public static void register() {
        // Registrations without a direction argument, like this one, are accepted on both the
        // clientbound and the serverbound path, so Forge does not limit which side's handler code
        // is reached.
        CHANNEL.registerMessage(nextId(), SyncGearPacket.class, SyncGearPacket::encode, SyncGearPacket::decode, SyncGearPacket::handle);
        // Decoders come in two shapes that fit the same functional slot: a static decode(buf), as
        // SyncGearPacket uses, or a constructor taking the buffer, referenced here as
        // MoveGearItemPacket::new.
        CHANNEL.registerMessage(nextId(), MoveGearItemPacket.class, MoveGearItemPacket::encode, MoveGearItemPacket::new, MoveGearItemPacket::handle);
        CHANNEL.registerMessage(nextId(), DropGearItemPacket.class, DropGearItemPacket::encode, DropGearItemPacket::new, DropGearItemPacket::handle);
        CHANNEL.registerMessage(nextId(), SplitGearItemPacket.class, SplitGearItemPacket::encode, SplitGearItemPacket::new, SplitGearItemPacket::handle);
        CHANNEL.registerMessage(nextId(), SelectWeaponPacket.class, SelectWeaponPacket::encode, SelectWeaponPacket::new, SelectWeaponPacket::handle);
        // The encoder slot takes an instance method such as toBytes just as well as a static
        // encode, because the method reference binds the packet as receiver and the buffer as
        // argument. The same holds for handle, which may be static with the packet as first
        // parameter or an instance method taking only the context supplier, as PickupItemPacket's
        // is.
        CHANNEL.registerMessage(nextId(), UseQuickAccessPacket.class, UseQuickAccessPacket::toBytes, UseQuickAccessPacket::new, UseQuickAccessPacket::handle);
        CHANNEL.registerMessage(nextId(), PickupItemPacket.class, PickupItemPacket::toBytes, PickupItemPacket::new, PickupItemPacket::handle);
        CHANNEL.registerMessage(nextId(), SetQuickAccessPacket.class, SetQuickAccessPacket::toBytes, SetQuickAccessPacket::new, SetQuickAccessPacket::handle);
        CHANNEL.registerMessage(nextId(), UseStatePacket.class, UseStatePacket::toBytes, UseStatePacket::new, UseStatePacket::handle);
        CHANNEL.registerMessage(nextId(), AutoUsePacket.class, AutoUsePacket::toBytes, AutoUsePacket::new, AutoUsePacket::handle);
        CHANNEL.registerMessage(nextId(), SortGridPacket.class, SortGridPacket::encode, SortGridPacket::new, SortGridPacket::handle);
        CHANNEL.registerMessage(nextId(), PinGridItemPacket.class, PinGridItemPacket::encode, PinGridItemPacket::new, PinGridItemPacket::handle);
        CHANNEL.registerMessage(nextId(), SeedAttachmentsRequestPacket.class, SeedAttachmentsRequestPacket::toBytes, SeedAttachmentsRequestPacket::new, SeedAttachmentsRequestPacket::handle);
        CHANNEL.registerMessage(nextId(), EndRefitSessionPacket.class, EndRefitSessionPacket::toBytes, EndRefitSessionPacket::new, EndRefitSessionPacket::handle);
        // The first registration limited to PLAY_TO_SERVER: Forge refuses this message when it
        // arrives in the clientbound direction, so CreativeGivePacket's handler is only reached
        // for packets a client sent.
        CHANNEL.registerMessage(nextId(), CreativeGivePacket.class, CreativeGivePacket::encode, CreativeGivePacket::decode, CreativeGivePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), InspectRefitPacket.class, InspectRefitPacket::toBytes, InspectRefitPacket::new, InspectRefitPacket::handle);
        // Unlike InspectRefitPacket on the line above, this message is accepted only in the
        // serverbound direction.
        CHANNEL.registerMessage(nextId(), InspectStorageRefitPacket.class, InspectStorageRefitPacket::toBytes, InspectStorageRefitPacket::new, InspectStorageRefitPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), DeleteGearItemPacket.class, DeleteGearItemPacket::encode, DeleteGearItemPacket::new, DeleteGearItemPacket::handle);
        // The loot bag messages, like the other imported classes, come from the gear.network
        // package. Imported and same-package classes draw from the one counter, so a class's
        // package has no effect on its id.
        CHANNEL.registerMessage(nextId(), OpenLootBagPacket.class, OpenLootBagPacket::encode, OpenLootBagPacket::decode, OpenLootBagPacket::handle);
        CHANNEL.registerMessage(nextId(), SyncLootBagPacket.class, SyncLootBagPacket::encode, SyncLootBagPacket::decode, SyncLootBagPacket::handle);
        CHANNEL.registerMessage(nextId(), TakeLootBagItemPacket.class, TakeLootBagItemPacket::encode, TakeLootBagItemPacket::decode, TakeLootBagItemPacket::handle);
        CHANNEL.registerMessage(nextId(), TakeAllLootBagPacket.class, TakeAllLootBagPacket::encode, TakeAllLootBagPacket::decode, TakeAllLootBagPacket::handle);
        CHANNEL.registerMessage(nextId(), StashItemInBagPacket.class, StashItemInBagPacket::toBytes, StashItemInBagPacket::new, StashItemInBagPacket::handle);
        CHANNEL.registerMessage(nextId(), OpenDeletedItemsPacket.class, OpenDeletedItemsPacket::toBytes, OpenDeletedItemsPacket::new, OpenDeletedItemsPacket::handle);
        CHANNEL.registerMessage(nextId(), SyncDeletedItemsPacket.class, SyncDeletedItemsPacket::encode, SyncDeletedItemsPacket::decode, SyncDeletedItemsPacket::handle);
        CHANNEL.registerMessage(nextId(), RestoreDeletedItemPacket.class, RestoreDeletedItemPacket::encode, RestoreDeletedItemPacket::decode, RestoreDeletedItemPacket::handle);
        CHANNEL.registerMessage(nextId(), PlayerHitMarkerPacket.class, PlayerHitMarkerPacket::toBytes, PlayerHitMarkerPacket::new, PlayerHitMarkerPacket::handle);
        CHANNEL.registerMessage(nextId(), FillAmmoBoxPacket.class, FillAmmoBoxPacket::encode, FillAmmoBoxPacket::new, FillAmmoBoxPacket::handle);
        // PacketOpenPersonalStorage is serverbound only, while SyncPersonalStoragePacket further
        // down is registered without a direction.
        CHANNEL.registerMessage(nextId(), PacketOpenPersonalStorage.class,
                PacketOpenPersonalStorage::encode, PacketOpenPersonalStorage::decode,
                PacketOpenPersonalStorage::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), SetZoneRadiiPacket.class,
                SetZoneRadiiPacket::encode,
                SetZoneRadiiPacket::decode,
                SetZoneRadiiPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), OpenZoneStoragePacket.class,
                OpenZoneStoragePacket::encode,
                OpenZoneStoragePacket::decode,
                OpenZoneStoragePacket::handle);
        // ZoneMapDataPacket and the SyncZoneStatePacket below carry no direction restriction, so
        // Forge accepts them from either side.
        CHANNEL.registerMessage(nextId(), ZoneMapDataPacket.class,
                ZoneMapDataPacket::encode,
                ZoneMapDataPacket::decode,
                ZoneMapDataPacket::handle);
        CHANNEL.registerMessage(nextId(), SyncZoneStatePacket.class,
                SyncZoneStatePacket::encode,
                SyncZoneStatePacket::decode,
                SyncZoneStatePacket::handle);
        CHANNEL.registerMessage(nextId(), SyncPersonalStoragePacket.class,
                SyncPersonalStoragePacket::encode,
                SyncPersonalStoragePacket::decode,
                SyncPersonalStoragePacket::handle);
        CHANNEL.registerMessage(nextId(), PersonalTakePacket.class,
                PersonalTakePacket::encode,
                PersonalTakePacket::decode,
                PersonalTakePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), PersonalDepositPacket.class,
                PersonalDepositPacket::encode,
                PersonalDepositPacket::decode,
                PersonalDepositPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), SetZoneStorageConfigPacket.class,
                SetZoneStorageConfigPacket::encode,
                SetZoneStorageConfigPacket::decode,
                SetZoneStorageConfigPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), SortPersonalStoragePacket.class,
                SortPersonalStoragePacket::encode,
                SortPersonalStoragePacket::decode,
                SortPersonalStoragePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), RenameStorageTabPacket.class,
                RenameStorageTabPacket::encode,
                RenameStorageTabPacket::decode,
                RenameStorageTabPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), ApplyStorageUpgradePacket.class,
                ApplyStorageUpgradePacket::encode,
                ApplyStorageUpgradePacket::decode,
                ApplyStorageUpgradePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // The blank line above is layout only; the counter does not skip, so UseZoneBlockPacket
        // takes the id right after ApplyStorageUpgradePacket.
        CHANNEL.registerMessage(nextId(), UseZoneBlockPacket.class,
                UseZoneBlockPacket::encode,
                UseZoneBlockPacket::decode,
                UseZoneBlockPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), OpenCratePacket.class,
                OpenCratePacket::encode,
                OpenCratePacket::decode,
                OpenCratePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Among the crate messages, the ones marked PLAY_TO_SERVER (open, take, config, templates,
        // deposit, close, presets) are refused in the clientbound direction, while SyncCratePacket
        // and SyncCrateSettingsPacket are registered without a direction.
        CHANNEL.registerMessage(nextId(), SyncCratePacket.class,
                SyncCratePacket::encode,
                SyncCratePacket::decode,
                SyncCratePacket::handle);
        CHANNEL.registerMessage(nextId(), TakeCrateItemPacket.class,
                TakeCrateItemPacket::encode,
                TakeCrateItemPacket::decode,
                TakeCrateItemPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), SetCrateConfigPacket.class,
                SetCrateConfigPacket::encode,
                SetCrateConfigPacket::decode,
                SetCrateConfigPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), SyncCrateSettingsPacket.class,
                SyncCrateSettingsPacket::encode,
                SyncCrateSettingsPacket::decode,
                SyncCrateSettingsPacket::handle);
        CHANNEL.registerMessage(nextId(), AddCrateTemplatePacket.class,
                AddCrateTemplatePacket::encode,
                AddCrateTemplatePacket::decode,
                AddCrateTemplatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), RemoveCrateTemplatePacket.class,
                RemoveCrateTemplatePacket::encode,
                RemoveCrateTemplatePacket::decode,
                RemoveCrateTemplatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), UpdateCrateTemplatePacket.class,
                UpdateCrateTemplatePacket::encode,
                UpdateCrateTemplatePacket::decode,
                UpdateCrateTemplatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), DepositCrateItemPacket.class,
                DepositCrateItemPacket::encode,
                DepositCrateItemPacket::decode,
                DepositCrateItemPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), CloseCratePacket.class,
                CloseCratePacket::encode,
                CloseCratePacket::decode,
                CloseCratePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), SaveCratePresetPacket.class,
                SaveCratePresetPacket::encode,
                SaveCratePresetPacket::decode,
                SaveCratePresetPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), ApplyCratePresetPacket.class,
                ApplyCratePresetPacket::encode,
                ApplyCratePresetPacket::decode,
                ApplyCratePresetPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextId(), StorageItemActionPacket.class,
                StorageItemActionPacket::encode,
                StorageItemActionPacket::decode,
                StorageItemActionPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // First use of PLAY_TO_CLIENT: Forge handles SyncStackSizesPacket only when it comes from
        // the server, the mirror of the serverbound rule above.
        CHANNEL.registerMessage(nextId(), SyncStackSizesPacket.class,
                SyncStackSizesPacket::encode,
                SyncStackSizesPacket::decode,
                SyncStackSizesPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextId(), BlockedTransferPacket.class,
                BlockedTransferPacket::encode, BlockedTransferPacket::decode,
                BlockedTransferPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // VanillaMenuAccessPacket is the last registration with no direction and is accepted both
        // ways.
        CHANNEL.registerMessage(nextId(), VanillaMenuAccessPacket.class,
                VanillaMenuAccessPacket::encode, VanillaMenuAccessPacket::decode, VanillaMenuAccessPacket::handle);
        // Serverbound only; its handler takes the player from context.getSender() and returns
        // early when that is null.
        CHANNEL.registerMessage(nextId(), MoveCuriosItemPacket.class,
                MoveCuriosItemPacket::encode, MoveCuriosItemPacket::decode,
                MoveCuriosItemPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Last entry: because the counter starts at 0, its id equals the number of registrations
        // above it, and a message appended after it gets the next value.
        CHANNEL.registerMessage(nextId(), SyncServerConfigsPacket.class,
                SyncServerConfigsPacket::encode, SyncServerConfigsPacket::decode,
                SyncServerConfigsPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
}
