/*
 * Wraps one image cut into equal frames, either a grid of columns by rows or a single strip. Each
 * draw clips to one frame and shifts the whole image so that frame lands at the given point. Some
 * paths are taken from Master.images rather than loaded, so those sheets need startApp's image
 * load done first. The draw methods leave different clips behind: drawFrame sets 0, 0, 176, 208,
 * drawTile and drawConditional shrink it to 1 by 1, and the others leave the frame clip, so
 * callers set their own clip.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{

    public Image image = null;
    public int columns;
    public int rows;
    public short frameCount;
    public int frameWidth;
    public int frameHeight;

    public SpriteSheet(String path, int columns, int rows)
    {
        this.columns = columns;
        this.rows = rows;
        frameCount = (short) (this.columns + this.rows + 1);
        try
        {
            if (path.equals("/red.png"))
            {
                image = Master.images[0];
            }
            else if (path.equals("/blue.png"))
            {
                image = Master.images[1];
            }
            else if (path.equals("/guan1.png"))
            {
                image = Master.images[4];
            }
            else if (path.equals("/guan2.png"))
            {
                image = Master.images[5];
            }
            else
            {
                image = Image.createImage(path);
            }
        }
        catch (IOException e) { }
        // Grid frame size: a 64 by 96 image with 4 columns and 6 rows gives 16 by 16 frames.
        frameWidth = image.getWidth()/this.columns;
        frameHeight = image.getHeight()/this.rows;
    }

    public SpriteSheet(String path, int frameCount)
    {
        this.frameCount = (short) frameCount;
        try
        {
            if (path.equals("/effects1.png"))
            {
                image = Master.images[2];
            }
            else if (path.equals("/effects2.png"))
            {
                image = Master.images[3];
            }
            else if (path.equals("/stars.png"))
            {
                image = Master.images[6];
            }
            else if (path.equals("/trans.png"))
            {
                image = Master.images[7];
            }
            else
            {
                image = Image.createImage(path);
            }
        }
        catch (IOException e) { }
        // Strip frames share the full height, so a 90-pixel-wide image with 9 frames gives
        // 10-pixel frames.
        frameWidth = image.getWidth()/this.frameCount;
        frameHeight = image.getHeight();
    }


    public void drawFrame(Graphics g, int frame)
    {
        g.setClip(0, 0, frameWidth, frameHeight);
        // Frame 2 of 10-pixel frames draws the image at x -20, which brings that frame to the
        // origin.
        g.drawImage(image, -frameWidth*frame, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
    }

    public void drawAt(Graphics g, int frame, int x, int y)
    {
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - frameWidth*frame, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * tile counts from 1. With 4 columns, 6 becomes index 5, which is column 1, row 1. The
     * label shows the original number: blue for team 2, red otherwise.
     */
    public void drawTile(Graphics g, int tile, int x, int y, int team)
    {
        tile--;
        g.setClip(x, y, frameWidth, frameHeight);
        // The column offset uses tile%columns and the row offset tile/columns, so the grid is read
        // row by row.
        g.drawImage(image, x - frameWidth*(tile%columns), y - frameHeight*(tile/columns), Graphics.TOP | Graphics.LEFT);
        if (BattleCanvas.showTileNumbers)
        {
            g.setColor(255, 255, 255);
            g.drawRect(x + 1, y + 1, frameWidth - 2, frameHeight - 2);
            if (team != 2)
            {
                g.setColor(255, 0, 0);
            }
            else
            {
                g.setColor(0, 0, 255);
            }
            g.drawString("" + (tile + 1), x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 1, 1);
    }

    public void drawFlipped(int unused, Graphics g, int sprNum, int x, int y, boolean facingLeft)
    {
        if (facingLeft)
        {
            // The left-facing frame is the next one along the strip.
            sprNum++;
        }
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - frameWidth*sprNum, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawConditional(Graphics g, int sprNum, int x, int y, boolean facingLeft, boolean visible)
    {
        g.setClip(x, y, frameWidth, frameHeight);
        // When not visible nothing is drawn, though the clip is still set and then shrunk.
        if (visible)
        {
            if (facingLeft)
            {
                // Left-facing frames sit 7 further on: 2 becomes 9.
                sprNum += 7;
                g.setClip(x, y, frameWidth, frameHeight);
                // With 4 columns, frame 9 sits at column 1, row 2.
                g.drawImage(image, x - frameWidth*(sprNum%columns), y - frameHeight*(sprNum/columns), Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawImage(image, x - frameWidth*(sprNum%columns), y - frameHeight*(sprNum/columns), Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 1, 1);
    }

}
