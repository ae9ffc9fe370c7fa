/*
 * Drives a three-page dialog whose current page, held in state, selects both what draw paints and
 * how handleInput reacts. Page 0 offers the link, page 1 shows the logo and the link before the
 * game stops, and page 2 leads to page 1 on confirm. Confirming on page 0 or 1 asks the platform
 * to open the link. Leaving page 0 or 2 returns GameMain to paint state 0, while leaving page 1
 * stops the game.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGamesDialog {
   /**
    * Shared by all instances and loaded only when setState enters page 1; if loading fails it
    * keeps its earlier value.
    */
   private static Image logo = null;
   /**
    * Stays -1 until setState is called; draw paints nothing and handleInput ignores keys for -1
    * and 3, which have no case there.
    */
   private int state = -1;

   public final void setState(int state) {
      this.state = state;
      switch(state) {
      case 0:
      default:
         break;
      case 1:
         try {
            logo = Image.createImage("/logo/last.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
         break;
      case 3:
         try {
            // State 3 opens the link at once and hands control back to paint state 0 without
            // waiting for a key.
            MyMIDlet.instance.platformRequest("\nhttp://wap.games.example/?from=game");
         } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
         }

         GameMain.setPaintState(0);
         return;
      }

   }

   public final void draw(Graphics graphics) {
      graphics.setFont(GameMain.gameFont);
      switch (state) {
         case 0:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            // The layout assumes a 240x320 screen.
            graphics.drawString("是否进入更多游戏", 120, 20, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("确定", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("返回", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            break;
         case 1:
            // The page is cleared first, or the confirm page's texts show through its own.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(logo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setColor(16777215);
            graphics.drawString("更多精彩游戏", 120, 80, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("尽在游戏频道", 120, 100, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("wap.games.example", 120, 120, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("确定", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("退出", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            break;
         case 2:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("确定退出游戏", 120, 60, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("确定", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("返回", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
      }

   }

   public final void handleInput() {
      switch (state) {
         case 0:
            // Page 0 reacts to held keys: 4096 or 16 opens the link, and 8192 leaves without
            // opening it.
            if (GameMain.isKeyHeld(4096) || GameMain.isKeyHeld(16)) {
               try {
                  MyMIDlet.instance.platformRequest("\nhttp://wap.games.example/?from=game");
               } catch (ConnectionNotFoundException e) {
                  e.printStackTrace();
               }

               GameMain.setPaintState(0);
            } else if (GameMain.isKeyHeld(8192)) {
               GameMain.setPaintState(0);
            }
            break;
         case 1:
            if (GameMain.isKeyHit(4096) || GameMain.isKeyHit(16)) {
               try {
                  MyMIDlet.instance.platformRequest("\nhttp://wap.games.example/?from=game");
               } catch (ConnectionNotFoundException e) {
                  e.printStackTrace();
               }

               // Both confirm and back end the game.
               GameMain.running = false;
            } else if (GameMain.isKeyHit(8192)) {
               GameMain.running = false;
            }
            break;
         case 2:
            // A press, not a held key: the key that opened a page must not act on it too.
            if (GameMain.isKeyHit(4096) || GameMain.isKeyHit(16)) {
               // Going through setState rather than assigning state loads the logo image that page
               // 1 draws.
               this.setState(1);
            } else if (GameMain.isKeyHit(8192)) {
               GameMain.setPaintState(0);
            }
      }

   }
}
