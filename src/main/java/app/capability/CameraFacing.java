/*
 * Turns a camera facing code into a label; for example, code 5 gives UNKNOWN_5.
 */
package app.capability;

public abstract class CameraFacing {

    public static String describe(int facing) {
        switch (facing) {
            case 0: return "FRONT";
            case 1: return "REAR";
            default: return "UNKNOWN_" + facing;
        }
    }
}
