/*
 * Keeps count same-sized images in two arrays: the constructor fills only the back array with
 * blank mutable images, swapBuffers moves them to the front and empties the back, and draw paints
 * one front image by index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// also does the same as double buffering
public class ImageBuffer
{

    public Image[] frontImages = null;
    public short width;
    public short height;
    public short count;
    public Image[] backImages = null;

    public ImageBuffer(int number, int w, int h)
    {
        int i;
        count = (short) number;
        width = (short) w;
        height = (short) h;
        frontImages = new Image[count];
        backImages = new Image[count];
        for (i = 0; i < count; i++)
        {
            backImages[i] = Image.createImage(width, height);
        }
    }

    public void swapBuffers()
    {
        int i;
        for (i = 0; i < count; i++)
        {
            frontImages[i] = backImages[i];
            backImages[i] = null;
        }
    }

    /**
     * Front entries stay null until swapBuffers has run, so call it before drawing.
     */
    public void draw(Graphics g, int frame, int x, int y)
    {
        g.drawImage(frontImages[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

}
