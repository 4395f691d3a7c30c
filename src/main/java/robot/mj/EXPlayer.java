/*
 * Robot player built by EXMainServer.newPlayer; it logs its creation and exposes its room as an
 * EXRoom.
 */
package robot.mj;

import com.robot.data.Player;
import com.robot.data.Room;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 机器人玩家类
 * 继承自Player
 */
public class EXPlayer extends Player {
    private static final Logger log = LoggerFactory.getLogger(EXPlayer.class);

    
    
    public EXPlayer(int playerid, Room table, String session_id)
    {
        super(playerid, table, session_id);
        log.info("创建新的机器人玩家");
    }
    
    
    
    /**
     * The cast succeeds for rooms created through EXMainServer.newRoom, which returns EXRoom.
     */
    public EXRoom getRoom()
    {
        return (EXRoom)room;
    }
    
    
    
    

}
