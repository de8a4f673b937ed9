/*
 * Draws a panel with a vertical strip of 19 coloured bars seen through a 40-by-24 window, then
 * frames the window with an image. Each bar is labelled with a coin icon and its count, or with a
 * fixed text when the count is zero. The strip is drawn twice, once from bottomRowY and once from
 * topRowY, so changing those two fields scrolls the strip through the window.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultBoard {

    private Image frameImage;
    private Image coinImage;
    /**
     * 598 minus 114 is 484, the strip's full height, so the copy at topRowY starts exactly where
     * the copy at bottomRowY ends.
     */
    int topRowY = 598;
    int bottomRowY = 114;
    int phase = 0;
    int pickCount = 1;
    /**
     * Each offset is the previous offset plus the previous row's height (0, 30, 50, ...), ending
     * at 484. The loops read only the first 19.
     */
    int[] rowOffsets = {0,30,50,90,120,125,165,195,215,255,265,305,310,340,380,383,403,423,453,484};
    int[] rowCounts = {1,2,0,1,5,0,1,2,1,3,0,5,1,0,5,1,2,1,1};
    private int[] rowColors = {0xFF0033, 0xfff200, 0x3399FF, 0xFF0033, 0xFF66, 0x3399FF, 0xFF0033, 0xfff200, 0xFF0033, 0xA650, 0x3399FF, 0xFF66, 0xFF0033, 0x3399FF, 0xFF66, 0xFF0033, 0xfff200, 0xFF0033, 0xFF0033};
    private int[] rowHeights = {30, 20, 40, 30, 5, 40, 30, 20, 40, 10, 40, 5, 30, 40, 3, 20, 20, 30, 31};
    int cursor = 0;
    int mode;
    int lastIndex = -1;

    public ResultBoard(){
        frameImage = GameBase.loadImage("/k.png");
        coinImage = GameBase.loadImage("/yuanbao1.png");
        mode = 2;
        // A random value from nextInt, taken modulo 10 plus 1.
        pickCount = Math.abs(GameBase.random.nextInt())%10+1;
    }

    public final void paint(Graphics graphics){
        GameBase.drawPanel(graphics, 4, 120,232, 80, true);
        // The clip limits drawing to the window, so only the bars passing behind it show.
        graphics.setClip(91,153,40,24);
        for (int i = 0; i < 19; i++){
            graphics.setColor(rowColors[i]);
            graphics.fillRect(85, topRowY + rowOffsets[i] + 39, 40, rowHeights[i]);
            if(rowCounts[i]!=0){
                // Text is centred on a 16-pixel line and the coin on 9 pixels. For the 30-pixel
                // row 0 they sit 7 and 10 pixels below the row's top.
                GameBase.drawText(graphics,"X" + rowCounts[i],110,topRowY + rowOffsets[i] + (rowHeights[i] - 16) /2 + 39,0,0xffffff, true);
                graphics.drawImage(coinImage, 95,topRowY + rowOffsets[i] + (rowHeights[i] - 9) / 2 + 39,0);
            } else{
                GameBase.drawText(graphics,"无",110,topRowY + rowOffsets[i] + (rowHeights[i] - 16) / 2 + 39, 0, 0xffffff, true);
            }
        }
        for (int i = 0; i < 19; i++){
            graphics.setColor(rowColors[i]);
            graphics.fillRect(85, bottomRowY + rowOffsets[i] + 39, 40, rowHeights[i]);
            if(rowCounts[i]!=0){
                GameBase.drawText(graphics,"X" + rowCounts[i],110,bottomRowY + rowOffsets[i] + (rowHeights[i] - 16) / 2 + 39,0,0xffffff, true);
                graphics.drawImage(coinImage, 95,bottomRowY + rowOffsets[i] + (rowHeights[i] - 9) / 2 + 39,0);
            } else{
                GameBase.drawText(graphics,"无",110,bottomRowY + rowOffsets[i] + (rowHeights[i] - 16) / 2 + 39, 0, 0xffffff, true);
            }
        }
        // The full-screen clip is restored before the frame is drawn over the window's edges.
        graphics.setClip(0,0,GameBase.screenWidth,GameBase.screenHeight);
        graphics.drawImage(frameImage, 85,139,0);
    }
}
