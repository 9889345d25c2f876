/*
 * Moves a 240 by 320 view over the background map once per update call and publishes its edges in
 * viewBounds. setPosition stores the point the view should centre on. In the Flags.flags[5] mode,
 * update follows GameCanvas.mainActor. Otherwise it clamps the centred target to mapBounds (while
 * boundsLocked) and to the map, then jumps there or eases toward it. The auto-scroll path reads
 * viewBounds[0], which still holds the previous call's scrollX. When scene flag 2 or 4 is set, the
 * horizontal move also shifts Background.offset.
 */
package unnamed;

import game.GameCanvas;

public final class Camera {

    public static int cameraX = 120;
    public static int cameraY = 160;
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Rewritten at the end of every update as left, top, right, bottom, with right = scrollX + 240
     * and bottom = scrollY + 320.
     */
    public static short[] viewBounds = new short[4];
    public static short[] mapBounds = new short[4];
    public static boolean boundsLocked = false;
    public static Actor target = null;

    public static void update(final boolean smooth) {
        int targetX = cameraX - 120;
        int targetY = cameraY - 160;
        int prevScrollX = scrollX;
        // horizontal auto-scroll mode that tracks the main actor
        if (Flags.flags[5] == 1) {
            // Aims 40 pixels left of p = posX >> 8. A gap over 4 adds 4 to scrollX, and 4 more
            // when mask 4 is held and the gap is over 8; that extra step also advances
            // viewBounds[0] while it is below width - 244.
            int targetScroll = (GameCanvas.mainActor.posX >> 8) - 40;
            int diff = targetScroll - scrollX;
            if (diff > 4) {
                scrollX += 4;
                if (KeyState.isHeld(4) && diff > 8) {
                    scrollX += 4;
                    if (viewBounds[0] < Background.map.width - 240 - 4) {
                        viewBounds[0] += 4;
                    }
                }
            }
            // Zones compare last call's left edge with p: above p - 40 snaps to p - 44; p - 82 to
            // p - 40 only recentres cameraX; p - 98 to p - 82 adds 4; p - 150 to p - 98 adds 5 (3
            // with mask 8 held); below p - 150 snaps to p - 150. Example p = 300: an edge of 180
            // lies between 150 and 202, so scrollX gains 5.
            if (viewBounds[0] > (GameCanvas.mainActor.posX >> 8) + 80 - 120) {
                targetScroll = (GameCanvas.mainActor.posX >> 8) + 80 - 120 - 4;
                scrollX = targetScroll;
                cameraX = targetScroll + 120;
            } else if (viewBounds[0] > (GameCanvas.mainActor.posX >> 8) + 30 - 120 + 8 && viewBounds[0] < (GameCanvas.mainActor.posX >> 8) + 80 - 120) {
                cameraX = targetScroll + 120;
            } else if (viewBounds[0] < (GameCanvas.mainActor.posX >> 8) + 30 - 120 + 8 && viewBounds[0] > (GameCanvas.mainActor.posX >> 8) + 30 - 120 - 8) {
                scrollX += 4;
                cameraX = targetScroll + 120;
            } else if (viewBounds[0] < (GameCanvas.mainActor.posX >> 8) + 30 - 120 - 8 && viewBounds[0] > (GameCanvas.mainActor.posX >> 8) - 30 - 120) {
                scrollX += 5;
                if (KeyState.isHeld(8)) {
                    scrollX -= 2;
                }
                cameraX = targetScroll + 120;
            } else if (viewBounds[0] < (GameCanvas.mainActor.posX >> 8) - 30 - 120) {
                targetScroll = (GameCanvas.mainActor.posX >> 8) - 30 - 120;
                scrollX = targetScroll;
                cameraX = targetScroll + 120;
            }
            // Tests targetScroll rather than scrollX, so a negative aim near the map's left pins
            // the view to 0.
            if (targetScroll < 0) {
                scrollX = 0;
                cameraX = 120;
            }
            if (viewBounds[0] >= Background.map.width - 240 - 1) {
                scrollX = Background.map.width - 240 - 1;
                cameraX = scrollX + 120;
            }
        } else {
            // Monster.phase selects which axes mapBounds restricts: phases 0, 2 and 4 clamp X, and
            // phases 0, 3 and 4 clamp Y. The map clamps that follow run last, so they override
            // mapBounds.
            if (boundsLocked) {
                if (Monster.phase == 0 || Monster.phase == 2 || Monster.phase == 4) {
                    if (targetX < mapBounds[0]) {
                        targetX = mapBounds[0];
                    }
                    if (targetX >= mapBounds[2] - 240) {
                        targetX = mapBounds[2] - 240 - 1;
                    }
                }
                if (Monster.phase == 0 || Monster.phase == 3 || Monster.phase == 4) {
                    if (targetY < mapBounds[1]) {
                        targetY = mapBounds[1];
                    }
                    if (targetY >= mapBounds[3] - 320) {
                        targetY = mapBounds[3] - 320 - 1;
                    }
                }
                if (targetX < 0) {
                    targetX = 0;
                }
                if (targetX >= Background.map.width - 240) {
                    targetX = Background.map.width - 240 - 1;
                }
                if (targetY < 0) {
                    targetY = 0;
                }
                if (targetY >= Background.map.height - 320) {
                    targetY = Background.map.height - 320 - 1;
                }
            } else {
                if (targetX < 0) {
                    targetX = 0;
                }
                if (targetX >= Background.map.width - 240) {
                    targetX = Background.map.width - 240 - 1;
                }
                if (targetY < 0) {
                    targetY = 0;
                }
                if (targetY >= Background.map.height - 320) {
                    targetY = Background.map.height - 320 - 1;
                }
            }
            if (smooth) {
                int deltaX = targetX - scrollX;
                int deltaY = targetY - scrollY;
                int absDeltaX = deltaX >= 0 ? deltaX : -deltaX;
                int absDeltaY = deltaY >= 0 ? deltaY : -deltaY;
                // limit the step along the dominant axis to 30, keeping the direction
                if (absDeltaX > absDeltaY) {
                    if (absDeltaX > 30) {
                        // Example: deltaX = 60, deltaY = 30 gives ratio = 7680 / 60 = 128, then
                        // deltaX = 30 and deltaY = 30 * 128 >> 8 = 15. Equal absolute deltas skip
                        // the limit.
                        int ratio = (deltaY << 8) / deltaX;
                        deltaX = deltaX > 0 ? 30 : -30;
                        deltaY = deltaX * ratio >> 8;
                    }
                } else if (absDeltaX < absDeltaY) {
                    if (absDeltaY > 30) {
                        int ratio = (deltaX << 8) / deltaY;
                        deltaY = deltaY > 0 ? 30 : -30;
                        deltaX = deltaY * ratio >> 8;
                    }
                }
                // Continuing the example, scrollX gains 15 / 2 = 7 because the gap exceeds 5; a
                // gap of 5 or less would close at once. cameraX and cameraY keep the target while
                // easing.
                if (Math.abs(deltaX) > 5) {
                    scrollX += deltaX / 2;
                } else {
                    scrollX += deltaX;
                }
                // Y always moves half the gap, the odd pixel included, so a gap of 1 closes.
                scrollY += deltaY / 2 + deltaY % 2;
            } else {
                scrollX = targetX;
                scrollY = targetY;
                cameraX = scrollX + 120;
                cameraY = scrollY + 160;
            }
        }
        viewBounds[0] = (short) scrollX;
        viewBounds[1] = (short) scrollY;
        viewBounds[2] = (short) (scrollX + 240);
        viewBounds[3] = (short) (scrollY + 320);
        if ((GameCanvas.hasSceneFlag((byte) 2) || GameCanvas.hasSceneFlag((byte) 4)) && Background.image != null) {
            // Moves under 2 pixels pass through whole and larger ones at half, opposite to the
            // scroll: scrollX going from 100 to 104 gives -4 / 2 = -2. Java's % keeps the sign, so
            // offset can go negative.
            int delta = Math.abs(prevScrollX - scrollX) < 2 ? prevScrollX - scrollX : (prevScrollX - scrollX) / 2;
            Background.offset += delta;
            Background.offset = Background.offset % Background.image.getWidth();
        }
    }

    public static void setPosition(final int x, final int y) {
        cameraX = x;
        cameraY = y;
    }
}
