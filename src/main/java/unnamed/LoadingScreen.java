/*
 * Draws an animated loading screen and, on each paint, advances a shared 0–100 progress count that
 * it hands to the next screen so that screen loads its own resources step by step. The constructor
 * resets progress, picks a random tip for a TextPager and loads this screen's images.
 * setNextScreen must be called before painting so progress is forwarded. When progress reaches 100
 * the game is unsuspended and the images are released.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LoadingScreen extends BaseScreen implements KeyHandler{
    private BaseScreen nextScreen;
    
    static {
        new MusicPlayer();
    }
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);//字体
    private static Random random = new Random();
    
    /**
     * Static and advanced by one per paint, so loading runs 101 frames from 0 to 100; each new
     * instance resets it.
     */
    private static int progress = 0;//加载进度
    private int frameIndex;//闪烁序列
    
    private Image rimImages[];//边沿
    private Image antImage;//蚂蚁
    private Image frameImage;//框框
    private Image progressImage;//进度条
    
    private Image loadingImage;//Loading标题
    //花边界及 花边
    private Image adornImage;
    
    private TextPager textPager;//显示文字
    public static String[] tips;
    
    public LoadingScreen(String name,ScreenManager manager){
        super(name,manager);
        progress = 0;
        // tips must be assigned and non-empty before any instance is built; the remainder maps the
        // random value onto a valid index.
        int tipIndex = Math.abs(LoadingScreen.random.nextInt()) % (LoadingScreen.tips.length);
        // Wraps the tip into a 200 by 200 box with 5-pixel line spacing; only its first page is
        // drawn.
        textPager = new TextPager(LoadingScreen.tips[tipIndex],200,200,5,font);
        loadResources();
        
        //停止上一个音乐
        MusicPlayer.stopTrack();
    }
    
    //加载需要绘制的资源
    private void loadResources(){
        // Each image is loaded only while its field is null, so calling this again keeps images
        // already present.
        if(antImage == null){
            antImage = ImageLoader.load("/GameUI/loadingANT.png");
        }
        
        if(rimImages == null){
            rimImages = new Image[3];
            for(byte i=0;i<rimImages.length;i++){
                rimImages[i] = ImageLoader.load("/GameUI/rim_1_" + i +".png");
            }
        }
        
        if(frameImage == null){
            frameImage = ImageLoader.load("/GameUI/G_I_4.png");
        }
        
        if(loadingImage == null){
            loadingImage = ImageLoader.load("/GameUI/loadingStr.png");
        }
        
        if(adornImage == null){//背景花边
            adornImage = ImageLoader.load("/GameUI/loadingAdorn.png");
        }
        
        if(progressImage == null){//进度条
            progressImage = ImageLoader.load("/GameUI/loadingPro.png");
        }
        
        if(antImage != null && rimImages != null && frameImage != null && adornImage != null && loadingImage != null && progressImage != null){
            //资源加载完毕
        }
    }
    
    //设置在加载完成之后的场景指向，如地图界面、游戏场景
    public final void setNextScreen(BaseScreen screen){
        nextScreen = screen;
    }
    
    //绘制加载动画
    public void paint(Graphics g){
        int color = 0x53CDE4;
        
        //填充背景
        g.setColor(color);
        g.fillRect(0,0,240,320);
        background(g,0,0,240,320);
        
        
        //标题
        g.drawImage(loadingImage,240/2,30,Graphics.HCENTER|Graphics.TOP);
        
        //绘制=================小tips
        String[] texts = textPager.getPage(1);
        if(texts != null){
            for(int i=0;i<texts.length;i++){
                //阴影
                g.setColor(0x000000);
                // Each tip line is drawn twice, black one pixel right and down, then white, to
                // give it a shadow.
                g.drawString(texts[i],121,66 + i*font.getHeight(),Graphics.HCENTER|Graphics.TOP);
                g.setColor(0xffffff);
                g.drawString(texts[i],120,65 + i*font.getHeight(),Graphics.HCENTER|Graphics.TOP);
            }
        }
        
        //进度条
        //背景
        g.setColor(0x0E4194);
        // The bar starts at x 35 and is 200 minus both adorn widths wide, leaving room for the
        // mirrored adorn image at each end.
        g.fillRect(20 + 14 + 1, 261, ( 200 - (adornImage.getWidth()<<1) ),9);
        
        //先画勾边
        g.setColor(0x0886CF);
        g.drawLine(20 + 14, 261, 220 - adornImage.getWidth(),261);
        g.drawLine(20 + 14, 270, 220 - adornImage.getWidth(),270);
        g.setColor(0x00FFFC);
        g.drawLine(20 + 14, 263, 220 - adornImage.getWidth(),263);
        g.drawLine(20 + 14, 268, 220 - adornImage.getWidth(),268);
        
        //进度显示
        g.setClip(20 + 14 + 1,264,(200 - (adornImage.getWidth()<<1))*LoadingScreen.progress/100,4);
        g.drawImage(progressImage,20 + 14,264,Graphics.LEFT|Graphics.TOP);
        g.setClip(0,0,240,320);
        
        //花边
        g.drawImage(adornImage,20,260,Graphics.LEFT|Graphics.TOP);
        g.drawRegion(adornImage,0,0,adornImage.getWidth(),adornImage.getHeight(),Sprite.TRANS_MIRROR,220,260,Graphics.RIGHT|Graphics.TOP);
        //蚂蚁
        int frameWidth = antImage.getWidth()/7;
        // The ant frame is picked by frameIndex, and its left edge moves with the same progress
        // share as the fill, standing on the bar's top edge at y 260.
        g.drawRegion(antImage,frameIndex*frameWidth,0,frameWidth,antImage.getHeight(),Sprite.TRANS_NONE,20 + (200 - (adornImage.getWidth()<<1))*LoadingScreen.progress/100,260,Graphics.BOTTOM|Graphics.LEFT);
        
        //动画序列
        frameIndex++;
        frameIndex = frameIndex>=7?0:frameIndex;
        
        //绘制====================框框
        /*下边框数据 */
        ImageLoader.drawNumber(frameImage,LoadingScreen.progress,120,320-(frameImage.getHeight()<<1),Graphics.TOP|Graphics.VCENTER,0,2,240,320,g);
        
        frameWidth = frameImage.getWidth()/11;
        // Draws the last cell of the 11-cell frame strip at x 160, right of the number drawn at
        // 120.
        g.drawRegion(frameImage,10*frameWidth,0,frameWidth,frameImage.getHeight(),Sprite.TRANS_NONE,160,320 - (frameImage.getHeight()<<1),Graphics.HCENTER|Graphics.TOP);
        //******************************************************************************************
        GameCanvas.gameSuspended = true;
        // Each frame hands the current progress to the next screen so it does that step of its
        // loading; the game stays suspended until progress reaches 100.
        if(nextScreen instanceof GameMenuCanvas){
            GameMenuCanvas gmcanvas = (GameMenuCanvas) nextScreen;
            gmcanvas.loadImages(LoadingScreen.progress);
        }else if(nextScreen instanceof GameScreen){
            GameScreen gscanvas = (GameScreen) nextScreen;
            gscanvas.onCommand(GameScreen.levelId,LoadingScreen.progress);
        }
        
        // At 100 the suspend flag is cleared and every image field is set to null, releasing this
        // screen's references.
        if(LoadingScreen.progress == 100){//资源加载完毕
            GameCanvas.gameSuspended = false;
            if(antImage != null){//蚂蚁
                antImage = null;
            }
            
            if(rimImages != null){//边沿
                for(byte i=0;i<rimImages.length;i++){
                    rimImages[i] = null;
                }
                rimImages = null;
            }
            
            if(frameImage != null){//框框
                frameImage = null;
            }
            
            if(loadingImage != null){
                loadingImage = null;
            }
            
            if(adornImage != null){//背景花边
                adornImage = null;
            }
            
            if(progressImage != null){//进度条
                progressImage = null;
            }
        }
        // Incremented after the hand-off, so the next screen sees 0 on the first paint and 100 on
        // the 101st.
        LoadingScreen.progress++;
    }
    
    //绘制背景边框边沿（参数对应长、宽）
    private void background(Graphics g,int x,int y,int width,int height){
        // Anchor 20 is TOP|LEFT. The top row is tiled with the edge image and the bottom row with
        // it rotated 180°; integer division leaves any remainder narrower than one tile unfilled.
        for(int i=0;i<width/rimImages[0].getWidth();i++){//上边沿
            g.drawImage(rimImages[0],x + i*rimImages[0].getWidth(),y,20);
            g.drawRegion(rimImages[0],0,0,rimImages[0].getWidth(),rimImages[0].getHeight(),Sprite.TRANS_ROT180,x + i*rimImages[0].getWidth(),y + height-rimImages[0].getHeight(),Graphics.TOP | Graphics.LEFT);
        }
        // Rotated by 90° or 270°, the tile is as tall as its unrotated width, so side tiles step
        // by getWidth and the right edge sits at width minus getHeight.
        for(int j=0;j<height/rimImages[0].getWidth();j++){//左边，右边
            //注意：这个宽高前后的关系
            //左边沿
            g.drawRegion(rimImages[0],0,0,rimImages[0].getWidth(),rimImages[0].getHeight(),Sprite.TRANS_ROT270,x,y + j*rimImages[0].getWidth(),Graphics.TOP | Graphics.LEFT);
            //右边沿
            g.drawRegion(rimImages[0],0,0,rimImages[0].getWidth(),rimImages[0].getHeight(),Sprite.TRANS_ROT90,x+width-rimImages[0].getHeight(),y + j*rimImages[0].getWidth(),Graphics.TOP | Graphics.LEFT);
        }
        //四个角落
        g.drawImage(rimImages[1],x,y,20);//左上角
        // rimImages[1] and rimImages[2] are the top corners; below, each is rotated 180° to serve
        // as the diagonally opposite bottom corner.
        g.drawImage(rimImages[2],x+width-rimImages[2].getWidth(),y,20);//右上角
        //反转一次
        g.drawRegion(rimImages[1],0,0,rimImages[1].getWidth(),rimImages[1].getHeight(),Sprite.TRANS_ROT180,x + width-rimImages[1].getWidth(),y + height-rimImages[1].getHeight(),20);//右下角
        g.drawRegion(rimImages[2],0,0,rimImages[2].getWidth(),rimImages[2].getHeight(),Sprite.TRANS_ROT180,x,y + height-rimImages[2].getHeight(),20);//左下角
    }
    
    //加载画面无输入响应
    public void onKeyState(int key,boolean isPressed){
        super.onKeyState(key,isPressed);
    }
}
