/**
 * Animates a marker across the map grid. move and setCell clamp a cell to the map and turn it into
 * a pixel target from the tile size. step, called repeatedly, slides curX and curY toward that
 * target by speed pixels per axis.
 */
public class MovingPoint
{

    public int speed = 15;
    public int curX = 0;
    public int curY = 0;
    public int col = 0;
    public int row = 0;
    public int targetX = 0;
    public int targetY = 0;
    public boolean moving = false;
    public boolean active = false;

    public void move(int dCol, int dRow)
    {
        col += dCol;
        row += dRow;
        // Clamping after the add keeps edge moves in place: on a 10-column map, col 9 plus 1 stays
        // 9.
        col = Math.max(0, Math.min(col, BattleCanvas.mapColumns - 1));
        row = Math.max(0, Math.min(row, BattleCanvas.mapRows - 1));
        targetX = col*BattleCanvas.tileSheet.frameWidth;
        targetY = row*BattleCanvas.tileSheet.frameHeight;
        moving = true;
    }

    public void setCell(int c, int r)
    {
        col = Math.max(0, Math.min(c, BattleCanvas.mapColumns - 1));
        row = Math.max(0, Math.min(r, BattleCanvas.mapRows - 1));
        targetX = col*BattleCanvas.tileSheet.frameWidth;
        targetY = row*BattleCanvas.tileSheet.frameHeight;
        moving = true;
    }

    public void snapTo(int c, int r)
    {
        // Places the point on its target at once; moving stays true until the next step call
        // clears it.
        setCell(c, r);
        curX = targetX;
        curY = targetY;
    }

    public void step()
    {
        if (!moving) return;
        if (curX == targetX && curY == targetY)
        {
            moving = false;
            return;
        }
        // The axes move independently, and each ends exactly on target: curX 0 heading to 40 at
        // speed 15 goes 15, 30, 40.
        if (curX != targetX)
        {
            if (curX < targetX)
            {
                curX += speed;
                if (curX > targetX)
                {
                    curX = targetX;
                }
            }
            else
            {
                curX -= speed;
                if (curX < targetX)
                {
                    curX = targetX;
                }
            }
        }
        if (curY != targetY)
        {
            if (curY < targetY)
            {
                curY += speed;
                if (curY > targetY)
                {
                    curY = targetY;
                }
            }
            else
            {
                curY -= speed;
                if (curY < targetY)
                {
                    curY = targetY;
                }
            }
        }
    }


}
