/*
 * Runs a Bukkit plugin that polls JVM memory on a repeating synchronous task and, when estimated
 * free memory drops below a configured threshold, broadcasts two warnings, kicks every online
 * player after a delay and shuts the server down. On enable it first writes a default config.yml
 * if none exists, then copies the interval, threshold and messages into fields. The /sr command
 * prints settings, forces a restart by making getMem report zero, or reloads the config. The
 * restarting flag keeps the shutdown sequence from being scheduled more than once.
 */
package tw.alvaza.SmartRestart;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SmartRestart extends JavaPlugin {

    // 狀態的設定
    boolean restartNow=false;

    // config的設定值，可自行更動
    String closeingaMessage;
    String closeingbMessage;
    String restartMessage;
    /**
     * Seconds between memory checks; multiplied by 20 to get the scheduler period in ticks.
     */
    long checkmemtime;
    /**
     * Threshold in MB; a check starts the restart when freemem is strictly below it.
     */
    double setfreemem;

    // 目前自由記憶體
    double freemem=getMem();
    // 是否正在重新啟動
    boolean restarting=false;

    @Override
    public void onDisable() {
        // 插件被停用
        System.out.println("SmartRestart Disabled");
    }

    /**
     * Order matters: the file must exist before it is read, and checkmemtime must be loaded before
     * scheduling because it sets the fixed period, e.g. 5 seconds gives 100 ticks.
     */
    @Override
    public void onEnable() {
        // 檢查設定檔
        checkConfiguration();
        // 讀取設定檔
        loadConfiguration();
        // 插件啟用
        System.out.println("SmartRestart Enabled");
        // 定期執行檢測
        getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            // freemem is refreshed here because check reads the field rather than calling getMem
            // itself.
            public void run() {
                freemem=getMem();
                check();
            }
        }, 0L, checkmemtime*20);
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label,
                        String[] args) {
        // sr指令
        if(cmd.getName().equalsIgnoreCase("sr")){
            // With no arguments it shows the settings and a live reading; unknown subcommands do
            // nothing but still return true.
            if (args.length==0) {
                sender.sendMessage("§e[SmartRestart]§f Check Interval : "+Long.toString(checkmemtime)+" Sec.");
                sender.sendMessage("§e[SmartRestart]§f Least Free Memory : "+Double.toString(setfreemem) + " MB");
                sender.sendMessage("§e[SmartRestart]§f Free Memory : "+Double.toString(getMem())+" MB");
            }
            else {
                // 立即重開
                if (args[0].equalsIgnoreCase("restart")) {//restart right now!!
                    // Nothing restarts here: getMem then returns 0.0, so the next scheduled check
                    // sees freemem below any positive threshold and starts the shutdown.
                    restartNow=true;
                }
                // 重讀設定檔
                else if (args[0].equalsIgnoreCase("reload")) {//reload
                    // reloadConfig rereads the file before loadConfiguration copies values into
                    // fields; the running task keeps the period it was scheduled with.
                    reloadConfig();
                    loadConfiguration();
                    sender.sendMessage("§e[SmartRestart]§f Reload Success");
                }

            }
        }
        else {
            // Returning false lets Bukkit treat the command as unhandled.
            return false; // unknown command
        }
        return true;
    }

    // 取得記憶體剩餘容量
    public double getMem(){
        // 如果是立即重開，設置一個數值來當指標讓plugin進入check()執行踢人
        if (restartNow) return 0.0;
        else {
            // 計算最大使用記憶體-目前已使用記憶體=目前剩餘記憶體
            double usedMem = (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())>>20;
            // Shifting by 20 turns bytes into whole MB. Unallocated heap counts as free, e.g. max
            // 2048, total 1024, free 300 gives used 724 and a result of 1324.
            return (Runtime.getRuntime().maxMemory()>>20)-usedMem;
        }
    }

    /**
     * Missing keys fall back to the given defaults of 5 seconds and 100 MB.
     */
    public void loadConfiguration()
    {
        // 讀取config.yml
        FileConfiguration config = this.getConfig();
        // check-mem-time
        checkmemtime= config.getLong("check-mem-time", 5);

        // free-mem
        setfreemem=config.getDouble("free-mem", 100.0);

        closeingaMessage=config.getString("closeinga-message", "§e因伺服器資源不足即將重新啟動，以確保資料與系統穩定性，請勿強行登陸!");
        closeingbMessage=config.getString("closeingb-message", "§e伺服器正在接收玩家的最後資料，預計10秒內終止連線，請停下手邊工作!");
        restartMessage=config.getString("restart-message", "為保障系統穩定性，請稍後30秒確認伺服器穩定後再行登入!");

        // 秀出設定檔 console log message
        System.out.println("[SmartRestart] Design in Taiwan By plugin-maker.example");
        System.out.println("[SmartRestart] 來自台灣人的設計 plugin-maker.example");
        System.out.println("[SmartRestart] If memory is less than " + setfreemem +" MB, then it will restart automatically.");
        System.out.println("[SmartRestart] 如果剩下 " + setfreemem +" MB 記憶體將會執行重新啟動。");
        System.out.println("[SmartRestart] Tested once every " + checkmemtime + " seconds.");
        System.out.println("[SmartRestart] 每" + checkmemtime + "秒檢測一次");
    }

    // 檢測是否需要重新啟動
    public void check(){
        // 如果剩餘記憶體小於 least free memory 進入重新啟動else不動作
        if (freemem < setfreemem && !restarting){
            // Set before scheduling so checks during the 100-tick wait do not schedule a second
            // shutdown; it is never reset.
            restarting=true;
            // broadcast message
            this.getServer().broadcastMessage(closeingaMessage);
            this.getServer().broadcastMessage(closeingbMessage);
            // 延遲 100 ticks 後關閉伺服器
            getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable()
            {
                // Runs 100 ticks (5 seconds at 20 ticks per second) after the warnings; players
                // are kicked with restartMessage before the shutdown call.
                public void run()
                {
                    // 取得目前上線玩家名單
                    for (Player player : getServer().getOnlinePlayers())
                    {
                        // kick all players with restartMessage
                        player.kickPlayer(restartMessage);
                    }
                    // 確定關閉
                    Bukkit.shutdown();
                }
            }, 100L);
        }
    }

    // create config.yml
    private void checkConfiguration()
    {
        // 如果找不到設定檔就建立一個，並且進行資料預寫入
        File configFile = new File(this.getDataFolder() + "/config.yml");
        // An existing file is left untouched, so user edits survive restarts.
        if (!configFile.exists()){
            System.out.println("[SmartRestart] config file not found, will attempt to create a default!");
            // mkdir this plugin
            this.getDataFolder().mkdir();
            // create file
            try{
                // The file is created empty and then filled through a separate writer on the same
                // path; the keys written must match those read in loadConfiguration.
                configFile.createNewFile();
                // 寫入檔案
                FileWriter writer = new FileWriter(this.getDataFolder()+"/config.yml");
                writer.write("# Designing by Taiwanese from plugin-maker.example"+"\r\n");
                writer.write("# 檢查時間秒數間隔 interval in seconds to check"+"\r\n");
                writer.write("check-mem-time: 5"+"\r\n");
                writer.write("\r\n");
                writer.write("# 剩下多少記憶體時重新啟動? Restart when memory usage reaches"+"\r\n");
                writer.write("free-mem: 100"+"\r\n");
                writer.write("\r\n");
                writer.write("# 重新啟動前的訊息 Restart messages"+"\r\n");
                writer.write("# English version"+"\r\n");
                writer.write("# closeinga-message: \"Server out of memory! Restarting to ensure server stability. Do not shut down the server manually.\""+"\r\n");
                writer.write("# closeingb-message: \"Server shutting down in 10 seconds, log out now!\""+"\r\n");
                writer.write("closeinga-message: \"§e因伺服器資源不足即將重新啟動，以確保資料與系統穩定性，請勿強行登陸!\""+"\r\n");
                writer.write("closeingb-message: \"§e伺服器正在接收玩家的最後資料，預計10秒內終止連線，請停下手邊工作!\""+"\r\n");
                writer.write("\r\n");
                writer.write("# kick玩家顯示的訊息 message to display to kicked players"+"\r\n");
                writer.write("# English version"+"\r\n");
                writer.write("# restart-message: \"Please wait 30 seconds before logging in to ensure system stability\""+"\r\n");
                writer.write("restart-message: \"為保障系統穩定性，請稍後30秒確認伺服器穩定後再行登入!\""+"\r\n");
                writer.close();
            } catch (IOException e){
                // On failure only messages are printed, and loading continues with whatever the
                // config holds, falling back to the per-key defaults.
                System.out.println("§e[SmartRestart]§f error: can not compile config.yml files");
                System.out.println("§e[SmartRestart]§f 錯誤: 無法建立config.yml檔案");
            }
        }
    }
}
