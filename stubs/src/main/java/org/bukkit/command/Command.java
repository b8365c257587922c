// Stand-in for the game server's plugin API, written from what DirtPVP calls; not the real server.
package org.bukkit.command;

/** A command that plugin.yml declares; the plug-in sets its executor and tab completer. */
public class Command {
    private TabExecutor executor;
    private TabExecutor tabCompleter;

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabExecutor tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public TabExecutor getExecutor() {
        return executor;
    }

    public TabExecutor getTabCompleter() {
        return tabCompleter;
    }
}
