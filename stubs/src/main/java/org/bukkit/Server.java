// A stand-in for the Bukkit server API: what a plug-in sees of the server.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();

    void broadcastMessage(String message);

    Player[] getOnlinePlayers();

    // calls the plug-in's onDisable() and stops the server
    void shutdown();
}
