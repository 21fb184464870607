// Stand-in for TaCZ's FeedType: how a gun is reloaded.
package com.tacz.guns.resource.pojo.data.gun;

public enum FeedType {
    MAGAZINE, MANUAL, FUEL, INVENTORY
}
