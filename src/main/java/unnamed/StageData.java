package unnamed;

import java.util.Vector;

//场景 文本 地形布置
final class StageData
{
    public boolean[] cleared = null;//场景平台群清除状态
    public boolean[] defeated = null;//怪物是否已击败
    public boolean[] opened = null;//宝箱是否已打开
    public boolean[] triggered = null;//对话是否已触发
    /**
     * The constructor ignores the reader, so every field keeps the default given here: false,
     * null, 0 or -1.
     */
    public boolean visible = false;//是否显示战斗场景
    
    public byte level = 0;//场景权限
    public byte layer = -1;//场景地面
    public byte weather = -1;//场景天气
    
    public byte[] enemyLevels = null;//怪物等级
    public byte[] enemyY = null;//怪物位置
    public byte[] npcDirs = null;//NPC 朝向
    public byte[] mapRows = null;//地图里有多少行
    public byte[] mapCols = null;//地图里有多少列
    public byte[] mapTiles = null;//地图瓷砖索引
    
    public short[] enemyIds = null;//刷怪表，敌人标识
    public short[] enemyX = null;//怪物位置
    public short[] gateIds = null;//传送门标识
    public short[] gateX = null;//传送门位置
    public short[] itemIds = null;//宝箱物品标识符
    public short[] npcIds = null;//NPC 标识符
    
    public short targetId = -1;//传送目标 标识符
    public short startX = -1;//进入剧情的源点位置
    public short startY = -1;//进入剧情的源点位置
    public short timeLimit = -1;//时间限制
    
    public String[] dialogs = null;//剧情谈话内容
    public String[] npcNames = null;//NPC 名字
    public String[] npcTalks = null;//NPC 谈话内容
    
    public byte[] itemCounts = null;//宝箱物品数量
    
    public Vector events = null;//地图触发点中的事件
    
    public Vector triggers = null;//地图触发点
    
    /**
     * Nothing is read from reader.
     */
    public StageData(DataReader reader){}
}
