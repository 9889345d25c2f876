package unnamed;

import game.GameCanvas;

/**
 * Companion of classes 60, 61 and 62: keeps 40 px left of and 80 px above the player and drifts
 * there a quarter of the distance per tick. GameCanvas puts it at that spot after a load.
 */
public final class FollowerActor extends Actor
{
    // 1 while flag 54 lets followers join the player; a loaded save then moves them beside it.
    public static int active = 0;

    public boolean update()
    {
        if (!super.update())
        {
            return false;
        }
        // Flag 54 lets followers travel with the player; flags 56, 57 and 58 each let one of the
        // classes 60, 61 and 62 follow.
        active = Flags.flags[54] > 0 ? 1 : 0;
        PlayerUnit player = GameCanvas.mainActor;
        if (active == 0 || Flags.flags[56 + GameData.classTypes[classId] - 60] != 1 || player == null)
        {
            return true;
        }
        setFacing(player.getFacing());
        // 10240 and 20480 are 40 and 80 px in 8-bit fixed point.
        int goalX = player.posX - 10240;
        int goalY = player.posY - 20480;
        posX += (goalX - posX) >> 2;
        posY += (goalY - posY) >> 2;
        return true;
    }
}
