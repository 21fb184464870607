/*
 * Creates the mod's single Forge SimpleChannel and registers each packet type on it with an
 * encoder, a decoder and a handler. Message ids come from a counter that goes up once per
 * registration, so a packet's id is its position in register(). Client and server both run
 * register(), and their ids only line up when both build the same list in the same order. Nine
 * registrations pass PLAY_TO_SERVER, which limits those packets to client-to-server traffic; the
 * rest carry no direction limit.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.network.ApplyStorageUpgradePacket;
import com.pribetor.hdws.gear.network.OpenDeletedItemsPacket;
import com.pribetor.hdws.gear.network.OpenLootBagPacket;
import com.pribetor.hdws.gear.network.OpenZoneStoragePacket;
import com.pribetor.hdws.gear.network.PacketOpenPersonalStorage;
import com.pribetor.hdws.gear.network.PersonalDepositPacket;
import com.pribetor.hdws.gear.network.PersonalTakePacket;
import com.pribetor.hdws.gear.network.RenameStorageTabPacket;
import com.pribetor.hdws.gear.network.RestoreDeletedItemPacket;
import com.pribetor.hdws.gear.network.SetZoneRadiiPacket;
import com.pribetor.hdws.gear.network.SetZoneStorageConfigPacket;
import com.pribetor.hdws.gear.network.SortPersonalStoragePacket;
import com.pribetor.hdws.gear.network.StashItemInBagPacket;
import com.pribetor.hdws.gear.network.SyncDeletedItemsPacket;
import com.pribetor.hdws.gear.network.SyncLootBagPacket;
import com.pribetor.hdws.gear.network.SyncPersonalStoragePacket;
import com.pribetor.hdws.gear.network.TakeAllLootBagPacket;
import com.pribetor.hdws.gear.network.TakeLootBagItemPacket;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class ModNetwork {

    /**
     * Both sides compare the peer's version against this string. Changing it makes builds with
     * different message lists refuse to connect instead of misreading ids.
     */
    private static final String PROTOCOL_VERSION = "1";
    /**
     * The channel id is hdws:hdws. The supplier reports this side's version, and the two
     * predicates accept the remote version only when it equals "1", so any other value fails the
     * handshake.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hdws", "hdws"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Shared counter behind nextId. It starts at 0 and is never reset, so calling register() a
     * second time would hand out ids from 39 upward.
     */
    private static int packetId = 0;
    /**
     * Post-increment: the first call returns 0, the second returns 1, and so on.
     */
    private static int nextId() { return packetId++; }

    /**
     * With the order below, SyncGearPacket gets id 0, PickupItemPacket 6, PinGridItemPacket 11,
     * InspectRefitPacket 15, FillAmmoBoxPacket 26 and ApplyStorageUpgradePacket 38, for 39
     * messages in total. Adding or moving a line shifts the id of every registration after it.
     */
    public static void register() {
        // Each registration pairs three parts: an encoder taking (message, buffer); a decoder that
        // builds the message from a buffer, either a static decode or a buffer constructor; and a
        // handler taking the context supplier. Method names differ between classes (encode or
        // toBytes), but they fill the same roles.
        CHANNEL.registerMessage(nextId(), SyncGearPacket.class,
                SyncGearPacket::encode, SyncGearPacket::decode, SyncGearPacket::handle);

        // MoveGearItemPacket also supplies the Location enum that FillAmmoBoxPacket sends as an
        // enum and InspectRefitPacket sends as an ordinal.
        CHANNEL.registerMessage(nextId(), MoveGearItemPacket.class,
                MoveGearItemPacket::encode, MoveGearItemPacket::new, MoveGearItemPacket::handle);

        // Id 2. Ids 0 through 11 all belong to classes in this package.
        CHANNEL.registerMessage(nextId(), DropGearItemPacket.class,
                DropGearItemPacket::encode, DropGearItemPacket::new, DropGearItemPacket::handle);

        CHANNEL.registerMessage(nextId(), SplitGearItemPacket.class,
                SplitGearItemPacket::encode, SplitGearItemPacket::new, SplitGearItemPacket::handle);

        CHANNEL.registerMessage(nextId(), SelectWeaponPacket.class,
                SelectWeaponPacket::encode, SelectWeaponPacket::new, SelectWeaponPacket::handle);

        // From here on, several classes name their encoder toBytes instead of encode; the channel
        // only sees the method reference.
        CHANNEL.registerMessage(nextId(), UseQuickAccessPacket.class,
                UseQuickAccessPacket::toBytes, UseQuickAccessPacket::new, UseQuickAccessPacket::handle);

        // Id 6. Its handler answers with a SyncGearPacket after a pickup that inserts at least one
        // item.
        CHANNEL.registerMessage(nextId(), PickupItemPacket.class,
                PickupItemPacket::toBytes, PickupItemPacket::new, PickupItemPacket::handle);

        CHANNEL.registerMessage(nextId(), SetQuickAccessPacket.class,
                SetQuickAccessPacket::toBytes, SetQuickAccessPacket::new, SetQuickAccessPacket::handle);

        CHANNEL.registerMessage(nextId(), UseStatePacket.class,
                UseStatePacket::toBytes, UseStatePacket::new, UseStatePacket::handle);

        CHANNEL.registerMessage(nextId(), AutoUsePacket.class,
                AutoUsePacket::toBytes, AutoUsePacket::new, AutoUsePacket::handle);

        // Id 10. SortGridPacket and PinGridItemPacket both pair encode with a buffer constructor.
        CHANNEL.registerMessage(nextId(), SortGridPacket.class,
                SortGridPacket::encode, SortGridPacket::new, SortGridPacket::handle);

        // Id 11. The server sets the pinned flag on the grid stack at x, y and resyncs.
        CHANNEL.registerMessage(nextId(), PinGridItemPacket.class,
                PinGridItemPacket::encode, PinGridItemPacket::new, PinGridItemPacket::handle);

        // ── Attachment refit ──────────────────────────────────────────────────
        CHANNEL.registerMessage(nextId(), SeedAttachmentsRequestPacket.class,
                SeedAttachmentsRequestPacket::toBytes, SeedAttachmentsRequestPacket::new,
                SeedAttachmentsRequestPacket::handle);

        CHANNEL.registerMessage(nextId(), EndRefitSessionPacket.class,
                EndRefitSessionPacket::toBytes, EndRefitSessionPacket::new,
                EndRefitSessionPacket::handle);

        // ── Creative mode item spawn ──────────────────────────────────────────
        CHANNEL.registerMessage(nextId(), CreativeGivePacket.class,
                CreativeGivePacket::encode, CreativeGivePacket::decode, CreativeGivePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Id 15. InspectRefitPacket writes its fields as VarInts and checks the location ordinal
        // in its handler.
        CHANNEL.registerMessage(nextId(), InspectRefitPacket.class,
                InspectRefitPacket::toBytes, InspectRefitPacket::new, InspectRefitPacket::handle);

        CHANNEL.registerMessage(nextId(), DeleteGearItemPacket.class,
                DeleteGearItemPacket::encode, DeleteGearItemPacket::new, DeleteGearItemPacket::handle);

        // ── Loot bag manipulation ─────────────────────────────────────────────
        CHANNEL.registerMessage(nextId(), OpenLootBagPacket.class,
                OpenLootBagPacket::encode, OpenLootBagPacket::decode, OpenLootBagPacket::handle);

        // Sync packets such as this one register with no direction argument, so the channel itself
        // does not limit which side may send them.
        CHANNEL.registerMessage(nextId(), SyncLootBagPacket.class,
                SyncLootBagPacket::encode, SyncLootBagPacket::decode, SyncLootBagPacket::handle);

        // Ids 19 and 20 for the two loot-bag take packets follow directly from this order.
        CHANNEL.registerMessage(nextId(), TakeLootBagItemPacket.class,
                TakeLootBagItemPacket::encode, TakeLootBagItemPacket::decode, TakeLootBagItemPacket::handle);

        CHANNEL.registerMessage(nextId(), TakeAllLootBagPacket.class,
                TakeAllLootBagPacket::encode, TakeAllLootBagPacket::decode, TakeAllLootBagPacket::handle);

        // ── Stash a grid item into a loot bag ─────────────────────────────────
        CHANNEL.registerMessage(nextId(), StashItemInBagPacket.class,
                StashItemInBagPacket::toBytes, StashItemInBagPacket::new, StashItemInBagPacket::handle);

        // ── "Deleted items" / trash bin ───────────────────────────────────────
        CHANNEL.registerMessage(nextId(), OpenDeletedItemsPacket.class,
                OpenDeletedItemsPacket::toBytes, OpenDeletedItemsPacket::new, OpenDeletedItemsPacket::handle);

        // Id 23. SyncDeletedItemsPacket decodes through a static decode method, while
        // OpenDeletedItemsPacket uses a buffer constructor.
        CHANNEL.registerMessage(nextId(), SyncDeletedItemsPacket.class,
                SyncDeletedItemsPacket::encode, SyncDeletedItemsPacket::decode, SyncDeletedItemsPacket::handle);

        // Id 24. The loot-bag and deleted-items packets come from the gear.network package but
        // share this channel and counter.
        CHANNEL.registerMessage(nextId(), RestoreDeletedItemPacket.class,
                RestoreDeletedItemPacket::encode, RestoreDeletedItemPacket::decode, RestoreDeletedItemPacket::handle);

        // ── Crosshair hit marker ──────────────────────────────────────────────
        CHANNEL.registerMessage(nextId(), PlayerHitMarkerPacket.class,
                PlayerHitMarkerPacket::toBytes, PlayerHitMarkerPacket::new, PlayerHitMarkerPacket::handle);

        // ── Ammo-box fill ─────────────────────────────────────────────────────
        CHANNEL.registerMessage(nextId(), FillAmmoBoxPacket.class,
                FillAmmoBoxPacket::encode, FillAmmoBoxPacket::new, FillAmmoBoxPacket::handle);

        // ── Personal storage system ───────────────────────────────────────────
        // Client→Server: open the personal storage screen
        CHANNEL.registerMessage(nextId(), PacketOpenPersonalStorage.class,
                PacketOpenPersonalStorage::encode, PacketOpenPersonalStorage::decode, PacketOpenPersonalStorage::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Client→Server: set zone radii
        CHANNEL.registerMessage(nextId(), SetZoneRadiiPacket.class,
                SetZoneRadiiPacket::encode, SetZoneRadiiPacket::decode, SetZoneRadiiPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Open a zone storage screen
        CHANNEL.registerMessage(nextId(), OpenZoneStoragePacket.class,
                OpenZoneStoragePacket::encode, OpenZoneStoragePacket::decode, OpenZoneStoragePacket::handle);

        // Zone map data
        CHANNEL.registerMessage(nextId(), ZoneMapDataPacket.class,
                ZoneMapDataPacket::encode, ZoneMapDataPacket::decode, ZoneMapDataPacket::handle);

        // ── Zone state sync system ────────────────────────────────────────────
        CHANNEL.registerMessage(nextId(), SyncZoneStatePacket.class,
                SyncZoneStatePacket::encode, SyncZoneStatePacket::decode, SyncZoneStatePacket::handle);

        // Personal storage data sync
        CHANNEL.registerMessage(nextId(), SyncPersonalStoragePacket.class,
                SyncPersonalStoragePacket::encode, SyncPersonalStoragePacket::decode, SyncPersonalStoragePacket::handle);

        // Client→Server: take an item from a storage tab
        CHANNEL.registerMessage(nextId(), PersonalTakePacket.class,
                PersonalTakePacket::encode, PersonalTakePacket::decode, PersonalTakePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Client→Server: deposit items into personal storage
        CHANNEL.registerMessage(nextId(), PersonalDepositPacket.class,
                PersonalDepositPacket::encode, PersonalDepositPacket::decode, PersonalDepositPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Client→Server: set a storage tab's zone config
        CHANNEL.registerMessage(nextId(), SetZoneStorageConfigPacket.class,
                SetZoneStorageConfigPacket::encode, SetZoneStorageConfigPacket::decode, SetZoneStorageConfigPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Client→Server: sort personal storage
        CHANNEL.registerMessage(nextId(), SortPersonalStoragePacket.class,
                SortPersonalStoragePacket::encode, SortPersonalStoragePacket::decode, SortPersonalStoragePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Client→Server: rename a storage tab
        CHANNEL.registerMessage(nextId(), RenameStorageTabPacket.class,
                RenameStorageTabPacket::encode, RenameStorageTabPacket::decode, RenameStorageTabPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Client→Server: apply a storage upgrade
        CHANNEL.registerMessage(nextId(), ApplyStorageUpgradePacket.class,
                ApplyStorageUpgradePacket::encode, ApplyStorageUpgradePacket::decode,
                ApplyStorageUpgradePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }
}
