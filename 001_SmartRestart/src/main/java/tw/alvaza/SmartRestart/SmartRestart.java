/*
 * Watches the server's free heap memory and shuts the server down when it falls below a configured
 * floor. onEnable loads the settings and starts a repeating check, and the "sr" command can show
 * the values, reload them or force the same shutdown. Both paths go through stopServer, which
 * broadcasts two warnings, then kicks every player and shuts down after a delay. The restarting
 * flag, shared by the timer and stopServer, keeps that sequence to one run.
 */
package tw.alvaza.SmartRestart;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SmartRestart extends JavaPlugin {
	private String closeingaMessage;//不要隨意登陸
	private String closeingbMessage;//伺服器即將終止連線，請停下手邊工作

	private String restartMessage;//訊息
	
	/**
	 * Held in seconds and turned into scheduler ticks by multiplying by 20 when the repeating
	 * check is scheduled.
	 */
	private long checkmemtime;//檢查時間
	private long setfreemem;//最小低空記憶體
	
	/**
	 * Once true, the repeating check skips its test and stopServer returns at once, so the
	 * warnings and shutdown happen only once.
	 */
	private boolean restarting=false;

	public void onDisable() {
		System.out.println( "SmartRestart Disabled");
	}
	 
	public void onEnable() {
		this.saveDefaultConfig();
		loadConfiguration();
		System.out.println( "SmartRestart Enabled");
		 Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            public void run() {
            	if(!restarting)
            	{
            		// Both sides are in MB; for example, max 2048 with 1980 used gives 68, which
            		// is below the default 100 and starts the shutdown.
            		if(getMem()<setfreemem)
            		{
            			 stopServer();
            		}
        
            	}
            }
        }, 0L, checkmemtime*20L);  
		
	}
	private boolean restartNow=false;
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		if(cmd.getName().equalsIgnoreCase("sr")){
			// With no arguments it only reports the settings; unknown subcommands do nothing but
			// still return true.
			if(args.length==0)
			{
				
				sender.sendMessage("§e[SmartRestart]§f Check Interval : "+Long.toString(checkmemtime)+" Sec.");
				sender.sendMessage("§e[SmartRestart]§f Least Free Memory : "+Double.toString(setfreemem)+" MB");
				sender.sendMessage("§e[SmartRestart]§f Free Memory : "+Double.toString(getMem())+" MB");
				
			}
			else if(args[0].equalsIgnoreCase("restart"))
			{
				stopServer();
			}
			else if(args[0].equalsIgnoreCase("reload"))
			{
				reloadConfig();
				loadConfiguration();
				sender.sendMessage("§e[SmartRestart]§f Reload Success");
			}
			
           return true; 
        }
       return false; 
	}
	public double getMem()
	{
		if(restartNow)
			return 0;
		else
		{
		// 位元組轉換為 MB
		long memUsed=(Runtime.getRuntime().totalMemory()  - Runtime.getRuntime().freeMemory())>>20;
		// Shifting right by 20 turns bytes into whole MB, rounding down; heap the JVM has not yet
		// claimed counts as free.
		long memMax=(Runtime.getRuntime().maxMemory())>>20;
		return memMax-memUsed;
		}
	}
	public void loadConfiguration() {
		
		  FileConfiguration config=this.getConfig();  
		  // Used when the key is missing: 5 seconds, 100 MB.
		  checkmemtime =config.getLong("check-mem-time", 5);
		  setfreemem =config.getLong("free-mem", 100);
		  closeingaMessage=config.getString("closeinga-message","§e因伺服器資源不足即將重新啟動，以確保資料與系統穩定性，請勿強行登陸!");
		  closeingbMessage=config.getString("closeingb-message","§e伺服器正在接收玩家的最後資料，預計10秒內終止連線，請停下手邊工作!");
		  restartMessage=config.getString("restart-message","為保障系統穩定性，請稍後30秒確認伺服器穩定後再行登入!");
		 
		  System.out.println( "[SmartRestart] Design in Taiwan By plugin-maker.example");
		  System.out.println( "[SmartRestart] 來自台灣人的設計 plugin-maker.example");
		  System.out.println( "[SmartRestart] If memory is less than "+setfreemem +" MB, then it will restart automatically.");
		  System.out.println( "[SmartRestart] 如果剩下 "+setfreemem +" MB 記憶體將會執行重新啟動。");
		  System.out.println( "[SmartRestart] Tested once every "+checkmemtime +" seconds.");
		  System.out.println( "[SmartRestart] 每"+checkmemtime +"秒檢測一次");
		  
	}

	public void stopServer() {
		if(restarting)
		{
			return;
		}
		restarting=true;
		Bukkit.getServer().broadcastMessage(closeingaMessage);
		Bukkit.getServer().broadcastMessage(closeingbMessage);
		getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
		      @Override
		      public void run() {
		    	  
		    	  // Kicks each online player with restartMessage before the shutdown, which runs
		    	  // 100 ticks after the warnings.
		    	  for (Player player : getServer().getOnlinePlayers()) {
		    	    
		    	    	player.kickPlayer(restartMessage);
		    	    	
		        	 }
		    	  Bukkit.shutdown();
		      }
		    }, 100l);
		
	}

}
