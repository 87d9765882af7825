// A stand-in for the Bukkit server API: a player on line.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    void kickPlayer(String message);
}
