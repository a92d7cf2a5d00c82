/*
 * Pools up to 50 rising text labels in parallel per-slot arrays, with used marking live slots.
 * spawn fills the first free slot, or drops the label if none is free. draw paints each live label
 * lifted by its offset and raises it 3 pixels per call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class FloatTextPool   {
    private static final int TEXT_COUNT = 50;//最大文字数
    private static final int SPEED = 3;//文字飘动速度
    
    private boolean used[]=new boolean[TEXT_COUNT];//标识该项是否可用
    private int color[]=new int[TEXT_COUNT];//文字颜色
    private short x[]=new short[TEXT_COUNT];//绘制位置x
    private short y[]=new short[TEXT_COUNT];//绘制位置y
    private short distanceY[]=new short[TEXT_COUNT];//飘动偏移量顶差
    private String text[]=new String[TEXT_COUNT];//文字内容

    //生成文字效果
    public final void spawn(String t,short wX,short wY,int color){
        for(byte i=0;i<TEXT_COUNT;i++){
            if(used[i]==false){//找到暂存的空项
                used[i] = true;//占用该项
                text[i] = t;//文字内容
                x[i]=wX;
                y[i]=wY;
                this.color[i]=color;
                break;
            }
        }
    }
    
    public final void draw(Graphics g){
        //遍历每个浮空文字
        for(byte i=0;i<TEXT_COUNT;i++){
            if(used[i] == true){
                ImageLoader.drawOutlinedString(text[i],g,x[i],y[i] - distanceY[i],0,color[i],Sprite.TRANS_NONE);
                //文字偏移量加大
                distanceY[i] += SPEED;
                // A label is freed after 34 advances (34 × 3 = 102). distanceY is zeroed here so
                // spawn can reuse the slot without resetting it.
                if(distanceY[i] >= 100){
                    used[i] = false;
                    distanceY[i] = 0;
                }
                // Ends the pass at a label still in its first 6 advances (offset below 20), so
                // later labels stay frozen and rise staggered.
                if(distanceY[i] < 20)
                    break;
            }
        }
    }
}
