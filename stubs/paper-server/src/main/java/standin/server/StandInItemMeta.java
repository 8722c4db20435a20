/*
 * Stand-in for a Paper server's item meta; every item gets skull meta, since a player head is the
 * only item the plugin makes.
 */
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.SkullMeta;

final class StandInItemMeta implements SkullMeta {
    private Component displayName;
    private PlayerProfile profile;

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }
}
