/*
 * Stand-in for a Paper server's player: a name with its offline-mode UUID, operator status and
 * granted permissions; messages and inventories it receives are printed as "[NAME] ...".
 * Names that never joined get one too, as an offline player.
 */
package standin.server;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

final class StandInPlayer implements Player {
    final Set<String> permissions = ConcurrentHashMap.newKeySet();
    volatile boolean op;
    volatile boolean playedBefore;
    volatile View view;
    private final StandInServer server;
    private final String name;
    private final UUID uuid;

    StandInPlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /**
     * Operators hold every permission, other players only those granted when they joined.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name, message);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        StandInInventory opened = (StandInInventory) inventory;
        view = new View(this, opened);
        server.print(name, Component.text("inventory opened: ").append(opened.describe()));
        return view;
    }

    @Override
    public void closeInventory() {
        View closed = view;
        if (closed != null) {
            view = null;
            server.print(name, Component.text("inventory closed: ").append(closed.title()));
        }
    }

    record View(StandInPlayer player, StandInInventory inventory) implements InventoryView {
        @Override
        public HumanEntity getPlayer() {
            return player;
        }

        @Override
        public Component title() {
            return inventory.title();
        }
    }
}
