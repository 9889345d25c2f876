/*
 * Turns key masks into held, newly pressed and double-tap state, which isHeld, isNewlyPressed and
 * anyPressed read. update must run once per frame. It takes the frame's keys from the scripted
 * list when loadEvents has filled it, else from the oldest entry of a ring queue fed by
 * enqueueKey, else from pendingKeys. keyToMask gives device key codes the same bits that scripted
 * key indices use. reset clears key state and the queue but leaves scripted events in place.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import game.GameCanvas;

public final class KeyState {

    private static int heldKeys = 0;
    private static int newlyPressedKeys = 0;
    private static int doubleTapKeys = 0;
    private static int lastKeys = 0;
    private static int framesSincePress = 0;
    public static int pendingKeys = 0;
    /**
     * queueHead is the next write slot and queueTail the next read slot; one slot always stays
     * empty, so at most 5 masks wait at once.
     */
    private static int[] keyQueue = new int[6];
    private static int queueHead = 0;
    private static int queueTail = 0;
    private static Vector eventStrings = new Vector();
    private static boolean hasEvents = false;

    public static void reset() {
        heldKeys = 0;
        newlyPressedKeys = 0;
        doubleTapKeys = 0;
        lastKeys = 0;
        framesSincePress = 0;
        pendingKeys = 0;
        for (int i = 0; i < keyQueue.length; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    public static boolean enqueueKey(final int keyMask) {
        // Full when advancing the head would reach the tail; the mask is then dropped and false
        // returned.
        if ((queueHead + 1) % keyQueue.length == queueTail) {
            return false;
        }
        keyQueue[queueHead] = keyMask;
        queueHead = (queueHead + 1) % keyQueue.length;
        return true;
    }

    /**
     * Values are appended as strings, so a second call queues its groups behind those still
     * pending.
     */
    public static void loadEvents(final int[] events) {
        hasEvents = true;
        for (int i = 0; i < events.length; i++) {
            eventStrings.addElement(String.valueOf(events[i]));
        }
    }

    public static void update() {
        // scripted key events are stored as groups of four values
        if (hasEvents) {
            // An empty list ends scripted input, switches back to GameCanvas.lastState if it is
            // 16, and leaves key state untouched this frame.
            if (eventStrings.size() == 0) {
                hasEvents = false;
                if (GameCanvas.lastState == 16) {
                    GameCanvas.switchState(GameCanvas.lastState);
                }
                return;
            }
            // The front group reads as key index, event type, remaining duration and repeat count.
            int duration = Integer.parseInt((String) eventStrings.elementAt(2));
            int eventType = Integer.parseInt((String) eventStrings.elementAt(1));
            int count = Integer.parseInt((String) eventStrings.elementAt(3));
            int keyIndex = Integer.parseInt((String) eventStrings.elementAt(0));
            int mask;
            // Indices 0 to 9 give the masks keyToMask returns for digit keys 0 to 9, and 10 and 11
            // those of star and pound; any other index yields -1, every bit.
            switch (keyIndex) {
                case 0:
                    mask = 16;
                    break;
                case 1:
                    mask = 32;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 64;
                    break;
                case 4:
                    mask = 4;
                    break;
                case 5:
                    mask = 16384;
                    break;
                case 6:
                    mask = 8;
                    break;
                case 7:
                    mask = 256;
                    break;
                case 8:
                    mask = 2;
                    break;
                case 9:
                    mask = 512;
                    break;
                case 10:
                    mask = 1024;
                    break;
                case 11:
                    mask = 2048;
                    break;
                default:
                    mask = -1;
                    break;
            }
            int currentKeys = mask;
            // Clearing the key first makes it count as newly pressed on every frame of a type 2
            // event, not just the first.
            if (eventType == 2) {
                heldKeys &= ~mask;
            }
            // Duration 0 releases the key. While count > 0 the whole state is reset, count drops
            // by one and the group stays, giving count idle frames before removal. A positive
            // duration holds the key and counts down; a negative one holds it without counting.
            if (duration == 0) {
                currentKeys &= ~mask;
                if (count > 0) {
                    reset();
                    count--;
                    eventStrings.removeElementAt(3);
                    eventStrings.insertElementAt(String.valueOf(count), 3);
                    return;
                } else {
                    eventStrings.removeElementAt(3);
                    eventStrings.removeElementAt(2);
                    eventStrings.removeElementAt(1);
                    eventStrings.removeElementAt(0);
                }
            } else if (duration > 0) {
                duration--;
                eventStrings.removeElementAt(2);
                eventStrings.insertElementAt(String.valueOf(duration), 2);
            }
            // Example: heldKeys 1 and currentKeys 5 give newlyPressedKeys 4, the bit set now but
            // not before.
            newlyPressedKeys = ~heldKeys & currentKeys;
            heldKeys = currentKeys;
        } else {
            int currentKeys;
            // Each queued mask is used for exactly one frame; with the queue empty the live
            // pendingKeys mask is read.
            if (queueHead == queueTail) {
                currentKeys = pendingKeys;
            } else {
                currentKeys = keyQueue[queueTail];
                queueTail = (queueTail + 1) % keyQueue.length;
            }
            newlyPressedKeys = ~heldKeys & currentKeys;
            heldKeys = currentKeys;
        }
        framesSincePress++;
        // same key pressed again within a few frames
        if (newlyPressedKeys != 0) {
            // The same mask pressed again within 4 frames sets doubleTapKeys for one frame.
            // lastKeys is then cleared, so a third press starts a new pair.
            if (lastKeys != 0 && framesSincePress < 4 && lastKeys == newlyPressedKeys) {
                doubleTapKeys = newlyPressedKeys;
                lastKeys = 0;
            } else {
                framesSincePress = 0;
                doubleTapKeys = 0;
                lastKeys = newlyPressedKeys;
            }
        } else if (doubleTapKeys != 0) {
            doubleTapKeys = 0;
        }
    }

    public static boolean isHeld(final int keyMask) {
        return (heldKeys & keyMask) != 0;
    }

    public static boolean anyPressed() {
        return newlyPressedKeys != 0;
    }

    public static boolean isNewlyPressed(final int keyMask) {
        return (newlyPressedKeys & keyMask) != 0;
    }

    /**
     * Negative codes are negated first. Digits 2, 8, 4, 6 and 5 share bits with codes 1 to 5. Any
     * other code maps to 0.
     */
    public static int keyToMask(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // Example: -KEY_NUM4 becomes KEY_NUM4 and returns 4, the same bit as code 3.
        switch (keyCode) {
            case -1:
                return 32768;
            case 0:
            default:
                return 0;
            case 1:
            case Canvas.KEY_NUM2:
                return 1;
            case 2:
            case Canvas.KEY_NUM8:
                return 2;
            case 3:
            case Canvas.KEY_NUM4:
                return 4;
            case 4:
            case Canvas.KEY_NUM6:
                return 8;
            case 5:
            case Canvas.KEY_NUM5:
                return 16384;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case Canvas.KEY_POUND:
                return 2048;
            case Canvas.KEY_STAR:
                return 1024;
            case Canvas.KEY_NUM0:
                return 16;
            case Canvas.KEY_NUM1:
                return 32;
            case Canvas.KEY_NUM3:
                return 64;
            case Canvas.KEY_NUM7:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
        }
    }
}
