/*
 * Presents a Character as an inventory item. It picks a sprite sheet from the character type,
 * keeps a count in level, and builds two wrapped stat texts once in the constructor. The two texts
 * differ only in the price shown: getSellPrice for drawStats, getPrice for drawDetails. The draw
 * methods then render the sprite, the name, the count and the first page of either text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemCard extends Character {

    private int level;
    private String description;
    private String name;
    private AnimationSprite sprite;
    public int sheetIndex;
    private TextPager sellInfoPager;
    private TextPager priceInfoPager;

    public ItemCard(Character ch,int quantity, String desc, String itemName) {
        super(ch);
        // sprite id depends on the character type
        int sheetIndex=105;
        // Type 0 gives 105, 1 gives 108, 2 gives 106, 3 gives 107 and 4 gives 109; any other type
        // keeps the default 105.
        if(ch.getType()==0)
            sheetIndex=105;
        else if(ch.getType()==1)
            sheetIndex=108;
        else if(ch.getType()==2)
            sheetIndex=106;
        else if(ch.getType()==3)
            sheetIndex=107;
        else if(ch.getType()==4)
            sheetIndex=109;
        this.sheetIndex=sheetIndex;
        // Built at 0,0; drawSprite moves it to the requested spot before every draw.
        sprite=new AnimationSprite(GameScreen.gameWorld,sheetIndex,ch.getIndex(),0,0);
        this.level = quantity;
        this.description = desc;
        this.name = itemName;
        // Each stat is appended only when its getter does not return -1, so absent stats leave no
        // text. With price 50, HP 10 and all else -1, the text is the name followed by ":Giá(50)
        // HP+10 ". Crit and speed are shown per thousand.
        String infos=this.name+":";
        if (getSellPrice() != -1)
            infos += "Giá("+getSellPrice() + ") ";
        if (getHpBonus() != -1)
            infos += "HP+"+getHpBonus() + " ";
        if (getMpBonus() != -1)
            infos += "MP+"+getMpBonus() + " ";
        if (getAtkBonus() != -1)
            infos += "Công+"+getAtkBonus() + " ";
        if (getDefBonus() != -1)
            infos += "Thủ+"+getDefBonus() + " ";
        if (getCritBonus() != -1)
            infos += "Bạo Kích+"+getCritBonus() + "/1000 ";
        if (getDodgeBonus() != -1)
            infos += "Tốc Độ+"+getDodgeBonus() + "/1000 ";
        this.sellInfoPager = new TextPager(infos, 146,70,1,GameMenu.font);

        // The second text matches the first except that the price comes from getPrice instead of
        // getSellPrice.
        infos=this.name+":";
        if (getPrice() != -1)
            infos += "Giá("+getPrice() + ") ";
        if (getHpBonus() != -1)
            infos += "HP+"+getHpBonus() + " ";
        if (getMpBonus() != -1)
            infos += "MP+"+getMpBonus() + " ";
        if (getAtkBonus() != -1)
            infos += "Công+"+getAtkBonus() + " ";
        if (getDefBonus() != -1)
            infos += "Thủ+"+getDefBonus() + " ";
        if (getCritBonus() != -1)
            infos += "Bạo Kích+"+getCritBonus() + "/1000 ";
        if (getDodgeBonus() != -1)
            infos += "Tốc Độ+"+getDodgeBonus() + "/1000 ";
        this.priceInfoPager = new TextPager(infos, 146,70,1,GameMenu.font);
    }

    public final void setSprite(GameWorld world,int sheetIndex, int animIndex,int x, int y) {
        // Replaces the sprite at 0,0; drawSprite sets its position when it is drawn.
        sprite = new AnimationSprite(world,sheetIndex,animIndex,0,0);
    }

    public final void drawIcon(Graphics graphics,int x, int y) {
        // Draws the count as digits from number image 3, each digit cell being one tenth of that
        // image's width.
        ImageLoader.drawNumber(GameMenu._numberImages[3], this.level, x, y, GameMenu._numberImages[3].getWidth()/10, 0,1, 240, 320, graphics);
    }

    public final void drawSprite(Graphics graphics,int x, int y) {
        sprite.setPosition(x,y);
        sprite.updateAndDraw(graphics);
    }

    public final void drawName(Graphics graphics,int x, int y) {
        graphics.setColor(0x53cce7);
        graphics.drawString(this.name, x, y,0);
    }

    public final void drawStats(Graphics graphics,int x,int y) {
        String[] str;
        // Only page 1 of the pager is drawn. Each line is drawn in black one pixel right and down,
        // then in white on top, giving a shadow. Lines are spaced by the font height.
        str=this.sellInfoPager.getPage(1);
        for (byte i = 0; i < str.length; i++) {
            graphics.setColor(0x00000);
            graphics.drawString(str[i], x+1, y + 1+i*GameMenu.font.getHeight(), 0);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(str[i], x, y + i*GameMenu.font.getHeight(), 0);
        }
    }

    public final void drawDetails(Graphics graphics,int x, int y) {
        String[] str;
        // Same drawing as drawStats, from the text that carries getPrice.
        str=this.priceInfoPager.getPage(1);
        for (byte i = 0; i < str.length; i++) {
            graphics.setColor(0x00000);
            graphics.drawString(str[i], x+1, y + 1+i*GameMenu.font.getHeight(), 0);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(str[i], x, y + i*GameMenu.font.getHeight(), 0);
        }
    }   

    public final void drawLevel(Graphics graphics, int x,int y,int reserved) {
        // 5491943 is 0x53CCE7, the same colour as drawName. Anchor 24 is TOP|RIGHT, so x marks the
        // right edge of the number.
        graphics.setColor(5491943);
        graphics.drawString(this.level + "", x, y, 24);
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setLevel(int newLevel) {
        this.level = newLevel;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getName() {
        return this.name;
    }
}
