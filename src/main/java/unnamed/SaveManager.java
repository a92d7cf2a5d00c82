/*
 * Saves and restores game state in one RMS record store as 11 fixed records whose ids are kept in
 * recordIds. initRecordStore must run first to fill those ids. The public save and load pairs
 * flatten state into string lists and pass them to writeRecord and readRecord, which encode each
 * list as UTF strings ended by an "out" marker. Slot 1 holds the shared map data, and slots 2 to
 * 10 hold three records per save index.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveManager {
    //常量定义
    private static final String RECORD_STORE_NAME = "HULUWAARPG16";//记录空间名
    private static final int RECORD_NUM = 11;//创建的记录数
    private static final short RECORD_OFFSET = 1;//创建的记录从1开始
    
    /**
     * Holds the ids of the 11 records. After a first run, slot 0 is the record holding the id
     * list; the others are addressed through the offset formula.
     */
    private static int[] recordIds = new int[RECORD_NUM];//记录ID
    
    public static boolean initRecordStore(){
        try{
            //打开/创建记录表
            RecordStore recoreStore = RecordStore.openRecordStore(RECORD_STORE_NAME,true);
            int num = recoreStore.getNumRecords();
            
            //判断游戏是否是首运行
            if(num == 0 || num < recordIds.length){
                //创建游戏记录
                byte[] bytes = new byte[1];//空字节
                // On a first run, or with fewer than 11 records, adds a full set of 11 one-byte
                // records and keeps the ids the store returns.
                for(byte i=0;i<recordIds.length;i++){
                    recordIds[i] = recoreStore.addRecord(bytes,0,bytes.length);
                }
                recoreStore.closeRecordStore();
                
                //保存ID索引
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bas);
                //写入数据
                try{
                    for(byte i=0;i<recordIds.length;i++){
                        dos.writeInt(recordIds[i]);
                    }
                }catch(IOException e){e.printStackTrace();}
                bytes = bas.toByteArray();
                try{
                    recoreStore = RecordStore.openRecordStore(RECORD_STORE_NAME,true);
                    // The ids are written as 4-byte ints into the first new record. Returning
                    // false tells the caller no saved game exists yet.
                    recoreStore.setRecord(recordIds[0],bytes,0,bytes.length);
                    recoreStore.closeRecordStore();
                    return false;
                }catch(RecordStoreException e){e.printStackTrace();}
            }else{//存在游戏记录，读取已存在的记录ID索引
                RecordEnumeration re = recoreStore.enumerateRecords(null,null,false);
                ByteArrayInputStream bas = new ByteArrayInputStream(recoreStore.getRecord(re.nextRecordId()));
                re.destroy();
                DataInputStream dis = new DataInputStream(bas);
                
                // With records present, the ids are not read from the index record but set to 1
                // through 11, so slot i maps to record id i + 1.
                for(int i=0;i<recordIds.length;i++){
                    recordIds[i] = (i + RECORD_OFFSET);
                }
                dis.close();
                recoreStore.closeRecordStore();
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Any caught store failure ends here and reports no saved game.
        return false;
    }
    /*=================保存地图坐标数据=================*/
    
    public static void saveMapData(){
        //注意：数组多2个，末尾两项置空
        String[] values = new String[GameScreen.saveSlots.length*GameScreen.saveSlots[0].length + 2];
        //保存整个世界位置数据
        for(int r=0;r<GameScreen.saveSlots.length;r++){
            for(int c=0;c<GameScreen.saveSlots[r].length;c++){
                // Flattens the grid row by row, sized by row 0, so every row must share that
                // length; 3 rows of 4 fill values 0 to 11, and 12 and 13 stay empty.
                values[r*GameScreen.saveSlots[r].length+c] = GameScreen.saveSlots[r][c];
            }
        }
        values[values.length-2] = "";
        values[values.length-1] = "";
        
        // Index 0 always addresses the map record, whatever the tag.
        writeRecord(0,1,values);//写入
    }
    //从记录存储中读取地图数据
    public static void loadMapData(){
        String[] values = readRecord(0,1);
        if(values != null){
            // Reads back with the same row-major layout, ignoring the two trailing empty strings;
            // the grid keeps its contents when nothing could be read.
            int colum = GameScreen.saveSlots[0].length;
            for(byte r=0;r<GameScreen.saveSlots.length;r++){
                for(byte c=0;c<GameScreen.saveSlots[r].length;c++){
                    GameScreen.saveSlots[r][c] = values[r*colum+c];
                }
            }
        }
    }
    
    /*=================保存主角数据=================*/
    public static void saveStats(int index){
        String[] values = new String[GameScreen.gameWorld.player.values.length];
        for(int i=0;i<values.length;i++){
            values[i] = GameScreen.gameWorld.player.values[i] + "";
        }
        writeRecord(index,2,values);//写入
    }
    
    public static void loadStats(int index){
        String[] values = readRecord(index,2);
        if(values == null){
            System.out.println("读取第"+index+"条角色记录数据失败");
            return;
        }
        GameScreen.savedFlags = new int[values.length];//恢复数据，保存旗标
        for(int i=0;i<values.length;i++){
            // Missing or empty entries become 0; any other text must parse as an int, or
            // NumberFormatException escapes.
            if(values[i]==null || values[i].equals("")){
                GameScreen.savedFlags[i] = 0;
            }else{GameScreen.savedFlags[i] = Integer.parseInt(values[i]);}
        }
    }
    
    /*=================保存场景数据=================*/
    public static void saveScenes(int index){
        // One extra element holds the "Break" separator between the two lists, so a stored entry
        // equal to "Break" would be read back as a separator.
        String[] values = new String[ GameScreen.openedChests.size()+1+ GameScreen.petTriggers.size() ];
        int v = 0;
        for(int i=0;i < GameScreen.openedChests.size();i++){//保存怒气指令
            values[v++] = (String) GameScreen.openedChests.elementAt(i);
        }
        values[v++] = "Break";//分隔符
        for(int i=0;i< GameScreen.petTriggers.size();i++){//保存宠物指令
            values[v++] = (String) GameScreen.petTriggers.elementAt(i);
        }
        writeRecord(index,4,values);//写入
    }
    
    //用于加载上次保存的场景
    public static void loadScenes(int index){
        String[] screneValues = readRecord(index,4);
        if(screneValues == null){
            System.out.println("读取第"+index+"条场景数据失败");
            return;
        }
        // Both lists are cleared only after a successful read, so a failed read leaves them as
        // they were.
        GameScreen.openedChests.removeAllElements();
        GameScreen.petTriggers.removeAllElements();
        // Counts separators seen: before the first, entries go to openedChests, after it to
        // petTriggers, and after a second they are dropped.
        int j=0;//分隔符
        for(int i=0;i<screneValues.length;i++){
            if(screneValues[i]==null || screneValues[i].equals("")) continue;
            if(screneValues[i].equals("Break")) j++;
            else{
                if( j == 0 ) GameScreen.openedChests.addElement(screneValues[i]);
                else if( j == 1 ) GameScreen.petTriggers.addElement(screneValues[i]);
            }
        }
    }
    
    /*=================读取游戏数据=================*/
    private static String[] readRecord(int index,int tag){
        if(tag == 0) return null;//0表示无标记
        //地图记录是第1条记录，每个存档占3条记录
        int offset = 0;
        // Maps index and tag to a recordIds slot: index 0 gives slot 1, otherwise (index − 1) × 3
        // + tag. Index 1 with tag 2 gives 2, and index 3 with tag 4 gives 10, so index must stay
        // within 1..3 to fit the 11 slots.
        if(index == 0){
            offset = 1;
        }else{offset = (((index - RECORD_OFFSET) * 3) + 2) + tag - 2;}
        RecordStore recoreStore = null;
        try{
            //打开/创建记录表
            recoreStore = RecordStore.openRecordStore(RECORD_STORE_NAME,true);
            int num = recoreStore.getNumRecords();
            //判断游戏是否是首运行
            if(num == 0){
                recoreStore.closeRecordStore();
                return null;
            }else{
                ByteArrayInputStream bas = new ByteArrayInputStream(recoreStore.getRecord(recordIds[offset]));
                DataInputStream dis = new DataInputStream(bas);
                Vector data = new Vector();//存放字符串
                String str = "";
                // Reads strings until the "out" marker written by writeRecord and then drops it,
                // so a stored value equal to "out" ends the list early.
                while (!str.equals("out")) {//不为out就继续读取数据
                    str = dis.readUTF();
                    data.addElement(str);
                }
                String[] gameData = new String[data.size()-1];
                for(byte j = 0;j< gameData.length;j++){
                    gameData[j] = (String) data.elementAt(j);
                    System.out.println("Value["+j+"]="+gameData[j]);
                }
                dis.close();
                recoreStore.closeRecordStore();
                return gameData;
            }
        }catch(Exception e){
            // Any failure, including a missing or malformed record, yields null. The inner catch
            // also swallows a failing close, as when the open itself failed and the store is still
            // null.
            try{recoreStore.closeRecordStore();}catch(Exception e2){}
        }
        return null;
    }
    
    //保存游戏数据的方法
    private static void writeRecord(int index,int tag,String[] data){
        int offset = 0;//角色记录
        if(index == 0){//如果为0，一个世界地图，只有一条记录；无偏移量
            offset = 1;
        }else{offset = (((index - RECORD_OFFSET) * 3) + 2) + tag - 2;}
        //创建输入输出流对象
        ByteArrayOutputStream bas = new ByteArrayOutputStream();//内存输出流
        DataOutputStream dos = new DataOutputStream(bas);
        //写入数据
        try{
            for(byte i=0;i<data.length;i++){
                dos.writeUTF(data[i]);
            }
            dos.writeUTF("out");
        }catch(IOException e){e.printStackTrace();}
        //生成字节数组
        byte[] bytes = bas.toByteArray();
        try{
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE_NAME,true);
            // Overwrites the whole record; an offset outside 0..10 throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            store.setRecord(recordIds[offset],bytes,0,bytes.length);
            store.closeRecordStore();
        }catch(RecordStoreException e){e.printStackTrace();}
    }
}
