package unnamed;

import java.util.Vector;

//地图数据
final class MapData
{
    public Vector entities = null;//地图实体
    
    public short[] doors = null;//传送地图
    
    public short[] tileFlags = null;//地图瓷砖标识
    
    public short[] tiles = null;//地图瓷砖索引
    
    public short[] spawnX = null;//地图传送坐标 和 出生点坐标
    public short[] spawnY = null;//地图传送坐标 和 出生点坐标
    
    /**
     * The reader is ignored, so every field stays null.
     */
    public MapData(DataReader reader){}
}
